/*
 * Makes a callback that clears the end-confirmation flag through setConfirmingEnd.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private fun DismissConfirmEndAction(confirmingEnd: MutableState<Boolean>): () -> Unit = fun() {
    setConfirmingEnd(confirmingEnd, false)
}
