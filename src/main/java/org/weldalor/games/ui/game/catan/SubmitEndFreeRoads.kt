package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.State
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.EndFreeRoads

/**
 * Named click handler. Submits the first legal [EndFreeRoads] move, if there is one.
 */
internal class SubmitEndFreeRoads(
    private val submit: (CatanMove) -> Unit,
    private val legalState: State<List<CatanMove>>,
) : () -> Unit {
    override fun invoke() {
        // Reads legalState at click time, not at construction, so the click sees the current legal
        // list. If no EndFreeRoads move is legal, nothing is submitted.
        legalState.value.firstOrNull { it is EndFreeRoads }?.let(submit)
    }
}
