/*
 * Implements Density by routing sp conversions through a FontScaleConverter, reading and writing Sp
 * values as Compose text units.
 */
package unit.density

import androidx.compose.ui.unit.fontscaling.FontScaleConverter
import androidx.compose.ui.unit.*

internal data class DensityWithConverter(override val density: Float, override val fontScale: Float, val converter: FontScaleConverter) : Density {
  override fun TextUnit.toDp(): Dp {
    check(type == TextUnitType.Sp) { "Only Sp can convert to Px" }
    return Dp(converter.convertSpToDp(value))
  }

  override fun Dp.toSp(): TextUnit = converter.convertDpToSp(value).sp
}
