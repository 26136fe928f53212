/*
 * Returns a callback that sets the showTrade state true through setShowTrade.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun ShowTradeAction(showTrade: MutableState<Boolean>): () -> Unit =
    fun() { setShowTrade(showTrade, true) }
