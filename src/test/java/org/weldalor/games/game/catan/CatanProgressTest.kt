/*
 * Exercises every progress card through CatanRules, grouped by track. Each case gives seat 0 a
 * single card with id 90 through holding and lists the offered plays with plays. It then applies
 * one play through playCard, which also checks the rules every card play must keep. Later steps,
 * such as chores for other seats, free roads or robber moves, are driven with play or legalMoves.
 * The outcome is then read back from goods, knights, phase, chores and the log.
 */
package org.weldalor.games.game.catan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Progress cards, by track: the plays each offers and what each does, through CatanRules. */
class CatanProgressTest {

    /**
     * The same base as the Cities & Knights tests: seat 0's main phase, after the roll.
     */
    private val playing = ckPlaying()

    /**
     * Replaces the seat's whole hand with one card of id 90. progressCounts is rebuilt from the
     * hand sizes so the two stay equal.
     */
    private fun CatanState.holding(kind: ProgressType, seat: Int = 0): CatanState = withCk {
        val hands = progressHands.toMutableList().also { it[seat] = listOf(ProgressCard(90, kind)) }
        copy(progressHands = hands, progressCounts = hands.map { it.size })
    }

    /**
     * Only the PlayProgress moves among the seat's legal moves.
     */
    private fun CatanState.plays(seat: Int = 0) = CatanRules.legalMoves(this, seat).filterIsInstance<PlayProgress>()

    /** Plays [play] for seat 0; the card must leave the hand for the bottom of its deck. */
    private fun CatanState.playCard(play: PlayProgress): CatanState {
        // Looks up the card by id before playing. first throws if seat 0 does not hold it.
        val card = ck!!.progressHands[0].first { it.id == play.card }
        val after = play(0, play)
        assertFalse(card in after.ck!!.progressHands[0])
        // A played card goes to the bottom of its track's deck, which is the last element of that
        // deck list.
        assertEquals(card, after.ck!!.decks.getValue(card.kind.track).last())
        // progressCounts must still match the hand sizes after the play.
        assertEquals(after.ck!!.progressHands.map { it.size }, after.ck!!.progressCounts)
        assertTrue(after.log.any { it == "Seat 0 plays ${CatanCk.progressName(card.kind)}." })
        return after
    }

    /**
     * Appends the given knights to any already in the state.
     */
    private fun CatanState.withKnight(vararg knights: Knight) = withCk { copy(knights = this.knights + knights) }

    /** An empty crossing at the end of [seat]'s road. */
    private fun CatanState.roadEnd(seat: Int) = buildings.indices.first { v ->
        buildings[v] == null && CatanBoard.VERTEX_EDGES[v].any { roads[it] == seat }
    }

    /**
     * Only the goods the seat holds at least one of.
     */
    private fun CatanState.goods(seat: Int) = CatanCk.goodsOf(this, seat).filterValues { it > 0 }

