/*
 * Drives the Cities & Knights rules through small hand-built states. Each test starts from [start]
 * or [playing], edits it with helpers such as withCk, withGoods and withHand, then feeds moves
 * through play. It then checks the resulting ck fields, the phase, goods counts and log lines.
 * Every edit goes through copy or a helper and is kept in a new variable, so several branches can
 * start from the same base state. JUnit builds a fresh instance for each test method, so the two
 * shared states are rebuilt per test.
 */
package org.weldalor.games.game.catan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Cities & Knights branches that whole games rest on. */
class CatanCkTest {

    /**
     * The seven, harvest and barbarian tests roll straight from this state with seat 0 as the
     * mover, so seat 0 must be awaiting its roll here.
     */
    private val start = afterSetup(ruleSet = CatanRuleSet.CITIES_AND_KNIGHTS)

    /** [start] in seat 0's main phase, after the roll. */
    private val playing = ckPlaying()

    @Test
    fun barbariansPillageTheWeakestWhenKnightsFallShortAndNameADefenderWhenTheyHold() {
        // The counter starts at 1, so this one SHIP face brings the attack; afterwards the counter
        // is expected to read 7.
        val ship = start.withCk { copy(barbarians = 1) }
        // Dice of 2 and 3 total five rather than seven, so the only effect under test is the event
        // die.
        val fell = ship.play(0, RollDice(listOf(2, 3), EventFace.SHIP))
        val ck = fell.ck!!
        assertTrue(ck.attacked)
        assertEquals(7, ck.barbarians)
        assertTrue(ck.lastAttack!!.startsWith("Catan fell"))
        // Every seat is equally weak and holds one city: each city falls back to a settlement.
        assertTrue(fell.buildings.none { it?.type == BuildingType.CITY })

        // The knight stands on an empty crossing that touches one of seat 0's roads. It is level 3
        // and already active, so its strength counts in the fight.
        val guard = Knight(ship.buildings.indices.first { v ->
            ship.buildings[v] == null && CatanBoard.VERTEX_EDGES[v].any { ship.roads[it] == 0 }
        }, owner = 0, level = 3, active = true)
        // This is the same roll from the same state, with seat 0's guard as the only knight on the
        // board.
        val held = ship.withCk { copy(knights = listOf(guard)) }.play(0, RollDice(listOf(2, 3), EventFace.SHIP))
        assertTrue(held.ck!!.lastAttack!!.startsWith("Catan held"))
        // Only seat 0 had an active knight, so defenderVp credits seat 0 alone: [1, 0, 0] for
        // three seats.
        assertEquals(listOf(1, 0, 0), held.ck!!.defenderVp)
        assertEquals(3, held.buildings.count { it?.type == BuildingType.CITY })
        // The knight that fought is left inactive after the attack.
        assertFalse(held.ck!!.knights.single().active)
    }

    @Test
    fun aCityOnACommodityHexTakesTheResourceAndTheCommodity() {
        // A robber index of -1 blocks no hex, so the city's hex pays whichever hex it is.
        val s = start.copy(robber = -1)
        val city = s.cityOf(0)
        // The hex is a neighbour of seat 0's city whose terrain yields a commodity; commodityOf
        // returns null for the others.
        val hex = CatanBoard.VERTEX_HEXES[city].first { CatanCk.commodityOf(s.terrains[it]) != null }
        val number = s.numbers[hex]
        // The dice are picked to add up to the hex's number. Number 5 gives [1, 4] and number 9
        // gives [6, 3], so every total from 2 to 12 is reachable.
        val rolled = s.play(0, RollDice(listOf(1, number - 1).takeIf { number <= 7 } ?: listOf(6, number - 6), EventFace.TRADE))
        val goods = CatanCk.goodsOf(rolled, 0)
        val before = CatanCk.goodsOf(s, 0)
        // The assertion only requires the resource count to rise, because other hexes with the
        // same number may also pay seat 0.
        assertTrue(goods.getValue(Good.of(s.terrains[hex].produces!!)) > before.getValue(Good.of(s.terrains[hex].produces!!)))
        assertTrue(goods.getValue(Good.of(CatanCk.commodityOf(s.terrains[hex])!!)) >= 1)
        assertEquals(EventFace.TRADE, rolled.ck!!.eventDie)
        // The roll's log line has to end by naming what the TRADE event face means.
        assertTrue(rolled.log.any { it.startsWith("Seat 0 rolls") && it.endsWith("the yellow trade gate.") })
    }

