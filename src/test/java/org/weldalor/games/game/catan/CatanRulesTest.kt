/*
 * Checks the base rules' key branches through small states and CatanRules.play. The playing helper
 * turns a new game into seat 0's main phase on an empty board. build and road then place pieces by
 * index. path finds a simple chain of edges for the longest-road case. Each test applies a short
 * run of moves and compares resources, phase, owners, points and log lines against values worked
 * out from the state.
 */
package org.weldalor.games.game.catan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The base rules' branches that whole games rest on. */
class CatanRulesTest {

    /** An empty board in seat 0's main phase. */
    private fun playing(players: Int = 3): CatanState =
        newGame(players).copy(phase = CatanPhase.PLAYING, setupIndex = players * 2, turnNumber = 1)

    /**
     * Puts a building of the given type for seat at vertex, replacing whatever stood there.
     */
    private fun CatanState.build(seat: Int, vertex: Int, type: BuildingType = BuildingType.SETTLEMENT) =
        copy(buildings = buildings.toMutableList().also { it[vertex] = CatanBuilding(type, seat) })

    /**
     * Gives seat the road on every listed edge.
     */
    private fun CatanState.road(seat: Int, vararg edges: Int) =
        copy(roads = roads.toMutableList().also { r -> edges.forEach { r[it] = seat } })

    @Test
    fun aRollPaysEveryBuildingBesideTheNumberExceptUnderTheRobber() {
        // A state with the setup placements made, so buildings exist and each hex has a number.
        val s = afterSetup()
        // A numbered hex, free of the robber, with at least one building on its corners.
        val hex = (0 until CatanBoard.HEX_COUNT).first { h ->
            h != s.robber && s.numbers[h] != 0 && CatanBoard.HEX_CORNERS[h].any { s.buildings[it] != null }
        }
        val number = s.numbers[hex]
        // The expected gain for every seat is rebuilt from the board: 1 per settlement and 2 per
        // city, summed over every unblocked hex with the same number.
        val expected = List(s.playerCount) { mutableMapOf<Resource, Int>() }
        for (h in 0 until CatanBoard.HEX_COUNT) {
            if (s.numbers[h] != number || h == s.robber) continue
            for (v in CatanBoard.HEX_CORNERS[h]) {
                val b = s.buildings[v] ?: continue
                expected[b.owner].merge(s.terrains[h].produces!!, if (b.type == BuildingType.CITY) 2 else 1, Int::plus)
            }
        }
        // The dice add up to the number: 4 gives [1, 3], 10 gives [6, 4].
        val rolled = s.play(0, RollDice(listOf(1, number - 1).takeIf { number <= 7 } ?: listOf(6, number - 6)))
        // The rolled number was not a seven, so play stays in PLAYING.
        assertEquals(CatanPhase.PLAYING, rolled.phase)
        for (seat in 0 until s.playerCount) {
            for (r in Resource.entries) {
                assertEquals((s.resources[seat][r] ?: 0) + (expected[seat][r] ?: 0), rolled.resources[seat][r] ?: 0)
            }
        }
        // The robber's hex pays nothing.
        val blocked = s.copy(robber = hex).play(0, RollDice(listOf(1, number - 1).takeIf { number <= 7 } ?: listOf(6, number - 6)))
        val owner = CatanBoard.HEX_CORNERS[hex].firstNotNullOf { s.buildings[it] }.owner
        val resource = s.terrains[hex].produces!!
        assertTrue((blocked.resources[owner][resource] ?: 0) < (rolled.resources[owner][resource] ?: 0))
    }

