/*
 * Each call submits a fresh RollDice move, without checking any legal-move list.
 */
package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.RollDice

@Suppress("FunctionName")
internal fun RollDiceAction(submit: (CatanMove) -> Unit): () -> Unit =
    fun() { submit(RollDice()) }
