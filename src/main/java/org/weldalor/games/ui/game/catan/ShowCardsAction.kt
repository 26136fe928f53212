/*
 * Returns a callback that sets the showCards state true through setShowCards.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun ShowCardsAction(showCards: MutableState<Boolean>): () -> Unit =
    fun() { setShowCards(showCards, true) }
