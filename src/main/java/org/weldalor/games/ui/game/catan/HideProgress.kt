/*
 * No-argument callback that passes false for the progress flag through setShowProgress.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class HideProgress(
    private val showProgress: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowProgress(showProgress, false)
    }
}
