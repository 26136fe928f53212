package org.weldalor.games.game.catan

object CatanCk {

    /** Price paid to the bank to hire a basic knight. */
    private val KNIGHT_COST: Map<Resource, Int> = mapOf(Resource.WOOL to 1, Resource.ORE to 1)

    /** Price paid to the bank to ready an inactive knight. */
    private val ACTIVATE_COST: Map<Resource, Int> = mapOf(Resource.GRAIN to 1)

    /** Price paid to the bank to raise a wall. */
    private val WALL_COST: Map<Resource, Int> = mapOf(Resource.BRICK to 2)

    // ── Derived read-only views ───────────────────────────────────────────

    /** Whether [knight] may move or chase this turn. */
    fun canAct(state: CatanState, knight: Knight): Boolean =
        knight.active && knight.activatedTurn != state.turnNumber

    /** The seat's committed level on [track]; absent means 0. */
    fun improvement(state: CatanState, seat: Int, track: Track): Int =
        state.ck!!.improvements[seat][track] ?: 0

    /** Walls the seat's cities cover. */
    fun wallsOf(state: CatanState, seat: Int): Int {
        val ck = state.ck!!
        // A wall counts only while the building on its vertex is owned by the seat, so walls on
        // vertices without a building add nothing.
        return ck.walls.count { vertex -> state.buildings[vertex]?.owner == seat }
    }

    /** Hand size at which the seat discards a rolled seven. */
    fun handLimit(state: CatanState, seat: Int): Int = 7 + 2 * wallsOf(state, seat)

    /** A metropolis stands on this city's site. */
    private fun hasMetropolis(state: CatanState, vertex: Int): Boolean =
        state.ck!!.metropolises.values.any { it.vertex == vertex }

    /** The seat's ordinary cities, ascending. */
    private fun plainCities(state: CatanState, seat: Int): List<Int> =
        (0 until CatanBoard.VERTEX_COUNT).filter { vertex ->
            state.buildings[vertex] == CatanBuilding(BuildingType.CITY, seat) &&
                !hasMetropolis(state, vertex)
        }

    /** Whether the seat still holds at least one city. */
    private fun ownsCity(state: CatanState, seat: Int): Boolean =
        state.buildings.any { it == CatanBuilding(BuildingType.CITY, seat) }

    // ── Legality ──────────────────────────────────────────────────────────

    /** Vertices where a knight may be hired: empty, unoccupied, on the seat's network. */
    private fun knightSpots(state: CatanState, seat: Int): List<Int> =
        (0 until CatanBoard.VERTEX_COUNT).filter { vertex ->
            state.buildings[vertex] == null &&
                knightAt(state, vertex) == null &&
                CatanBoard.VERTEX_EDGES[vertex].any { state.roads[it] == seat }
        }

    // ── Knight movement ───────────────────────────────────────────────────

    /**
     * The vertices reachable from [from] over the seat's roads. Opposing buildings and
     * knights stop the path without being crossed.
     */
    private fun walk(state: CatanState, seat: Int, from: Int): Set<Int> {
        val seen = mutableSetOf(from)
        val queue = ArrayDeque<Int>()
        queue.add(from)
        while (queue.isNotEmpty()) {
            val vertex = queue.removeFirst()
            for (edge in CatanBoard.VERTEX_EDGES[vertex]) {
                if (state.roads[edge] != seat) continue
                val next = CatanBoard.otherEnd(edge, vertex)
                // The vertex is marked seen before the block test, so an opposing building or
                // knight is still returned as an endpoint but never expanded from.
                if (!seen.add(next)) continue
                val building = state.buildings[next]
                val knight = knightAt(state, next)
                val blocked = (building != null && building.owner != seat) ||
                    (knight != null && knight.owner != seat)
                if (!blocked) queue.add(next)
            }
        }
        // Dropping the start keeps a knight from "moving" onto its own vertex; this also keeps it
        // out of the refuges.
        seen.remove(from)
        return seen
    }