    @Test
    fun scienceCards() {
        // Alchemist: only before the roll, one play per ordered pair; it fixes the next roll.
        val before = playing.copy(phase = CatanPhase.AWAIT_ROLL).holding(ProgressType.ALCHEMIST)
        // 36 plays: one for each ordered pair of die faces, 6 × 6.
        assertEquals(36, before.plays().size)
        // Once rolled, in PLAYING, the Alchemist offers nothing.
        assertTrue(before.copy(phase = CatanPhase.PLAYING).plays().isEmpty())
        // The card leaves the phase at AWAIT_ROLL, ready for the fixed roll.
        val set = before.playCard(PlayProgress(90, dice = listOf(2, 3)))
        assertEquals(CatanPhase.AWAIT_ROLL, set.phase)
        // A RollDice with no dice takes the values the Alchemist fixed.
        assertEquals(listOf(2, 3), set.play(0, RollDice()).lastDice)

        // Crane: the next improvement this turn is one commodity cheaper, the one after at full price.
        val crane = playing.holding(ProgressType.CRANE).playCard(PlayProgress(90)).withGoods(0, Good.CLOTH to 2)
        // With two cloth, the craned purchase spends nothing: 2 goods before, 2 after. The next
        // purchase spends both: 2 before, 0 after.
        val craned = crane.play(0, BuyImprovement(Track.TRADE))
        assertEquals(2, CatanCk.goodsCount(craned, 0))
        assertEquals(0, CatanCk.goodsCount(craned.play(0, BuyImprovement(Track.TRADE)), 0))

        // Engineer: a free wall round one of the player's cities.
        val city = playing.cityOf(0)
        // Seat 0 has one city, so exactly one Engineer play is offered, at that city.
        val engineer = playing.holding(ProgressType.ENGINEER)
        assertEquals(listOf(PlayProgress(90, vertex = city)), engineer.plays())
        // The play leaves the city as the only walled crossing.
        assertEquals(listOf(city), engineer.playCard(engineer.plays().single()).ck!!.walls)

        // Inventor: swaps two tokens, never a 2, 6, 8 or 12.
        val inventor = playing.holding(ProgressType.INVENTOR)
        // Takes the first offered swap as the one to check.
        val swap = inventor.plays().first()
        // Every offered swap pairs two hexes whose tokens are both in INVENTOR_NUMBERS.
        assertTrue(inventor.plays().all { p ->
            inventor.numbers[p.hexA!!] in CatanCk.INVENTOR_NUMBERS && inventor.numbers[p.hexB!!] in CatanCk.INVENTOR_NUMBERS
        })
        val swapped = inventor.playCard(swap)
        // The two hexes' tokens have traded places.
        assertEquals(inventor.numbers[swap.hexA!!], swapped.numbers[swap.hexB!!])
        assertEquals(inventor.numbers[swap.hexB!!], swapped.numbers[swap.hexA!!])

        // Irrigation and Mining: two per fields or mountains hex beside the player's buildings.
        for ((kind, terrain, good) in listOf(
            Triple(ProgressType.IRRIGATION, Terrain.FIELDS, Good.GRAIN),
            Triple(ProgressType.MINING, Terrain.MOUNTAINS, Good.ORE),
        )) {
            // withGoods with no pairs empties seat 0's goods, so what it holds afterwards is the
            // card's yield alone.
            val s = playing.withGoods(0).holding(kind)
            // Counts the hexes of the terrain that touch any seat-0 building.
            val hexes = (0 until CatanBoard.HEX_COUNT).count { h ->
                s.terrains[h] == terrain && CatanBoard.HEX_CORNERS[h].any { s.buildings[it]?.owner == 0 }
            }
            // No such hex means no play is offered. Otherwise the yield is two per hex, so three
            // hexes give six.
            if (hexes == 0) assertTrue(s.plays().isEmpty()) else assertEquals(2 * hexes, s.playCard(s.plays().single()).goods(0)[good])
        }

        // Medicine: a settlement becomes a city for 2 ore and 1 grain.
        val settlement = playing.buildings.indexOfFirst { it == CatanBuilding(BuildingType.SETTLEMENT, 0) }
        // One ore short, so Medicine offers nothing.
        assertTrue(playing.withGoods(0, Good.ORE to 1, Good.GRAIN to 1).holding(ProgressType.MEDICINE).plays().isEmpty())
        val medicine = playing.withGoods(0, Good.ORE to 2, Good.GRAIN to 1).holding(ProgressType.MEDICINE)
        // The settlement is seat 0's first settlement on the board.
        val cured = medicine.playCard(PlayProgress(90, vertex = settlement))
        assertEquals(CatanBuilding(BuildingType.CITY, 0), cured.buildings[settlement])
        // Exactly 2 ore and 1 grain were held, so paying leaves no goods.
        assertTrue(cured.goods(0).isEmpty())

        // Road Building before the roll: two free roads, then the roll.
        val roads = playing.copy(phase = CatanPhase.AWAIT_ROLL).withGoods(0).holding(ProgressType.ROAD_BUILDING)
        // Road Building offers a single play.
        var free = roads.playCard(roads.plays().single())
        assertEquals(CatanPhase.FREE_ROADS, free.phase)
        // Each step takes the first BuildRoad offered.
        repeat(2) { free = free.play(0, CatanRules.legalMoves(free, 0).first { it is BuildRoad }) }
        // The card was played before the roll, so after the two free roads the phase goes back to
        // AWAIT_ROLL.
        assertEquals(CatanPhase.AWAIT_ROLL, free.phase)
        // Seat 0 owns exactly two more roads than before.
        assertEquals(roads.roads.count { it == 0 } + 2, free.roads.count { it == 0 })

        // Smith: two free promotions, and no play without a knight to promote.
        assertTrue(playing.holding(ProgressType.SMITH).plays().isEmpty())
        // Seat 0's only knight stands on an empty crossing at the end of its road.
        val spot = playing.roadEnd(0)
        val smith = playing.withKnight(Knight(spot, 0, 1)).holding(ProgressType.SMITH).playCard(PlayProgress(90))
        // The chore grants seat 0 two promotions.
        assertEquals(listOf(SmithChore(0, 2)), smith.ck!!.chores)
        // With one knight, the chore ends after a single promotion and play returns to PLAYING.
        val promoted = smith.play(0, PromoteKnight(spot))
        assertEquals(2, promoted.ck!!.knights.single().level)
        assertEquals(CatanPhase.PLAYING, promoted.phase)
        // Seat 0's goods are unchanged because both promotions are free.
        assertTrue(promoted.goods(0) == playing.goods(0))
    }

