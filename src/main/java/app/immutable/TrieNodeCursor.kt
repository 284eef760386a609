package app.immutable

/**
 * One level of a trie walk: the node's [buffer], the [size] of its key/value part and the [index]
 * of the current key; [next] returns that key and steps to the next pair.
 */
internal class TrieNodeCursor {
    var buffer: Array<Any?> = TrieNode.EMPTY.buffer
    var size = 0
    var index = 0

    fun reset(buffer: Array<Any?>, size: Int, index: Int) {
        this.buffer = buffer
        this.size = size
        this.index = index
    }

    fun next(): Any? {
        val key = buffer[index]
        index += 2
        return key
    }
}
