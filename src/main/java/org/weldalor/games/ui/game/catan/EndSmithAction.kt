/*
 * Builds an EndSmith action that reads the legal moves through legalMovesOf on every call and
 * submits the first EndSmith found.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.State
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.EndSmith

@Suppress("FunctionName")
internal fun EndSmithAction(
    submit: (CatanMove) -> Unit,
    legal: State<List<CatanMove>>,
): () -> Unit = fun() {
    // The legal EndSmith is submitted as-is. Absent ⇒ no-op.
    legalMovesOf(legal).firstOrNull { it is EndSmith }?.let(submit)
}