    @Test
    fun politicsCards() {
        // Bishop: only once the barbarians have come; every seat beside the hex pays, once.
        assertTrue(playing.holding(ProgressType.BISHOP).plays().isEmpty())
        // The fold gives seats 1 and 2 three wool each, in a state where the barbarians have
        // already attacked.
        val rich = (1..2).fold(playing.withCk { copy(attacked = true) }) { s, p -> s.withGoods(p, Good.WOOL to 3) }
        // Bishop sends play to the ROBBER phase.
        val robbing = rich.holding(ProgressType.BISHOP).playCard(PlayProgress(90))
        assertEquals(CatanPhase.ROBBER, robbing.phase)
        // A hex, other than the robber's current one, with buildings of both seat 1 and seat 2 on
        // its corners.
        val hex = (0 until CatanBoard.HEX_COUNT).first { h ->
            h != robbing.robber && CatanBoard.HEX_CORNERS[h].mapNotNull { robbing.buildings[it]?.owner }.toSet().containsAll(setOf(1, 2))
        }
        // Each of seats 1 and 2 loses one good: 3 − 1 = 2.
        val robbed = robbing.play(0, MoveRobber(CatanBoard.HEXES[hex]))
        assertEquals(listOf(2, 2), (1..2).map { CatanCk.goodsCount(robbed, it) })
        // The bishop flag is cleared, so it lasts for only one robber move.
        assertFalse(robbed.ck!!.bishop)
        // The next robber move robs only the victim named.
        val next = robbed.withGoods(1, Good.WOOL to 3).withGoods(2, Good.WOOL to 3).copy(phase = CatanPhase.ROBBER)
        // A normal robber move that names seat 1 as victim.
        val once = next.play(0, CatanRules.legalMoves(next, 0).filterIsInstance<MoveRobber>().first { it.victim == 1 })
        // Only seat 1 loses a good (3 → 2); seat 2 keeps its 3.
        assertEquals(listOf(2, 3), (1..2).map { CatanCk.goodsCount(once, it) })

        // Deserter: the target removes a knight and the player places one as strong.
        val theirs = Knight(playing.roadEnd(1), 1, 2, active = true)
        // Seat 1's knight is level 2 and active, on a crossing at the end of seat 1's road.
        val deserter = playing.withKnight(theirs).holding(ProgressType.DESERTER)
        // Seat 1 is the only seat with a knight, so it is the only target offered.
        assertEquals(listOf(PlayProgress(90, target = 1)), deserter.plays())
        val removing = deserter.playCard(deserter.plays().single())
        // The removal is seat 1's move.
        assertEquals(1, CatanRules.currentSeat(removing))
        val placing = removing.play(1, RemoveKnight(theirs.vertex))
        // Seat 0 must place a knight at the removed knight's level, 2, with the flag set to true.
        assertEquals(listOf(PlaceKnightChore(0, 2, true)), placing.ck!!.chores)
        // Takes the first placement seat 0 is offered.
        val placed = placing.play(0, CatanRules.legalMoves(placing, 0).first())
        assertEquals(listOf(0 to 2), placed.ck!!.knights.map { it.owner to it.level })
        assertEquals(CatanPhase.PLAYING, placed.phase)

        // Diplomat: an open road is removed; the player's own comes back as one free road.
        val diplomat = playing.holding(ProgressType.DIPLOMAT)
        // The Diplomat plays offered, one per removable road.
        val open = diplomat.plays()
        // Every offered edge carries a road.
        assertTrue(open.isNotEmpty() && open.all { diplomat.roads[it.edge!!] != -1 })
        // A road owned by another seat; its removal ends with play back in PLAYING.
        val foreign = open.first { diplomat.roads[it.edge!!] != 0 }
        val removed = diplomat.playCard(foreign)
        assertEquals(-1, removed.roads[foreign.edge!!])
        assertEquals(CatanPhase.PLAYING, removed.phase)
        // Removing one of seat 0's own roads gives one free road to rebuild, in the FREE_ROADS
        // phase.
        val mine = diplomat.playCard(open.first { diplomat.roads[it.edge!!] == 0 })
        assertEquals(CatanPhase.FREE_ROADS, mine.phase)
        assertEquals(1, mine.pendingFreeRoads)

        // Intrigue: an opponent's knight on the player's road is driven off.
        val intruder = Knight(playing.roadEnd(0), 2, 1)
        // Seat 2's level-1 knight stands on a crossing at the end of seat 0's road.
        val intrigue = playing.withKnight(intruder).holding(ProgressType.INTRIGUE)
        assertEquals(listOf(PlayProgress(90, vertex = intruder.vertex)), intrigue.plays())
        // Driving it off leaves no knight and no chore for seat 2.
        val driven = intrigue.playCard(intrigue.plays().single())
        // Seat 2 has no road of its own there to retreat along, so the knight is lost.
        assertTrue(driven.ck!!.knights.isEmpty() && driven.ck.chores.isEmpty())
        // The last log line records that seat 2's knight is lost.
        assertEquals("Seat 2's knight has nowhere to go and is lost.", driven.log.last())

        // Saboteur: those with as many points or more discard half their goods.
        val behind = playing.copy(
            buildings = playing.buildings.toMutableList().also { it[playing.cityOf(2)] = CatanBuilding(BuildingType.SETTLEMENT, 2) },
        ).withGoods(1, Good.ORE to 7).withGoods(2, Good.ORE to 7)
        // Seat 2's city is reduced to a settlement, so seat 2 has fewer points. Seat 1 has at
        // least as many as seat 0 and discards seven ore rounded down to half: three.
        val sabotaged = behind.holding(ProgressType.SABOTEUR).playCard(PlayProgress(90))
        assertEquals(listOf(DiscardChore(1, 3)), sabotaged.ck!!.chores)

        // Spy: the player sees the target's cards and takes one.
        val secret = ProgressCard(91, ProgressType.WEDDING)
        // Seat 2 holds a single Wedding card with id 91.
        val spy = playing.holding(ProgressType.SPY).withCk {
            copy(progressHands = progressHands.toMutableList().also { it[2] = listOf(secret) })
        }
        // Seat 2 is the only seat holding a progress card, so it is the only target offered.
        assertEquals(listOf(PlayProgress(90, target = 2)), spy.plays())
        val spying = spy.playCard(spy.plays().single())
        // While the spy is pending, seat 0's view shows seat 2's hand.
        assertEquals(listOf(secret), CatanRules.viewFor(spying, 0).ck!!.progressHands[2])
        // SpyTake moves card 91 from seat 2's hand to seat 0's.
        val taken = spying.play(0, SpyTake(91))
        assertEquals(listOf(secret), taken.ck!!.progressHands[0])
        assertTrue(taken.ck.progressHands[2].isEmpty())

        // Warlord: every idle knight of the player wakes; one already awake may still move.
        val awake = playing.roadEnd(0)
        // An edge from the awake knight to an empty crossing. Seat 0 gets a road on it below so
        // the knight can move.
        val on = CatanBoard.VERTEX_EDGES[awake].first { e ->
            playing.roads[e] == -1 && playing.buildings[CatanBoard.otherEnd(e, awake)] == null
        }
        // An empty crossing away from both ends of that edge, for the second, idle knight.
        val idle = playing.buildings.indices.first { it != awake && it != CatanBoard.otherEnd(on, awake) && playing.buildings[it] == null }
        // An activatedTurn of -1 dates the first knight's waking before this turn, so it may move
        // now. The second knight starts inactive.
        val warlord = playing.copy(roads = playing.roads.toMutableList().also { it[on] = 0 })
            .withKnight(Knight(awake, 0, 1, active = true, activatedTurn = -1), Knight(idle, 0, 1))
            .holding(ProgressType.WARLORD)
        // True if seat 0 may move the knight that starts at the awake crossing.
        fun CatanState.canMove() = CatanRules.legalMoves(this, 0).any { it is MoveKnight && it.from == awake }
        assertTrue(warlord.canMove())
        val woken = warlord.playCard(PlayProgress(90))
        // Warlord wakes every knight seat 0 owns.
        assertTrue(woken.ck!!.knights.all { it.active })
        // The knight that was already awake can still move after the card.
        assertTrue(woken.canMove())

        // Wedding: those with more points give two goods.
        val wedding = behind.copy(turn = 2).holding(ProgressType.WEDDING, seat = 2)
        // Seat 2 plays the Wedding on its own turn, from the state where its city is now a
        // settlement.
        val gifts = wedding.play(2, CatanRules.legalMoves(wedding, 2).filterIsInstance<PlayProgress>().single())
        // Each seat ahead of seat 2 owes it two goods. Seats holding no goods get no chore.
        assertEquals(listOf(GiveChore(0, 2, 2), GiveChore(1, 2, 2)).filter { CatanCk.goodsCount(gifts, it.seat) > 0 }, gifts.ck!!.chores)
    }

