package app.immutable

import collections.MutableTrieMap

/** The 5 bits of [index] that pick a slot at [shift]. */
internal fun indexSegment(index: Int, shift: Int): Int = (index shr shift) and 31

/**
 * A node of the hash trie that MutableTrieMap changes in place. The buffer holds the key/value
 * pairs marked in [bitmap] first, in bit order, then the child nodes marked in [nodeMap], in
 * reverse bit order. Below level 6 (shift 30) all hash bits are used, so a node there is a
 * collision node: pairs only, both maps 0.
 */
internal class TrieNode(var bitmap: Int, var nodeMap: Int, var buffer: Array<Any?>) {
    fun hasKey(bitpos: Int) = bitmap and bitpos != 0

    fun keyIndex(bitpos: Int) = 2 * Integer.bitCount(bitmap and (bitpos - 1))

    fun nodeIndex(bitpos: Int) = buffer.size - 1 - Integer.bitCount(nodeMap and (bitpos - 1))

    fun getNode(nodeIndex: Int) = buffer[nodeIndex] as TrieNode

    fun put(hash: Int, key: Any?, value: Any?, shift: Int, map: MutableTrieMap<*, *>) {
        val bitpos = 1 shl indexSegment(hash, shift)
        if (hasKey(bitpos)) {
            val keyIndex = keyIndex(bitpos)
            if (buffer[keyIndex] == key) {
                buffer[keyIndex + 1] = value
                return
            }
            // The stored pair and the new one move down into a new child node.
            val stored = buffer[keyIndex]
            val child = makeNode(stored.hashCode(), stored, buffer[keyIndex + 1], hash, key, value, shift + 5)
            val slots = buffer.toMutableList()
            slots.add(nodeIndex(bitpos) + 1, child)
            slots.subList(keyIndex, keyIndex + 2).clear()
            buffer = slots.toTypedArray()
            bitmap = bitmap xor bitpos
            nodeMap = nodeMap or bitpos
        } else if (nodeMap and bitpos != 0) {
            val child = getNode(nodeIndex(bitpos))
            if (shift == 30) child.collisionPut(key, value, map) else child.put(hash, key, value, shift + 5, map)
            return
        } else {
            val slots = buffer.toMutableList()
            slots.addAll(keyIndex(bitpos), listOf(key, value))
            buffer = slots.toTypedArray()
            bitmap = bitmap or bitpos
        }
        map.modCount++
    }

    /** Removes [key] in place; null when the node is left empty (its parent then drops it). */
    fun remove(hash: Int, key: Any?, shift: Int, map: MutableTrieMap<*, *>): TrieNode? {
        val bitpos = 1 shl indexSegment(hash, shift)
        if (hasKey(bitpos)) {
            val keyIndex = keyIndex(bitpos)
            if (buffer[keyIndex] != key) return this
            map.modCount++
            if (buffer.size == 2) return null
            buffer = buffer.without(keyIndex, 2)
            bitmap = bitmap xor bitpos
        } else if (nodeMap and bitpos != 0) {
            // A child left with one pair stays where it is: lifting it into this node would move
            // a pair ahead of the cursor of an iterator that re-seeks after the removal.
            val nodeIndex = nodeIndex(bitpos)
            val child = getNode(nodeIndex)
            val left = if (shift == 30) child.collisionRemove(key, map) else child.remove(hash, key, shift + 5, map)
            if (left == null) {
                if (buffer.size == 1) return null
                buffer = buffer.without(nodeIndex, 1)
                nodeMap = nodeMap xor bitpos
            }
        }
        return this
    }

    private fun collisionPut(key: Any?, value: Any?, map: MutableTrieMap<*, *>) {
        for (i in buffer.indices step 2) {
            if (buffer[i] == key) {
                buffer[i + 1] = value
                return
            }
        }
        buffer = buffer.copyOf(buffer.size + 2)
        buffer[buffer.size - 2] = key
        buffer[buffer.size - 1] = value
        map.modCount++
    }

    private fun collisionRemove(key: Any?, map: MutableTrieMap<*, *>): TrieNode? {
        for (i in buffer.indices step 2) {
            if (buffer[i] == key) {
                map.modCount++
                if (buffer.size == 2) return null
                buffer = buffer.without(i, 2)
                return this
            }
        }
        return this
    }

    companion object {
        val EMPTY = TrieNode(0, 0, emptyArray())

        private fun makeNode(
            hash1: Int, key1: Any?, value1: Any?, hash2: Int, key2: Any?, value2: Any?, shift: Int
        ): TrieNode {
            if (shift > 30) return TrieNode(0, 0, arrayOf(key1, value1, key2, value2))
            val bit1 = indexSegment(hash1, shift)
            val bit2 = indexSegment(hash2, shift)
            if (bit1 == bit2) {
                return TrieNode(0, 1 shl bit1, arrayOf(makeNode(hash1, key1, value1, hash2, key2, value2, shift + 5)))
            }
            val pairs: Array<Any?> =
                if (bit1 < bit2) arrayOf(key1, value1, key2, value2) else arrayOf(key2, value2, key1, value1)
            return TrieNode((1 shl bit1) or (1 shl bit2), 0, pairs)
        }
    }
}

private fun Array<Any?>.without(from: Int, count: Int): Array<Any?> =
    Array(size - count) { if (it < from) this[it] else this[it + count] }
