/*
 * No-argument callback that passes false for the end-confirmation flag through setConfirmingEnd.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class HideConfirmingEnd(
    private val confirmingEnd: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setConfirmingEnd(confirmingEnd, false)
    }
}
