package app.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.QrCode

val NfcIcon = Icons.Filled.Nfc
val QrCodeIcon = Icons.Filled.QrCode
