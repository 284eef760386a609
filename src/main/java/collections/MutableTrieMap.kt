package collections

import app.immutable.TrieNode

/**
 * The builder of a persistent hash map, as far as MutableTrieMapIterator uses it: the trie's root
 * [node], a [modCount] that each added or removed key bumps, and put and remove.
 */
internal class MutableTrieMap<K, V> {
    var node = TrieNode(0, 0, emptyArray())
    var modCount = 0

    fun put(key: K, value: V) = node.put(key.hashCode(), key, value, 0, this)

    fun remove(key: K) {
        node = node.remove(key.hashCode(), key, 0, this) ?: TrieNode(0, 0, emptyArray())
    }
}