    @Test
    fun aSevenQueuesDiscardsAboveTheWalledLimitAndTheRobberSleepsUntilTheFirstAttack() {
        val city = start.cityOf(1)
        // Each withGoods call leaves the seat holding exactly nine of one good. Seat 1 also gets a
        // wall round its city, seat 2 does not.
        val s = start.withGoods(1, Good.ORE to 9).withGoods(2, Good.GRAIN to 9).withCk { copy(walls = listOf(city)) }
        val seven = s.play(0, RollDice(listOf(3, 4), EventFace.TRADE))
        // Seat 1's wall lifts its limit to nine; only seat 2 discards.
        assertEquals(CatanPhase.CHORE, seven.phase)
        // Half of nine, rounded down, is four: seat 2 owes four goods.
        assertEquals(listOf(DiscardChore(2, 4)), seven.ck!!.chores)
        // Three grain is refused because the discard must match the chore's count exactly.
        assertFalse(CatanRules.isLegalMove(seven, 2, DiscardGoods(List(3) { Good.GRAIN })))
        val done = seven.play(2, DiscardGoods(List(4) { Good.GRAIN }))
        // Before any barbarian attack, the finished discards lead straight back to PLAYING, with
        // no robber step.
        assertEquals(CatanPhase.PLAYING, done.phase)
        // Seat 2 is left with 9 − 4 = 5 goods.
        assertEquals(5, CatanCk.goodsCount(done, 2))
        // The same seven, rolled once attacked is set, ends the discards in the ROBBER phase.
        val awake = s.withCk { copy(attacked = true) }.play(0, RollDice(listOf(3, 4), EventFace.TRADE))
            .play(2, DiscardGoods(List(4) { Good.GRAIN }))
        assertEquals(CatanPhase.ROBBER, awake.phase)
    }

    @Test
    fun knightsAreHiredWokenPromotedAndMovedOnTheirOwnRoads() {
        // The first empty crossing that touches one of seat 0's roads.
        val spot = playing.buildings.indices.first { v ->
            playing.buildings[v] == null && CatanBoard.VERTEX_EDGES[v].any { playing.roads[it] == 0 }
        }
        // These five cards pay for the hire, the waking and the promotion made below.
        val s = playing.withHand(0, Resource.ORE to 2, Resource.WOOL to 2, Resource.GRAIN to 1)
        val hired = s.play(0, HireKnight(spot))
        // A new knight is level 1 and inactive.
        assertEquals(Knight(spot, 0, 1), hired.ck!!.knights.single())
        val woken = hired.play(0, ActivateKnight(spot))
        assertTrue(woken.ck!!.knights.single().active)
        // One active knight at level 1 gives seat 0 a strength of 1.
        assertEquals(1, CatanCk.strength(woken, 0))
        // Woken this turn, it may not move yet; promoted, it may not rise again this turn.
        assertTrue(CatanRules.legalMoves(woken, 0).none { it is MoveKnight })
        val promoted = woken.play(0, PromoteKnight(spot))
        assertEquals(2, promoted.ck!!.knights.single().level)
        assertTrue(CatanRules.legalMoves(promoted, 0).none { it is PromoteKnight })
        // A turn later, on a road leading on, it moves and must be woken again.
        val on = CatanBoard.VERTEX_EDGES[spot].first {
            playing.roads[it] == -1 && playing.buildings[CatanBoard.otherEnd(it, spot)] == null
        }
        // Bumping turnNumber makes the waking belong to an earlier turn. Laying seat 0's road on
        // that edge gives the knight a path, since knights move only along their owner's roads.
        val nextTurn = promoted.copy(
            turnNumber = promoted.turnNumber + 1,
            roads = promoted.roads.toMutableList().also { it[on] = 0 },
        )
        val moved = nextTurn.play(0, MoveKnight(spot, CatanBoard.otherEnd(on, spot)))
        // Moving the knight leaves it inactive.
        assertFalse(moved.ck!!.knights.single().active)
    }

