package app.immutable

/**
 * A base map entry implementation that is immutable and can serve as a base for immutable map implementations.
 */
internal open class ReadOnlyEntry<out K, out V> internal constructor(
    final override val key: K,
    value: V
) : Map.Entry<K, V> {
    override val value: V = value

    final override fun equals(other: Any?): Boolean {
        if (other !is Map.Entry<*, *>) {
            return false
        }

        return other.key == key && other.value == value
    }

    /**
     * Key hash XOR value hash, with null counted as 0, so hashes match equal entries from other
     * Map.Entry implementations.
     */
    final override fun hashCode(): Int = (key?.hashCode() ?: 0) xor (value?.hashCode() ?: 0)

    final override fun toString(): String = "$key=$value"
}