    /**
     * Where [knight]'s move may end: reachable, free of buildings, and either empty or
     * held by a weaker opposing knight.
     */
    private fun destinations(state: CatanState, knight: Knight): List<Int> =
        walk(state, knight.owner, knight.vertex).filter { vertex ->
            state.buildings[vertex] == null &&
                when (val there = knightAt(state, vertex)) {
                    // An empty vertex is always a valid end.
                    null -> true
                    else -> there.owner != knight.owner && there.level < knight.level
                }
        }.sorted()

    /** Reachable vertices free of both buildings and knights. */
    private fun refuges(state: CatanState, knight: Knight): List<Int> =
        walk(state, knight.owner, knight.vertex).filter { vertex ->
            state.buildings[vertex] == null && knightAt(state, vertex) == null
        }.sorted()

    // ── Promotions ────────────────────────────────────────────────────────

    /**
     * Whether [knight] may gain its next rank now: level cap, one gain per turn, at most
     * two knights per rank, and Politics 3 for the top rank.
     */
    private fun promotable(state: CatanState, knight: Knight): Boolean {
        // A knight at level 3 is capped, and one promoted this turn waits, so a knight gains at
        // most one rank per turn.
        if (knight.level >= 3 || knight.promotedTurn == state.turnNumber) return false
        // This counts the rank being entered, so a third knight of that rank is refused.
        if (levelCount(state, knight.owner, knight.level + 1) >= 2) return false
        // Only the step from 2 to 3 needs Politics at 3 or higher.
        return knight.level < 2 || improvement(state, knight.owner, Track.POLITICS) >= 3
    }

    // ── Awards ────────────────────────────────────────────────────────────

    /**
     * Public victory points: settlements and cities, metropolises, Longest Road,
     * defender and progress points, and Merchant ownership.
     */
    fun publicVictoryPoints(state: CatanState): List<Int> {
        val ck = state.ck!!
        val points = IntArray(state.playerCount)
        for (building in state.buildings) {
            if (building == null) continue
            // A city scores 2 and anything else scores 1. A metropolis adds 2 more on top of its
            // city's 2.
            points[building.owner] += if (building.type == BuildingType.CITY) 2 else 1
        }
        for (metropolis in ck.metropolises.values) points[metropolis.seat] += 2
        state.longestRoadOwner?.let { points[it] += 2 }
        for (seat in 0 until state.playerCount) {
            points[seat] += ck.defenderVp[seat] + ck.progressVp[seat]
        }
        ck.merchant?.let { points[it.seat] += 1 }
        return points.toList()
    }

    // ── Legal moves ───────────────────────────────────────────────────────

    fun legalMoves(state: CatanState, seat: Int): List<CatanMove> = when (state.phase) {
        CatanPhase.SETUP_FIRST, CatanPhase.SETUP_SECOND -> CatanRules.setupMoves(state)
        // Card plays and knight actions are open before the dice, as well as the roll.
        CatanPhase.AWAIT_ROLL -> buildList {
            add(RollDice())
            addAll(actionMoves(state, seat))
        }
        CatanPhase.ROBBER -> robberMoves(state, seat)
        CatanPhase.PLAYING -> playingMoves(state, seat)
        CatanPhase.FREE_ROADS -> CatanRules.roadMoves(state, seat) + EndFreeRoads
        CatanPhase.CHORE -> choreMoves(state, seat)
        CatanPhase.TRADE_PENDING -> {
            val ck = state.ck!!
            val offer = ck.goodsOffer
            if (offer == null) {
                CatanRules.tradeResponses(state, seat)
            } else {
                buildList {
                    // Both holdings are checked when the moves are listed, so an offer that has
                    // become unpayable shows only a decline.
                    if (holds(state, seat, offer.get) && holds(state, offer.by, offer.give)) {
                        add(AcceptTrade)
                    }
                    add(DeclineTrade)
                }
            }
        }
        CatanPhase.TRADE_COUNTERS -> {
            val ck = state.ck!!
            val offer = ck.goodsOffer
            if (offer == null) {
                CatanRules.counterChoices(state)
            } else {
                buildList {
                    for (counter in offer.counters) {
                        // The countering seat pays its give and the offering seat pays the
                        // counter's get.
                        if (holds(state, counter.by, counter.give) &&
                            holds(state, offer.by, counter.get)
                        ) {
                            add(AcceptCounter(counter.by))
                        }
                    }
                    add(DismissCounters)
                }
            }
        }
        CatanPhase.DISCARDING,
        CatanPhase.GAME_OVER,
        -> emptyList()
    }

