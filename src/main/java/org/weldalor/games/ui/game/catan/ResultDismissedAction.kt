/*
 * No-argument callback that passes true for the result-dismissed flag through setResultDismissed.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class ResultDismissedAction(
    private val resultDismissed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setResultDismissed(resultDismissed, true)
    }
}