    @Test
    fun tradeCards() {
        // Commercial Harbor: each opponent swaps a commodity for the offered resource.
        val harbor = playing.withGoods(0, Good.WOOL to 2).withGoods(1, Good.CLOTH to 1).withGoods(2).holding(ProgressType.COMMERCIAL_HARBOR)
        // Wool is the only resource seat 0 holds, so it is the only offer.
        assertEquals(listOf(PlayProgress(90, good = Good.WOOL)), harbor.plays())
        val asked = harbor.playCard(harbor.plays().single())
        // Only seat 1 holds goods, so only it is asked to give one commodity, for a reward of
        // wool.
        assertEquals(listOf(GiveChore(1, 1, 0, commoditiesOnly = true, reward = Good.WOOL)), asked.ck!!.chores)
        val swapped = asked.play(1, GiveGoods(listOf(Good.CLOTH)))
        // Seat 0 now holds one wool (2 − 1) and the cloth it received.
        assertEquals(mapOf(Good.WOOL to 1, Good.CLOTH to 1), swapped.goods(0))
        assertEquals(mapOf(Good.WOOL to 1), swapped.goods(1))

        // Master Merchant: two goods from a player with more points.
        val ahead = playing.copy(
            buildings = playing.buildings.toMutableList().also { it[playing.cityOf(0)] = CatanBuilding(BuildingType.SETTLEMENT, 0) },
        ).withGoods(1, Good.ORE to 2, Good.COIN to 1).holding(ProgressType.MASTER_MERCHANT)
        // From seat 1's two ore and one coin, the offered picks are ore-ore and ore-coin. Order
        // within a pair does not make a new pick.
        assertEquals(
            listOf(listOf(Good.ORE, Good.ORE), listOf(Good.ORE, Good.COIN)),
            ahead.plays().filter { it.target == 1 }.map { it.goods },
        )
        // Seat 0's city is reduced to a settlement so that seat 1 is ahead of it.
        val took = ahead.playCard(PlayProgress(90, target = 1, goods = listOf(Good.ORE, Good.COIN)))
        // Seat 1 keeps one ore.
        assertEquals(mapOf(Good.ORE to 1), took.goods(1))

        // Merchant: beside the player's building, that resource trades 2:1, and a point.
        val merchant = playing.holding(ProgressType.MERCHANT)
        // The first offered hex; its terrain's resource gets the 2:1 rate.
        val land = merchant.plays().first()
        val resource = Good.of(merchant.terrains[land.hexA!!].produces!!)
        val placed = merchant.playCard(land)
        // The merchant stands on that hex, held by seat 0.
        assertEquals(MerchantAt(0, land.hexA), placed.ck!!.merchant)
        assertEquals(2, CatanCk.bankRatio(placed, 0, resource))
        // Placing the merchant adds one public point.
        assertEquals(CatanCk.publicVictoryPoints(merchant)[0] + 1, CatanCk.publicVictoryPoints(placed)[0])

        // Merchant Fleet: one good trades 2:1 this turn.
        val fleet = playing.holding(ProgressType.MERCHANT_FLEET).playCard(PlayProgress(90, good = Good.PAPER))
        // Paper trades with the bank at 2:1 for seat 0.
        assertEquals(2, CatanCk.bankRatio(fleet, 0, Good.PAPER))
        // EndTurn clears the fleet.
        assertNull(fleet.play(0, EndTurn).ck!!.fleet)

        // Resource Monopoly takes up to two from each; Trade Monopoly one commodity.
        val hoards = playing.withGoods(0).withGoods(1, Good.ORE to 3, Good.COIN to 2).withGoods(2, Good.ORE to 1, Good.COIN to 1)
        // Seat 1 gives two of its three ore, and seat 2 its only one, so seat 0 ends with 2 + 1 =
        // 3 ore.
        val ore = hoards.holding(ProgressType.RESOURCE_MONOPOLY).playCard(PlayProgress(90, good = Good.ORE))
        assertEquals(mapOf(Good.ORE to 3), ore.goods(0))
        // Seat 1 is left with 1 ore, seat 2 with 0.
        assertEquals(listOf(1, 0), (1..2).map { ore.goods(it)[Good.ORE] ?: 0 })
        // Trade Monopoly takes one coin from each of seats 1 and 2: 1 + 1 = 2.
        val coin = hoards.holding(ProgressType.TRADE_MONOPOLY).playCard(PlayProgress(90, good = Good.COIN))
        assertEquals(mapOf(Good.COIN to 2), coin.goods(0))
    }

