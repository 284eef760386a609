package app.immutable

import collections.MutableTrieMap
import java.util.AbstractMap.SimpleEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TrieMapTest {
    /** A key whose hash is chosen, so keys can share trie levels or collide outright. */
    private data class K(val id: Int, val hash: Int) {
        override fun hashCode() = hash
    }

    private fun iterator(map: MutableTrieMap<Any?, Any?>) = MutableTrieMapIterator(map, Array(8) { TrieNodeCursor() })

    @Test fun removingWhileIteratingVisitsEveryKeyOnce() {
        // Root pairs (hashes 2, 3) come before its child nodes; 5, 37 and 0x40000005 share low
        // segments (a path down to level 6), the two 5s collide. Removing 1 leaves 33 alone in
        // its node: it must stay there, or the walk revisits 3.
        val keys = listOf(2, 3, 5, 5, 37, 0x40000005, 1, 33).mapIndexed { i, h -> K(i, h) }
        val map = MutableTrieMap<Any?, Any?>()
        keys.forEach { map.put(it, it.id) }
        val visited = mutableListOf<Any?>()
        val it = iterator(map)
        while (it.hasNext()) {
            visited += it.next()
            if (visited.size % 2 == 1) it.remove()
        }
        assertEquals(keys.toSet(), visited.toSet())
        assertEquals(keys.size, visited.size)
        val left = mutableListOf<Any?>().also { l -> iterator(map).forEach { l += it } }
        assertEquals(visited.filterIndexed { i, _ -> i % 2 == 1 }.toSet(), left.toSet())
        assertEquals(4, left.size)
    }

    @Test fun misuseIsRefused() {
        val map = MutableTrieMap<Any?, Any?>()
        map.put("a", 1)
        val it = iterator(map)
        assertThrows(IllegalStateException::class.java) { it.remove() }
        it.next()
        it.remove()
        assertThrows(IllegalStateException::class.java) { it.remove() }
        assertThrows(NoSuchElementException::class.java) { it.next() }
        val stale = iterator(map.also { it.put("b", 2) })
        map.put("c", 3)
        assertThrows(ConcurrentModificationException::class.java) { stale.next() }
    }

    @Test fun entryEqualsAndHashesLikeOtherEntries() {
        assertEquals(SimpleEntry("a", 1), ReadOnlyEntry("a", 1))
        assertEquals(ReadOnlyEntry("a", 1), SimpleEntry("a", 1))
        assertEquals(SimpleEntry("a", 1).hashCode(), ReadOnlyEntry("a", 1).hashCode())
        assertEquals(0, ReadOnlyEntry(null, null).hashCode())
        assertEquals("a=1", ReadOnlyEntry("a", 1).toString())
    }
}
