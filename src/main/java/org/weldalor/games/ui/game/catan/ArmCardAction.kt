/*
 * Callback taking an ArmedCard: it passes false for the progress flag through setShowProgress,
 * then stores the card through setArmed.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class ArmCardAction(
    private val showProgress: MutableState<Boolean>,
    private val armed: MutableState<ArmedCard?>,
) : (ArmedCard) -> Unit {
    override fun invoke(card: ArmedCard) {
        setShowProgress(showProgress, false)
        setArmed(armed, card)
    }
}
