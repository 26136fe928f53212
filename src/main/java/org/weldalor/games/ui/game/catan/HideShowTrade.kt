/*
 * No-argument callback that passes false for the trade-panel flag through setShowTrade.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class HideShowTrade(
    private val showTrade: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowTrade(showTrade, false)
    }
}