    @Test
    fun improvementsCostCommoditiesAndTheFourthLevelRaisesAMetropolis() {
        // Seat 0 holds exactly four paper, and its science track is raised by three levels.
        val s = playing.withGoods(0, Good.PAPER to 4).withCk {
            copy(improvements = improvements.toMutableList().also { it[0] = it[0] + (Track.SCIENCE to 3) })
        }
        // Four paper buys the next science level.
        assertTrue(CatanRules.isLegalMove(s, 0, BuyImprovement(Track.SCIENCE)))
        // The trade track is refused because seat 0 holds no cloth.
        assertFalse(CatanRules.isLegalMove(s, 0, BuyImprovement(Track.TRADE)))
        val built = s.play(0, BuyImprovement(Track.SCIENCE))
        // The purchase spends all four paper.
        assertEquals(0, CatanCk.goodsCount(built, 0))
        assertTrue("Seat 0 builds the Theatre (science level 4)." in built.log)
        // Reaching level 4 first puts the science metropolis on seat 0's only city.
        assertEquals(MetropolisAt(0, s.cityOf(0)), built.ck!!.metropolises[Track.SCIENCE])
        // The metropolis is worth two public points.
        assertEquals(CatanCk.publicVictoryPoints(s)[0] + 2, CatanCk.publicVictoryPoints(built)[0])
    }

    @Test
    fun aGoodsOfferGoesRoundTheTableAndTheOfferorTakesACounter() {
        // Seat 0 holds the cloth it offers, seat 1 holds the ore asked for, and seat 2 holds only
        // coin to counter with.
        val s = playing.withGoods(0, Good.CLOTH to 2).withGoods(1, Good.ORE to 1).withGoods(2, Good.COIN to 2)
        // A null target sends the offer round the table, and asking starts at the seat after the
        // offeror.
        val asked = s.play(0, OfferGoods(null, listOf(Good.CLOTH), listOf(Good.ORE)))
        assertEquals(CatanPhase.TRADE_PENDING, asked.phase)
        assertEquals(1, asked.ck!!.goodsOffer!!.asking)
        // Seat 1 declines. Seat 2 then counters, asking two cloth for one coin, which moves the
        // phase to TRADE_COUNTERS.
        val countered = asked.play(1, DeclineTrade).play(2, CounterGoods(listOf(Good.COIN), listOf(Good.CLOTH, Good.CLOTH)))
        assertEquals(CatanPhase.TRADE_COUNTERS, countered.phase)
        // Accepting seat 2's counter moves both cloth from seat 0 to seat 2 and one coin the other
        // way, then clears the offer.
        val done = countered.play(0, AcceptCounter(2))
        assertNull(done.ck!!.goodsOffer)
        assertEquals(mapOf(Good.COIN to 1), CatanCk.goodsOf(done, 0).filterValues { it > 0 })
        assertEquals(mapOf(Good.COIN to 1, Good.CLOTH to 2), CatanCk.goodsOf(done, 2).filterValues { it > 0 })
    }

    @Test
    fun theEndOfATurnClearsTheTurnsCardEffects() {
        // Sets all three of the turn's card effects at once: fleet, crane and alchemist.
        val s = playing.withCk { copy(fleet = Good.ORE, crane = true, alchemist = listOf(1, 1)) }
        val next = s.play(0, EndTurn)
        // The turn passes from seat 0 to seat 1, which must roll next.
        assertEquals(1, next.turn)
        assertEquals(CatanPhase.AWAIT_ROLL, next.phase)
        assertNull(next.ck!!.fleet)
        assertFalse(next.ck!!.crane)
        assertNull(next.ck!!.alchemist)
    }
}
