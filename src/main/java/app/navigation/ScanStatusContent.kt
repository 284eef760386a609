package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.style.TextAlign
import helpers.ComposeHelpers
import widgets.AmountField
import widgets.LoadingIndicator
import widgets.ScanFrame
import widgets.currentColorScheme

/** Content of the status area: amount input while idle, a progress column once a tag is ready, otherwise a framed message. */
class ScanStatusContent(
    @JvmField val statusState: MutableState<String>,
) : (AnimatedContentScope, String?, Composer, Int) -> Unit {

    /**
     * Emits a full-size centered box whose child depends on status: null shows the amount field,
     * text containing "Tag ready" the progress column, anything else the framed message.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: AnimatedContentScope, status: String?, composer: Composer, flags: Int) {
        val modifier = Modifier
        val fillMaxSize: FillElement = androidx.compose.foundation.layout.c_2.c
        val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
        val boxKeyHash = composer.compoundKeyHash
        val boxLocals = composer.currentCompositionLocalMap
        val boxModifier = composer.materialize(fillMaxSize)
        val constructor = ComposeUiNode.Constructor
        // Checked once and reused for the nested column nodes; a wrong applier type fails through
        // invalidApplier before any node is emitted.
        val validApplier = composer.applier is Applier<*>
        if (!validApplier) {
            invalidApplier()
        }
        // A node is created only while inserting and reused otherwise, so the setters below apply
        // in both cases.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        Updater<ComposeUiNode>(composer).set(boxPolicy, setMeasurePolicy)
        val setLocals = ComposeUiNode.SetResolvedCompositionLocals
        Updater<ComposeUiNode>(composer).set(boxLocals, setLocals)
        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written only when inserting or when it differs from the remembered one,
        // so an unchanged node is not updated on every pass.
        if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
            ComposeHelpers.applyCompositeKeyHash(boxKeyHash, composer, boxKeyHash, setKeyHash)
        }
        val setModifier = ComposeUiNode.SetModifier
        Updater<ComposeUiNode>(composer).set(boxModifier, setModifier)
        // Each branch opens its own replace group with a distinct key, so switching branches
        // replaces the earlier content instead of reusing its slots.
        if (status == null) {
            composer.startReplaceGroup(1668736125)
            val value = statusState.value
            composer.startReplaceGroup(1668736674)
            var onValueChange = composer.rememberedValue()
            // The setter is remembered once; a new lambda on each pass would hand AmountField a
            // changed argument every time.
            if (onValueChange === Composer.Empty) {
                onValueChange = StateSetter(statusState, 9)
                composer.updateRememberedValue(onValueChange)
            }
            val onChange = onValueChange as (String) -> Unit
            composer.endReplaceGroup()
            AmountField(value, onChange, "NEAR", null, composer, 432, 8)
            composer.endReplaceGroup()
        } else {
            // Case-sensitive match, so "tag ready" falls through to the framed branch.
            val tagReady = status.contains("Tag ready", ignoreCase = false)
            val centerHorizontally = Alignment.CenterHorizontally
            if (tagReady) {
                composer.startReplaceGroup(1668739306)
                val columnPolicy = columnMeasurePolicy(Arrangement.Top, centerHorizontally, composer, 48)
                val columnKeyHash = composer.compoundKeyHash
                val columnLocals = composer.currentCompositionLocalMap
                val columnModifier = composer.materialize(modifier)
                if (!validApplier) {
                    invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(columnPolicy, setMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(columnLocals, setLocals)
                if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                    ComposeHelpers.applyCompositeKeyHash(columnKeyHash, composer, columnKeyHash, setKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(columnModifier, setModifier)
                LoadingIndicator(0.0f, 0L, composer, 0, 3)
                Spacer(composer, androidx.compose.foundation.layout.c_2.c(modifier, 16f))
                Text(
                    status, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, (flags shr 3) and 0xe, 0, 131070,
                )
                // Closes the column node before its replace group; the box is closed at the end.
                composer.endNode()
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1668744335)
                val columnPolicy = columnMeasurePolicy(Arrangement.Top, centerHorizontally, composer, 48)
                val columnKeyHash = composer.compoundKeyHash
                val columnLocals = composer.currentCompositionLocalMap
                val columnModifier = composer.materialize(modifier)
                if (!validApplier) {
                    invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(columnPolicy, setMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(columnLocals, setLocals)
                if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                    ComposeHelpers.applyCompositeKeyHash(columnKeyHash, composer, columnKeyHash, setKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(columnModifier, setModifier)
                ScanFrame(null, false, 240, ScanComposables.frameContent, composer, 3456, 3)
                Text(
                    status, null, currentColorScheme(composer).onSurfaceVariant, 0L, null, null, null, 0L, null,
                    TextAlign.Center, 0L, 0, false, 0, 0, null, null,
                    composer, (flags shr 3) and 0xe, 0, 130554,
                )
                composer.endNode()
                composer.endReplaceGroup()
            }
        }
        // Closes the box opened at the top; every branch must leave its own nodes closed before
        // this.
        composer.endNode()
    }
}