    @Test
    fun aSevenMakesBigHandsDiscardHalfThenTheRobberMovesAndSteals() {
        // Seat 1 gets nine cards (6 ore and 3 wool), seat 2 exactly seven.
        val s = afterSetup().withHand(1, Resource.ORE to 6, Resource.WOOL to 3).withHand(2, Resource.GRAIN to 7)
        val seven = s.play(0, RollDice(listOf(3, 4)))
        assertEquals(CatanPhase.DISCARDING, seven.phase)
        // Seat 1 is the first seat asked to discard.
        assertEquals(1, seven.discardSeat)
        val discards = CatanRules.legalMoves(seven, 1)
        // Every offered discard is four cards, half of nine rounded down.
        assertTrue(discards.all { it is Discard && it.cards.size == 4 })
        // Seven cards is not too many: seat 2 keeps its hand and the robber comes next.
        val robber = seven.play(1, Discard(List(4) { Resource.ORE }))
        assertEquals(CatanPhase.ROBBER, robber.phase)
        // Seat 1 keeps 9 − 4 = 5 cards.
        assertEquals(5, robber.resourceCount(1))
        val moves = CatanRules.legalMoves(robber, 0).filterIsInstance<MoveRobber>()
        // The robber may not stay on its current hex.
        assertTrue(moves.none { CatanBoard.hexIndex[it.hex] == robber.robber })
        val steal = moves.first { it.victim == 2 }
        val after = robber.play(0, steal)
        assertEquals(CatanPhase.PLAYING, after.phase)
        // Seat 2 loses one card (7 → 6) and seat 0 gains it.
        assertEquals(6, after.resourceCount(2))
        assertEquals(robber.resourceCount(0) + 1, after.resourceCount(0))
        assertEquals(CatanBoard.hexIndex[steal.hex], after.robber)
        // The log names both the robber move and the seat robbed.
        assertTrue(after.log.last().let { it.startsWith("Seat 0 moves the robber") && it.endsWith("from seat 2.") })
    }

    /** A simple path of [length] edges from [start]. */
    private fun path(start: Int, length: Int): List<Int> {
        // A depth-first search through VERTEX_EDGES that returns the first path of exactly length
        // edges. The seen set stops it revisiting a vertex, and a null return makes it backtrack.
        fun walk(at: Int, seen: Set<Int>, edges: List<Int>): List<Int>? {
            if (edges.size == length) return edges
            for (e in CatanBoard.VERTEX_EDGES[at]) {
                val next = CatanBoard.otherEnd(e, at)
                if (next !in seen) walk(next, seen + next, edges + e)?.let { return it }
            }
            return null
        }
        // The !! throws if no simple path of that length exists from start.
        return walk(start, setOf(start), emptyList())!!
    }

    @Test
    fun longestRoadGoesToFiveSegmentsWorthTwoPointsAndAnOpponentCanBreakIt() {
        val edges = path(0, 5)
        // A settlement at vertex 0 and the first four edges of the path give seat 0 a four-segment
        // road.
        val s = playing().build(0, 0).road(0, *edges.dropLast(1).toIntArray())
            .withHand(0, Resource.LUMBER to 1, Resource.BRICK to 1)
        // Four segments are not enough, so no one holds the longest road.
        assertNull(CatanRules.refreshLongestRoad(s).longestRoadOwner)
        val built = s.play(0, BuildRoad(edges.last()))
        assertEquals(0, built.longestRoadOwner)
        // One point for the settlement and two for the longest road.
        assertEquals(1 + 2, CatanRules.publicVictoryPoints(built)[0])
        // A settlement of seat 1 in the middle splits the road below five.
        val middle = CatanBoard.EDGE_VERTICES[edges[2]].toList().first { v -> CatanBoard.VERTEX_EDGES[v].contains(edges[1]) }
        // A seat-1 settlement there splits the five-segment road, and the award falls away.
        assertNull(CatanRules.refreshLongestRoad(built.build(1, middle)).longestRoadOwner)
    }

    @Test
    fun theThirdKnightTakesLargestArmyAndMovesTheRobber() {
        val cards = List(3) { DevCard(it, DevCardType.KNIGHT) }
        // With two knights already played, the next one is the third. turnNumber is 3 so the
        // bought-this-turn check can be tested below.
        val s = playing().copy(
            devHands = listOf(cards, emptyList(), emptyList()),
            knightsPlayed = listOf(2, 0, 0),
            turnNumber = 3,
        )
        val played = s.play(0, PlayKnight(0))
        assertEquals(CatanPhase.ROBBER, played.phase)
        // The third knight gives seat 0 the largest army.
        assertEquals(0, played.largestArmyOwner)
        // Seat 0 has no buildings, so all its points are the largest army's two.
        assertEquals(2, CatanRules.publicVictoryPoints(played)[0])
        // One card a turn, and none bought this turn.
        val after = played.play(0, CatanRules.legalMoves(played, 0).first())
        assertTrue(CatanRules.legalMoves(after, 0).none { it is PlayKnight })
        // A card with boughtTurn 3, the current turn, may not be played.
        val fresh = s.copy(devHands = listOf(listOf(DevCard(9, DevCardType.KNIGHT, boughtTurn = 3)), emptyList(), emptyList()))
        assertTrue(CatanRules.legalMoves(fresh, 0).none { it is PlayKnight })
    }

