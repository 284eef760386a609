/*
 * Checks that TrieIterator walks a trie of 32-wide arrays forwards and backwards from any start
 * index, including the points where several levels change at once.
 */
package app.trie

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TrieIteratorTest {
    /**
     * Two leaves of 32 whose values equal their indices, 0 to 31 and 32 to 63, so each value read
     * shows its position.
     */
    private val root2: Array<Any?> = arrayOf(Array<Any?>(32) { it }, Array<Any?>(32) { 32 + it })

    private fun TrieIterator.drain(forward: Boolean) = buildList {
        while (if (forward) hasNext() else hasPrevious()) add(if (forward) next() else previous())
    }

    @Test fun walksForwardsThenBackwards() {
        val it = TrieIterator(root2, 0, 64, 2)
        assertEquals((0 until 64).toList(), it.drain(true))
        assertFalse(it.hasNext())
        assertEquals((63 downTo 0).toList(), it.drain(false))
    }

    @Test fun startsAnywhereAndCrossesUpperLevels() {
        assertEquals(40, TrieIterator(root2, 40, 64, 2).next())
        // Starting at the end, previous() reads the last element.
        assertEquals(63, TrieIterator(root2, 64, 64, 2).previous())
        // Depth 3: from 1020 forwards crosses 1023 -> 1024, where two levels change.
        val root3: Array<Any?> = Array(2) { hi -> Array<Any?>(32) { mid -> Array<Any?>(32) { hi * 1024 + mid * 32 + it } } }
        // Element i sits at root3[i / 1024][(i / 32) % 32][i % 32]. A size of 1056 stops after the
        // first 32 elements of the second top-level branch.
        val it = TrieIterator(root3, 1020, 1056, 3)
        assertEquals((1020 until 1056).toList(), it.drain(true))
        assertEquals((1055 downTo 0).toList(), it.drain(false))
    }
}
