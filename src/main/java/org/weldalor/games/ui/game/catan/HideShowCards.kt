/*
 * No-argument callback that passes false for the cards-panel flag through setShowCards.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class HideShowCards(
    private val showCards: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowCards(showCards, false)
    }
}
