/*
 * Implements Density by routing sp conversions through a ScaleConverter, unpacking and packing Sp
 * values as Long text units.
 */
package unit.density

import app.fontscale.ScaleConverter
import unit.text.TextUnitPacking

internal data class DensityWithConverter(override val density: Float, override val fontScale: Float, val converter: ScaleConverter) : Density {
  override fun toPx(sp: Long): Float {
    // 4294967296L is the packed unit type for Sp
    check(TextUnitKind.same(TextUnitBits.type(sp), 4294967296L)) { "Only Sp can convert to Px" }
    return converter.toPx(TextUnitBits.value(sp))
  }

  override fun toSp(dp: Float): Long = TextUnitPacking.pack(4294967296L, converter.toSp(dp))
}
