/*
 * Compose UI tests of CatanScreen and its trade response dialog, driven the way a person would
 * drive them. Two tests put a real MatchController behind the screen. One taps the board at points
 * taken from the same CatanGeometry layout the screen draws with, and the other shows a finished
 * all-AI match. The third renders the dialog from a mutable state holder and records the moves it
 * sends in a list. It then swaps in a new offer to check that the dialog's half-written counter
 * does not carry over.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.weldalor.games.game.catan.CatanAi
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.CounterTrade
import org.weldalor.games.game.catan.Resource
import org.weldalor.games.game.catan.TradeOffer
import org.weldalor.games.game.catan.newGame
import org.weldalor.games.game.catan.CatanOptions
import org.weldalor.games.game.catan.CatanPhase
import org.weldalor.games.game.catan.CatanRules
import org.weldalor.games.game.catan.RollDice
import org.weldalor.games.game.catan.SetupPlace
import org.weldalor.games.game.engine.PlayerKind
import org.weldalor.games.game.engine.PlayerSlot
import org.weldalor.games.game.engine.TableConfig
import org.weldalor.games.net.MatchController
import kotlin.math.abs

/** A person plays through CatanScreen, against the AI, by tapping as they would. */
class CatanScreenTest {

    /**
     * The compose rule hosts the content and gives the finders, clicks and waits used below.
     */
    @get:Rule
    val rule = createComposeRule()

    /** Taps the board where [at] puts a point of it. */
    private fun tapBoard(at: BoardLayout.() -> Pt) {
        // The board is the one node of the board's shape that says nothing of itself.
        val board = rule.onAllNodes(
            SemanticsMatcher("the board") {
                // A node with no semantics of its own whose width-to-height ratio is within 0.01
                // of CatanGeometry.ASPECT is taken to be the board. For example, a 600 by 900 node
                // has a ratio of 0.667 and matches only if ASPECT is that close to it.
                it.config.toList().isEmpty() && abs(it.size.width.toFloat() / it.size.height - CatanGeometry.ASPECT) < 0.01f
            },
            useUnmergedTree = true,
        ).onFirst()
        val size = board.fetchSemanticsNode().size
        // fit builds a layout for the node's own pixel size, so the point picked by at lies in the
        // node's coordinates and can serve directly as the click offset.
        val point = CatanGeometry.fit(size.width.toFloat(), size.height.toFloat()).at()
        board.performTouchInput { click(Offset(point.x, point.y)) }
    }

    @Test
    fun aPersonPlacesBothSetupPiecesByTappingAndRolls() {
        val seats = listOf(PlayerSlot(0, "You", PlayerKind.LOCAL, 0)) + (1..2).map { PlayerSlot(it, "Seat $it", PlayerKind.AI, it) }
        val config = TableConfig("catan", seats, Json.encodeToString(CatanOptions.serializer(), CatanOptions(3)), 21)
        // No Unconfined worker is given here, so AI moves can land after a tap returns, and every
        // step below waits for up to 20 seconds with waitUntil.
        val controller = MatchController(config, CatanRules, CatanAi(), localSeat = 0)
        // Taller than wide: the stacked layout.
        rule.setContent { Box(Modifier.size(600.dp, 900.dp)) { CatanScreen(controller, 0, onExit = {}) } }

        // Two rounds, one for each setup placement the person makes.
        repeat(2) {
            rule.waitUntil(20_000) { controller.legalMoves.value.any { it is SetupPlace } }
            val place = controller.legalMoves.value.filterIsInstance<SetupPlace>().first()
            // A setup placement takes two taps, the settlement's vertex and then the road's edge;
            // waitForIdle lets the first tap settle before the second.
            tapBoard { vertex(place.vertex) }
            rule.waitForIdle()
            tapBoard { edgeMidpoint(place.edge) }
            // A road owned by seat 0 on the chosen edge shows that the whole placement was
            // accepted.
            rule.waitUntil(20_000) { controller.state.value!!.roads[place.edge] == 0 }
        }
        rule.waitUntil(20_000) { controller.legalMoves.value.any { it is RollDice } }
        rule.onNodeWithText(CatanText.ROLL).performClick()
        rule.waitUntil(20_000) { controller.state.value!!.lastDice.isNotEmpty() }

        val state = controller.state.value!!
        // Seat 0 owns exactly the two buildings from its two setup placements.
        assertEquals(2, state.buildings.count { it?.owner == 0 })
        assertTrue(state.phase != CatanPhase.AWAIT_ROLL)
        assertTrue(state.log.any { it.startsWith("Seat 0 rolls") })
        // The newest log line is shown on screen.
        rule.onNodeWithText(state.log.last()).assertExists()
    }

    @Test
    fun aFinishedMatchShowsTheWinnersTruePointsInTheDialogAndOnItsCard() {
        // Seed 3: seat 2 wins with 10 points, some of them on development cards.
        val seats = (0..2).map { PlayerSlot(it, "Seat $it", PlayerKind.AI, it) }
        val config = TableConfig("catan", seats, Json.encodeToString(CatanOptions.serializer(), CatanOptions(3)), 3)
        // With Unconfined, the match is already over before the content is set, so the end-of-game
        // dialog shows at once.
        val controller = MatchController(config, CatanRules, CatanAi(), localSeat = 0, worker = Dispatchers.Unconfined)
        rule.setContent { CatanScreen(controller, 0, onExit = {}, seatNames = seats.map { it.name }) }
        rule.onNodeWithText("Seat 2: 10 points").assertExists()
        // Closing the dialog to look at the board shows the winner's player card, which also
        // carries the true total.
        rule.onNodeWithText(CatanText.LOOK_AT_BOARD).performClick()
        rule.onNodeWithText("10 VP").assertExists()
    }

    @Test
    fun theAnswerToAnOfferStartsAfreshForTheNextOffer() {
        // asked builds a pending TradeOffer(1, 0, ...) with one card to give and one to get. Seats
        // 0 and 1 hold two of every resource, and seat 2 holds none.
        fun asked(give: Resource, get: Resource) = newGame().copy(
            phase = CatanPhase.TRADE_PENDING,
            pendingTrade = TradeOffer(1, 0, listOf(give), listOf(get)),
            resources = List(3) { seat -> Resource.entries.associateWith { if (seat < 2) 2 else 0 } },
        )
        val state = mutableStateOf(asked(Resource.ORE, Resource.WOOL))
        val sent = mutableListOf<CatanMove>()
        rule.setContent {
            // The last callback records every move the dialog sends, so the assertion sees exactly
            // what a counter produced.
            CatanTradeResponseDialog(state.value, 0, state.value.pendingTrade!!, CatanSeats(0), true, {}, {}, { sent += it })
        }
        rule.onNodeWithText(CatanText.COUNTER).performClick()
        // Lumber from the five cards of "You give", wool from the five of "You get".
        rule.onAllNodesWithText("+")[0].performClick()
        // The "+" buttons come five per section, "You give" first. Index 0 is the first card
        // given, and 5 + 2 = 7 skips the give section to reach the third card of "You get".
        rule.onAllNodesWithText("+")[5 + 2].performClick()
        rule.onNodeWithText(CatanText.SEND_COUNTER).performClick()
        // The counter carries only the cards picked in the dialog, not the ore and wool of the
        // offer it answers.
        assertEquals(listOf<CatanMove>(CounterTrade(listOf(Resource.LUMBER), listOf(Resource.WOOL))), sent)
        // A next offer that reaches the same dialog finds no counter half written.
        state.value = asked(Resource.BRICK, Resource.GRAIN)
        rule.onNodeWithText(CatanText.COUNTER).assertExists()
    }
}
