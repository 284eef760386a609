package app.trie

/** A read-only list iterator over [size] elements; [index] is the position of the next one. */
abstract class AbstractListIterator(var index: Int, var size: Int) : ListIterator<Any?> {
    override fun hasNext() = index < size

    override fun hasPrevious() = index > 0

    override fun nextIndex() = index

    override fun previousIndex() = index - 1
}

/** The 5 bits of [index] that pick a slot at [shift]. */
internal fun indexSegment(index: Int, shift: Int): Int = (index shr shift) and 31
