/*
 * Reusable Material 3 pieces for the wallet screens: a choice chip, a filled or outlined button
 * with an optional leading icon, a large centred amount field, an info card, a QR code image, and
 * a shortener for long implicit account ids. The callers own every value shown and learn of
 * changes through callbacks. The one piece of remembered state is the QR bitmap, which is rebuilt
 * only when its text changes.
 */
package app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

/** A token choice chip. */
@Composable
fun ActionButton(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected, onClick, label = { Text(label) })
}

/** The main button of a screen; [outlined] for a secondary one. */
@Composable
fun SubmitButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    outlined: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // A single content lambda serves both button styles, so the icon-then-text layout is the same
    // in each.
    val content: @Composable () -> Unit = {
        if (icon != null) {
            // The description is null because the button's text already names the action, which
            // leaves the icon decorative.
            Icon(icon, contentDescription = null)
            // This gives 8 dp between the icon and the label, and only when an icon is present.
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
    if (outlined) OutlinedButton(onClick, modifier, enabled) { content() } else Button(onClick, modifier, enabled) { content() }
}

/** A large decimal amount field with the token symbol as its suffix, at its own height, centred in the area [modifier] gives. */
@Composable
fun AmountField(value: String, onValueChange: (String) -> Unit, symbol: String, modifier: Modifier = Modifier) {
    // propagateMinConstraints passes the box's minimum size on to the field, so the field
    // stretches to any width the caller gives. wrapContentHeight then lets the field keep its own
    // height, centred inside a taller minimum.
    Box(modifier, propagateMinConstraints = true) {
        OutlinedTextField(
            value, onValueChange, Modifier.wrapContentHeight(),
            label = { Text("Amount") },
            suffix = { Text(symbol) },
            singleLine = true,
            textStyle = MaterialTheme.typography.headlineMedium.copy(textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
}

/** A card with a bold title and a message. */
@Composable
fun InfoMessage(title: String, message: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(message, fontSize = 14.sp)
        }
    }
}

/** A square QR code of [text]. */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // The encoder draws a 512 by 512 pixel bitmap. Because remember is keyed on text,
    // recompositions reuse the bitmap until the text changes.
    val bitmap = remember(text) { BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 512, 512).asImageBitmap() }
    // aspectRatio(1f) keeps the image square at whatever width the modifier allows.
    Image(bitmap, contentDescription = "QR code: $text", modifier.aspectRatio(1f))
}

/** A 64-hex implicit account id as "abcdef…uvwxyz"; named ids unchanged. */
fun String.shortAddress(): String = if (length == 64 && all { it in "0123456789abcdef" }) "${take(6)}…${takeLast(6)}" else this
