/*
 * Converts font sizes from sp to dp and back through two parallel lookup tables, handing both
 * directions to Interpolation.interpolate with the arrays swapped. Equality, hashing and toString
 * all go by array contents, so two converters built from equal tables compare equal.
 */
package app.fontscale

import app.util.Interpolation

internal class FontScaleConverter(
    val fromSpValues: FloatArray,
    val toDpValues: FloatArray
) : androidx.compose.ui.unit.fontscaling.FontScaleConverter {

    init {
        // Each sp entry needs a dp partner at the same index, and an empty pair of tables leaves
        // nothing to interpolate between.
        require(fromSpValues.size == toDpValues.size && fromSpValues.isNotEmpty()) {
            "Array lengths must match and be nonzero"
        }
    }

    override fun convertSpToDp(value: Float): Float =
        Interpolation.interpolate(
            value,
            fromSpValues,
            toDpValues
        )

    override fun convertDpToSp(value: Float): Float =
        Interpolation.interpolate(
            value,
            toDpValues,
            fromSpValues
        )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FontScaleConverter) return false
        if (!fromSpValues.contentEquals(other.fromSpValues)) return false
        if (!toDpValues.contentEquals(other.toDpValues)) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines both content hashes so that hashCode agrees with equals, which compares
        // contents rather than array identity.
        var result = fromSpValues.contentHashCode()
        result = 31 * result + toDpValues.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "FontScaleConverter{" +
                "fromSpValues=" + fromSpValues.contentToString() +
                ", toDpValues=" + toDpValues.contentToString() +
                "}"
    }
}
