package app.fontscale

typealias ScaleConverter = androidx.compose.ui.unit.fontscaling.FontScaleConverter
