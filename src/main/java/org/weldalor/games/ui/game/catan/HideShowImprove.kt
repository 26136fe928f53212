/*
 * No-argument callback that passes false for the improve-panel flag through setShowImprove.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class HideShowImprove(
    private val showImprove: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowImprove(showImprove, false)
    }
}
