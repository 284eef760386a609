/*
 * Carries a not-ready reason, with equality and hashing based only on that reason text.
 */
package app.meldaVel

class NotReady(val reason: String) : ResolutionState() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true; if (other !is NotReady) return false
        if (this.reason != other.reason) return false; return true
    }

    override fun hashCode(): Int = reason.hashCode()

    override fun toString(): String = "NotReady(reason=${this.reason})"
}
