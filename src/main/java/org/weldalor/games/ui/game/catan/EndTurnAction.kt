/*
 * Builds an end-turn action that reads the legal moves through legalMovesOf on every call and
 * submits the first EndTurn found.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.State
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.EndTurn

@Suppress("FunctionName")
internal fun EndTurnAction(
    submit: (CatanMove) -> Unit,
    legal: State<List<CatanMove>>,
): () -> Unit = fun() {
    // The legal EndTurn is submitted as-is. Absent ⇒ no-op.
    legalMovesOf(legal).firstOrNull { it is EndTurn }?.let(submit)
}