    @Test
    fun anOfferAsksEachSeatThenTheOfferorTakesACounter() {
        // Seat 0 can pay two lumber; seat 1 holds the ore asked for.
        val s = playing().withHand(0, Resource.LUMBER to 3).withHand(1, Resource.ORE to 2).withHand(2, Resource.WOOL to 1)
        // A null target sends the offer round the seats in turn, starting with seat 1.
        val offer = OfferTrade(null, listOf(Resource.LUMBER, Resource.LUMBER), listOf(Resource.ORE))
        val asked = s.play(0, offer)
        assertEquals(CatanPhase.TRADE_PENDING, asked.phase)
        assertEquals(1, CatanRules.currentSeat(asked))
        // The counter may not repeat the offer, nor come from a seat that is not asked.
        assertFalse(CatanRules.isLegalMove(asked, 1, CounterTrade(listOf(Resource.ORE), listOf(Resource.LUMBER, Resource.LUMBER))))
        // Seat 2 may not answer before its turn to be asked comes.
        assertFalse(CatanRules.isLegalMove(asked, 2, CounterTrade(listOf(Resource.WOOL), listOf(Resource.LUMBER))))
        // Seat 1 counters by asking three lumber for its one ore, and the offer passes on to seat
        // 2.
        val countered = asked.play(1, CounterTrade(listOf(Resource.ORE), listOf(Resource.LUMBER, Resource.LUMBER, Resource.LUMBER)))
        assertEquals(2, CatanRules.currentSeat(countered))
        // Seat 2 holds no ore, so it can only decline.
        assertEquals(listOf(DeclineTrade), CatanRules.legalMoves(countered, 2))
        val choosing = countered.play(2, DeclineTrade)
        // After every seat has answered, the offeror chooses among the counters.
        assertEquals(CatanPhase.TRADE_COUNTERS, choosing.phase)
        // Seat 0 gives three lumber for one ore.
        val done = choosing.play(0, AcceptCounter(1))
        assertEquals(CatanPhase.PLAYING, done.phase)
        assertEquals(mapOf(Resource.ORE to 1), done.resources[0].filterValues { it > 0 })
        // Seat 1 now holds one of its two ore plus three lumber.
        assertEquals(mapOf(Resource.ORE to 1, Resource.LUMBER to 3), done.resources[1].filterValues { it > 0 })
        // An accepted offer swaps at once.
        val direct = s.play(0, OfferTrade(1, listOf(Resource.LUMBER, Resource.LUMBER), listOf(Resource.ORE))).play(1, AcceptTrade)
        // Seat 1 had no lumber and receives two.
        assertEquals(2, direct.resources[1][Resource.LUMBER])
        assertEquals(CatanPhase.PLAYING, direct.phase)
    }

    @Test
    fun harboursLowerTheBankRate() {
        // The first harbour that names a resource.
        val port = newGame().ports.first { it.resource != null }
        // One end of the harbour's edge, where seat 0's settlement goes.
        val (a, _) = CatanBoard.EDGE_VERTICES[port.edge]
        val s = playing().build(0, a).withHand(0, port.resource!! to 2)
        val trade = MaritimeTrade(port.resource, Resource.entries.first { it != port.resource })
        // With the settlement, the 2:1 trade of that resource is offered.
        assertTrue(trade in CatanRules.legalMoves(s, 0))
        // Two cards are given and one received, leaving one.
        assertEquals(1, s.play(0, trade).resourceCount(0))
        // Without a building at the harbour, the same trade is not offered.
        assertFalse(trade in CatanRules.legalMoves(playing().withHand(0, port.resource to 2), 0))
    }
}
