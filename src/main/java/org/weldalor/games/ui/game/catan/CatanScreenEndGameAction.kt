package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

/** "Propose ending the match" — it opens the confirmation. */
private class CatanScreenEndGameAction(
    private val confirmingEnd: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This only raises the flag, which CatanDialogHost receives as confirmingEnd.
        confirmingEnd.value = true
    }
}