    @Test
    fun aPlayThatIsNotOfferedIsRefused() {
        val engineer = playing.holding(ProgressType.ENGINEER)
        val settlement = playing.buildings.indexOfFirst { it == CatanBuilding(BuildingType.SETTLEMENT, 0) }
        // Refused because the vertex holds a settlement rather than a city.
        assertFalse(CatanRules.isLegalMove(engineer, 0, PlayProgress(90, vertex = settlement)))
        // Refused because card 91 is not in seat 0's hand.
        assertFalse(CatanRules.isLegalMove(engineer, 0, PlayProgress(91, vertex = playing.cityOf(0))))
        // Refused because seat 1 is not the seat to move.
        assertFalse(CatanRules.isLegalMove(engineer, 1, PlayProgress(90, vertex = playing.cityOf(0))))
        // Refused because a Merchant Fleet play must name a good.
        assertFalse(CatanRules.isLegalMove(playing.holding(ProgressType.MERCHANT_FLEET), 0, PlayProgress(90)))
    }

    @Test
    fun anAllAiGameWithProgressCardsPlayedReachesTheEnd() {
        // A three-seat Cities & Knights game played to 13 points.
        val end = playOut(newGame(players = 3, ruleSet = CatanRuleSet.CITIES_AND_KNIGHTS, pointsToWin = 13, seed = 3))
        assertEquals(CatanPhase.GAME_OVER, end.phase)
        // Counts log lines of the form " plays <card name>." for any progress type, and needs at
        // least five.
        assertTrue(end.log.count { line -> ProgressType.entries.any { line.endsWith(" plays ${CatanCk.progressName(it)}.") } } >= 5)
    }
}
