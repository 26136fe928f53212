/*
 * Renders Compose previews of the Catan board, player cards, hand, dice and action bar from a game
 * state produced by a short seeded AI playout. sampleState drives CatanRules and CatanAi to reach
 * that state, and each preview wraps its computation in remember so the playout runs once rather
 * than on every recomposition. The board previews supply LocalCatanStyle in light or dark form
 * around CatanBoardView and pass empty lambdas for its callbacks.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.Json
import org.weldalor.games.game.catan.CatanAi
import org.weldalor.games.game.catan.CatanOptions
import org.weldalor.games.game.catan.CatanPhase
import org.weldalor.games.game.catan.CatanRules
import org.weldalor.games.game.catan.CatanState
import org.weldalor.games.game.engine.PlayerKind
import org.weldalor.games.game.engine.PlayerSlot
import org.weldalor.games.game.engine.TableConfig

/**
 * With explicitNulls off, null option fields are left out of the encoded JSON.
 */
private val previewJson: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** A mid-game fixture: up to [moves] seeded AI moves are played, so panels have varied data. */
private fun sampleState(players: Int = 4, moves: Int = 90, seed: Long = 11L): CatanState {
    // Every seat is AI-controlled so that the playout can pick every move without input.
    val roster = (0 until players).map { PlayerSlot(it, "P$it", PlayerKind.AI, it) }
    val opts = previewJson.encodeToString(CatanOptions.serializer(), CatanOptions(players))
    val config = TableConfig("catan", roster, opts, seed)
    val ai = CatanAi()
    var s = CatanRules.initialState(config)
    var guard = 0
    // The post-increment compare lets at most moves iterations run, so moves = 6 plays at most six
    // moves, and the loop also ends early at GAME_OVER.
    while (guard++ < moves && s.phase != CatanPhase.GAME_OVER) {
        // With no current seat there is nobody to move, so the playout stops.
        val seat = CatanRules.currentSeat(s) ?: break
        val legal = CatanRules.legalMoves(s, seat)
        // The loop stops here rather than handing an empty list to chooseMove.
        if (legal.isEmpty()) break
        s = CatanRules.applyMove(s, seat, ai.chooseMove(s, seat, legal))
    }
    return s
}

@Preview(showBackground = true, widthDp = 900)
@Composable
private fun BoardPreview() {
    val state = remember { sampleState() }
    CompositionLocalProvider(LocalCatanStyle provides catanStyle(dark = false)) {
        CatanBoardView(state, BoardTargets(), null, {}, {}, {})
    }
}

@Preview(showBackground = true, widthDp = 900, name = "Board · dark")
@Composable
private fun BoardDarkPreview() {
    val state = remember { sampleState() }
    CompositionLocalProvider(LocalCatanStyle provides catanStyle(dark = true)) {
        CatanBoardView(state, BoardTargets(), null, {}, {}, {})
    }
}

@Preview(showBackground = true, widthDp = 900, name = "Board · targets")
@Composable
private fun BoardWithTargetsPreview() {
    // Only six moves are played, so the highlighted targets come from early in the game.
    val state = remember { sampleState(moves = 6) }
    // Falls back to an empty list when no seat is to move, which yields no highlighted targets.
    val legal = remember(state) {
        CatanRules.currentSeat(state)?.let { CatanRules.legalMoves(state, it) } ?: emptyList()
    }
    CompositionLocalProvider(LocalCatanStyle provides catanStyle(dark = false)) {
        CatanBoardView(
            state, CatanInteraction.targets(state, legal, null, null), null,
            {}, {}, {},
        )
    }
}

@Preview(showBackground = true, widthDp = 420)
@Composable
private fun PanelsPreview() {
    val state = remember { sampleState() }
    // Seat 0 is labelled "You", and its hand is shown below.
    val seats = CatanSeats(0, listOf("You", "Ann", "Bo", "Cy"))
    val vp = remember(state) { CatanRules.publicVictoryPoints(state) }
    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One card per seat, with each card reading its points from vp at the same seat index.
            repeat(state.playerCount) { s ->
                CatanPlayerCard(state, s, seats, vp[s], LocalCatanStyle.current, false, Modifier.weight(1f))
            }
        }
        CatanHand(state, 0)
        CatanDice(state.lastDice)
        // Fixed flags and no-op callbacks show the bar with road building active.
        CatanActionBar(CatanActions(canBuild = setOf(BuildKind.ROAD, BuildKind.CITY), building = BuildKind.ROAD, canEndTurn = true, canRoll = true), {}, {}, {}, {}, {}, {}, {}, {})
    }
}
