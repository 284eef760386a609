/*
 * Walks a hash trie depth first, keeping one cursor per depth in nodes, with index naming the
 * depth that holds the current entry. In a node buffer, slots below bitCount(bitmap) * 2 are
 * inline entries and later slots are child nodes, so seekLeaf descends through child slots until a
 * cursor has entries left. next reads at the current depth, then advance moves on and clears
 * hasMore once every depth is exhausted.
 */
package app.immutable

internal abstract class TrieMapBaseIterator(root: TrieNode, nodes: Array<TrieNodeCursor>) :
    Iterator<Any?> {
    val nodes = nodes

    var hasMore: Boolean = true

    var index = 0

    init {
        nodes[0].reset(root.buffer, Integer.bitCount(root.bitmap) * 2, 0)

        advance()
    }

    fun advance() {
        var lastNonEmptyNodeIndex = index

        if (nodes[lastNonEmptyNodeIndex].index < nodes[lastNonEmptyNodeIndex].size) {
            return
        }

        while (-1 < lastNonEmptyNodeIndex) {
            var seedIndex = seekLeaf(lastNonEmptyNodeIndex)

            // When the descent finds nothing, the next slot at this depth is tried once before
            // this depth is abandoned.
            if (seedIndex == -1 && nodes[lastNonEmptyNodeIndex].index < nodes[lastNonEmptyNodeIndex].buffer.size) {
                nodes[lastNonEmptyNodeIndex].index += 1
                seedIndex = seekLeaf(lastNonEmptyNodeIndex)
            }

            if (seedIndex != -1) { // found next non empty node
                index = seedIndex
                return
            } else {
                // Moves the parent past the finished child slot and blanks this cursor before
                // going up a level.
                if (lastNonEmptyNodeIndex > 0) {
                    nodes[lastNonEmptyNodeIndex - 1].index += 1
                }

                nodes[lastNonEmptyNodeIndex].reset(TrieNode.EMPTY.buffer, 0, 0)
                lastNonEmptyNodeIndex--
            }
        }

        hasMore = false
    }

    fun seekLeaf(index: Int): Int {
        if (nodes[index].index < nodes[index].size) {
            return index
        } else {
            if (nodes[index].index < nodes[index].buffer.size) {
                val node: TrieNode = nodes[index].buffer[nodes[index].index] as TrieNode

                // A depth-7 node is read without its bitmap, matching seekToKey's linear scan, so
                // its whole buffer counts as entries.
                if (index == 6) {
                    nodes[index + 1].reset(node.buffer, node.buffer.size, 0)
                } else {
                    nodes[index + 1].reset(node.buffer, Integer.bitCount(node.bitmap) * 2, 0)
                }

                return seekLeaf(index + 1)
            } else {
                return -1
            }
        }
    }

    final override fun hasNext(): Boolean = hasMore

    override operator fun next(): Any? {
        if (!hasMore) {
            throw NoSuchElementException()
        }

        val nextVal = nodes[index].next()
        advance()

        return nextVal
    }
}
