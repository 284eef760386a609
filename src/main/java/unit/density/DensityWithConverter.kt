/*
 * Implements Density by routing sp conversions through a ScaleConverter, reading and writing Sp
 * values as Compose text units.
 */
package unit.density

import app.fontscale.ScaleConverter
import androidx.compose.ui.unit.*

internal data class DensityWithConverter(override val density: Float, override val fontScale: Float, val converter: ScaleConverter) : Density {
  override fun TextUnit.toDp(): Dp {
    check(type == TextUnitType.Sp) { "Only Sp can convert to Px" }
    return Dp(converter.convertSpToDp(value))
  }

  override fun Dp.toSp(): TextUnit = converter.convertDpToSp(value).sp
}
