/*
 * Runs the Cities & Knights layer of a Catan game as functions that take a CatanState and return
 * an updated copy, reading and rewriting its ck part. legalMoves lists the moves open to a seat in
 * each phase, structurallyLegal vets the moves that carry goods lists, and apply routes each move
 * to its own apply function. Effects that need a player's choice become Chore entries: enqueue
 * records a return point in back and switches to CHORE, and finishChore pops the head, then runs
 * the next viable chore or resumes through that return point. Dice and robber steals use Random
 * seeded from seed and rngStep, so the same seed replays them.
 */
package org.weldalor.games.game.catan

import kotlin.math.min
import kotlin.random.Random

/**
 * Most functions read state.ck with !!, so callers must pass a state whose Cities & Knights part
 * is set; viewFor alone returns the state as it is when that part is missing.
 */
@Suppress("LargeClass", "TooManyFunctions")
object CatanCk {

    /** Price paid to the bank to hire a basic knight. */
    val KNIGHT_COST = mapOf(Resource.ORE to 1, Resource.WOOL to 1)

    /** Price paid to the bank to ready an inactive knight. */
    val ACTIVATE_COST = mapOf(Resource.GRAIN to 1)

    /** Price paid to the bank to raise a wall. */
    val WALL_COST = mapOf(Resource.BRICK to 2)
    /**
     * Charged by the medicine progress card, which then sets a city at one of the vertices
     * CatanRules.cityVertices offers.
     */
    val MEDICINE_COST = mapOf(Resource.GRAIN to 1, Resource.ORE to 2)

    /**
     * Number tokens whose hexes the inventor card may swap; 2, 6, 8 and 12 are left out, and
     * progressPlays also requires the two swapped tokens to differ.
     */
    val INVENTOR_NUMBERS = setOf(3, 4, 5, 9, 10, 11)

    /**
     * Each pair is ordered yellow then red, matching applyRoll, which treats dice[1] as the red
     * die for gate draws; the alchemist offers one play per pair.
     */
    private val DICE_PAIRS: List<List<Int>> =
        (1..6).flatMap { yellow -> (1..6).map { red -> listOf(yellow, red) } }   // all 36 rolls

    /**
     * Starting Cities & Knights state for options.playerCount seats: zeroed commodities and track
     * levels, empty progress hands, and zero hand counts and point tallies, all as lists indexed
     * by seat. Each Track gets a deck built from the ProgressType entries of that track, each type
     * repeated copies times.
     */
    fun initial(options: CatanOptions, seed: Long): CkState {
        val n = options.playerCount
        // Shared by every deck and incremented inside the lambdas, so ids follow Track order and
        // then ProgressType order before shuffling. Ids must stay unique, because plays, drops and
        // spying find a card by id alone.
        var nextId = 0
        // One shuffled progress deck per track; card ids run across all decks.
        val decks = Track.values().associateWith { track ->
            ProgressType.values().filter { it.track == track }
                .flatMap { t -> List(t.copies) { t } }
                .map { ProgressCard(nextId++, it) }
                .shuffled(Random(seed + 2 + track.ordinal))
        }
        return CkState(
            commodities = List(n) { Commodity.values().associateWith { 0 } },
            improvements = List(n) { Track.values().associateWith { 0 } },
            decks = decks,
            progressHands = List(n) { emptyList() },
            progressCounts = List(n) { 0 },
            progressVp = List(n) { 0 },
            defenderVp = List(n) { 0 },
        )
    }

    /**
     * Merges the seat's base resources and its commodities into one map keyed by Good. Each Good
     * is read through whichever of its resource or commodity link is non-null; a Good with
     * neither, or a count that is missing, maps to 0, so every Good is always a key.
     */
    fun goodsOf(state: CatanState, seat: Int): Map<Good, Int> {
        val ck = state.ck!!
        val ckRes = ck.commodities[seat]
        return Good.values().associateWith { g ->
            g.resource?.let { state.resources[seat][it] } ?: g.commodity?.let { ckRes[it] } ?: 0
        }
    }

    /**
     * Total cards of both kinds; the robber's victim list, the trade asker search and the seven
     * discard count all test or halve this number.
     */
    fun goodsCount(state: CatanState, seat: Int): Int = goodsOf(state, seat).values.sum()

    /**
     * Expands counts into one entry per card in Good declaration order, e.g. {A:2, B:1} gives [A,
     * A, B]; the robber draws a random index from this list and the discard chore takes its first
     * entries.
     */
    fun goodsList(state: CatanState, seat: Int): List<Good> =
        goodsOf(state, seat).flatMap { (g, n) -> List(n) { g } }

    /**
     * A multiset check: [X, X] needs at least two X, not merely one; an empty list always holds.
     */
    fun holds(state: CatanState, seat: Int, cards: List<Good>): Boolean {
        val have = goodsOf(state, seat)
        return countGoods(cards).all { (g, n) -> (have[g] ?: 0) >= n }
    }

    /**
     * Equal multisets give equal maps regardless of card order, which OfferGoods and CounterGoods
     * rely on to reject a trade that gives exactly what it gets.
     */
    fun countGoods(cards: List<Good>): Map<Good, Int> = cards.groupingBy { it }.eachCount()

    /** Supply of a Good: Resource via bankSupply,
     * Commodity: 12 per type minus what all seats hold. */
    fun supply(state: CatanState, good: Good): Int {
        // Resources defer to the base game's bank count; only commodities are tracked in this
        // object.
        good.resource?.let { return CatanRules.bankSupply(state, it) }
        val c = good.commodity!!
        val ck = state.ck!!
        // Commodities have no stored bank pile: supply is derived as BANK_PER_COMMODITY minus the
        // total all seats hold, so any transfer between seat and bank changes it automatically.
        return BANK_PER_COMMODITY - ck.commodities.sumOf { it[c] ?: 0 }
    }

    /** sign = +1 increases the seat's goods (receipt), -1 decreases (payment/discard). Returns the updated state. */
    fun adjust(state: CatanState, seat: Int, delta: Map<Good, Int>, sign: Int): CatanState {
        // Copies the seat's resource and commodity maps, adds sign * n for each delta entry to
        // whichever map the Good belongs to, and writes both into new per-seat lists so other
        // seats keep their old maps. Amounts go in as given, with no check against holdings or the
        // bank.
        val ck = state.ck!!
        val res = state.resources[seat].toMutableMap()
        val ckRes = ck.commodities[seat].toMutableMap()
        delta.forEach { (g, n) ->
            g.resource?.let { res[it] = (res[it] ?: 0) + sign * n }
            g.commodity?.let { ckRes[it] = (ckRes[it] ?: 0) + sign * n }
        }
        return state.copy(
            resources = state.resources.toMutableList().also { it[seat] = res },
            ck = ck.copy(commodities = ck.commodities.toMutableList().also { it[seat] = ckRes })
        )
    }

    /**
     * A payment from one seat followed by a receipt for the other, with identical counts; a list
     * with repeats moves that many, e.g. [X, X] moves two X.
     */
    private fun give(state: CatanState, from: Int, to: Int, cards: List<Good>): CatanState {
        val delta = countGoods(cards)
        return adjust(adjust(state, from, delta, -1), to, delta, +1)
    }

    /**
     * Re-keys a base-game cost by Good so it can go through adjust.
     */
    private fun costGoods(cost: Map<Resource, Int>): Map<Good, Int> =
        cost.mapKeys { (r, _) -> Good.of(r) }

    private fun pay(state: CatanState, seat: Int, cost: Map<Resource, Int>): CatanState =
        adjust(state, seat, costGoods(cost), -1)

    private fun affordable(state: CatanState, seat: Int, cost: Map<Resource, Int>): Boolean =
        CatanRules.affordable(state, seat, cost)

    /**
     * Only forest, pasture and mountains yield a commodity; production gives a city on them one
     * resource plus the commodity, while the null for other terrains makes a city there take two
     * of the resource.
     */
    fun commodityOf(terrain: Terrain): Commodity? =
        when (terrain) {
            Terrain.FOREST -> Commodity.PAPER
            Terrain.PASTURE -> Commodity.CLOTH
            Terrain.MOUNTAINS -> Commodity.COIN
            else -> null
        }

    /**
     * Scans the knight list in order; null means no knight stands at the vertex.
     */
    fun knightAt(state: CatanState, vertex: Int): Knight? = state.ck!!.knights.firstOrNull { it.vertex == vertex }

    fun knightsOf(state: CatanState, seat: Int): List<Knight> = state.ck!!.knights.filter { it.owner == seat }

    /**
     * Counts the seat's knights at one level, active or not; hiring, promotion and the deserter's
     * replacement compare it with KNIGHTS_PER_LEVEL.
     */
    private fun levelCount(state: CatanState, seat: Int, level: Int): Int =
        state.ck!!.knights.count { it.owner == seat && it.level == level }

    /**
     * Only active knights count, each worth its level: active knights at levels 2 and 3 plus an
     * inactive level 1 give 5. attack sums this over all seats.
     */
    fun strength(state: CatanState, seat: Int): Int =
        knightsOf(state, seat).filter { it.active }.sumOf { it.level }

    // ── Derived read-only views ───────────────────────────────────────────

    /** Whether [knight] may move or chase this turn. */
    fun canAct(state: CatanState, knight: Knight): Boolean =
        knight.active && knight.activatedTurn != state.turnNumber

    /** The seat's committed level on [track]; absent means 0. */
    fun improvement(state: CatanState, seat: Int, track: Track): Int =
        state.ck!!.improvements[seat][track] ?: 0

    /** Walls the seat's cities cover. */
    fun wallsOf(state: CatanState, seat: Int): Int {
        // A wall counts only while the seat owns the building at its vertex; pillage removes the
        // wall together with the city.
        val ck = state.ck!!
        return ck.walls.count { vertex -> state.buildings[vertex]?.owner == seat }
    }

