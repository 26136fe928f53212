/*
 * Tests MatchController running a three-seat Catan match, with the local person at seat 0 and the
 * AI at seats 1 and 2. Each controller runs on Dispatchers.Unconfined, so once a call hands the
 * turn to the AI, those seats play within that same call and the test can read state, legalMoves,
 * notice and abandoned straight afterwards. The tests cover a refused move, the AI playing up to
 * the person's turn and hiding what the person must not see, a finished all-AI match, endMatch,
 * and an AI that throws until resync.
 */
package org.weldalor.games.net

import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.weldalor.games.game.catan.CatanAi
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.CatanOptions
import org.weldalor.games.game.catan.CatanPhase
import org.weldalor.games.game.catan.CatanRules
import org.weldalor.games.game.catan.CatanState
import org.weldalor.games.game.catan.EndTurn
import org.weldalor.games.game.catan.SetupPlace
import org.weldalor.games.game.engine.GameAi
import org.weldalor.games.game.engine.PlayerKind
import org.weldalor.games.game.engine.PlayerSlot
import org.weldalor.games.game.engine.TableConfig

/** The match held on this machine: the person at seat 0, the AI at the others. */
class MatchControllerTest {

    /**
     * The seed is fixed, so the counts and seats asserted below come out the same on every run.
     */
    private val config = TableConfig(
        "catan",
        listOf(PlayerSlot(0, "You", PlayerKind.LOCAL, 0)) + (1..2).map { PlayerSlot(it, "Seat $it", PlayerKind.AI, it) },
        Json.encodeToString(CatanOptions.serializer(), CatanOptions(3)),
        seed = 9,
    )

    // Unconfined: the AI seats move within the call that hands them the turn.
    private fun controller(ai: GameAi<CatanState, CatanMove> = CatanAi()) =
        MatchController(config, CatanRules, ai, localSeat = 0, worker = Dispatchers.Unconfined)

    /**
     * Submits the first SetupPlace among the legal moves, so it is used only when seat 0 is
     * placing during setup.
     */
    private fun MatchController<CatanState, CatanMove>.place() =
        submit(legalMoves.value.filterIsInstance<SetupPlace>().first())

    @Test
    fun aRefusedMoveSetsANoticeAndTheNextAcceptedOneClearsIt() {
        val match = controller()
        // EndTurn is not legal in the first setup round, so it is refused: a notice appears and
        // the phase stays SETUP_FIRST.
        match.submit(EndTurn)
        assertNotNull(match.notice.value)
        assertEquals(CatanPhase.SETUP_FIRST, match.state.value!!.phase)
        match.place()
        assertNull(match.notice.value)
    }

    @Test
    fun theAiSeatsMoveUntilThePersonIsOnTurnAndSeeOnlyTheirView() {
        val match = controller()
        match.place()
        // Seats 1 and 2 place twice each, then it is seat 0's second placement.
        val state = match.state.value!!
        assertEquals(CatanPhase.SETUP_SECOND, state.phase)
        // 5 buildings: seat 0's first one plus two each from seats 1 and 2.
        assertEquals(5, state.buildings.count { it != null })
        assertEquals(0, CatanRules.currentSeat(state))
        assertTrue(match.legalMoves.value.all { it is SetupPlace })
        match.place()
        // The state seat 0 is shown has an empty development deck, so the hidden cards never reach
        // the person's view.
        assertTrue(match.state.value!!.devDeck.isEmpty())
    }

    @Test
    fun aFinishedMatchShowsTheWholeStateWithTheWinnersTruePoints() {
        // All seats are AI and the seed is 3, so the whole game plays out while the controller is
        // being built.
        val allAi = config.copy(seats = config.seats.map { it.copy(kind = PlayerKind.AI) }, seed = 3)
        val end = MatchController(allAi, CatanRules, CatanAi(), localSeat = 0, worker = Dispatchers.Unconfined).state.value!!
        assertEquals(CatanPhase.GAME_OVER, end.phase)
        assertNotEquals(0, end.winner)
        // victoryPoints counts the winner's true total, including points a running game keeps
        // hidden, and it reaches pointsToWin.
        assertTrue(CatanRules.victoryPoints(end, end.winner!!) >= end.options.pointsToWin)
    }

    @Test
    fun endMatchStopsTheMatchWhereItStands() {
        val match = controller()
        match.place()
        val board = match.state.value
        val next = match.legalMoves.value.first()
        // After endMatch there are no legal moves, and a move that was legal before, plus a
        // resync, leave the board exactly where it stood.
        match.endMatch()
        assertTrue(match.legalMoves.value.isEmpty())
        match.submit(next)
        match.resync()
        assertEquals(board, match.state.value)
    }

    @Test
    fun anAiSeatThatCannotMoveAbandonsTheMatchUntilResync() {
        var broken = true
        // While broken is true this AI throws, which makes seat 1 fail on its first turn.
        val ai = object : GameAi<CatanState, CatanMove> {
            override fun chooseMove(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove =
                if (broken) error("no idea") else CatanAi().chooseMove(state, seat, legal)
        }
        val match = controller(ai)
        match.place()
        // The failure is reported with the seat number and the exception's message.
        assertEquals("Seat 1 cannot move: no idea", match.abandoned.value)
        assertTrue(match.legalMoves.value.isEmpty())
        match.dismissAbandoned()
        assertNull(match.abandoned.value)
        broken = false
        // With the AI working again, resync lets seats 1 and 2 finish their placements and returns
        // the turn to seat 0 for the second round.
        match.resync()
        assertEquals(0, CatanRules.currentSeat(match.state.value!!))
        assertEquals(CatanPhase.SETUP_SECOND, match.state.value!!.phase)
    }
}
