/*
 * Picks a move for one seat in Catan using fixed heuristics. When the state has isCk set,
 * chooseMove hands the choice to ck. Otherwise it sends the call to a chooser for the current
 * phase, and each chooser scores only the legal moves passed in. Most scores are built from a few
 * helpers: spotValue (production odds weighted by want, with bonuses for variety and ports), pips,
 * roadValue and the fixed want table. Apart from ck the class keeps no state, and offeredThisTurn
 * reads the game log so an offer is made at most once per turn.
 */
package org.weldalor.games.game.catan

import org.weldalor.games.game.engine.GameAi

/** Heuristic Catan AI. */
class CatanAi : GameAi<CatanState, CatanMove> {

    /**
     * Built once with this AI passed in. Every state with isCk set is decided here, whatever its
     * phase.
     */
    private val ck = CatanCkAi(this)

    override fun chooseMove(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove {
        // An empty legal list is let through only in PLAYING. Every other phase needs at least one
        // move.
        if (legal.isEmpty() && state.phase != CatanPhase.PLAYING) {
            throw IllegalArgumentException("No legal move for seat $seat")
        }
        // This is checked before the phase switch, so it overrides all phases.
        if (state.isCk) return ck.choose(state, seat, legal)
        return when (state.phase) {
            CatanPhase.SETUP_FIRST, CatanPhase.SETUP_SECOND ->
                chooseSetup(state, seat, legal.filterIsInstance<SetupPlace>())
            // first throws if no RollDice is in the list.
            CatanPhase.AWAIT_ROLL -> legal.first { it is RollDice }
            CatanPhase.DISCARDING ->
                chooseDiscard(state, seat, legal.filterIsInstance<Discard>())
            CatanPhase.ROBBER ->
                chooseRobber(state, seat, legal.filterIsInstance<MoveRobber>())
            CatanPhase.FREE_ROADS -> chooseFreeRoad(state, seat, legal)
            CatanPhase.TRADE_PENDING -> chooseResponse(state, seat, legal)
            CatanPhase.TRADE_COUNTERS -> chooseCounter(state, legal)
            CatanPhase.PLAYING -> choosePlaying(state, seat, legal)
            CatanPhase.CHORE, CatanPhase.GAME_OVER -> legal.firstOrNull()
                ?: throw IllegalStateException("Nothing to choose in phase ${state.phase}")
        }
    }

    internal fun chooseSetup(state: CatanState, seat: Int, places: List<SetupPlace>): SetupPlace {
        require(places.isNotEmpty()) { "No legal settlement placement" }
        // Score is spotValue plus a quarter of the best follow-up spot. For example, a spot worth
        // 0.5 whose road leads toward a 0.6 spot scores 0.65.
        return places.maxByOrNull { spotValue(state, it.vertex) + placeDirection(state, it) * 0.25 }
            ?: places.first()
    }

    /** The best follow-up spot beyond the far end of the setup road. */
    private fun placeDirection(state: CatanState, place: SetupPlace): Double {
        // The vertex at the other end of the setup road from the settlement.
        val far = CatanBoard.otherEnd(place.edge, place.vertex)
        // Skips the settlement and its direct neighbours, so only spots two steps away count. If
        // none remain, the result is 0.0.
        return CatanBoard.VERTEX_NEIGHBORS[far]
            .filter { it != place.vertex && it !in CatanBoard.VERTEX_NEIGHBORS[place.vertex] }
            .maxOfOrNull { spotValue(state, it) } ?: 0.0
    }

    private fun chooseDiscard(state: CatanState, seat: Int, discards: List<Discard>): Discard {
        require(discards.isNotEmpty()) { "No legal discard" }
        // Discards the set with the lowest total want, so preferred cards are kept. Two wool (1.7)
        // would go before ore plus grain (2.35).
        return discards.minByOrNull { d -> d.cards.sumOf { want(it) } } ?: discards.first()
    }

    private fun chooseRobber(state: CatanState, seat: Int, moves: List<MoveRobber>): MoveRobber {
        require(moves.isNotEmpty()) { "No legal robber move" }
        // Points per seat, read by victim seat inside robberScore.
        val points = CatanRules.publicVictoryPoints(state)
        return moves.maxByOrNull { robberScore(state, seat, it, points) } ?: moves.first()
    }

    private fun robberScore(
        state: CatanState, seat: Int, move: MoveRobber, points: List<Int>,
    ): Double {
        // getValue throws if the hex is not in the board index.
        val hexIndex = CatanBoard.hexIndex.getValue(move.hex)
        var opponents = 0.0
        for (vertex in CatanBoard.HEX_CORNERS[hexIndex]) {
            val b = state.buildings[vertex] ?: continue
            // The seat's own buildings on the hex add nothing and take nothing away.
            if (b.owner == seat) continue
            val injury = if (b.type == BuildingType.CITY) 2.0 else 1.0
            // Each opposing building adds the hex odds over 36, doubled for a city. With
            // numberOdds 5, a city adds 10/36, about 0.28.
            opponents += CatanBoard.numberOdds(state.numbers[hexIndex]) * injury / 36.0
        }
        // With no victim, only blocked production counts.
        val steal = move.victim ?: return opponents
        // Each card in the victim's hand adds 0.15 and each public point adds 0.3. A victim with 4
        // cards and 5 points adds 2.1, which usually outweighs the hex term.
        return opponents + state.resourceCount(steal) * 0.15 + points[steal] * 0.3
    }

    /**
     * This is a strict priority list: the first step that finds a candidate returns it.
     */
    private fun choosePlaying(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove {
        // 1. Upgrade to a city, best pip value first.
        legal.filterIsInstance<BuildCity>()
            .maxByOrNull { pips(state, it.vertex) }?.let { return it }
        // 2. Settlements, best spot first.
        legal.filterIsInstance<BuildSettlement>()
            .maxByOrNull { spotValue(state, it.vertex) }?.let { return it }
        // 3. Play a knight if one is available.
        legal.filterIsInstance<PlayKnight>().firstOrNull()?.let { return it }
        // 4. Year of Plenty straight at the shortage.
        yearOfPlenty(state, legal)?.let { return it }
        // 5. Monopoly, only when others hold at least ten of the resource.
        monopoly(state, legal)?.let { return it }
        // 6. Road Building when at least two roads can be placed.
        if (legal.filterIsInstance<PlayRoadBuilding>().isNotEmpty() &&
            legal.filterIsInstance<BuildRoad>().size >= 2
        ) return legal.filterIsInstance<PlayRoadBuilding>().first()
        // 7. Buy development cards whenever the hand can cover one.
        legal.filterIsInstance<BuyDevCard>().firstOrNull()?.let { return it }
        // 8. Roads toward productive empty spots.
        legal.filterIsInstance<BuildRoad>()
            .filter { roadValue(state, it) > 0.1 }
            .maxByOrNull { roadValue(state, it) }?.let { return it }
        // 9. Convert a surplus card that completes a build.
        legal.filterIsInstance<MaritimeTrade>()
            .filter { completesBuild(state, seat, it) }
            .maxByOrNull { -CatanRules.bestPortRatio(state, seat, it.give) }?.let { return it }
        // 10. Ask the table for help with a near build.
        offer(state, seat)?.let { return it }
        // 11. End the turn, or fall back to the first legal move.
        return legal.lastOrNull { it is EndTurn } ?: legal.first()
    }

    private fun yearOfPlenty(state: CatanState, legal: List<CatanMove>): PlayYearOfPlenty? {
        val takes = legal.filterIsInstance<PlayYearOfPlenty>()
        if (takes.isEmpty()) return null
        val short = shortage(state) ?: return null
        // Each taken card equal to the shortage counts 2, plus 1 per card. If ORE is short, [ORE,
        // ORE] scores 6 and [ORE, GRAIN] scores 4.
        return takes.maxByOrNull { it.take.count { r -> r == short } * 2 + it.take.size }
    }

    private fun monopoly(state: CatanState, legal: List<CatanMove>): PlayMonopoly? {
        val takes = legal.filterIsInstance<PlayMonopoly>()
        if (takes.isEmpty()) return null
        // Ranks each resource by the cards outside the bank plus its want weight.
        val best = takes.maxByOrNull {
            (BANK_PER_RESOURCE - CatanRules.bankSupply(state, it.resource)) + want(it.resource)
        } ?: return null
        // Counts every card outside the bank, the mover's own included.
        val others = BANK_PER_RESOURCE - CatanRules.bankSupply(state, best.resource)
        return if (others >= 10) best else null
    }

    /** The resource we are closest to needing for the next build. */
    private fun shortage(state: CatanState): Resource? {
        // Reads the hand of the seat whose turn it is, not a seat argument.
        val hand = state.resources[state.turn]
        // The settlement cost is only checked once the city cost is fully covered. Among missing
        // resources, the one with the largest gap wins: gaps of 2 and 1 return the first.
        for (cost in listOf(CatanRules.CITY_COST, CatanRules.SETTLEMENT_COST)) {
            val missing = cost.filter { (r, n) -> (hand[r] ?: 0) < n }
            if (missing.isNotEmpty()) return missing.maxByOrNull { (r, n) -> n - (hand[r] ?: 0) }?.key
        }
        return null
    }

    private fun completesBuild(state: CatanState, seat: Int, move: MaritimeTrade): Boolean {
        // The simulated trade works on a copy, so the state's hand is not changed.
        val hand = state.resources[seat].toMutableMap()
        // Uses the best ratio this seat can get, port or bank, for the resource given.
        val rate = CatanRules.bestPortRatio(state, seat, move.give)
        hand[move.give] = (hand[move.give] ?: 0) - rate
        hand[move.get] = (hand[move.get] ?: 0) + 1
        return covers(hand, CatanRules.CITY_COST) || covers(hand, CatanRules.SETTLEMENT_COST)
    }

    /**
     * A resource missing from the hand counts as zero.
     */
    private fun covers(hand: Map<Resource, Int>, cost: Map<Resource, Int>): Boolean =
        cost.all { (r, n) -> (hand[r] ?: 0) >= n }

    /** Offer two cards of surplus for the single resource blocking a build. */
    private fun offer(state: CatanState, seat: Int): OfferTrade? {
        // At most one offer per turn.
        if (offeredThisTurn(state, seat)) return null
        val hand = state.resources[seat]
        for (cost in listOf(CatanRules.CITY_COST, CatanRules.SETTLEMENT_COST)) {
            val missing = cost.filter { (r, n) -> (hand[r] ?: 0) < n }
            // Only a build blocked by exactly one resource is worth asking for.
            if (missing.size != 1) continue
            val need = missing.keys.first()
            // Spare resources are those held beyond what this cost needs, with the largest holding
            // first.
            val spare = Resource.entries
                .filter { it != need && (hand[it] ?: 0) > (cost[it] ?: 0) }
                .sortedByDescending { hand[it] ?: 0 }
            if (spare.isEmpty()) continue
            // The partner is the opponent holding the most of the needed resource. If no one holds
            // any, the next cost is tried.
            val partner = (0 until state.playerCount)
                .filter { it != seat && (state.resources[it][need] ?: 0) > 0 }
                .maxByOrNull { state.resources[it][need] ?: 0 } ?: continue
            val trade = OfferTrade(partner, listOf(spare.first(), spare.first()), listOf(need))
            // An offer that fails the rules check falls through to the next cost.
            if (CatanRules.isLegalMove(state, seat, trade)) return trade
        }
        return null
    }

    internal fun offeredThisTurn(state: CatanState, seat: Int): Boolean {
        val log = state.log
        // Returns -1 when this seat has not rolled, so drop(0) scans the whole log. Depends on log
        // lines starting "Seat N rolls" and "Seat N offers".
        val rollMark = log.indexOfLast { it.startsWith("Seat $seat rolls") }
        return log.drop(rollMark + 1).any { it.startsWith("Seat $seat offers") }
    }

    /**
     * Uses a lower threshold than roads in PLAYING (0.05 against 0.1). It then prefers ending free
     * roads, then any road, then the first legal move.
     */
    private fun chooseFreeRoad(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove =
        legal.filterIsInstance<BuildRoad>()
            .filter { roadValue(state, it) > 0.05 }
            .maxByOrNull { roadValue(state, it) }
            ?: legal.firstOrNull { it is EndFreeRoads }
            ?: legal.filterIsInstance<BuildRoad>().firstOrNull()
            ?: legal.first()

    private fun chooseResponse(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove {
        val accept = legal.filterIsInstance<AcceptTrade>().firstOrNull()
        val offer = state.pendingTrade
        // first throws if DeclineTrade is absent.
        if (accept == null || offer == null) return legal.first { it is DeclineTrade }
        // The offer's give side is what this seat would receive. Two wool (1.7) for one ore (1.2)
        // is accepted, while equal value is declined.
        val gains = offer.give.sumOf { want(it) }
        val losses = offer.get.sumOf { want(it) }
        return if (gains > losses) accept else legal.first { it is DeclineTrade }
    }

    private fun chooseCounter(state: CatanState, legal: List<CatanMove>): CatanMove {
        val offer = state.pendingTrade ?: return legal.first()
        // Each accept option is paired with that seat's counter. first throws if the seat has
        // none.
        val best = legal.filterIsInstance<AcceptCounter>()
            .map { it to offer.counters.first { c -> c.by == it.seat } }
            .maxByOrNull { (_, c) ->
                c.give.sumOf { want(it) } - c.get.sumOf { want(it) }
            }
        if (best != null) {
            val (move, counter) = best
            // Takes the best counter only if it is a strict gain, as in chooseResponse.
            if (counter.give.sumOf { want(it) } > counter.get.sumOf { want(it) }) return move
        }
        return legal.first { it is DismissCounters }
    }

    /** Expected pips per turn at a spot, weighted by resource preference, plus diversity and port bonuses. */
    internal fun spotValue(state: CatanState, vertex: Int): Double {
        // An occupied vertex returns -1, so it loses every max comparison against free spots.
        if (state.buildings[vertex] != null) return -1.0
        var score = 0.0
        val kinds = mutableSetOf<Resource>()
        for (hex in CatanBoard.VERTEX_HEXES[vertex]) {
            val produced = state.terrains[hex].produces ?: continue
            // Odds 5 on an ore hex adds 5/36 × 1.2, about 0.167.
            score += CatanBoard.numberOdds(state.numbers[hex]) / 36.0 * want(produced)
            kinds += produced
        }
        // Adds 0.12 per distinct resource, which rewards variety.
        score += kinds.size * 0.12
        for (edge in CatanBoard.VERTEX_EDGES[vertex]) {
            state.ports.firstOrNull { it.edge == edge }?.let {
                // A port on an adjacent edge adds 0.2 when it is resource-specific and 0.1 when
                // generic (null resource).
                score += if (it.resource == null) 0.10 else 0.20
            }
        }
        return score
    }

    /** Production odds of the hexes around [vertex]. */
    internal fun pips(state: CatanState, vertex: Int): Int =
        CatanBoard.VERTEX_HEXES[vertex].filter { state.terrains[it].produces != null }
            .sumOf { CatanBoard.numberOdds(state.numbers[it]) }

    /** Roads are valued by the best settlement spot one hop further on. */
    internal fun roadValue(state: CatanState, move: BuildRoad): Double {
        var best = 0.0
        // Looks at the neighbours of both ends, which includes the road's own opposite end.
        val (a, b) = CatanBoard.EDGE_VERTICES[move.edge]
        for (end in listOf(a, b)) {
            for (next in CatanBoard.VERTEX_NEIGHBORS[end]) {
                // A 0.8 discount makes a road worth less than the settlement it leads to. best
                // starts at 0, so occupied spots (-1) never make the value negative.
                best = maxOf(best, spotValue(state, next) * 0.8)
            }
        }
        return best
    }

    /** Fixed preference weight per resource. */
    internal fun want(resource: Resource): Double = when (resource) {
        // These weights steer discards, trades, Monopoly and every spot score.
        Resource.ORE -> 1.2
        Resource.GRAIN -> 1.15
        Resource.LUMBER -> 1.0
        Resource.BRICK -> 0.95
        Resource.WOOL -> 0.85
    }
}
