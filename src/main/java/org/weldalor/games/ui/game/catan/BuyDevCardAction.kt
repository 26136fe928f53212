/*
 * Builds a buy-card action that looks up the legal moves through legalMovesOf on each call, not
 * once when built, and submits the first BuyDevCard among them.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.State
import org.weldalor.games.game.catan.BuyDevCard
import org.weldalor.games.game.catan.CatanMove

@Suppress("FunctionName")
internal fun BuyDevCardAction(
    submit: (CatanMove) -> Unit,
    legal: State<List<CatanMove>>,
): () -> Unit = fun() {
    // The legal BuyDevCard is submitted as-is. Absent ⇒ no-op.
    legalMovesOf(legal).firstOrNull { it is BuyDevCard }?.let(submit)
}
