/*
 * Walks a 32-way trie, keeping in path one node per level from the root to the leaf of the
 * inherited index. Each move refills only the levels whose index segments changed.
 */
package app.trie

class TrieIterator(
    root: Array<Any?>,
    start: Int, end: Int, depth: Int,
) : AbstractListIterator(start, end) {

    var depth: Int
    var path: Array<Any?>
    var leafPending: Boolean

    fun currentValue(): Any? {
        val leaf = path[depth - 1] as Array<Any?>
        // The low five bits of index pick the slot inside the leaf.
        return leaf[index and 31]
    }

    fun fillPath(bits: Int, from: Int) {
        var d = (depth - from) * 5
        for (i in from until depth) {
            val node = path[i - 1] as Array<Any?>
            path[i] = node[indexSegment(bits, d)]
            d -= 5
        }
    }

    init {
        this.depth = depth
        path = arrayOfNulls(depth)
        // When set, path holds the leaf of index - 1, as at the end, so previous only clears the
        // flag.
        leafPending = start == end
        path[0] = root
        fillPath(start - (if (start == end) 1 else 0), 1)
    }

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        val v = currentValue()
        index++
        if (index == size) {
            leafPending = true
        } else {
            realignPath(0)
        }
        return v
    }

    override fun previous(): Any? {
        if (!hasPrevious()) throw NoSuchElementException()
        index--
        if (leafPending) {
            leafPending = false
        } else {
            realignPath(31)
        }
        return currentValue()
    }

    // Refills the path below the lowest levels whose index segment equals [filled].
    fun realignPath(filled: Int) {
        var shift = 0
        // Counts the low segments equal to filled: going from 31 to 32 in a depth-3 trie stops at
        // shift 5 and refills path[2] from path[1].
        while (indexSegment(index, shift) == filled) shift += 5
        if (shift > 0) {
            val level = depth - 1 - shift / 5
            fillPath(index, level + 1)
        }
    }
}