    /** Hand size at which the seat discards a rolled seven. */
    fun handLimit(state: CatanState, seat: Int): Int = BASE_HAND_LIMIT + 2 * wallsOf(state, seat)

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
        // Breadth-first search along the seat's own roads. A vertex holding an opposing building
        // or knight is still marked seen and so returned, but its onward edges are never explored;
        // destinations can therefore land on a weaker opposing knight while nothing passes beyond
        // it.
        val seen = mutableSetOf(from)
        val queue = ArrayDeque<Int>()
        queue.add(from)
        while (queue.isNotEmpty()) {
            val vertex = queue.removeFirst()
            for (edge in CatanBoard.VERTEX_EDGES[vertex]) {
                if (state.roads[edge] != seat) continue
                val next = CatanBoard.otherEnd(edge, vertex)
                // add returns false for a vertex already visited, which keeps loops in the road
                // network from cycling.
                if (!seen.add(next)) continue
                val building = state.buildings[next]
                val knight = knightAt(state, next)
                val blocked = (building != null && building.owner != seat) ||
                    (knight != null && knight.owner != seat)
                if (!blocked) queue.add(next)
            }
        }
        // The start is removed so a knight never offers its own vertex; a knight with no road of
        // its owner at its vertex gets an empty set.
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
                    // An empty vertex is always allowed; an occupied one only when the knight
                    // there is an opponent's and strictly weaker, so a level 2 knight displaces
                    // level 1 but not level 2. A seat's own knights are never displaced.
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
        // Level 3 is the top. promotedTurn equal to the current turn blocks a second gain in one
        // turn, which also keeps a smith from promoting the same knight twice.
        if (knight.level >= 3 || knight.promotedTurn == state.turnNumber) return false
        if (levelCount(state, knight.owner, knight.level + 1) >= KNIGHTS_PER_LEVEL) return false
        // Only the step from 2 to 3 needs the politics level: a level 2 knight whose owner is
        // below IMPROVEMENT_POWER_LEVEL in politics cannot rise.
        return knight.level < 2 || improvement(state, knight.owner, Track.POLITICS) >= IMPROVEMENT_POWER_LEVEL
    }

    // ── Awards ────────────────────────────────────────────────────────────

    /**
     * Public victory points: settlements and cities, metropolises, Longest Road,
     * defender and progress points, and Merchant ownership.
     */
    fun publicVictoryPoints(state: CatanState): List<Int> {
        // One total per seat, starting from every building on the board: a settlement scores 1 and
        // a city 2.
        val ck = state.ck!!
        val points = IntArray(state.playerCount)
        for (building in state.buildings) {
            if (building == null) continue
            points[building.owner] += if (building.type == BuildingType.CITY) 2 else 1
        }
        // A metropolis adds 2 on top of the city it stands on, so that city counts 4 in all.
        for (metropolis in ck.metropolises.values) points[metropolis.seat] += 2
        state.longestRoadOwner?.let { points[it] += CK_LONGEST_ROAD_VP }
        for (seat in 0 until state.playerCount) {
            // defenderVp and progressVp are running tallies kept in ck; e.g. two settlements, one
            // city and one defender point give 1 + 1 + 2 + 1 = 5.
            points[seat] += ck.defenderVp[seat] + ck.progressVp[seat]
        }
        // The merchant's holder earns 1 while the piece is theirs; another merchant card played by
        // anyone moves it and the point with it.
        ck.merchant?.let { points[it.seat] += 1 }
        return points.toList()
    }

    // ── Legal moves ───────────────────────────────────────────────────────

    fun legalMoves(state: CatanState, seat: Int): List<CatanMove> = when (state.phase) {
        // Setup placement is left entirely to the base rules.
        CatanPhase.SETUP_FIRST, CatanPhase.SETUP_SECOND -> CatanRules.setupMoves(state)
        // Before the roll a seat may play progress cards and use its knights as well as roll;
        // building and trading wait for PLAYING.
        CatanPhase.AWAIT_ROLL -> buildList {
            add(RollDice())
            addAll(actionMoves(state, seat))
        }
        CatanPhase.ROBBER -> robberMoves(state, seat)
        CatanPhase.PLAYING -> playingMoves(state, seat)
        // EndFreeRoads lets the seat stop before placing every free road.
        CatanPhase.FREE_ROADS -> CatanRules.roadMoves(state, seat) + EndFreeRoads
        CatanPhase.CHORE -> choreMoves(state, seat)
        // With no goods offer in ck the pending trade belongs to the base rules. Otherwise
        // accepting is listed only if the seat holds what is asked and the offerer still holds
        // what is offered; declining is always listed.
        CatanPhase.TRADE_PENDING -> {
            val ck = state.ck!!
            val offer = ck.goodsOffer
            if (offer == null) {
                CatanRules.tradeResponses(state, seat)
            } else {
                buildList {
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
                // AcceptCounter is listed per counter only while both sides still hold their
                // cards, since holdings may have changed after the counter was made;
                // DismissCounters is always listed.
                CatanRules.counterChoices(state)
            } else {
                buildList {
                    for (counter in offer.counters) {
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
        // Nobody has a move in these phases.
        CatanPhase.DISCARDING,
        CatanPhase.GAME_OVER,
        -> emptyList()
    }

    /** Knight moves, chases, activations, and card plays open to [seat]. */
    private fun actionMoves(state: CatanState, seat: Int): List<CatanMove> {
        // Gathers the moves that are open both before the roll and while playing: progress card
        // plays first, then each of the seat's knights in list order.
        val ck = state.ck!!
        val moves = mutableListOf<CatanMove>()
        for (card in ck.progressHands[seat]) moves += progressPlays(state, seat, card)
        for (knight in knightsOf(state, seat)) {
            // Activation is listed for any inactive knight while grain is affordable; a knight
            // woken this way still cannot act until the next turn, because canAct compares
            // activatedTurn with the current turn.
            if (!knight.active && affordable(state, seat, ACTIVATE_COST)) {
                moves.add(ActivateKnight(knight.vertex))
            }
            // Inactive knights and knights activated this turn neither move nor chase.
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
        // Asserts the Cities & Knights part is present before calling helpers that read it.
        state.ck!!
        val moves = mutableListOf<CatanMove>()
        // Each kind of build is listed only when its cost is affordable, so a seat that cannot pay
        // never sees the spots.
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
        // Hiring and promotion share KNIGHT_COST; hiring also needs fewer than KNIGHTS_PER_LEVEL
        // level 1 knights, and promotion is further filtered by promotable.
        if (affordable(state, seat, KNIGHT_COST)) {
            if (levelCount(state, seat, 1) < KNIGHTS_PER_LEVEL) {
                moves += knightSpots(state, seat).map(::HireKnight)
            }
            moves += knightsOf(state, seat).filter { promotable(state, it) }.map { PromoteKnight(it.vertex) }
        }
        if (affordable(state, seat, WALL_COST)) {
            moves += wallSites(state, seat).map(::BuildWall)
        }
        moves += actionMoves(state, seat)
        // For each good the seat holds at its bank ratio or more, one trade per other good the
        // bank can still supply; e.g. 3 cloth at a 3:1 rate lists a trade for every other good
        // with supply of at least 1.
        for (give in Good.entries) {
            val ratio = bankRatio(state, seat, give)
            if ((goodsOf(state, seat)[give] ?: 0) >= ratio) {
                for (get in Good.entries) {
                    if (get != give && supply(state, get) >= 1) moves.add(GoodsBankTrade(give, get))
                }
            }
        }
        // EndTurn is always available while playing.
        moves.add(EndTurn)
        return moves
    }

    /** Cities lacking a wall while fewer than three stand guarded. */
    private fun wallSites(state: CatanState, seat: Int): List<Int> {
        // Once MAX_WALLS of the seat's cities are walled nothing is offered; otherwise every city
        // of the seat without a wall, metropolis cities included.
        if (wallsOf(state, seat) >= MAX_WALLS) return emptyList()
        return (0 until CatanBoard.VERTEX_COUNT).filter { vertex ->
            state.buildings[vertex] == CatanBuilding(BuildingType.CITY, seat) &&
                vertex !in state.ck!!.walls
        }
    }

    /** The cost of committing [track] one level higher; the crane takes one off. */
    fun improvementCost(state: CatanState, seat: Int, track: Track): Int {
        // The cost equals the target level, paid in the track's commodity: going from 2 to 3 costs
        // 3, or 2 with the crane; from level 0 the crane makes the first level free.
        val next = improvement(state, seat, track) + 1
        return if (state.ck!!.crane) {
            (next - 1).coerceAtLeast(0)
        } else {
            next
        }
    }

    /**
     * Highest level on any track; canImprove stops here, and improvementName has exactly five
     * names per track to match.
     */
    private const val MAX_DEVELOPMENT = 5

    // ── City improvements ────────────────────────────────────────────

    fun canImprove(
        state: CatanState,
        seat: Int,
        track: Track,
    ): Boolean =
        improvement(state, seat, track) < MAX_DEVELOPMENT &&
            ownsCity(state, seat) &&
            (state.ck!!.commodities[seat][track.commodity] ?: 0) >= improvementCost(state, seat, track)

    // ── Trading with the bank ────────────────────────────────────────

    fun bankRatio(
        state: CatanState,
        seat: Int,
        give: Good,
    ): Int {
        // Picks the lowest rate among all advantages the seat has for giving this good.
        val ck = state.ck!!
        // The plain rate with no advantage; every case below can only lower it, except the port
        // lookup for resources.
        var best = 4
        val resource = give.resource
        if (resource != null) {
            // For a resource the base-game port rate replaces the 4 outright.
            best = CatanRules.bestPortRatio(state, seat, resource)
            val merchant = ck.merchant
            // The merchant grants 2:1 only to its holder and only on the resource that its hex's
            // terrain produces.
            if (merchant != null &&
                merchant.seat == seat &&
                state.terrains[merchant.hex].produces == resource
            ) {
                best = min(best, 2)
            }
        } else {
            // Commodities take the generic port rate, and 2:1 once trade reaches
            // IMPROVEMENT_POWER_LEVEL; e.g. a 3:1 port with trade below that level gives 3.
            best = min(best, CatanRules.genericPortRatio(state, seat))
            if (improvement(state, seat, Track.TRADE) >= IMPROVEMENT_POWER_LEVEL) {
                best = min(best, 2)
            }
        }
        // The merchant fleet gives 2:1 on its chosen good, resource or commodity, until endTurn
        // clears it.
        if (ck.fleet == give) {
            best = min(best, 2)
        }
        return best
    }

    // ── Robber ───────────────────────────────────────────────────────

    private fun robberMoves(
        state: CatanState,
        seat: Int,
    ): List<MoveRobber> {
        // Every hex except the robber's current one is a target, named by its board coordinates.
        // With the bishop, or with nobody to rob there, one move per hex without a victim;
        // otherwise one move per robbable seat on that hex.
        val ck = state.ck!!
        val bishop = ck.bishop
        val moves = mutableListOf<MoveRobber>()
        for (h in 0 until CatanBoard.HEX_COUNT) {
            if (h == state.robber) continue
            val victims = victimsAt(state, seat, h)
            when {
                bishop -> moves.add(MoveRobber(CatanBoard.HEXES[h]))
                victims.isEmpty() -> moves.add(MoveRobber(CatanBoard.HEXES[h]))
                else -> {
                    for (v in victims) moves.add(MoveRobber(CatanBoard.HEXES[h], v))
                }
            }
        }
        return moves
    }

    /**
     * Owners of buildings on the hex's corners, excluding the mover, each listed once, keeping
     * only seats that hold at least one good of either kind.
     */
    private fun victimsAt(
        state: CatanState,
        seat: Int,
        hex: Int,
    ): List<Int> =
        CatanBoard.HEX_CORNERS[hex]
            .mapNotNull { state.buildings[it] }
            .map { it.owner }
            .filter { it != seat }
            .distinct()
            .filter { goodsCount(state, it) > 0 }

    /**
     * Moves the robber, steals one random card from each victim, and returns to the phase recorded
     * in back.
     */
    fun applyRobber(
        state: CatanState,
        seat: Int,
        move: MoveRobber,
    ): CatanState {
        val ck = state.ck!!
        // The move carries coordinates; a hex unknown to the board fails with
        // IllegalArgumentException.
        val hex = CatanBoard.hexIndex[move.hex] ?: throw IllegalArgumentException("No hex at ${move.hex}")
        var s = state.copy(robber = hex, rngStep = state.rngStep + 1)
        // The generator uses the rngStep before it is advanced, while the new state advances it,
        // so each robber move draws from a fresh seed and a replay repeats it.
        val rng = Random(state.seed * 1000003L + state.rngStep)
        // With the bishop the victims are recomputed for the landing hex and every one is robbed;
        // otherwise only the chosen victim, or nobody.
        val victims = if (ck.bishop) victimsAt(state, seat, hex) else listOfNotNull(move.victim)
        val taken = mutableListOf<String>()
        for (victim in victims) {
            // Each hand is read from the updated state s, so cards already taken in this loop are
            // counted.
            val hand = goodsList(s, victim)
            if (hand.isNotEmpty()) {
                // A uniform draw over individual cards, so a good held twice is twice as likely to
                // be taken as one held once.
                val card = hand[rng.nextInt(hand.size)]
                s = give(s, victim, seat, listOf(card))
                taken.add("a ${good(card)} from seat $victim")
            }
        }
        val by = if (ck.bishop) "The bishop" else "Seat $seat"
        val stole = if (taken.isEmpty()) "" else " and steals ${taken.joinToString(", ")}"
        // AWAIT_ROLL when a bishop or a chase happened before the roll, PLAYING for every other
        // return point.
        val phase = if (ck.back == Back.AWAIT_ROLL) CatanPhase.AWAIT_ROLL else CatanPhase.PLAYING
        // The bishop flag is cleared here so the next robber move steals from one chosen victim
        // again.
        return s.copy(
            phase = phase,
            log = s.log + ("$by moves the robber to the " +
                "${terrainName(state.terrains[hex])} (${move.hex.q},${move.hex.r})$stole."),
            ck = s.ck!!.copy(bishop = false),
        )
    }

    // ===== Move generation ================================================

    // local helpers -------------------------------------------------------

    private fun commodityCount(s: CatanState, seat: Int): Int {
        // Commodities alone; the commercial harbor is offered only while some other seat holds
        // one.
        val commodities = s.ck!!.commodities[seat]
        return commodities.values.sum()
    }

    /** The ways to hand over up to two goods from [hand]: a single good when
        only one is held, otherwise every pair, including two of one kind. */
    private fun takeTwo(hand: Map<Good, Int>): List<List<Good>> {
        // Up to two cards: an empty hand gives need 0 and, with no kinds held, no plays; one card
        // gives that card alone; otherwise every unordered pair of held kinds plus a doubled kind
        // where two or more are held, e.g. {A:2, B:1} gives [A, A] and [A, B].
        val need = minOf(2, hand.values.sum())
        val kinds = Good.entries.filter { (hand[it] ?: 0) > 0 }
        val plays = mutableListOf<List<Good>>()
        if (need == 1) {
            for (k in kinds) plays.add(listOf(k))
        } else {
            for ((i, a) in kinds.withIndex()) {
                if ((hand[a] ?: 0) >= 2) plays.add(listOf(a, a))   // two of a kind
                for (b in kinds.drop(i + 1)) plays.add(listOf(a, b))
            }
        }
        return plays
    }

    /**
     * Hexes of one terrain with at least one of the seat's buildings on a corner; each hex appears
     * once however many buildings touch it, so harvest pays 2 per hex, not per building.
     */
    private fun hexesNextTo(state: CatanState, seat: Int, terrain: Terrain): List<Int> =
        (0 until CatanBoard.HEX_COUNT).filter { h ->
            state.terrains[h] == terrain &&
                CatanBoard.HEX_CORNERS[h].any { state.buildings[it]?.owner == seat }
        }

    /**
     * Roads with at least one end that holds no building and no knight and meets no other road: a
     * lone road between two bare vertices qualifies, a road whose both ends meet other roads or
     * pieces does not.
     */
    private fun openRoads(state: CatanState): List<Int> =
        (0 until CatanBoard.EDGE_COUNT).filter { e ->
            state.roads[e] != NO_PLAYER && run {
                val (a, b) = CatanBoard.EDGE_VERTICES[e]
                listOf(a, b).any { v ->
                    state.buildings[v] == null && knightAt(state, v) == null &&
                        CatanBoard.VERTEX_EDGES[v].none { it != e && state.roads[it] != NO_PLAYER }
                }
            }
        }

    // move generation -----------------------------------------------------

    private fun choreMoves(state: CatanState, seat: Int): List<CatanMove> {
        // Lists the choices for the chore at the head of the queue, matched case by case to the
        // chore's kind.
        val ck = state.ck!!
        // Only the head of the queue is offered, and only to its seat; an empty queue offers
        // nothing.
        val chore = ck.chores.firstOrNull() ?: return emptyList()
        if (chore.seat != seat) return emptyList()        // someone else's errand
        return when (chore) {
            is PillageChore -> plainCities(state, seat).map { PillageCity(it) }
            is PickDeckChore ->
                Track.entries.filter { !ck.decks[it].isNullOrEmpty() }.map { PickDeck(it) }
            is DropProgressChore -> ck.progressHands[seat].map { DropProgress(it.id) }
            is MetropolisChore -> plainCities(state, seat).map { PlaceMetropolis(it) }
            is AqueductChore ->
                Resource.entries.filter { supply(state, Good.of(it)) > 0 }
                    .map { TakeAqueduct(it) }
            is RelocateChore -> refuges(state, chore.knight).map { RelocateKnight(it) }
            is RemoveKnightChore -> knightsOf(state, seat).map { RemoveKnight(it.vertex) }
            is PlaceKnightChore -> knightSpots(state, seat).map { PlaceKnight(it) }
            is SpyChore -> ck.progressHands[chore.target].map { SpyTake(it.id) }
            is SmithChore -> buildList {
                // Promotion during the smith chore is free; EndSmith lets the seat stop early.
                for (k in knightsOf(state, seat)) if (promotable(state, k)) add(PromoteKnight(k.vertex))
                add(EndSmith)
            }
            is DiscardChore -> {
                // a single move: the first goods of the hand, as many as asked or held.
                val hand = goodsList(state, seat).take(minOf(chore.count, goodsCount(state, seat)))
                // structurallyLegal accepts any held cards of the right size, so this listed move
                // is only one of the discards the seat may make.
                listOf(DiscardGoods(hand))
            }
            is GiveChore -> {
                // The listed move is likewise one choice; any giveable cards of the right size
                // pass structurallyLegal.
                val eligible = giveable(state, seat, chore)
                // a single move: the first eligible goods, as many as asked or held.
                listOf(GiveGoods(eligible.take(minOf(chore.count, eligible.size))))
            }
        }
    }

    /**
     * All goods as single cards in Good declaration order, or only commodities when the chore asks
     * for them, as for the commercial harbor.
     */
    private fun giveable(state: CatanState, seat: Int, chore: GiveChore): List<Good> {
        var all = goodsList(state, seat)
        if (chore.commoditiesOnly) all = all.filter { it.isCommodity }
        return all
    }

    /** The other seats, in turn order after [seat]. */
    private fun othersOf(state: CatanState, seat: Int): List<Int> =
        (1 until state.playerCount).map { (seat + it) % state.playerCount }

    /**
     * Every allowed play of [card] in [seat]'s hand, in a fixed order, each with the fields its
     * kind needs. A kind with nothing to act on offers no play.
     */
    private fun progressPlays(state: CatanState, seat: Int, card: ProgressCard): List<PlayProgress> {
        // Produces the plays for one card, each with the fields its kind needs.
        val ck = state.ck!!
        val id = card.id
        // Public totals; saboteur, wedding and master merchant compare seats by them.
        val points = publicVictoryPoints(state)
        val others = othersOf(state, seat)
        // A single play with no extra fields when allowed, otherwise none.
        fun once(allowed: Boolean) = if (allowed) listOf(PlayProgress(id)) else emptyList()
        return when (card.kind) {
            ProgressType.ALCHEMIST ->
                if (state.phase == CatanPhase.AWAIT_ROLL) DICE_PAIRS.map { PlayProgress(id, dice = it) } else emptyList()
            ProgressType.CRANE -> once(true)
            ProgressType.ENGINEER -> wallSites(state, seat).map { PlayProgress(id, vertex = it) }
            ProgressType.INVENTOR -> {
                // Each unordered pair of eligible hexes appears once (b > a) and only if their
                // tokens differ, so swapping two 4s is never offered.
                val hexes = (0 until CatanBoard.HEX_COUNT).filter { state.numbers[it] in INVENTOR_NUMBERS }
                hexes.flatMap { a ->
                    hexes.filter { b -> b > a && state.numbers[b] != state.numbers[a] }
                        .map { b -> PlayProgress(id, hexA = a, hexB = b) }
                }
            }
            ProgressType.IRRIGATION -> once(hexesNextTo(state, seat, Terrain.FIELDS).isNotEmpty())
            ProgressType.MINING -> once(hexesNextTo(state, seat, Terrain.MOUNTAINS).isNotEmpty())
            ProgressType.MEDICINE ->
                if (affordable(state, seat, MEDICINE_COST)) {
                    CatanRules.cityVertices(state, seat).map { PlayProgress(id, vertex = it) }
                } else {
                    emptyList()
                }
            ProgressType.ROAD_BUILDING -> once(CatanRules.roadMoves(state, seat).isNotEmpty())
            ProgressType.SMITH -> once(knightsOf(state, seat).any { promotable(state, it) })
            ProgressType.BISHOP -> once(ck.attacked)
            // Deserter names any other seat that has at least one knight.
            ProgressType.DESERTER -> others.filter { knightsOf(state, it).isNotEmpty() }.map { PlayProgress(id, target = it) }
            ProgressType.DIPLOMAT -> openRoads(state).map { PlayProgress(id, edge = it) }
            // Opposing knights on a vertex that touches one of the seat's roads, by ascending
            // vertex.
            ProgressType.INTRIGUE -> ck.knights
                .filter { k -> k.owner != seat && CatanBoard.VERTEX_EDGES[k.vertex].any { state.roads[it] == seat } }
                .map { it.vertex }.sorted().map { PlayProgress(id, vertex = it) }
            ProgressType.SABOTEUR ->
                once(others.any { points[it] >= points[seat] && goodsCount(state, it) / 2 > 0 })
            ProgressType.SPY -> others.filter { ck.progressHands[it].isNotEmpty() }.map { PlayProgress(id, target = it) }
            ProgressType.WARLORD -> once(knightsOf(state, seat).any { !it.active })
            // Wedding needs another seat with strictly more points and at least one good to give.
            ProgressType.WEDDING -> once(others.any { points[it] > points[seat] && goodsCount(state, it) > 0 })
            ProgressType.COMMERCIAL_HARBOR ->
                if (others.any { commodityCount(state, it) > 0 }) {
                    // One play per resource the seat holds; the chosen resource is what the seat
                    // pays back for each commodity another seat must give it.
                    Good.RESOURCES.filter { (goodsOf(state, seat)[it] ?: 0) > 0 }.map { PlayProgress(id, good = it) }
                } else {
                    emptyList()
                }
            // For each seat with more points, every way to take up to two of its goods.
            ProgressType.MASTER_MERCHANT -> others.filter { points[it] > points[seat] }.flatMap { p ->
                takeTwo(goodsOf(state, p)).map { PlayProgress(id, target = p, goods = it) }
            }
            // Each producing hex next to one of the seat's buildings, ascending; a hex appears
            // once since it has a single terrain.
            ProgressType.MERCHANT -> Terrain.entries.filter { it.produces != null }
                .flatMap { hexesNextTo(state, seat, it) }.sorted()
                .map { PlayProgress(id, hexA = it) }
            // The fleet may name any good, while the resource monopoly covers only resources and
            // the trade monopoly only commodities.
            ProgressType.MERCHANT_FLEET -> Good.entries.map { PlayProgress(id, good = it) }
            ProgressType.RESOURCE_MONOPOLY -> Good.RESOURCES.map { PlayProgress(id, good = it) }
            ProgressType.TRADE_MONOPOLY -> Good.COMMODITIES.map { PlayProgress(id, good = it) }
            // These score when drawn and never reach a hand.
            ProgressType.PRINTER, ProgressType.CONSTITUTION -> emptyList()
        }
    }

    /** Whether [chore] can still do anything in [state]. */
    private fun viable(state: CatanState, chore: Chore): Boolean = when (chore) {
        is DiscardChore -> chore.count > 0 && goodsCount(state, chore.seat) > 0
        is GiveChore -> chore.count > 0 && giveable(state, chore.seat, chore).isNotEmpty()
        is PillageChore -> plainCities(state, chore.seat).isNotEmpty()
        is PickDeckChore -> Track.entries.any { (state.ck!!.decks[it] ?: emptyList()).isNotEmpty() }
        is DropProgressChore -> state.ck!!.progressHands[chore.seat].size > PROGRESS_HAND_MAX
        is MetropolisChore -> plainCities(state, chore.seat).isNotEmpty()
        is AqueductChore -> Resource.entries.any { supply(state, Good.of(it)) > 0 }
        is RelocateChore -> refuges(state, chore.knight).isNotEmpty()
        is RemoveKnightChore -> knightsOf(state, chore.seat).isNotEmpty()
        is PlaceKnightChore -> knightSpots(state, chore.seat).isNotEmpty()
        is SpyChore -> state.ck!!.progressHands[chore.target].isNotEmpty()
        is SmithChore -> knightsOf(state, chore.seat).any { promotable(state, it) }
    }

    /** The back for a chore raised from the main part of a turn. */
    private fun backFor(phase: CatanPhase): Back =
        if (phase == CatanPhase.AWAIT_ROLL) Back.AWAIT_ROLL else Back.PLAYING

    /** Push chores to resolve before anything already queued, dropping any that can do nothing. */
    private fun pushFront(state: CatanState, chores: List<Chore>): CatanState {
        // Viability is judged against the state when pushing; new chores keep their given order
        // and go ahead of everything queued. When none survive, the same state object is returned,
        // which enqueue detects by identity.
        val ck = state.ck!!
        val live = chores.filter { viable(state, it) }
        return if (live.isEmpty()) state else state.copy(ck = ck.copy(chores = live + ck.chores))
    }

    /**
     * Park the current phase and run [chores] before it resumes. [back] overrides that return point.
     */
    private fun enqueue(state: CatanState, chores: List<Chore>, back: Back? = null): CatanState {
        val pushed = pushFront(state, chores)
        // Nothing to do: the phase stays as it was instead of switching to CHORE with nothing for
        // anyone.
        if (pushed === state) return state
        val ck = pushed.ck!!
        // Without an override the earlier return point is kept, so a nested chore resumes where
        // the outer interruption would.
        return pushed.copy(phase = CatanPhase.CHORE, ck = ck.copy(back = back ?: ck.back))
    }

    /**
     * Drops the head chore without changing the phase; the caller decides what comes next.
     */
    private fun pop(state: CatanState): CatanState {
        val ck = state.ck!!
        return state.copy(ck = ck.copy(chores = ck.chores.drop(1)))
    }

    /** Pop the current chore and move on: to the next viable one, or back to the parked sub-phase. */
    private fun finishChore(state: CatanState): CatanState = finishAfterPop(pop(state))

    /**
     * Remaining chores are rechecked because the finished one may have made some pointless, e.g. a
     * drop chore once the hand is back within the limit; if none remain, the parked phase resumes.
     */
    private fun finishAfterPop(state: CatanState): CatanState {
        val ck = state.ck!!
        val live = ck.chores.filter { viable(state, it) }
        val s = state.copy(ck = ck.copy(chores = live))
        return if (live.isNotEmpty()) s.copy(phase = CatanPhase.CHORE) else resume(s)
    }

    /** Return to whatever was interrupted. */
    private fun resume(state: CatanState): CatanState {
        // PLAYING and AFTER_PRODUCTION both end in PLAYING; AFTER_EVENT goes on to the dice total
        // and AFTER_DISCARDS to the robber, so chores raised by an event or a seven finish before
        // the turn continues.
        val ck = state.ck!!
        return when (ck.back) {
            Back.PLAYING, Back.AFTER_PRODUCTION -> state.copy(phase = CatanPhase.PLAYING)
            Back.AWAIT_ROLL -> state.copy(phase = CatanPhase.AWAIT_ROLL)
            Back.AFTER_EVENT -> afterEvent(state)
            Back.AFTER_DISCARDS -> afterSevenDiscards(state)
        }
    }

    // ===== Structural legality for the combinatorial moves =====

    /**
     * Whether [move] is structurally legal in [state] for [seat], or `null` when it is not one
     * [CatanCk] adds.
     */
    fun structurallyLegal(state: CatanState, seat: Int, move: CatanMove): Boolean? = when (move) {
        is OfferGoods -> state.phase == CatanPhase.PLAYING && state.turn == seat &&
                (move.to == null || move.to in 0 until state.playerCount && move.to != seat) &&
                move.give.isNotEmpty() && move.get.isNotEmpty() &&
                countGoods(move.give) != countGoods(move.get) && holds(state, seat, move.give)
        is CounterGoods -> {
            // Only the seat being asked may counter, and both sides must hold their parts now;
            // give and get are from the counterer's view, so move.get must come from the offerer.
            val offer = state.ck?.goodsOffer
            offer != null && state.phase == CatanPhase.TRADE_PENDING && offer.asking == seat &&
                    move.give.isNotEmpty() && move.get.isNotEmpty() &&
                    countGoods(move.give) != countGoods(move.get) &&
                    // Identical goods each way would repeat the opening offer.
                    (countGoods(move.give) != countGoods(offer.get) ||
                            countGoods(move.get) != countGoods(offer.give)) &&
                    holds(state, seat, move.give) && holds(state, offer.by, move.get)
        }
        is DiscardGoods -> {
            // Must be exactly the chore's count, or the whole hand when that is smaller: 4 asked
            // with 3 goods held means all 3.
            val chore = state.ck?.chores?.firstOrNull() as? DiscardChore
            state.phase == CatanPhase.CHORE && chore != null && chore.seat == seat &&
                    move.cards.size == minOf(chore.count, goodsCount(state, seat)) &&
                    holds(state, seat, move.cards)
        }
        is GiveGoods -> {
            // The same size rule over the giveable cards; for a commodities-only chore every card
            // must also be a commodity.
            val chore = state.ck?.chores?.firstOrNull() as? GiveChore
            state.phase == CatanPhase.CHORE && chore != null && chore.seat == seat &&
                    move.cards.size == minOf(chore.count, giveable(state, seat, chore).size) &&
                    (!chore.commoditiesOnly || move.cards.all { it.isCommodity }) &&
                    holds(state, seat, move.cards)
        }
        else -> null
    }

    // ===== Apply =====

    /** Apply [move] for [seat]. */
    fun apply(state: CatanState, seat: Int, move: CatanMove): CatanState = when (move) {
        is BuyImprovement -> applyImprovement(state, seat, move)
        is BuildWall -> applyWall(state, seat, move.vertex, free = false)
        is HireKnight -> applyHire(state, seat, move)
        is ActivateKnight -> applyActivate(state, seat, move)
        is PromoteKnight -> applyPromote(state, seat, move)
        is MoveKnight -> applyMoveKnight(state, seat, move)
        is ChaseRobber -> applyChase(state, seat, move)
        is PlayProgress -> applyProgress(state, seat, move)
        is GoodsBankTrade -> applyBankTrade(state, seat, move)
        is OfferGoods -> applyOfferGoods(state, seat, move)
        is CounterGoods -> applyCounterGoods(state, seat, move)
        is DiscardGoods -> applyDiscard(state, seat, move)
        is GiveGoods -> applyGive(state, seat, move)
        is PillageCity -> applyPillageChoice(state, seat, move)
        is PickDeck -> applyPickDeck(state, seat, move)
        is DropProgress -> applyDrop(state, seat, move)
        is TakeAqueduct -> applyAqueduct(state, seat, move)
        is RelocateKnight -> applyRelocate(state, seat, move)
        is RemoveKnight -> applyRemoveKnight(state, seat, move)
        is PlaceKnight -> applyPlaceKnight(state, seat, move)
        is SpyTake -> applySpyTake(state, seat, move)
        is PlaceMetropolis -> applyPlaceMetropolis(state, seat, move)
        // EndSmith is an object move that closes the smith chore, dropping any promotions left
        // unused.
        EndSmith -> finishChore(state)
        else -> throw IllegalArgumentException("Not a Cities & Knights move: $move")
    }

    // ===== Improvements (and so metropolis eligibility) =====

    private fun applyImprovement(state: CatanState, seat: Int, move: BuyImprovement): CatanState {
        // Pays the track's commodity, raises the level, clears the crane and logs the
        // improvement's name.
        val ck = state.ck!!
        // The cost is read before the level and the crane change, so a crane discount applies to
        // this purchase.
        val cost = improvementCost(state, seat, move.track)
        var s = adjust(state, seat, mapOf(Good.of(move.track.commodity) to cost), -1)
        // Read from the original state, so the new level is the old one plus 1.
        val level = improvement(state, seat, move.track) + 1
        s = s.copy(
            ck = s.ck!!.copy(
                improvements = ck.improvements.toMutableList().also {
                    it[seat] = it[seat] + (move.track to level)
                },
                // The crane takes one off the next improvement only.
                crane = false,
            ),
        )
        // Metropolis claims then use the phase the improvement was bought in, so any resulting
        // choice returns there.
        s = s.copy(
            log = s.log + (
                    "Seat $seat builds the ${improvementName(move.track, level)} " +
                    "(${trackName(move.track)} level $level)."
                ),
        )
        // A new level may qualify the seat for a metropolis.
        return claimMetropolises(s, seat, backFor(state.phase))
    }

    /** The names of the improvements, by track and level. */
    fun improvementName(track: Track, level: Int): String {
        // level is 1-based: 1 gives the first name and 5 the last; 0 or anything above 5 throws an
        // index error.
        val names = when (track) {
            Track.TRADE -> listOf("Trading Post", "Market", "Guildhouse", "Bank", "Grand Bazaar")
            Track.POLITICS -> listOf("Town Hall", "Church", "Fortress", "Cathedral", "Palace")
            Track.SCIENCE -> listOf("Abbey", "Library", "Aqueduct", "Theatre", "University")
        }
        return names[level - 1]
    }

    fun trackName(track: Track): String = when (track) {
        Track.TRADE -> "trade"
        Track.POLITICS -> "politics"
        Track.SCIENCE -> "science"
    }

    // --- Metropoles ------------------------------------------------------------------------

    /** Awards `seat` each metropolis it is now due. With one plain city the metropolis goes there,
     *  with several the seat is asked to choose one, and with none nothing happens. */
    private fun claimMetropolises(state: CatanState, seat: Int, back: Back): CatanState {
        // Checks every track in turn and may place a metropolis at once or queue a choice.
        state.ck!!
        var s = state
        for (track in Track.entries) {
            val level = improvement(s, seat, track)
            val holder = s.ck!!.metropolises[track]
            // Due when the level reaches METROPOLIS_LEVEL and the track's metropolis is free, or
            // when this seat has reached IMPROVEMENT_MAX while the holder has not; a seat never
            // reclaims its own, and a holder already at IMPROVEMENT_MAX keeps it.
            val due = level >= METROPOLIS_LEVEL && when {
                holder == null -> true
                holder.seat == seat -> false
                else -> level >= IMPROVEMENT_MAX && improvement(s, holder.seat, track) < IMPROVEMENT_MAX
            }
            if (!due) continue
            // Only cities without a metropolis can take one, so two metropolises of one seat
            // always stand on separate cities.
            val plain = plainCities(s, seat)
            // With no plain city the claim lapses and the holder keeps it; it is checked again
            // after the next improvement or city built through afterCityBuilt.
            when (plain.size) {
                0 -> {}
                1 -> s = placeMetropolis(s, seat, track, plain[0])
                else -> s = enqueue(s, listOf(MetropolisChore(seat, track)), back)
            }
        }
        return s
    }

    /**
     * Overwriting the track entry takes the metropolis from its previous holder; that city stays a
     * city.
     */
    private fun placeMetropolis(state: CatanState, seat: Int, track: Track, vertex: Int): CatanState {
        val ck = state.ck!!
        val from = ck.metropolises[track]
        val took = if (from == null || from.seat == seat) "" else " It is taken from seat ${from.seat}."
        return state.copy(
            ck = ck.copy(metropolises = ck.metropolises + (track to MetropolisAt(seat, vertex))),
            log = state.log + "Seat $seat raises the ${trackName(track)} metropolis.$took",
        )
    }

    /**
     * The track comes from the chore at the head of the queue, the vertex from the seat's choice
     * among its plain cities.
     */
    private fun applyPlaceMetropolis(state: CatanState, seat: Int, move: PlaceMetropolis): CatanState {
        val task = state.ck!!.chores.first() as MetropolisChore
        return finishChore(placeMetropolis(state, seat, task.track, move.vertex))
    }

    /** Claims whatever metropolis `seat` is due once it has built a city. */
    fun afterCityBuilt(state: CatanState, seat: Int): CatanState = claimMetropolises(state, seat, backFor(state.phase))

    // --- Knights ---------------------------------------------------------------------------

    private fun withKnights(state: CatanState, knights: List<Knight>): CatanState =
        state.copy(ck = state.ck!!.copy(knights = knights))

    /**
     * Pays KNIGHT_COST and adds a level 1 knight at the vertex; the knight's other fields keep
     * their defaults.
     */
    private fun applyHire(state: CatanState, seat: Int, move: HireKnight): CatanState {
        val s = pay(state, seat, KNIGHT_COST)
        val hired = withKnights(s, s.ck!!.knights + Knight(move.vertex, seat, level = 1))
        return hired.copy(log = hired.log + "Seat $seat hires a knight at ${move.vertex}.")
    }

    /**
     * Recording the turn makes canAct false until the next turn, so a knight woken now cannot also
     * move or chase.
     */
    private fun applyActivate(state: CatanState, seat: Int, move: ActivateKnight): CatanState {
        val s = pay(state, seat, ACTIVATE_COST)
        val knights = s.ck!!.knights.map { k ->
            if (k.vertex == move.vertex) k.copy(active = true, activatedTurn = state.turnNumber) else k
        }
        val woke = withKnights(s, knights)
        return woke.copy(log = woke.log + "Seat $seat activates the knight at ${move.vertex}.")
    }

    /**
     * During a chore the promotion comes from the smith and is free; otherwise it costs the same
     * as hiring.
     */
    private fun applyPromote(state: CatanState, seat: Int, move: PromoteKnight): CatanState {
        val free = state.phase == CatanPhase.CHORE
        var s = if (free) state else pay(state, seat, KNIGHT_COST)
        val knights = s.ck!!.knights.map { k ->
            if (k.vertex == move.vertex) k.copy(level = k.level + 1, promotedTurn = state.turnNumber) else k
        }
        s = withKnights(s, knights)
        s = s.copy(log = s.log + "Seat $seat promotes the knight at ${move.vertex}.")
        if (!free) return s
        val task = s.ck!!.chores.first() as SmithChore
        // Each smith promotion uses one of its count; the chore stays at the head while count
        // remains and some knight is still promotable, otherwise it finishes.
        val left = task.left - 1
        val queue = s.ck.chores.toMutableList()
        queue[0] = task.copy(left = left)
        s = s.copy(ck = s.ck.copy(chores = queue))
        return if (left > 0 && viable(s, queue[0])) s else finishChore(s)
    }

    /**
     * Moves a knight along its roads and drives off any weaker opposing knight found at the
     * target.
     */
    private fun applyMoveKnight(state: CatanState, seat: Int, move: MoveKnight): CatanState {
        val ck = state.ck!!
        // The mover must exist at from; legalMoves lists only the seat's own knights that can act.
        val mover = knightAt(state, move.from)!!
        // What is standing at the destination, if anything: the knight drives it away.
        val victim = knightAt(state, move.to)
        // Taken before the move so the driven knight's relocation resumes the phase the move was
        // made in.
        val back = backFor(state.phase)
        // A knight that has moved is spent until it is activated again.
        val moved = mover.copy(vertex = move.to, active = false)
        // Both the mover's old entry and any knight at the target leave the list before the moved
        // copy is added.
        val others = ck.knights.filter { it.vertex != move.from && it.vertex != move.to }
        var s = state.copy(ck = ck.copy(knights = others + moved))
        if (victim == null) return s.copy(log = s.log + "Seat $seat moves a knight from ${move.from} to ${move.to}.")
        s = s.copy(log = s.log + "Seat $seat's knight drives seat ${victim.owner}'s from ${move.to}.")
        return drive(s, victim, back)
    }

    /** Queues [victim]'s owner to relocate it, already taken off the board, or loses it. */
    private fun drive(s: CatanState, victim: Knight, back: Back): CatanState {
        // The victim is already off the board; when no refuge is reachable pushFront drops the
        // relocation chore and the knight stays gone.
        val queued = enqueue(s, listOf(RelocateChore(victim.owner, victim)), back)
        return if (queued.ck!!.chores.isNotEmpty()) queued else queued.copy(
            log = queued.log + "Seat ${victim.owner}'s knight has nowhere to go and is lost.",
        )
    }

    /**
     * Returns the driven knight at the chosen refuge with its level and active flag unchanged.
     */
    private fun applyRelocate(state: CatanState, seat: Int, move: RelocateKnight): CatanState {
        val task = state.ck!!.chores.first() as RelocateChore
        val knight = task.knight.copy(vertex = move.to)
        var s = withKnights(state, state.ck.knights + knight)
        s = s.copy(log = s.log + "Seat $seat moves the driven knight to ${move.to}.")
        return finishChore(s)
    }

    /**
     * The chasing knight is deactivated and the seat moves the robber next; back records where to
     * return after that move.
     */
    private fun applyChase(state: CatanState, seat: Int, move: ChaseRobber): CatanState {
        val ck = state.ck!!
        val knights = ck.knights.map { k ->
            if (k.vertex == move.vertex) k.copy(active = false) else k
        }
        val s = state.copy(
            phase = CatanPhase.ROBBER,
            ck = ck.copy(knights = knights, back = backFor(state.phase)),
        )
        return s.copy(log = s.log + "Seat $seat's knight chases off the robber.")
    }

    /**
     * The engineer passes free so no bricks are paid; the wall is added to the set by vertex.
     */
    private fun applyWall(state: CatanState, seat: Int, vertex: Int, free: Boolean): CatanState {
        val s = if (free) state else pay(state, seat, WALL_COST)
        val ck = s.ck!!
        val walled = s.copy(ck = ck.copy(walls = ck.walls + vertex))
        return walled.copy(log = walled.log + "Seat $seat raises a wall around the city at $vertex.")
    }

    // --- The merchant ----------------------------------------------------------------------

    private fun applyBankTrade(state: CatanState, seat: Int, move: GoodsBankTrade): CatanState {
        // The ratio is recomputed at apply time; e.g. a 2:1 fleet good spends 2 and receives 1.
        val ratio = bankRatio(state, seat, move.give)
        var s = adjust(state, seat, mapOf(move.give to ratio), -1)
        s = adjust(s, seat, mapOf(move.get to 1), +1)
        val via = if (ratio == 4) "the bank" else "a $ratio:1 rate"
        return s.copy(log = s.log + "Seat $seat trades $ratio ${good(move.give)} for a ${good(move.get)} via $via.")
    }

    /**
     * Logs the offer and opens it to the first eligible seat.
     */
    private fun applyOfferGoods(state: CatanState, seat: Int, move: OfferGoods): CatanState {
        val audience = if (move.to == null) "the table" else "seat ${move.to}"
        var s = state.copy(
            log = state.log +
                "Seat $seat offers ${describe(move.give)} for ${describe(move.get)} to $audience.",
        )
        val offer = GoodsOffer(seat, move.to, move.give, move.get)
        // The first asker is found before any phase change; if none exists the phase stays as it
        // was and the offer is never stored.
        val first = nextAsker(s, offer, seat)
        if (first == null) {
            // Nobody has any cards to trade *with*: the offer dies still-born.
            s = s.copy(log = s.log + "Nobody has any cards to trade.")
        } else {
            s = s.copy(phase = CatanPhase.TRADE_PENDING, ck = s.ck!!.copy(goodsOffer = offer.copy(asking = first)))
        }
        return s
    }

    /** The next seat after `after` to be asked about `offer`, or null when there is none. */
    private fun nextAsker(state: CatanState, offer: GoodsOffer, after: Int): Int? {
        // A direct offer asks its addressee once: when after is the offerer it returns the
        // addressee, and after the addressee it returns null.
        offer.to?.let { return if (after == offer.by) offer.to else null }
        // A table offer walks seats in turn order from after, skipping any with no goods, until it
        // returns to the offerer; e.g. four seats and an offer by 1 ask 2, 3, 0, then stop.
        var s = (after + 1) % state.playerCount
        while (s != offer.by) {
            if (goodsCount(state, s) > 0) return s
            s = (s + 1) % state.playerCount
        }
        return null
    }

    /**
     * Moves the offer to the next seat, or ends the round.
     */
    private fun advanceOffer(state: CatanState, offer: GoodsOffer, after: Int, said: String): CatanState {
        val next = nextAsker(state, offer, after)
        val log = state.log + said
        if (next != null) {
            return state.copy(log = log, ck = state.ck!!.copy(goodsOffer = offer.copy(asking = next)))
        }
        // When the round ends with counters, the offerer chooses among them, and asking is set to
        // NO_PLAYER.
        if (offer.counters.isNotEmpty()) {
            return state.copy(
                phase = CatanPhase.TRADE_COUNTERS, log = log,
                ck = state.ck!!.copy(goodsOffer = offer.copy(asking = NO_PLAYER)),
            )
        }
        return state.copy(
            phase = CatanPhase.PLAYING,
            log = log + "Nobody takes the offer.",
            ck = state.ck!!.copy(goodsOffer = null),
        )
    }

    /**
     * Accepting swaps at once: the offerer hands over give, the accepting seat hands over get, and
     * the trade ends in PLAYING.
     */
    fun answerOffer(state: CatanState, seat: Int, accept: Boolean): CatanState {
        val offer = state.ck!!.goodsOffer!!
        if (!accept) {
            return advanceOffer(state, offer, seat, "Seat $seat declines the offer.")
        }
        var s = give(state, offer.by, seat, offer.give)
        s = give(s, seat, offer.by, offer.get)
        return s.copy(phase = CatanPhase.PLAYING, ck = s.ck!!.copy(goodsOffer = null),
            log = s.log + "Seat $seat accepts — the cards cross the table.")
    }

    /**
     * The counter is recorded and the round goes on to the next seat, so later seats may still
     * accept or counter.
     */
    private fun applyCounterGoods(state: CatanState, seat: Int, move: CounterGoods): CatanState {
        val offer = state.ck!!.goodsOffer!!
        val counter = GoodsCounter(seat, move.give, move.get)
        return advanceOffer(state, offer.copy(counters = offer.counters + counter), seat,
            "Seat $seat counters: ${describe(move.give)} for ${describe(move.get)}.")
    }

    fun acceptCounter(state: CatanState, move: AcceptCounter): CatanState {
        val offer = state.ck!!.goodsOffer!!
        // If a seat countered more than once, its first counter is taken; that counter's get comes
        // from the offerer and its give goes to the offerer.
        val counter = offer.counters.first { it.by == move.seat }
        var s = give(state, offer.by, counter.by, counter.get)
        s = give(s, counter.by, offer.by, counter.give)
        return s.copy(phase = CatanPhase.PLAYING, ck = s.ck!!.copy(goodsOffer = null),
            log = s.log + "Seat ${offer.by} takes seat ${counter.by}'s counter — the cards cross the table.")
    }

    /**
     * Clears the offer and all counters, returning to PLAYING.
     */
    fun dismissCounters(state: CatanState): CatanState =
        state.copy(phase = CatanPhase.PLAYING, ck = state.ck!!.copy(goodsOffer = null),
            log = state.log + "Seat ${state.turn} turns the counter-offers down.")

    /**
     * Removes exactly the chosen cards, then moves on to the next chore.
     */
    private fun applyDiscard(state: CatanState, seat: Int, move: DiscardGoods): CatanState {
        val s = adjust(state, seat, countGoods(move.cards), -1)
        return finishChore(s.copy(log = s.log + "Seat $seat discards ${describe(move.cards)}."))
    }

    /** The receiver pays back in the chore's reward good, one per card given, as far as they hold it. */
    private fun applyGive(state: CatanState, seat: Int, move: GiveGoods): CatanState {
        // Hands over the chosen cards, then applies any payback, then moves to the next chore.
        val chore = state.ck!!.chores.first() as GiveChore
        var s = give(state, seat, chore.to, move.cards)
        var line = "Seat $seat gives ${describe(move.cards)} to seat ${chore.to}"
        val reward = chore.reward
        if (reward != null) {
            // The payback is capped by what the receiver holds after receiving; e.g. one card
            // given to a receiver with none of the reward good brings nothing back.
            val owed = minOf(move.cards.size, goodsOf(s, chore.to)[reward] ?: 0)
            if (owed > 0) {
                val returned = List(owed) { reward }
                s = give(s, chore.to, seat, returned)
                line += " for ${describe(returned)}"
            }
        }
        return finishChore(s.copy(log = s.log + "$line."))
    }

    /**
     * Pillages the chosen city, then moves on to the next chore.
     */
    private fun applyPillageChoice(state: CatanState, seat: Int, move: PillageCity): CatanState =
        finishChore(pillage(state, seat, move.vertex))

    /** A pillaged city falls back to a settlement while the seat has fewer than five on the board, else it is razed. */
    private fun pillage(state: CatanState, seat: Int, vertex: Int): CatanState {
        // Turns a city into a settlement, or clears the vertex, and updates walls and the longest
        // road.
        val ck = state.ck!!
        // Settlements are counted before the change; at MAX_SETTLEMENTS or more the vertex is left
        // empty.
        val settlements = state.buildings.count { it == CatanBuilding(BuildingType.SETTLEMENT, seat) }
        val replacement = if (settlements < MAX_SETTLEMENTS) CatanBuilding(BuildingType.SETTLEMENT, seat) else null
        val buildings = state.buildings.toMutableList().also { it[vertex] = replacement }
        // Any wall at the vertex goes with the city, and the longest road is recomputed because
        // the vertex changed.
        val s = state.copy(buildings = buildings, ck = ck.copy(walls = ck.walls - vertex),
            log = state.log + "Seat $seat's city at $vertex is pillaged.")
        return CatanRules.refreshLongestRoad(s)
    }

    /**
     * Pops the pick chore before drawing, so a drop chore raised by the draw sits at the head; the
     * remaining queue is then rechecked.
     */
    private fun applyPickDeck(state: CatanState, seat: Int, move: PickDeck): CatanState =
        finishAfterPop(drawProgress(pop(state), seat, move.track))

    /** The dropped card goes to the bottom of its track's deck. */
    private fun applyDrop(state: CatanState, seat: Int, move: DropProgress): CatanState {
        // Sends the chosen card back to its deck and moves on to the next chore.
        val s = returnProgress(state, seat, move.card)
        return finishChore(s.copy(log = s.log + "Seat $seat gives up a progress card."))
    }

    /** The card leaves [seat]'s hand for the bottom of its track's deck. */
    private fun returnProgress(state: CatanState, seat: Int, id: Int): CatanState {
        // The card must be in the seat's hand; first throws otherwise.
        val ck = state.ck!!
        val card = ck.progressHands[seat].first { it.id == id }
        val hands = ck.progressHands.toMutableList().also {
            it[seat] = it[seat].filter { c -> c.id != id }
        }
        // Appended to the end of the list, which is the bottom, since drawProgress takes first().
        val decks = ck.decks + (card.kind.track to (ck.decks[card.kind.track].orEmpty() + card))
        // progressCounts mirrors every hand size and is rebuilt with each hand change; viewFor
        // hides the hands but leaves these counts visible.
        return state.copy(ck = ck.copy(decks = decks, progressHands = hands, progressCounts = hands.map { it.size }))
    }

    /**
     * Adds one of the chosen resource, whose bank supply choreMoves checked, then moves on.
     */
    private fun applyAqueduct(state: CatanState, seat: Int, move: TakeAqueduct): CatanState {
        val s = adjust(state, seat, mapOf(Good.of(move.resource) to 1), 1)
        return finishChore(s.copy(log = s.log + "Seat $seat's aqueduct brings a ${good(Good.of(move.resource))}."))
    }

    /** The bidder may place the removed knight again at its level, or at level 1, while below two of that level. */
    private fun applyRemoveKnight(state: CatanState, seat: Int, move: RemoveKnight): CatanState {
        // The seat removes one of its own knights; the bidder may then get a replacement knight to
        // place.
        val ck = state.ck!!
        val chore = ck.chores.first() as RemoveKnightChore
        val gone = knightAt(state, move.vertex)!!
        var s = withKnights(state, ck.knights.filter { it.vertex != move.vertex })
        s = s.copy(log = s.log + "Seat $seat removes a knight, at seat ${chore.by}'s bidding.")
        // Placement level: the removed knight's level if the bidder has room there, else 1 if
        // there is room at 1, else none; e.g. a level 2 lost while the bidder has
        // KNIGHTS_PER_LEVEL at 2 is placed at level 1.
        val level = when {
            levelCount(s, chore.by, gone.level) < KNIGHTS_PER_LEVEL -> gone.level
            levelCount(s, chore.by, 1) < KNIGHTS_PER_LEVEL -> 1
            else -> 0
        }
        val placing = if (level > 0) listOf(PlaceKnightChore(chore.by, level, gone.active)) else emptyList()
        // pop removes this chore; the placement chore goes first and is dropped if the bidder has
        // no free spot.
        return finishAfterPop(pushFront(pop(s), placing))
    }

    /**
     * Places the replacement knight at the chosen spot, then moves on to the next chore.
     */
    private fun applyPlaceKnight(state: CatanState, seat: Int, move: PlaceKnight): CatanState {
        val ck = state.ck!!
        val chore = ck.chores.first() as PlaceKnightChore
        // Keeps the removed knight's active flag; the fifth argument is the current turn for an
        // active knight and 0 otherwise.
        val knight = Knight(move.vertex, seat, chore.level, chore.active, if (chore.active) state.turnNumber else 0)
        val placed = withKnights(state, ck.knights + knight)
        val s = placed.copy(log = placed.log + "Seat $seat places a free knight at ${move.vertex}.")
        return finishChore(s)
    }

    /**
     * Moves the chosen card from the target's hand to the spy's, keeping both counts in sync.
     */
    private fun applySpyTake(state: CatanState, seat: Int, move: SpyTake): CatanState {
        val ck = state.ck!!
        val chore = ck.chores.first() as SpyChore
        val card = ck.progressHands[chore.target].first { it.id == move.card }
        val hands = ck.progressHands.toMutableList().also {
            it[chore.target] = it[chore.target].filter { c -> c.id != move.card }
            it[seat] = it[seat] + card
        }
        val s = state.copy(ck = ck.copy(progressHands = hands, progressCounts = hands.map { it.size }),
            log = state.log + "Seat $seat spies on seat ${chore.target} and takes a progress card.")
        // The taken card may push the spy's hand over PROGRESS_HAND_MAX; the drop chore is queued
        // ahead of the rest and dropped again if the hand still fits.
        return finishAfterPop(pushFront(pop(s), listOf(DropProgressChore(seat))))
    }

    /** Cards that score at once are laid down for a point; others go to the hand, which must drop one above four. */
    private fun drawProgress(state: CatanState, seat: Int, track: Track): CatanState {
        // Draws the top card of one track's deck for one seat.
        val ck = state.ck!!
        val deck = ck.decks[track].orEmpty()
        // An empty deck draws nothing and leaves the state unchanged.
        if (deck.isEmpty()) return state
        val card = deck.first()
        val decks = ck.decks + (track to deck.drop(1))
        // Cards that score at once never enter a hand, which is why progressPlays offers nothing
        // for them.
        if (card.kind.scoresAtOnce) {
            val vp = ck.progressVp.toMutableList().also { it[seat] = it[seat] + 1 }
            return state.copy(ck = ck.copy(decks = decks, progressVp = vp),
                log = state.log + "Seat $seat draws and lays down ${progressName(card.kind)} — one point.")
        }
        val hands = ck.progressHands.toMutableList().also { it[seat] = it[seat] + card }
        var s = state.copy(ck = ck.copy(decks = decks, progressHands = hands, progressCounts = hands.map { it.size }),
            log = state.log + "Seat $seat draws a ${trackName(track)} progress card.")
        // Above PROGRESS_HAND_MAX a drop chore is queued, returning to whatever back is already
        // set.
        if (hands[seat].size > PROGRESS_HAND_MAX) {
            s = enqueue(s, listOf(DropProgressChore(seat)))
        }
        return s
    }

    /**
     * Two of the good per adjacent hex of the terrain, capped by the bank; e.g. two fields hexes
     * with 3 grain left give 3.
     */
    private fun harvest(s: CatanState, seat: Int, terrain: Terrain, good: Good): CatanState {
        val allotment = hexesNextTo(s, seat, terrain).size * 2
        val taken = min(allotment, supply(s, good))
        if (taken <= 0) return s
        val grown = adjust(s, seat, mapOf(good to taken), +1)
        return grown.copy(log = grown.log + "Seat $seat takes $taken ${good(good)} from the land.")
    }

    /**
     * Takes up to each from every other seat in turn order; e.g. each 2 against holdings 3, 1 and
     * 0 takes 2 + 1 = 3.
     */
    private fun monopoly(state: CatanState, seat: Int, good: Good, each: Int, others: List<Int>): CatanState {
        var s = state
        var taken = 0
        for (p in others) {
            val have = goodsOf(s, p)[good] ?: 0
            val t = min(each, have)
            if (t != 0) {
                s = give(s, p, seat, List(t) { good })
                taken += t
            }
        }
        return s.copy(log = s.log + "Seat $seat seizes $taken ${good(good)}.")
    }

    /**
     * Plays a progress card: it goes back under its deck, then does what it says. Its chores run
     * before the phase it was played in resumes, so a card played before the roll leaves the roll.
     */
    private fun applyProgress(state: CatanState, seat: Int, move: PlayProgress): CatanState {
        // Finds the card's kind from the seat's hand by id, then carries out that kind's effect.
        val kind = state.ck!!.progressHands[seat].first { it.id == move.card }.kind
        // The card goes back under its deck before acting, so no chore raised below can find it in
        // the hand.
        val played = returnProgress(state, seat, move.card)
        val s = played.copy(log = played.log + "Seat $seat plays ${progressName(kind)}.")
        val ck = s.ck!!
        // Chores and the free-road and robber phases all return to the phase the card was played
        // in.
        val back = backFor(state.phase)
        val points = publicVictoryPoints(s)
        val others = othersOf(s, seat)
        return when (kind) {
            // The chosen pair replaces the dice on the next roll, and applyRoll then clears it.
            ProgressType.ALCHEMIST -> s.copy(ck = ck.copy(alchemist = move.dice!!))
            ProgressType.CRANE -> s.copy(ck = ck.copy(crane = true))
            ProgressType.ENGINEER -> applyWall(s, seat, move.vertex!!, free = true)
            ProgressType.INVENTOR -> {
                val a = move.hexA!!
                val b = move.hexB!!
                // Swaps the two hexes' tokens; the log reads s, which still holds the values
                // before the swap.
                val numbers = s.numbers.toMutableList().also { it[a] = s.numbers[b]; it[b] = s.numbers[a] }
                s.copy(numbers = numbers, log = s.log + "Seat $seat swaps the ${s.numbers[a]} and the ${s.numbers[b]}.")
            }
            ProgressType.IRRIGATION -> harvest(s, seat, Terrain.FIELDS, Good.GRAIN)
            ProgressType.MINING -> harvest(s, seat, Terrain.MOUNTAINS, Good.ORE)
            ProgressType.MEDICINE -> {
                val vertex = move.vertex!!
                // Pays MEDICINE_COST and sets a city at the vertex, then checks metropolis claims
                // as for any new city.
                val built = pay(s, seat, MEDICINE_COST).copy(
                    buildings = s.buildings.toMutableList().also { it[vertex] = CatanBuilding(BuildingType.CITY, seat) },
                    log = s.log + "Seat $seat raises a city at $vertex.",
                )
                afterCityBuilt(built, seat)
            }
            // Two free roads, returning to the phase the card was played in.
            ProgressType.ROAD_BUILDING ->
                s.copy(phase = CatanPhase.FREE_ROADS, pendingFreeRoads = 2, ck = ck.copy(back = back))
            // A smith chore allowing up to two free promotions.
            ProgressType.SMITH -> enqueue(s, listOf(SmithChore(seat, 2)), back)
            ProgressType.BISHOP -> s.copy(phase = CatanPhase.ROBBER, ck = ck.copy(bishop = true, back = back))
            // The target removes one of its own knights, and this seat, as the bidder, may then
            // place a replacement.
            ProgressType.DESERTER -> enqueue(s, listOf(RemoveKnightChore(move.target!!, seat)), back)
            ProgressType.DIPLOMAT -> {
                val edge = move.edge!!
                // The owner is read before the road is cleared; only removing one's own road
                // grants a free road back.
                val owner = s.roads[edge]
                val removed = CatanRules.refreshLongestRoad(
                    s.copy(
                        roads = s.roads.toMutableList().also { it[edge] = NO_PLAYER },
                        log = s.log + "Seat $owner's road on $edge is removed.",
                    ),
                )
                // Its own road comes back as one free road, anywhere.
                if (owner != seat) removed else removed.copy(
                    phase = CatanPhase.FREE_ROADS, pendingFreeRoads = 1, ck = removed.ck!!.copy(back = back),
                )
            }
            ProgressType.INTRIGUE -> {
                // The knight is taken off the board first, then its owner relocates it or loses it
                // through drive.
                val victim = knightAt(s, move.vertex!!)!!
                val driven = withKnights(s, ck.knights - victim)
                drive(driven.copy(log = driven.log + "Seat ${victim.owner}'s knight is driven from ${victim.vertex}."), victim, back)
            }
            // Each seat with at least as many points discards half its goods rounded down, e.g. 7
            // goods gives 3; chores with count 0 are dropped as not viable.
            ProgressType.SABOTEUR -> enqueue(
                s,
                others.filter { points[it] >= points[seat] }.map { DiscardChore(it, goodsCount(s, it) / 2) },
                back,
            )
            ProgressType.SPY -> enqueue(s, listOf(SpyChore(seat, move.target!!)), back)
            ProgressType.WARLORD -> withKnights(
                s,
                ck.knights.map { if (it.owner == seat && !it.active) it.copy(active = true, activatedTurn = s.turnNumber) else it },
            )
            // Every seat with more points gives two goods of its choice; a seat holding one gives
            // one.
            ProgressType.WEDDING -> enqueue(s, others.filter { points[it] > points[seat] }.map { GiveChore(it, 2, seat) }, back)
            // Each other seat gives one commodity and takes back the chosen resource, as far as
            // this seat holds it.
            ProgressType.COMMERCIAL_HARBOR -> enqueue(
                s,
                others.map { GiveChore(it, 1, seat, commoditiesOnly = true, reward = move.good!!) },
                back,
            )
            // Takes the listed goods straight from the target with no chore.
            ProgressType.MASTER_MERCHANT -> {
                val taken = give(s, move.target!!, seat, move.goods!!)
                taken.copy(log = taken.log + "Seat $seat takes ${describe(move.goods)} from seat ${move.target}.")
            }
            // The merchant moves to this seat and hex, taking its point and its 2:1 rate from any
            // earlier holder.
            ProgressType.MERCHANT -> s.copy(ck = ck.copy(merchant = MerchantAt(seat, move.hexA!!)))
            ProgressType.MERCHANT_FLEET -> s.copy(ck = ck.copy(fleet = move.good!!))
            // Resource monopoly takes up to 2 from each other seat, trade monopoly up to 1.
            ProgressType.RESOURCE_MONOPOLY -> monopoly(s, seat, move.good!!, 2, others)
            ProgressType.TRADE_MONOPOLY -> monopoly(s, seat, move.good!!, 1, others)
            // progressPlays never lists these, so reaching this branch is an error.
            ProgressType.PRINTER, ProgressType.CONSTITUTION -> throw IllegalArgumentException("$kind is never played")
        }
    }

    /**
     * Rolls both dice and the event die, runs the event, then pays or starts the seven.
     */
    fun applyRoll(state: CatanState, seat: Int, move: RollDice): CatanState {
        var s = state
        val ck = s.ck!!
        // Seeded from rngStep before it is advanced; all three dice come from this one generator.
        val rng = Random(s.seed * 1_000_003L + s.rngStep)
        val yellow = rng.nextInt(6) + 1
        val red = rng.nextInt(6) + 1
        // Event die: three ship faces, one face for each city gate.
        val event = when (rng.nextInt(6)) {
            0, 1, 2 -> EventFace.SHIP
            3 -> EventFace.TRADE
            4 -> EventFace.POLITICS
            else -> EventFace.SCIENCE
        }
        // Precedence: an alchemist pair, then a pair forced by the move, then the rolled dice; the
        // event face can be forced on its own.
        val dice = ck.alchemist ?: move.forced ?: listOf(yellow, red)
        val face = move.event ?: event

        // back is set to AFTER_EVENT before the event runs, so chores it raises, including drop
        // chores queued without an override, resume into the dice payout.
        s = s.copy(
            lastDice = dice, rngStep = s.rngStep + 1,
            ck = s.ck.copy(eventDie = face, alchemist = null, back = Back.AFTER_EVENT),
        )
        s = s.copy(log = s.log + ("Seat $seat rolls ${dice.joinToString(" + ")} " +
            "and the event die shows ${eventName(face)}."))

        when (face) {
            EventFace.SHIP -> s = advanceBarbarians(s)
            else -> {
                // Gate faces share their names with Track entries, and gate draws use the red die.
                val track = Track.valueOf(face.name)
                s = drawForGate(s, track, dice[1])
            }
        }

        // With chores queued, the payout waits until they finish and resume reaches AFTER_EVENT.
        if (s.ck!!.chores.isNotEmpty()) return s
        return afterEvent(s)
    }

    /**
     * Each seat, in turn order from the current one, draws when its track level is at least 1 and
     * the red die is at most that level; e.g. red 3 draws for levels 3 to 5 but not 1 or 2.
     */
    private fun drawForGate(state: CatanState, track: Track, red: Int): CatanState {
        var s = state
        val order = (0 until s.playerCount).map { (s.turn + it) % s.playerCount }
        for (p in order) {
            val level = improvement(s, p, track)
            if (level >= 1 && red <= level) s = drawProgress(s, p, track)
        }
        return s
    }

    /**
     * Each ship moves the barbarians one step closer; at zero they attack, and attack resets the
     * count.
     */
    private fun advanceBarbarians(state: CatanState): CatanState {
        val ck = state.ck!!
        val left = ck.barbarians - 1
        if (left > 0) {
            val stepped = ck.copy(barbarians = left)
            return state.copy(
                ck = stepped,
                log = state.log + "The barbarians sail nearer: $left ${if (left == 1) "step" else "steps"} away.",
            )
        }
        return attack(state)
    }

    /**
     * Compares barbarian might with knight strength, then rewards defenders or pillages the
     * weakest.
     */
    private fun attack(state: CatanState): CatanState {
        val ck = state.ck!!
        // Might is the number of cities on the board across all seats, metropolis cities included.
        val might = state.buildings.count { it?.type == BuildingType.CITY }
        // Strengths are read before every knight is deactivated below.
        val knights = (0 until state.playerCount).map { strength(state, it) }
        val power = knights.sum()
        // Every knight is deactivated after an attack, whatever its outcome.
        val cleared = ck.knights.map { it.copy(active = false) }
        // attacked stays true from the first attack on, which lets sevens move the robber and
        // enables the bishop and chases.
        var s = state.copy(ck = ck.copy(barbarians = BARBARIAN_STEPS, attacked = true, knights = cleared))
        val chores = mutableListOf<Chore>()

        if (power >= might) {
            val best = knights.max()
            // Champions are the strongest seats, and only if some knight was active; e.g.
            // strengths 3, 3 and 1 give two champions who each pick a deck.
            val champions = knights.indices.filter { knights[it] == best && best > 0 }
            s = s.copy(
                ck = s.ck!!.copy(
                    lastAttack = "Catan held: knights $power against barbarians $might.",
                ),
                log = s.log + "The barbarians land, $might strong, against $power in knights — Catan holds.",
            )
            if (champions.size == 1) {
                val p = champions.first()
                val defenderVp = s.ck!!.defenderVp.toMutableList().also { it[p] = it[p] + 1 }
                s = s.copy(
                    ck = s.ck.copy(defenderVp = defenderVp),
                    log = s.log + "Seat $p is named Defender of Catan — one point.",
                )
            } else {
                for (p in champions) chores.add(PickDeckChore(p))
            }
        } else {
            s = s.copy(
                ck = s.ck!!.copy(
                    lastAttack = "Catan fell: knights $power against barbarians $might.",
                ),
                log = s.log + "The barbarians land, $might strong, against $power in knights — Catan falls.",
            )
            // Only seats with a city lacking a metropolis can lose one; among them the weakest,
            // ties included, each lose a city; e.g. strengths 2, 0 and 0 pillage seats 1 and 2.
            val pillagers = (0 until s.playerCount).filter { plainCities(s, it).isNotEmpty() }
            if (pillagers.isNotEmpty()) {
                val weakest = pillagers.minOf { knights[it] }
                val victims = pillagers.filter { knights[it] == weakest }
                for (p in victims) {
                    val cities = plainCities(s, p)
                    // A lone plain city is pillaged at once; with several, the seat chooses
                    // through a chore.
                    if (cities.size == 1) s = pillage(s, p, cities.first())
                    else chores.add(PillageChore(p))
                }
            }
        }
        // Chores resume into the dice payout; with none, enqueue returns the state as it is and
        // applyRoll goes on itself.
        return enqueue(s, chores, Back.AFTER_EVENT)
    }

    private fun afterEvent(state: CatanState): CatanState {
        // A total of 7 starts discards and the robber; any other total pays production.
        val total = state.lastDice.sum()
        return if (total == 7) seven(state) else production(state, total)
    }

    private fun seven(state: CatanState): CatanState {
        val chores = (0 until state.playerCount).mapNotNull { p ->
            val cards = goodsCount(state, p)
            // Seats holding more than their hand limit discard half their goods, rounded down;
            // e.g. 9 goods over the limit means 4 discards.
            val cap = handLimit(state, p)
            if (cards > cap) DiscardChore(p, cards / 2) else null
        }
        val s = state.copy(log = state.log + "A seven — the robber rides.")
        val queued = enqueue(s, chores, Back.AFTER_DISCARDS)
        // Without discards the robber step follows at once.
        return if (queued.ck!!.chores.isNotEmpty()) queued else afterSevenDiscards(queued)
    }

    private fun afterSevenDiscards(state: CatanState): CatanState {
        val ck = state.ck!!
        // Before the first barbarian attack a seven moves no robber and the turn goes straight on.
        return if (ck.attacked) {
            state.copy(
                phase = CatanPhase.ROBBER,
                ck = ck.copy(back = Back.PLAYING),
            )
        } else {
            state.copy(
                phase = CatanPhase.PLAYING,
                ck = ck.copy(back = Back.PLAYING),
                log = state.log + "The robber has not yet been woken; nothing is stolen.",
            )
        }
    }

  // ------------------------------------------------------------------
  // Production — the dice pay.
  // ------------------------------------------------------------------

  /**
   * Everyone takes what their buildings next to a hex numbered [number]
   * earn; the robber's hex pays nothing. A settlement takes one resource.
   * A city takes one resource and one commodity on a hex with a
   * commodity, otherwise two of the resource. If the bank cannot cover a
   * good, a lone creditor takes what remains and a crowd takes nothing.
   */
  private fun production(state: CatanState, number: Int): CatanState {
    // Collects each seat's gains first, applies the shortfall rule per good, then pays and queues
    // aqueduct chores.
    val n = state.playerCount
    val gains = List(n) { mutableMapOf<Good, Int>() }
    for (hex in 0 until CatanBoard.HEX_COUNT) {
      // The robber's hex and hexes with another number pay nothing; a hex whose terrain produces
      // nothing is skipped too.
      if (state.numbers[hex] != number || hex == state.robber) continue
      val resource = state.terrains[hex].produces ?: continue
      val commodity = commodityOf(state.terrains[hex])
      for (corner in CatanBoard.HEX_CORNERS[hex]) {
        val building = state.buildings[corner] ?: continue
        val mine = gains[building.owner]
        // A settlement takes 1 of the resource; a city takes 2, or 1 resource and 1 commodity on a
        // commodity hex.
        val base = building.type == BuildingType.SETTLEMENT
        if (commodity != null && !base) {
          // A city on a commodity hex takes one of each.
          productionAdd(mine, Good.of(resource), 1)
          productionAdd(mine, Good.of(commodity), 1)
        } else {
          productionAdd(mine, Good.of(resource), if (base) 1 else 2)
        }
      }
    }
    // The printed shortfall rule: under-supplied goods go to the lone
    // creditor, nobody otherwise.
    for (good in Good.entries) {
      // E.g. 3 available and 5 asked: a single creditor gets all 3, while two or more creditors
      // get none of that good.
      val asked = gains.sumOf { it[good] ?: 0 }
      val available = supply(state, good)
      if (asked > available) {
        val creditors = (0 until n).filter { (gains[it][good] ?: 0) > 0 }
        if (creditors.size == 1) gains[creditors.first()][good] = available
        else gains.forEach { it.remove(good) }
      }
    }
    var s = state
    val parts = mutableListOf<String>()
    for (seat in 0 until n) {
      // Only positive gains are paid and logged.
      val mine = gains[seat].filterValues { it > 0 }
      if (mine.isEmpty()) continue
      s = adjust(s, seat, mine, +1)
      parts += "seat $seat takes ${describeCounts(mine)}"
    }
    s = s.copy(log = s.log + "The dice pay: ${parts.joinToString(", ").ifEmpty { "nothing for anyone" }}.")
    // Science 3 — the aqueduct: every player at science 3 or more who
    // got nothing from this roll is queued an aqueduct chore, in turn
    // order from the current player.
    val thirsty = (0 until s.playerCount)
      .map { (s.turn + it) % s.playerCount }
      .filter { seat ->
        improvement(s, seat, Track.SCIENCE) >= IMPROVEMENT_POWER_LEVEL && gains[seat].values.sum() == 0
      }
    // gains here reflect the shortfall removals, so a seat whose only yield was cut counts as
    // having received nothing. Aqueduct chores resume into PLAYING; with none the phase is set to
    // PLAYING directly.
    val queued = enqueue(s, thirsty.map { AqueductChore(it) }, Back.AFTER_PRODUCTION)
    return if (queued.ck!!.chores.isNotEmpty()) queued else queued.copy(phase = CatanPhase.PLAYING)
  }

  private fun productionAdd(mine: MutableMap<Good, Int>, good: Good, n: Int) {
    mine[good] = (mine[good] ?: 0) + n
  }

  // ------------------------------------------------------------------
  // Turn end and win check
  // ------------------------------------------------------------------

  /** End of turn: clears the per-turn Cities & Knights state. */
  fun endTurn(state: CatanState): CatanState {
    // Alchemist dice, merchant fleet, crane and any open offer last at most one turn; the
    // merchant, metropolises and knights are kept.
    val ck = state.ck!!
    return state.copy(
      ck = ck.copy(
        alchemist = null,
        fleet = null,
        crane = false,
        goodsOffer = null,
      ),
    )
  }

  /** Runs [CatanRules.checkWin] except during setup, chores and after the game is over. */
  fun settle(state: CatanState): CatanState = when (state.phase) {
    CatanPhase.SETUP_FIRST,
    CatanPhase.SETUP_SECOND,
    CatanPhase.CHORE,
    CatanPhase.GAME_OVER -> state
    else -> CatanRules.checkWin(state)
  }

  /**
   * The per-seat view: the decks are hidden and only this seat's progress
   * hand is shown, plus the target's hand while this seat has a spy chore
   * pending.
   */
  fun viewFor(state: CatanState, seat: Int): CatanState {
    // Deck keys stay while their lists are emptied, so a seat sees the tracks but none of the
    // cards.
    val ck = state.ck ?: return state
    val spy = ck.chores.firstOrNull() as? SpyChore
    val spied = if (spy != null && spy.seat == seat) spy.target else null
    val decks = ck.decks.mapValues { emptyList<ProgressCard>() }
    // progressCounts is left intact, so other seats' hand sizes stay visible while their cards are
    // hidden.
    val hands = ck.progressHands.mapIndexed { i, cards ->
      if (i == seat || i == spied) cards else emptyList()
    }
    return state.copy(ck = ck.copy(decks = decks, progressHands = hands))
  }

  // ------------------------------------------------------------------
  // Naming
  // ------------------------------------------------------------------

  fun good(good: Good) = good.name.lowercase()

  private fun describe(cards: List<Good>): String =
    describeCounts(countGoods(cards))

  /**
   * Counts joined with " + ", e.g. "2 ore + 1 grain"; an empty map reads "nothing".
   */
  private fun describeCounts(counts: Map<Good, Int>): String =
    counts.entries.joinToString(" + ") { (good, n) -> "$n ${good.name.lowercase()}" }.ifEmpty { "nothing" }

  /**
   * Turns an enum name into title case, e.g. MASTER_MERCHANT becomes "Master Merchant".
   */
  fun progressName(kind: ProgressType): String =
    kind.name.lowercase().split('_').joinToString(" ") { word ->
      word.replaceFirstChar { it.uppercase() }
    }

  private fun eventName(face: EventFace): String = when (face) {
    EventFace.SHIP -> "a ship"
    EventFace.TRADE -> "the yellow trade gate"
    EventFace.POLITICS -> "the blue politics gate"
    EventFace.SCIENCE -> "the green science gate"
  }

  private fun terrainName(terrain: Terrain): String = terrain.name.lowercase()
}