    /** Knight moves, chases, activations, and card plays open to [seat]. */
    private fun actionMoves(state: CatanState, seat: Int): List<CatanMove> {
        val ck = state.ck!!
        val moves = mutableListOf<CatanMove>()
        for (card in ck.progressHands[seat]) moves += progressPlays(state, seat, card)
        for (knight in knightsOf(state, seat)) {
            // Activation is offered whether or not the knight may act this turn.
            if (!knight.active && affordable(state, seat, ACTIVATE_COST)) {
                moves.add(ActivateKnight(knight.vertex))
            }
            // Knights that are inactive or were activated this turn get no moves or chases.
            if (!canAct(state, knight)) continue
            for (to in destinations(state, knight)) moves.add(MoveKnight(knight.vertex, to))
            // During an attack, a knight on a corner of the robber's hex may chase it.
            if (ck.attacked &&
                knight.vertex in CatanBoard.HEX_CORNERS[state.robber]
            ) {
                moves.add(ChaseRobber(knight.vertex))
            }
        }
        return moves
    }

    private fun playingMoves(state: CatanState, seat: Int): List<CatanMove> {
        // This throws at once when the game has no ck state, before any move is built.
        state.ck!!
        val moves = mutableListOf<CatanMove>()
        if (affordable(state, seat, CatanRules.ROAD_COST)) {
            moves += CatanRules.roadMoves(state, seat)
        }
        if (affordable(state, seat, CatanRules.SETTLEMENT_COST)) {
            moves += CatanRules.settlementVertices(state, seat).map(::BuildSettlement)
        }
        if (affordable(state, seat, CatanRules.CITY_COST)) {
            moves += CatanRules.cityVertices(state, seat).map(::BuildCity)
        }
        for (track in Track.entries) {
            if (canImprove(state, seat, track)) moves.add(BuyImprovement(track))
        }
        if (affordable(state, seat, KNIGHT_COST)) {
            // Hiring and promotion share the knight cost. A new knight enters at level 1, so
            // hiring stops at two level-1 knights.
            if (levelCount(state, seat, 1) < 2) {
                moves += knightSpots(state, seat).map(::HireKnight)
            }
            moves += knightsOf(state, seat).filter { promotable(state, it) }.map { PromoteKnight(it.vertex) }
        }
        if (affordable(state, seat, WALL_COST)) {
            moves += wallSites(state, seat).map(::BuildWall)
        }
        moves += actionMoves(state, seat)
        for (give in Good.entries) {
            val ratio = bankRatio(state, seat, give)
            // The seat must hold at least the ratio of the good it gives, and the bank needs at
            // least one of the good it gets.
            if ((goodsOf(state, seat)[give] ?: 0) >= ratio) {
                for (get in Good.entries) {
                    if (get != give && supply(state, get) >= 1) moves.add(GoodsBankTrade(give, get))
                }
            }
        }
        moves.add(EndTurn)
        return moves
    }

    /** Cities lacking a wall while fewer than three stand guarded. */
    private fun wallSites(state: CatanState, seat: Int): List<Int> {
        // With three guarded cities no wall is offered, so the hand limit tops out at 7 + 2 × 3 =
        // 13.
        if (wallsOf(state, seat) >= 3) return emptyList()
        return (0 until CatanBoard.VERTEX_COUNT).filter { vertex ->
            state.buildings[vertex] == CatanBuilding(BuildingType.CITY, seat) &&
                vertex !in state.ck!!.walls
        }
    }

    /** The cost of committing [track] one level higher; the crane takes one off. */
    fun improvementCost(state: CatanState, seat: Int, track: Track): Int {
        // For example, level 2 makes the next level 3, which costs 3, or 2 with the crane.
        val next = improvement(state, seat, track) + 1
        return if (state.ck!!.crane) {
            (next - 1).coerceAtLeast(0)
        } else {
            next
        }
    }
}
