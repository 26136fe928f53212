package org.weldalor.games.game.catan

/**
 * The heuristic player for Cities & Knights states: [CatanAi] hands it every such state, setup
 * included, and lends it its spot, road and resource values.
 *
 * Its turns end: every action it takes spends cards or a knight's readiness, and bank trades are
 * bounded per turn, so a game always reaches [CatanPhase.GAME_OVER].
 */
class CatanCkAi(private val base: CatanAi) {

    fun choose(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove = when (state.phase) {
        CatanPhase.SETUP_FIRST, CatanPhase.SETUP_SECOND ->
            base.chooseSetup(state, seat, legal.filterIsInstance<SetupPlace>())
        CatanPhase.AWAIT_ROLL -> chooseBeforeRoll(state, seat, legal)
        CatanPhase.ROBBER -> chooseRobber(state, seat, legal.filterIsInstance<MoveRobber>())
        CatanPhase.PLAYING -> choosePlaying(state, seat, legal)
        CatanPhase.FREE_ROADS -> legal.filterIsInstance<BuildRoad>().maxByOrNull { base.roadValue(state, it) }
            ?: legal.first { it is EndFreeRoads }
        CatanPhase.CHORE -> chooseChore(state, seat, legal)
        CatanPhase.TRADE_PENDING -> chooseAnswer(state, seat, legal)
        CatanPhase.TRADE_COUNTERS -> chooseCounter(state, seat, legal)
        CatanPhase.DISCARDING, CatanPhase.GAME_OVER -> legal.firstOrNull()
            ?: throw IllegalStateException("Nothing to choose in phase ${state.phase}")
    }

    /**
     * What [good] is worth to [seat], the least worth given up first: resources by the base
     * preference, commodities by whether their track can still rise; each copy held lowers it.
     */
    fun worth(state: CatanState, seat: Int, good: Good): Double {
        val held = CatanCk.goodsOf(state, seat)[good] ?: 0
        val value = good.resource?.let { base.want(it) }
            ?: if (CatanCk.improvement(state, seat, trackOf(good)) < IMPROVEMENT_MAX) 1.3 else 0.4
        return value / (1.0 + 0.3 * held)
    }

    private fun trackOf(commodity: Good): Track = Track.entries.first { Good.of(it.commodity) == commodity }

    /** With the barbarians one ship away, wake idle knights; set the dice with an alchemist; then roll. */
    private fun chooseBeforeRoll(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove {
        if (state.ck!!.barbarians == 1) legal.firstOrNull { it is ActivateKnight }?.let { return it }
        progress(state, seat, legal)?.let { return it }
        return legal.first { it is RollDice }
    }

    /** The progress play that helps most, or null when none is worth its card. */
    private fun progress(state: CatanState, seat: Int, legal: List<CatanMove>): PlayProgress? {
        val kinds = state.ck!!.progressHands[seat].associate { it.id to it.kind }
        return legal.filterIsInstance<PlayProgress>()
            .mapNotNull { play -> progressValue(state, seat, kinds.getValue(play.card), play)?.let { play to it } }
            .maxByOrNull { it.second }?.first
    }

    /** What [play] of a [kind] card is worth to [seat]; null for a play not worth making. */
    private fun progressValue(state: CatanState, seat: Int, kind: ProgressType, play: PlayProgress): Double? {
        val ck = state.ck!!
        val others = (0 until state.playerCount).filter { it != seat }
        fun held(good: Good, each: Int) = others.sumOf { minOf(each, CatanCk.goodsOf(state, it)[good] ?: 0) }
        return when (kind) {
            ProgressType.ALCHEMIST -> {
                val total = play.dice!!.sum()
                if (total == 7) null else (0 until CatanBoard.HEX_COUNT)
                    .filter { state.numbers[it] == total && it != state.robber }
                    .sumOf { h -> CatanBoard.HEX_CORNERS[h].count { state.buildings[it]?.owner == seat } }
                    .takeIf { it > 0 }?.toDouble()
            }
            ProgressType.IRRIGATION, ProgressType.MINING, ProgressType.SMITH, ProgressType.WEDDING,
            ProgressType.SABOTEUR, ProgressType.ENGINEER, ProgressType.MEDICINE, ProgressType.BISHOP,
            ProgressType.INTRIGUE, ProgressType.DESERTER -> 1.0
            ProgressType.WARLORD -> if (ck.barbarians <= 3) 1.0 else null
            ProgressType.SPY -> ck.progressCounts[play.target!!].toDouble()
            ProgressType.MASTER_MERCHANT -> play.goods!!.sumOf { worth(state, seat, it) }
            ProgressType.ROAD_BUILDING ->
                if (CatanRules.roadMoves(state, seat).any { base.roadValue(state, it) > 0.1 }) 1.0 else null
            ProgressType.RESOURCE_MONOPOLY -> held(play.good!!, 2).takeIf { it >= 2 }?.toDouble()
            ProgressType.TRADE_MONOPOLY -> held(play.good!!, 1).takeIf { it >= 2 }?.toDouble()
            ProgressType.COMMERCIAL_HARBOR -> 2.0 - worth(state, seat, play.good!!)
            ProgressType.MERCHANT -> CatanBoard.numberOdds(state.numbers[play.hexA!!]) / 6.0
            ProgressType.MERCHANT_FLEET -> {
                val have = CatanCk.goodsOf(state, seat)[play.good!!] ?: 0
                if (have >= 2 && CatanCk.bankRatio(state, seat, play.good) > 2) have / 4.0 else null
            }
            // Worth it when the crane brings an improvement within reach.
            ProgressType.CRANE -> {
                val craned = state.copy(ck = ck.copy(crane = true))
                if (Track.entries.any { CatanCk.canImprove(craned, seat, it) && !CatanCk.canImprove(state, seat, it) }) 1.0 else null
            }
            // Swapping tokens and removing roads are left to people.
            ProgressType.INVENTOR, ProgressType.DIPLOMAT, ProgressType.PRINTER, ProgressType.CONSTITUTION -> null
        }
    }

    private fun chooseRobber(state: CatanState, seat: Int, moves: List<MoveRobber>): MoveRobber {
        require(moves.isNotEmpty()) { "No legal robber move" }
        val points = CatanCk.publicVictoryPoints(state)
        return moves.maxBy { move ->
            val hex = CatanBoard.hexIndex.getValue(move.hex)
            var score = 0.0
            for (vertex in CatanBoard.HEX_CORNERS[hex]) {
                val b = state.buildings[vertex] ?: continue
                val weight = CatanBoard.numberOdds(state.numbers[hex]) / 36.0 * (if (b.type == BuildingType.CITY) 2 else 1)
                // Blocking an opponent helps, blocking oneself hurts twice as much.
                score += if (b.owner == seat) -2 * weight else weight
            }
            val victim = move.victim
            if (victim != null) score += CatanCk.goodsCount(state, victim) * 0.15 + points[victim] * 0.3
            score
        }
    }

    private fun choosePlaying(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove {
        val ck = state.ck!!
        // 1. Cities on the richest settlement, then settlements on the best spot.
        legal.filterIsInstance<BuildCity>().maxByOrNull { base.pips(state, it.vertex) }?.let { return it }
        legal.filterIsInstance<BuildSettlement>().maxByOrNull { base.spotValue(state, it.vertex) }?.let { return it }
        progress(state, seat, legal)?.let { return it }
        // 2. City improvements, furthest track first (it leads to a metropolis).
        legal.filterIsInstance<BuyImprovement>()
            .maxByOrNull { CatanCk.improvement(state, seat, it.track) }?.let { return it }
        // 3. Knights: enough strength for this seat's share of the barbarians' might.
        val cities = state.buildings.count { it?.owner == seat && it.type == BuildingType.CITY }
        val knights = CatanCk.knightsOf(state, seat)
        if (ck.barbarians <= 3) legal.firstOrNull { it is ActivateKnight }?.let { return it }
        if (knights.sumOf { it.level } < maxOf(cities, 1)) {
            legal.filterIsInstance<HireKnight>().maxByOrNull { base.spotValue(state, it.vertex) }?.let { return it }
            legal.filterIsInstance<PromoteKnight>().firstOrNull()?.let { return it }
        }
        // 4. Chase the robber off this seat's own land.
        legal.filterIsInstance<ChaseRobber>().firstOrNull {
            CatanBoard.HEX_CORNERS[state.robber].any { v -> state.buildings[v]?.owner == seat }
        }?.let { return it }
        // 5. A wall once the hand outgrows the plain limit.
        if (CatanCk.goodsCount(state, seat) > BASE_HAND_LIMIT) {
            legal.firstOrNull { it is BuildWall }?.let { return it }
        }
        // 6. Roads toward productive empty spots.
        legal.filterIsInstance<BuildRoad>()
            .filter { base.roadValue(state, it) > 0.1 }
            .maxByOrNull { base.roadValue(state, it) }?.let { return it }
        // 7. A bank trade that completes a build, at most two a turn.
        if (tradesThisTurn(state, seat) < 2) {
            legal.filterIsInstance<GoodsBankTrade>()
                .filter { completesBuild(state, seat, it) }
                .minByOrNull { CatanCk.bankRatio(state, seat, it.give) }?.let { return it }
        }
        // 8. Ask the table for help with a near build.
        offer(state, seat)?.let { return it }
        return legal.first { it is EndTurn }
    }

    /**
     * Two spare goods, least worth first, for the one good that blocks a city or a settlement, to
     * the seat that holds most of it; at most one offer a turn.
     */
    private fun offer(state: CatanState, seat: Int): OfferGoods? {
        if (base.offeredThisTurn(state, seat)) return null
        val hand = CatanCk.goodsOf(state, seat)
        for (cost in listOf(CatanRules.CITY_COST, CatanRules.SETTLEMENT_COST).map { c -> c.mapKeys { Good.of(it.key) } }) {
            val missing = cost.filter { (good, n) -> hand.getValue(good) < n }
            if (missing.size != 1) continue
            val need = missing.keys.first()
            val spare = Good.entries.filter { it != need }
                .flatMap { good -> List((hand.getValue(good) - (cost[good] ?: 0)).coerceAtLeast(0)) { good } }
                .sortedWith(WorthComparator(this, state, seat)).take(2)
            if (spare.size < 2) continue
            val partner = (0 until state.playerCount).filter { it != seat }
                .maxBy { CatanCk.goodsOf(state, it).getValue(need) }
                .takeIf { CatanCk.goodsOf(state, it).getValue(need) > 0 } ?: continue
            val trade = OfferGoods(partner, spare, listOf(need))
            if (CatanRules.isLegalMove(state, seat, trade)) return trade
        }
        return null
    }

    private fun tradesThisTurn(state: CatanState, seat: Int): Int {
        val rollMark = state.log.indexOfLast { it.startsWith("Seat $seat rolls") }
        return state.log.drop(rollMark + 1).count { it.startsWith("Seat $seat trades") }
    }

    /** Whether [trade] brings a city, a settlement or an improvement within reach that was not. */
    private fun completesBuild(state: CatanState, seat: Int, trade: GoodsBankTrade): Boolean {
        val paid = CatanCk.adjust(state, seat, mapOf(trade.give to CatanCk.bankRatio(state, seat, trade.give)), -1)
        return reachable(CatanCk.adjust(paid, seat, mapOf(trade.get to 1), +1), seat) > reachable(state, seat)
    }

    /** How many kinds of build [seat] pays for where there is room for them. */
    private fun reachable(state: CatanState, seat: Int): Int {
        var kinds = Track.entries.count { CatanCk.canImprove(state, seat, it) }
        if (CatanRules.affordable(state, seat, CatanRules.CITY_COST) && CatanRules.cityVertices(state, seat).isNotEmpty()) kinds++
        if (CatanRules.affordable(state, seat, CatanRules.SETTLEMENT_COST) &&
            CatanRules.settlementVertices(state, seat).isNotEmpty()
        ) kinds++
        return kinds
    }

    private fun chooseChore(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove {
        val chore = state.ck!!.chores.first()
        val byWorth = WorthComparator(this, state, seat)
        return when (chore) {
            is DiscardChore -> DiscardGoods(
                CatanCk.goodsList(state, seat).sortedWith(byWorth)
                    .take(minOf(chore.count, CatanCk.goodsCount(state, seat))),
            )
            is GiveChore -> {
                val eligible = CatanCk.goodsList(state, seat).filter { !chore.commoditiesOnly || it.isCommodity }
                GiveGoods(eligible.sortedWith(byWorth).take(minOf(chore.count, eligible.size)))
            }
            is SmithChore -> legal.firstOrNull { it is PromoteKnight } ?: legal.first { it is EndSmith }
            is PillageChore -> legal.filterIsInstance<PillageCity>().minBy { base.pips(state, it.vertex) }
            is MetropolisChore -> legal.filterIsInstance<PlaceMetropolis>().maxBy { base.pips(state, it.vertex) }
            is PickDeckChore -> legal.filterIsInstance<PickDeck>().maxBy { CatanCk.improvement(state, seat, it.track) }
            is AqueductChore -> legal.filterIsInstance<TakeAqueduct>().maxBy { worth(state, seat, Good.of(it.resource)) }
            is RemoveKnightChore -> legal.filterIsInstance<RemoveKnight>()
                .minBy { CatanCk.knightAt(state, it.vertex)!!.level }
            is RelocateChore -> legal.filterIsInstance<RelocateKnight>().maxBy { base.spotValue(state, it.to) }
            is PlaceKnightChore -> legal.filterIsInstance<PlaceKnight>().maxBy { base.spotValue(state, it.vertex) }
            // It gives back a card it would not play, else the first.
            is DropProgressChore -> legal.filterIsInstance<DropProgress>().firstOrNull { drop ->
                state.ck.progressHands[seat].first { it.id == drop.card }.kind in NOT_PLAYED
            } ?: legal.first()
            is SpyChore -> legal.first()
        }
    }

    /** Accepts an offer that brings more worth than it costs. */
    private fun chooseAnswer(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove {
        val decline = legal.first { it is DeclineTrade }
        val accept = legal.firstOrNull { it is AcceptTrade } ?: return decline
        val offer = state.ck!!.goodsOffer
        val (gets, gives) = if (offer != null) {
            offer.give to offer.get
        } else {
            val trade = state.pendingTrade ?: return decline
            trade.give.map { Good.of(it) } to trade.get.map { Good.of(it) }
        }
        return if (gets.sumOf { worth(state, seat, it) } > gives.sumOf { worth(state, seat, it) }) accept else decline
    }

    /** Takes the counter that gains the most, if it gains at all. */
    private fun chooseCounter(state: CatanState, seat: Int, legal: List<CatanMove>): CatanMove {
        val dismiss = legal.first { it is DismissCounters }
        val counters = state.ck!!.goodsOffer?.counters?.map { Triple(it.by, it.give, it.get) }
            ?: state.pendingTrade?.counters?.map { c -> Triple(c.by, c.give.map { Good.of(it) }, c.get.map { Good.of(it) }) }
            ?: return dismiss
        fun gain(give: List<Good>, get: List<Good>) =
            give.sumOf { worth(state, seat, it) } - get.sumOf { worth(state, seat, it) }
        return legal.filterIsInstance<AcceptCounter>()
            .map { move -> move to counters.first { it.first == move.seat } }
            .filter { (_, c) -> gain(c.second, c.third) > 0 }
            .maxByOrNull { (_, c) -> gain(c.second, c.third) }?.first ?: dismiss
    }

    private companion object {
        /** The kinds it never plays, and so gives back first. */
        val NOT_PLAYED = setOf(ProgressType.INVENTOR, ProgressType.DIPLOMAT)
    }
}
