package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

/** Named click handler. Sets the show-improve flag. */
internal class ShowImproveAction(private val showImproveState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only ever sets the flag to true; this handler never clears it.
        showImproveState.value = true
    }
}
