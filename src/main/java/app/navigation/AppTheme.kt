package app.navigation

import android.content.res.Configuration
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt

object AppTheme {
    @JvmField
    val primaryColor = h0.I.d(0xFF00EC97)
    @JvmField
    val secondaryColor = h0.I.d(0xFF0A0A0A)
    @JvmField
    val errorColor = h0.I.d(0xFFFF5A5F)
    @JvmField
    val typography = O.Y0_2(DefaultValue(2))
    @JvmField
    val lightColors = Palette(
        h0.s_2.c,
        secondaryColor,
        h0.I.d(0xFF8A8A8A),
        h0.I.d(0xFFF4F4F2),
        h0.I.d(0xFFE6E6E3),
        false,
    )
    @JvmField
    val darkColors = Palette(
        h0.s_2.b,
        h0.I.d(0xFFF7F7F5),
        h0.I.d(0xFF8C8C8C),
        h0.I.d(0xFF111111),
        h0.I.d(0xFF222222),
        true,
    )

    @JvmStatic
    fun applyThemeMode(themeMode: String, content: W.a_2, composer: O.q_2, changed: Int) {
        composer.b0(192506495)
        // If the caller left bits 0x06 clear, bit 4 marks themeMode as changed and 2 as unchanged.
        // For example, changed = 0 with a new themeMode gives dirty = 4.
        val dirty = if ((changed and 6) == 0) (if (composer.g(themeMode)) 4 else 2) or changed else changed
        // content adds 32 (changed) or 16 (unchanged). Masked with 0x13, 18 means both are
        // unchanged (16 | 2) and bit 0x01 is clear. Only then may composer.U() replace the body.
        if (((if ((changed and 0x30) == 0) dirty or (if (composer.i(content)) 32 else 16) else dirty) and 0x13) == 18 &&
            composer.F()
        ) {
            composer.U()
        } else {
            composer.Z(-461176519)
            // "system" (or any other value) follows the device night mode.
            val isDark = themeMode == "dark" ||
                (themeMode != "light" && ((composer.l(AndroidCompositionLocals_androidKt.a) as Configuration).uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            composer.r(false)
            // The palette's last flag is true only for darkColors. The same isDark picks both the
            // palette and the scheme builder below.
            val base = if (isDark) darkColors else lightColors
            val colorScheme = if (isDark) {
                L.u_2(
                    primaryColor, secondaryColor, N.a_2.n, N.a_2.g, N.a_2.c, N.a_2.p, N.a_2.h, N.a_2.q, N.a_2.i_2,
                    N.a_2.y, N.a_2.k, N.a_2.z, N.a_2.l, base.background, base.content, base.background, base.content,
                    base.card, N.a_2.j, primaryColor, N.a_2.d, N.a_2.b, errorColor, N.a_2.e, N.a_2.a, N.a_2.f,
                    base.border, N.a_2.m, N.a_2.o, N.a_2.r, N.a_2.x, N.a_2.s, N.a_2.t, N.a_2.u, N.a_2.v, N.a_2.w,
                )
            } else {
                L.w_2.e(secondaryColor, h0.s_2.c, primaryColor, base.background, base.content, base.background,
                    base.content, base.card, errorColor, base.border, -71557156)
            }
            // Sizes run 56, 28, 17, 11 and letter spacing runs -2, -0.8, -0.2, 1.4. The masks
            // differ because the display style also sets M0.q_2.b.
            val displayStyle = H0.I(0L, J3.d_2.I(56), M0.k_2.Q, M0.q_2.b, J3.d_2.I(-2), 0, 0L, 16777049)
            val headlineStyle = H0.I(0L, J3.d_2.I(28), M0.k_2.Q, null, J3.d_2.H(-0.8), 0, 0L, 16777081)
            val titleStyle = H0.I(0L, J3.d_2.I(17), M0.k_2.P, null, J3.d_2.H(-0.2), 0, 0L, 16777081)
            val labelStyle = H0.I(0L, J3.d_2.I(11), M0.k_2.P, null, J3.d_2.H(1.4), 0, 0L, 16777081)
            val typeScale = L.g1_2(
                displayStyle, N.o_2.e, N.o_2.f, N.o_2.g, headlineStyle, N.o_2.i, N.o_2.m, titleStyle, N.o_2.o,
                N.o_2.a, N.o_2.b, N.o_2.c, N.o_2.j, N.o_2.k, labelStyle,
            )
            O.d_2.a(typography.a(base), W.f_2.b(334753599, ThemeContent(colorScheme, typeScale, content, 2), composer),
                composer, 56)
        }
        // This runs whether or not the body was skipped. It stores the caller's changed value, not
        // dirty, so a rerun recomputes the bits.
        val scope = composer.v()
        if (scope != null) {
            scope.d = RestartCall(changed, 5, themeMode, content)
        }
    }

    /**
     * Returns the same value as primaryColor.
     */
    @JvmStatic
    fun getAccentColor(): Long = primaryColor
}
