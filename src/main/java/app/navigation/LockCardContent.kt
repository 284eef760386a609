package app.navigation

import app.account.MainViewModel

/**
 * kind 0 builds the haptics row and any other value builds the lock row. Both branches return
 * Unit.
 */
class LockCardContent(
    val viewModel: MainViewModel,
    val lockState: O.d0_2<*>,
    val kind: Int,
) : j3.f_2 {
    override fun g(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind) {
            // Haptics row: weighted label and a trailing switch.
            0 -> {
                val composer = p2 as O.q_2
                val changed = (p3 as Number).toInt()
                // p3 carries change bits. The body is replaced by composer.U() only when bits 0x11
                // equal 16 and composer.F() is true. For example, 16 and 0x11 gives 16, which
                // matches; 17 and 0x11 gives 17, which does not.
                if ((changed and 0x11) == 16 && composer.F()) {
                    composer.U()
                } else {
                    val modifier = a0.l_2.b
                    val rowPolicy = x.Q_2.a(x.j_2.a, a0.b_2.W, composer, 48)
                    val rowHash = composer.P_3
                    val rowLocals = composer.n()
                    val rowModifier = a0.a_2.d(composer, modifier)
                    val factory = y0.i.b
                    if (composer.a !is O.e_2) {
                        O.d_2.H()
                    }
                    composer.d0()
                    if (composer.O_3) {
                        composer.m(factory)
                    } else {
                        composer.m0()
                    }
                    O.d_2.T(composer, y0.i.e, rowPolicy)
                    O.d_2.T(composer, y0.i.d, rowLocals)
                    val setHash = y0.i.f
                    // The hash is written when composer.O_3 is set or when the stored value
                    // differs from rowHash. An unchanged hash is not rewritten.
                    if (composer.O_3 || composer.P() != rowHash) {
                        q0.a_2.g(rowHash, composer, rowHash, setHash)
                    }
                    O.d_2.T(composer, y0.i.c, rowModifier)
                    L.b1_2.b("Haptics", x.T_2.a(x.T_2.a, modifier, 1.0f), 0L, 0L, null, null, null, 0L, null, null, 0L, 0,
                        false, 0, 0, null, null, composer, 6, 0, 131068)
                    val checked = lockState.value as Boolean
                    // Each row passes its own constant here (-1019866475 and -1019845838). Keep
                    // them distinct so the two remembered handlers stay apart.
                    composer.Z(-1019866475)
                    val viewModelChanged = composer.i(viewModel)
                    var remembered = composer.P()
                    // A new ToggleHandler (kind 1) is built only when viewModel changed or the
                    // stored slot equals O.m_2.a. Otherwise the stored instance is reused, so the
                    // callback object stays the same across passes.
                    if (viewModelChanged || remembered == O.m_2.a) {
                        remembered = ToggleHandler(viewModel, lockState, 1)
                        composer.j0(remembered)
                    }
                    val onCheckedChange = remembered as j3.c_2
                    // This closes the bracket opened by composer.Z above. Every Z needs its
                    // r(false) and every d0 its r(true), or the nesting is unbalanced.
                    composer.r(false)
                    androidx.compose.material3.a_2.a(checked, onCheckedChange, null, null, false,
                        L.w0_2.h(AppTheme.primaryColor, composer), null, composer, 0, 92)
                    composer.r(true)
                }
            }
            // Lock row: title and description column, then a trailing switch.
            else -> {
                val composer = p2 as O.q_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x11) == 16 && composer.F()) {
                    composer.U()
                } else {
                    val modifier = a0.l_2.b
                    val rowPolicy = x.Q_2.a(x.j_2.a, a0.b_2.W, composer, 48)
                    val rowHash = composer.P_3
                    val rowLocals = composer.n()
                    val rowModifier = a0.a_2.d(composer, modifier)
                    val factory = y0.i.b
                    // Checked once and reused for both the row and the nested column.
                    val validApplier = composer.a is O.e_2
                    if (!validApplier) {
                        O.d_2.H()
                    }
                    composer.d0()
                    if (composer.O_3) {
                        composer.m(factory)
                    } else {
                        composer.m0()
                    }
                    val setPolicy = y0.i.e
                    O.d_2.T(composer, setPolicy, rowPolicy)
                    val setLocals = y0.i.d
                    O.d_2.T(composer, setLocals, rowLocals)
                    val setHash = y0.i.f
                    if (composer.O_3 || composer.P() != rowHash) {
                        q0.a_2.g(rowHash, composer, rowHash, setHash)
                    }
                    val setModifier = y0.i.c
                    O.d_2.T(composer, setModifier, rowModifier)
                    // The column takes weight 1.0f of the row, as the haptics label does, leaving
                    // the switch its own width.
                    val columnWeight = x.T_2.a(x.T_2.a, modifier, 1.0f)
                    val columnPolicy = x.r_2.a(x.j_2.c, a0.b_2.Y, composer, 0)
                    val columnHash = composer.P_3
                    val columnLocals = composer.n()
                    val columnModifier = a0.a_2.d(composer, columnWeight)
                    if (!validApplier) {
                        O.d_2.H()
                    }
                    composer.d0()
                    if (composer.O_3) {
                        composer.m(factory)
                    } else {
                        composer.m0()
                    }
                    O.d_2.T(composer, setPolicy, columnPolicy)
                    O.d_2.T(composer, setLocals, columnLocals)
                    if (composer.O_3 || composer.P() != columnHash) {
                        q0.a_2.g(columnHash, composer, columnHash, setHash)
                    }
                    O.d_2.T(composer, setModifier, columnModifier)
                    L.b1_2.b("Lock on open", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        null, composer, 6, 0, 131070)
                    L.b1_2.b("Face, fingerprint or screen lock when MeldaVel opens or returns after 30s", null,
                        l3.a_2.a0(composer).c, J3.d_2.I(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                        null, null, composer, 3078, 0, 131058)
                    // This closes the column before the switch is emitted, so the switch sits
                    // beside the text instead of under it.
                    composer.r(true)
                    val checked = lockState.value as Boolean
                    composer.Z(-1019845838)
                    val viewModelChanged = composer.i(viewModel)
                    var remembered = composer.P()
                    if (viewModelChanged || remembered == O.m_2.a) {
                        // kind 2 here and kind 1 in the haptics row: each row gets its own
                        // ToggleHandler over the same lockState.
                        remembered = ToggleHandler(viewModel, lockState, 2)
                        composer.j0(remembered)
                    }
                    val onCheckedChange = remembered as j3.c_2
                    composer.r(false)
                    androidx.compose.material3.a_2.a(checked, onCheckedChange, null, null, false,
                        L.w0_2.h(AppTheme.primaryColor, composer), null, composer, 0, 92)
                    composer.r(true)
                }
            }
        }
        // Both branches, including the skipped path, return Unit.
        return Unit
    }
}
