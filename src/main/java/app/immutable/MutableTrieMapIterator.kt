/*
 * Adds removal and concurrent-modification checks to the trie iterator. next records the key under
 * the current cursor before stepping past it. remove deletes that key from map and, if entries
 * remain, rebuilds the cursor path down to the entry that was due next, because the removal can
 * reshape the trie. expectedModCount is synced again after each removal, so only outside changes
 * make next throw.
 */
package app.immutable

import collections.MutableTrieMap
import java.util.ConcurrentModificationException

internal open class MutableTrieMapIterator(
    val map: MutableTrieMap<Any?, Any?>,
    nodes: Array<TrieNodeCursor>
) : TrieMapBaseIterator(
    map.node,
    nodes
), MutableIterator<Any?> {
    var lastIterated: Any? = null
    var expectedModCount = map.modCount
    var canRemove = false

    final override operator fun next(): Any? {
        if (map.modCount != expectedModCount) {
            throw ConcurrentModificationException()
        }
        if (!hasNext()) {
            throw NoSuchElementException()
        }
        lastIterated = nodes[index].buffer[nodes[index].index]
        canRemove = true

        return super.next()
    }

    final override fun remove() {
        if (!canRemove) {
            throw IllegalStateException()
        }

        if (hasNext()) {
            if (!hasNext()) {
                throw NoSuchElementException()
            }
            // Captured before map.remove, because the removal may rebuild the nodes this cursor
            // reads from.
            val iteratedEntry = nodes[index].buffer[nodes[index].index]
            map.remove(lastIterated)
            seekToKey(iteratedEntry?.hashCode() ?: 0, map.node, iteratedEntry, 0)
        } else {
            map.remove(lastIterated)
        }

        lastIterated = null
        canRemove = false
        expectedModCount = map.modCount
    }

    /**
     * Follows seekedKey's hash path down from currentNode. It points each level's cursor at the
     * child slot it passes through and stops where the key sits inline, so advance resumes right
     * after it.
     */
    fun seekToKey(
        hashCode: Int,
        currentNode: TrieNode,
        seekedKey: Any?,
        level: Int
    ) {
        val shift = level * 5

        // Level 7 gives shift 35, past a 32-bit hash, so that node is scanned linearly, two slots
        // per key-value pair.
        if (shift > 30) {
            nodes[level].reset(
                currentNode.buffer,
                currentNode.buffer.size, 0
            )

            while (nodes[level].buffer[nodes[level].index] != seekedKey) {
                nodes[level].index += 2
            }

            index = level
            return
        }

        val bitpos = 1 shl indexSegment(hashCode, shift)

        if (currentNode.hasKey(bitpos)) {
            val keyIndex = currentNode.keyIndex(bitpos)
            nodes[level].reset(
                currentNode.buffer,
                Integer.bitCount(currentNode.bitmap) * 2,
                keyIndex
            )
            index = level
            return
        }

        val nodeIndex = currentNode.nodeIndex(bitpos)
        val childNode = currentNode.getNode(nodeIndex)
        nodes[level].reset(currentNode.buffer, Integer.bitCount(currentNode.bitmap) * 2, nodeIndex)

        return seekToKey(
            hashCode,
            childNode,
            seekedKey, level + 1
        )
    }
}
