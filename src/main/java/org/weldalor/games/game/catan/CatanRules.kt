/*
 * Implements Catan as a pure rules object: the engine asks it which seat acts, which moves are
 * legal and what state follows, and every apply path returns a new CatanState built with copy
 * instead of changing the old one. A move enters applyMove, is checked against currentSeat and
 * isLegalMove (which for most moves looks it up in the list legalMoves builds), then is routed by
 * type to an apply function that pays costs, refreshes awards, appends a log line and may change
 * the phase. The phase field decides who acts and what they may do. Cities & Knights states hand
 * move generation, several apply steps and a final settle pass to CatanCk. Randomness comes only
 * from the seed, the rngStep counter and dice forced into a move, so replaying the same moves
 * reproduces the same game.
 */
package org.weldalor.games.game.catan

import kotlin.random.Random
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.weldalor.games.game.engine.GameRules
import org.weldalor.games.game.engine.TableConfig

/**
 * Catan — the [GameRules] oracle for the engine.
 *
 * Base-game rules live here; Cities & Knights states delegate the parts that
 * differ to [CatanCk].
 *
 * Determinism: the board is seeded; moves that need randomness carry it
 * ([RollDice.forced]) or derive from the seed + [CatanState.rngStep].
 */
object CatanRules : GameRules<CatanState, CatanMove> {

    // Build costs.
    val ROAD_COST = mapOf(Resource.LUMBER to 1, Resource.BRICK to 1)
    val SETTLEMENT_COST =
        mapOf(
            Resource.LUMBER to 1,
            Resource.BRICK to 1,
            Resource.WOOL to 1,
            Resource.GRAIN to 1,
        )
    val CITY_COST = mapOf(Resource.GRAIN to 2, Resource.ORE to 3)
    val DEV_COST = mapOf(Resource.WOOL to 1, Resource.GRAIN to 1, Resource.ORE to 1)

    /**
     * The base development deck of 25 cards: 14 knights, two each of the three progress cards and
     * five victory points. initialState numbers the cards by their position here before shuffling,
     * so card ids are unique within a game.
     */
    val DEV_DECK: List<DevCardType> =
        List(14) { DevCardType.KNIGHT } +
            List(2) { DevCardType.ROAD_BUILDING } +
            List(2) { DevCardType.MONOPOLY } +
            List(2) { DevCardType.YEAR_OF_PLENTY } +
            List(5) { DevCardType.VICTORY_POINT }

    override val gameId: String = "catan"

    /**
     * One Json configuration serves options, states and moves. encodeDefaults writes fields that
     * hold their default values, and ignoreUnknownKeys lets decoding skip fields the Kotlin
     * classes do not declare.
     */
    private val json =
        Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
        }

    override fun initialState(config: TableConfig): CatanState {
        // The table's options arrive as a JSON string; a malformed string makes decodeFromString
        // throw, so no state is created.
        val options = json.decodeFromString<CatanOptions>(config.optionsJson)
        // Every per-seat list below is sized by playerCount, so a seat count that disagrees would
        // leave seats without hands; require throws IllegalArgumentException instead.
        require(config.seats.size == options.playerCount) {
            "Seat count ${config.seats.size} does not match ${options.playerCount} players"
        }
        val board = CatanBoard.generate(config.seed)
        val ck = options.ruleSet == CatanRuleSet.CITIES_AND_KNIGHTS
        // Cities & Knights plays without the base development deck
        val devDeck =
            if (ck) {
                emptyList()
            } else {
                // Cards get ids 0..24 before the shuffle. The shuffle uses seed + 1, a value
                // offset from the seed passed to board generation, so a given seed always produces
                // the same deck order.
                DEV_DECK.mapIndexed { id, type -> DevCard(id, type) }.shuffled(Random(config.seed + 1))
            }
        // Building slots start as null per vertex and road slots as NO_PLAYER per edge. Both lists
        // are indexed by the board's vertex and edge numbers throughout this object.
        return CatanState(
            options = options,
            seed = config.seed,
            phase = CatanPhase.SETUP_FIRST,
            turn = 0,
            setupIndex = 0,
            turnNumber = 0,
            terrains = board.terrains,
            numbers = board.numbers,
            robber = board.robber,
            ports = board.ports,
            buildings = MutableList(CatanBoard.VERTEX_COUNT) { null },
            roads = MutableList(CatanBoard.EDGE_COUNT) { NO_PLAYER },
            resources = MutableList(options.playerCount) { Resource.entries.associateWith { 0 } },
            devDeck = devDeck,
            devHands = MutableList(options.playerCount) { emptyList() },
            devCardCounts = MutableList(options.playerCount) { 0 },
            knightsPlayed = MutableList(options.playerCount) { 0 },
            devCardPlayedThisTurn = false,
            pendingTrade = null,
            pendingFreeRoads = 0,
            discardSeat = null,
            longestRoadOwner = null,
            largestArmyOwner = null,
            lastDice = emptyList(),
            rngStep = 0,
            winner = null,
            log =
                listOf(
                    "Catan" + (if (ck) " — Cities & Knights" else "") +
                        " — ${options.playerCount} players, first to ${options.pointsToWin} victory points.",
                ),
            ck = if (ck) CatanCk.initial(options, config.seed) else null,
        )
    }

    /** The seat expected to act next, or null when nobody is. */
    override fun currentSeat(state: CatanState): Int? =
        when (state.phase) {
            CatanPhase.GAME_OVER -> null
            // In the first setup round, setupIndex is also the seat, so seats place in order 0, 1,
            // 2 and so on.
            CatanPhase.SETUP_FIRST -> state.setupIndex
            // The second round runs in reverse. With 4 players setupIndex goes from 4 to 7, giving
            // 8 - 1 - 4 = 3 down to 8 - 1 - 7 = 0, so the last seat places twice in a row.
            CatanPhase.SETUP_SECOND -> state.playerCount * 2 - 1 - state.setupIndex
            CatanPhase.DISCARDING -> state.discardSeat
            // A base trade offer names the seat being asked. A negative asking value falls through
            // to a Cities & Knights goods offer, and if neither exists nobody acts.
            CatanPhase.TRADE_PENDING ->
                state.pendingTrade?.asking?.takeIf { it >= 0 }
                    ?: state.ck?.goodsOffer?.asking?.takeIf { it >= 0 }
            // Once every asked seat has answered, the offering seat, which is always the seat
            // whose turn it is, chooses among the counters.
            CatanPhase.TRADE_COUNTERS -> state.turn
            // Chores are answered in queue order; with an empty or absent queue the phase has no
            // acting seat.
            CatanPhase.CHORE -> state.ck?.chores?.firstOrNull()?.seat
            CatanPhase.AWAIT_ROLL,
            CatanPhase.ROBBER,
            CatanPhase.PLAYING,
            CatanPhase.FREE_ROADS,
            -> state.turn
        }

    override fun isLegalMove(
        state: CatanState,
        seat: Int,
        move: CatanMove,
    ): Boolean {
        // A move from any seat other than the acting one is rejected before its type is examined.
        if (currentSeat(state) != seat) return false
        return when (move) {
            // forced dice must be a pair of values 1..6
            is RollDice ->
                state.phase == CatanPhase.AWAIT_ROLL &&
                    (move.forced == null || (move.forced.size == 2 && move.forced.all { it in 1..6 }))
            is OfferTrade -> offerLegal(state, seat, move)
            is CounterTrade -> counterLegal(state, seat, move)
            else ->
                if (state.isCk) {
                    // structural check first; null defers to move generation
                    CatanCk.structurallyLegal(state, seat, move)
                        ?: (move in legalMoves(state, seat))
                } else {
                    // Membership uses equals, so a submitted move is legal only when it equals one
                    // that legalMoves generates for this seat and phase.
                    move in legalMoves(state, seat)
                }
        }
    }

    override fun legalMoves(
        state: CatanState,
        seat: Int,
    ): List<CatanMove> {
        // Because of this guard, callers may ask for any seat and get an empty list instead of an
        // error.
        if (currentSeat(state) != seat) return emptyList()
        // Cities & Knights generates its own moves for every phase, so the base table below is
        // never consulted for such states.
        if (state.isCk) return CatanCk.legalMoves(state, seat)
        return when (state.phase) {
            CatanPhase.GAME_OVER, CatanPhase.CHORE -> emptyList()
            CatanPhase.SETUP_FIRST, CatanPhase.SETUP_SECOND -> setupMoves(state)
            CatanPhase.DISCARDING -> discardMoves(state, seat)
            CatanPhase.TRADE_PENDING -> tradeResponses(state, seat)
            CatanPhase.TRADE_COUNTERS -> counterChoices(state)
            CatanPhase.AWAIT_ROLL -> listOf(RollDice())
            CatanPhase.ROBBER -> robberMoves(state, seat)
            CatanPhase.PLAYING -> playingMoves(state, seat)
            // End is always offered here, so a seat that has no free road to place, for example at
            // the road limit, can still leave the phase.
            CatanPhase.FREE_ROADS -> roadMoves(state, seat) + EndFreeRoads
        }
    }

    // ---------------------------------------------------------------- setup

    internal fun setupMoves(state: CatanState): List<SetupPlace> =
        buildList {
            // Each candidate pairs an open vertex with one of its own edges, so every setup road
            // touches the settlement placed with it.
            for (vertex in 0 until CatanBoard.VERTEX_COUNT) {
                if (!vertexOpenForSettlement(state, vertex)) continue
                for (edge in CatanBoard.VERTEX_EDGES[vertex]) {
                    // Only empty edges are offered; a vertex whose edges are all taken yields no
                    // moves even though it is open.
                    if (state.roads[edge] == NO_PLAYER) add(SetupPlace(vertex, edge))
                }
            }
        }

    // --------------------------------------------------------------- discard

    private fun discardMoves(
        state: CatanState,
        seat: Int,
    ): List<Discard> {
        // Seats at or below BASE_HAND_LIMIT have nothing to discard; otherwise the quota is half
        // the hand rounded down, so 9 cards means discarding 4.
        val hand = state.resourceCount(seat)
        if (hand <= BASE_HAND_LIMIT) return emptyList()
        val quota = hand / 2
        val held = state.resources[seat]
        return buildList {
            discardMovesWalk(this, held, 0, quota, mutableListOf())
        }
    }

    private fun discardMovesWalk(
        out: MutableList<Discard>,
        held: Map<Resource, Int>,
        index: Int,
        remaining: Int,
        acc: MutableList<Resource>,
    ) {
        // Every combination is complete once each resource has been considered; only combinations
        // that used up exactly the quota become moves.
        if (index == Resource.entries.size) {
            if (remaining == 0) out.add(Discard(acc.toList()))
            return
        }
        val resource = Resource.entries[index]
        // Each resource contributes between zero and the smaller of the held count and the quota
        // still open. For example, holding two of one resource and one of another with a quota of
        // 2 yields exactly two moves: two of the first, or one of each.
        val maxTake = minOf(held[resource] ?: 0, remaining)
        // acc is shared across the recursion; cards are pushed before the deeper call and popped
        // after it, so acc matches the current path whenever a Discard copies it.
        for (take in 0..maxTake) {
            repeat(take) { acc.add(resource) }
            discardMovesWalk(out, held, index + 1, remaining - take, acc)
            repeat(take) { acc.removeAt(acc.size - 1) }
        }
    }

    // ---------------------------------------------------------------- robber

    private fun robberMoves(
        state: CatanState,
        seat: Int,
    ): List<MoveRobber> =
        buildList {
            // Hex indices are used for the robber and terrain lookups, while moves carry the HEXES
            // coordinates that applyRobber maps back through hexIndex.
            for (hex in 0 until CatanBoard.HEX_COUNT) {
                if (hex == state.robber) continue // "must move to a different hex"
                // Victims are distinct opponents with a building on a corner of the hex and at
                // least one card. A hex with the mover's own town and two opponents, one with an
                // empty hand, gives one victim.
                val victims =
                    CatanBoard.HEX_CORNERS[hex]
                        .mapNotNull { state.buildings[it] }
                        .map { it.owner }
                        .filter { it != seat }
                        .distinct()
                        .filter { state.resourceCount(it) > 0 }
                // When nobody can be robbed the hex is still offered, once, with no victim.
                if (victims.isEmpty()) {
                    add(MoveRobber(CatanBoard.HEXES[hex], null))
                } else {
                    victims.forEach { add(MoveRobber(CatanBoard.HEXES[hex], it)) }
                }
            }
        }

    // -------------------------------------------------------------- playing

    private fun playingMoves(
        state: CatanState,
        seat: Int,
    ): List<CatanMove> =
        buildList {
            // Each build option is offered only when the hand covers its cost, and the site lists
            // enforce piece limits and placement rules on their own.
            if (affordable(state, seat, ROAD_COST)) addAll(roadMoves(state, seat))
            if (affordable(state, seat, SETTLEMENT_COST)) {
                addAll(settlementVertices(state, seat).map { BuildSettlement(it) })
            }
            if (affordable(state, seat, CITY_COST)) {
                addAll(cityVertices(state, seat).map { BuildCity(it) })
            }
            // A card can be bought only while the deck has cards; in Cities & Knights the deck
            // starts empty, so this never applies there.
            if (state.devDeck.isNotEmpty() && affordable(state, seat, DEV_COST)) add(BuyDevCard)
            // Only one development card may be played per turn; applying any play sets
            // devCardPlayedThisTurn until EndTurn clears it.
            if (!state.devCardPlayedThisTurn) {
                for (card in state.devHands[seat]) {
                    // cards bought this turn cannot be played yet
                    if (card.boughtTurn == state.turnNumber) continue
                    // Each playable card expands into one move per possible choice, such as one
                    // Monopoly move per resource, so the id and the choice travel together in the
                    // move.
                    when (card.type) {
                        DevCardType.KNIGHT -> add(PlayKnight(card.id))
                        DevCardType.ROAD_BUILDING -> add(PlayRoadBuilding(card.id))
                        DevCardType.MONOPOLY ->
                            Resource.entries.forEach { add(PlayMonopoly(card.id, it)) }
                        DevCardType.YEAR_OF_PLENTY ->
                            addAll(plentyTakes(state).map { PlayYearOfPlenty(card.id, it) })
                        DevCardType.VICTORY_POINT -> Unit // never played
                    }
                }
            }
            // A maritime trade needs at least as many cards of give as the best reachable ratio,
            // and the bank must hold one of the requested resource.
            for (give in Resource.entries) {
                if ((state.resources[seat][give] ?: 0) < bestPortRatio(state, seat, give)) continue
                for (get in Resource.entries) {
                    if (get != give && bankSupply(state, get) >= 1) add(MaritimeTrade(give, get))
                }
            }
            // Ending the turn is always on offer while playing, so the move list is never empty in
            // this phase.
            add(EndTurn)
        }

    /** Year of Plenty takes: one card, or any two (possibly equal), bank-limited. */
    private fun plentyTakes(state: CatanState): List<List<Resource>> =
        buildList {
            // Both orders of a mixed pair are listed, so a move taking A then B and one taking B
            // then A are each legal.
            for (a in Resource.entries) {
                if (bankSupply(state, a) >= 1) add(listOf(a))
                for (b in Resource.entries) {
                    // Taking the same resource twice needs two in the bank; a single-card take
                    // needs only one.
                    val need = if (a == b) 2 else 1
                    if (bankSupply(state, a) >= 1 && bankSupply(state, b) >= need) {
                        add(listOf(a, b))
                    }
                }
            }
        }

    /** Road placements that keep the network connected to [seat]. */
    internal fun roadMoves(
        state: CatanState,
        seat: Int,
    ): List<BuildRoad> {
        // Once the seat has MAX_ROADS on the board no edge is offered, which also limits roads
        // placed during the free roads phase.
        if (state.roads.count { it == seat } >= MAX_ROADS) return emptyList()
        return (0 until CatanBoard.EDGE_COUNT)
            .filter { state.roads[it] == NO_PLAYER && roadConnects(state, seat, it) }
            .map(::BuildRoad)
    }

    /** Settlement sites: open by the distance rule and on the seat's network. */
    internal fun settlementVertices(
        state: CatanState,
        seat: Int,
    ): List<Int> {
        if (piecesOf(state, seat, BuildingType.SETTLEMENT) >= MAX_SETTLEMENTS) return emptyList()
        // A site must pass the distance rule and touch one of the seat's roads; a building alone
        // does not make a site reachable here.
        return (0 until CatanBoard.VERTEX_COUNT).filter {
            vertexOpenForSettlement(state, it) &&
                CatanBoard.VERTEX_EDGES[it].any { e -> state.roads[e] == seat }
        }
    }

    internal fun cityVertices(
        state: CatanState,
        seat: Int,
    ): List<Int> {
        // At the city limit no upgrade is offered even when settlements remain.
        if (piecesOf(state, seat, BuildingType.CITY) >= MAX_CITIES) return emptyList()
        return (0 until CatanBoard.VERTEX_COUNT).filter {
            // Only the seat's own settlements can be upgraded; the check compares the whole
            // building value, so type and owner must both match.
            state.buildings[it] == CatanBuilding(BuildingType.SETTLEMENT, seat)
        }
    }

    /** Is a knight standing on this vertex? (Cities & Knights only.) */
    private fun hasKnight(state: CatanState, vertex: Int): Boolean =
        state.ck?.knights?.any { it.vertex == vertex } == true

    /**
     * Counts pieces on the board, which is how the settlement and city limits are checked.
     */
    private fun piecesOf(
        state: CatanState,
        seat: Int,
        type: BuildingType,
    ): Int = state.buildings.count { it?.owner == seat && it.type == type }

    // ----------------------------------------------------------------- trade

    /** Answers to the pending offer: accept when both sides can pay, always decline. */
    internal fun tradeResponses(
        state: CatanState,
        seat: Int,
    ): List<CatanMove> {
        val offer = state.pendingTrade ?: return emptyList()
        return buildList {
            // Acceptance needs the asked seat to hold what the offerer wants and the offerer to
            // still hold what it promised, since hands may have changed since the offer was made.
            if (state.holdsAll(seat, offer.get) && state.holdsAll(offer.by, offer.give)) {
                add(AcceptTrade)
            }
            // Declining is always possible, so an asked seat is never left without a move.
            add(DeclineTrade)
        }
    }

    /** The counters both sides can afford, plus a dismissal. */
    internal fun counterChoices(state: CatanState): List<CatanMove> {
        val offer = state.pendingTrade ?: return emptyList()
        return buildList {
            // Counters are rechecked against current hands; a counter neither side can pay is
            // silently left out.
            for (counter in offer.counters) {
                if (state.holdsAll(counter.by, counter.give) &&
                    state.holdsAll(offer.by, counter.get)
                ) {
                    add(AcceptCounter(counter.by))
                }
            }
            add(DismissCounters)
        }
    }

    /** Only the asked seat may counter, with an affordable swap that differs
     * from an even swap and from the original offer. */
    private fun counterLegal(
        state: CatanState,
        seat: Int,
        move: CounterTrade,
    ): Boolean {
        val offer = state.pendingTrade ?: return false
        // Counters come only from the seat currently being asked, and only while answers are still
        // being collected.
        if (state.phase != CatanPhase.TRADE_PENDING || offer.asking != seat) return false
        if (move.give.isEmpty() || move.get.isEmpty()) return false
        // Giving and getting the same cards would change nothing, so such a swap is refused.
        if (countOf(move.give) == countOf(move.get)) return false
        // A counter that exactly mirrors the original offer would just be acceptance, which
        // AcceptTrade already covers.
        if (countOf(move.give) == countOf(offer.get) && countOf(move.get) == countOf(offer.give)) return false
        return state.holdsAll(seat, move.give) && state.holdsAll(offer.by, move.get)
    }

    /** A vertex can take a settlement only when it and its neighbours are empty
     * and no knight stands on it. */
    internal fun vertexOpenForSettlement(
        state: CatanState,
        vertex: Int,
    ): Boolean {
        // A vertex that already holds a building is closed, whatever the owner.
        if (state.buildings[vertex] != null) return false
        if (hasKnight(state, vertex)) return false
        // Distance rule: no building may stand on any adjacent vertex either.
        return CatanBoard.VERTEX_NEIGHBORS[vertex].all { state.buildings[it] == null }
    }

    /** Does [edge] touch a vertex the seat's network reaches? */
    private fun roadConnects(
        state: CatanState,
        seat: Int,
        edge: Int,
    ): Boolean {
        // A new road must join the seat's network at one of its two ends.
        val (a, b) = CatanBoard.EDGE_VERTICES[edge]
        return networkReaches(state, seat, a) || networkReaches(state, seat, b)
    }

    private fun networkReaches(
        state: CatanState,
        seat: Int,
        vertex: Int,
    ): Boolean {
        // An opposing knight on the vertex cuts the network there even if a road of ours runs
        // through it.
        val building = state.buildings[vertex]
        val knight =
            state.ck?.knights?.firstOrNull { it.vertex == vertex }?.takeIf {
                it.owner != seat // only blocked if the knight is NOT ours
            }
        if (knight != null) return false // a knight blocks passage
        // An occupied vertex passes only for its owner, so an opponent's building stops our road;
        // an empty vertex passes when one of our roads already reaches it.
        return if (building != null) {
            building.owner == seat
        } else {
            CatanBoard.VERTEX_EDGES[vertex].any { state.roads[it] == seat }
        }
    }

    private fun offerLegal(
        state: CatanState,
        seat: Int,
        move: OfferTrade,
    ): Boolean {
        // Only the seat whose turn it is can open a trade, and only during normal play, not while
        // another trade or phase is active.
        if (state.phase != CatanPhase.PLAYING || state.turn != seat) return false
        move.to?.let {
            // A targeted offer must name another valid seat; null means the whole table.
            if (it !in 0 until state.playerCount || it == seat) return false
        }
        if (move.give.isEmpty() || move.get.isEmpty()) return false
        // An offer whose give and get hold the same cards is refused as pointless.
        if (countOf(move.give) == countOf(move.get)) return false
        return state.holdsAll(seat, move.give)
    }

    // ----------------------------------------------------------------- apply

    override fun applyMove(
        state: CatanState,
        seat: Int,
        move: CatanMove,
    ): CatanState {
        // Checked apart from legality so a move out of turn fails with a message naming the phase.
        require(currentSeat(state) == seat) { "Not seat $seat's move in phase ${state.phase}" }
        // Rechecking legality here means no apply function has to guard its own preconditions, so
        // code below relies on phases and hands already being valid.
        require(isLegalMove(state, seat, move)) { "Illegal move $move for seat $seat" }
        val applied: CatanState =
            when (move) {
                is SetupPlace -> applySetup(state, seat, move)
                is RollDice -> applyRoll(state, seat, move)
                is Discard -> applyDiscard(state, seat, move)
                is MoveRobber -> applyRobber(state, seat, move)
                is BuildRoad -> applyBuildRoad(state, seat, move)
                is BuildSettlement -> applyBuildSettlement(state, seat, move)
                is BuildCity -> applyBuildCity(state, seat, move)
                BuyDevCard -> applyBuyDevCard(state, seat)
                is PlayKnight -> applyPlayKnight(state, seat, move)
                is PlayRoadBuilding -> applyPlayRoadBuilding(state, seat, move)
                is PlayMonopoly -> applyPlayMonopoly(state, seat, move)
                is PlayYearOfPlenty -> applyPlayYearOfPlenty(state, seat, move)
                is OfferTrade -> applyOfferTrade(state, seat, move)
                AcceptTrade -> applyAcceptTrade(state, seat)
                DeclineTrade -> applyDeclineTrade(state, seat)
                is CounterTrade -> applyCounterTrade(state, seat, move)
                is AcceptCounter -> applyAcceptCounter(state, move)
                DismissCounters -> applyDismissCounters(state)
                is MaritimeTrade -> applyMaritimeTrade(state, seat, move)
                EndTurn -> applyEndTurn(state, seat)
                EndFreeRoads -> applyEndFreeRoads(state, seat)
                else -> CatanCk.apply(state, seat, move)
            }
        // Every Cities & Knights result passes through CatanCk.settle last, whichever function
        // produced it, so its bookkeeping sees the fully applied move.
        return if (applied.isCk) CatanCk.settle(applied) else applied
    }

    private fun applySetup(
        state: CatanState,
        seat: Int,
        move: SetupPlace,
    ): CatanState {
        val n = state.playerCount
        // The phase decides the round. In Cities & Knights the second piece is a city, so it
        // produces double from the first roll.
        val second = state.phase == CatanPhase.SETUP_SECOND
        // Cities & Knights: the second placement is a city
        val structure =
            if (state.isCk && second) BuildingType.CITY else BuildingType.SETTLEMENT
        // Setup places a building and a road at no cost; legality already ensured the vertex is
        // open and the edge touches it.
        var next =
            state.copy(
                buildings =
                    state.buildings.toMutableList().also {
                        it[move.vertex] = CatanBuilding(structure, seat)
                    },
                roads = state.roads.toMutableList().also { it[move.edge] = seat },
                log =
                    state.log +
                        "Seat $seat ${
                            if (structure == BuildingType.CITY) "raises a city" else "settles"
                        } at ${move.vertex} and lays a road on ${move.edge}.",
            )
        // second placement: one card per adjacent producing hex
        if (second) {
            // Counts one card per adjacent hex that produces something, grouped by resource. A
            // vertex touching two hexes of one resource asks for 2 of it, and that grant is
            // dropped when the bank holds only 1.
            val granted =
                CatanBoard.VERTEX_HEXES[move.vertex]
                    .mapNotNull { state.terrains[it].produces }
                    .groupingBy { it }.eachCount()
                    // the bank is finite: a resource it cannot cover is not granted
                    .filter { (resource, count) -> count <= bankSupply(state, resource) }
            if (granted.isNotEmpty()) {
                next =
                    next.copy(
                        resources = withCounts(next.resources, seat, granted, 1),
                        log = next.log + "Seat $seat banks ${describe(granted)} from the new lands.",
                    )
            }
        }
        // setupIndex counts completed placements and drives the phase changes below and
        // currentSeat's order.
        next = next.copy(setupIndex = state.setupIndex + 1)
        return when {
            // After 2 × playerCount placements the game starts at seat 0 awaiting a roll. For 3
            // players that happens when setupIndex reaches 6.
            next.setupIndex >= n * 2 ->
                next.copy(
                    phase = CatanPhase.AWAIT_ROLL,
                    turn = 0,
                    turnNumber = 1,
                    log = next.log + "Setup done — seat 0 leads.",
                )
            // Reaching playerCount placements switches to the reverse round; the seat that placed
            // last in round one places first in round two.
            next.setupIndex == n -> next.copy(phase = CatanPhase.SETUP_SECOND)
            else -> next
        }
    }

    private fun applyRoll(
        state: CatanState,
        seat: Int,
        move: RollDice,
    ): CatanState {
        // Cities & Knights rolls include extra dice and events, so the whole roll is handled
        // there.
        if (state.isCk) return CatanCk.applyRoll(state, seat, move)
        // Forced dice, already checked to be two values in 1..6, take priority; otherwise the dice
        // come from seed and rngStep.
        val dice = move.forced ?: derivedDice(state)
        val total = dice[0] + dice[1]
        // rngStep advances on every roll, forced or not, so the next derived roll uses a fresh
        // generator state.
        val rolled = state.copy(lastDice = dice, rngStep = state.rngStep + 1)
        if (total == 7) {
            // everyone holding more than seven discards before the robber moves
            val whoDiscards = (0 until rolled.playerCount).firstOrNull { rolled.resourceCount(it) > BASE_HAND_LIMIT }
            // Only the first seat over the limit is asked now; applyDiscard then walks forward
            // through the others before the robber moves.
            val next =
                if (whoDiscards != null) {
                    rolled.copy(phase = CatanPhase.DISCARDING, discardSeat = whoDiscards)
                } else {
                    rolled.copy(phase = CatanPhase.ROBBER)
                }
            return next.copy(log = next.log + "Seat $seat rolls 7 — the robber rides.")
        }
        return applyProduction(rolled, total)
    }

    /** Deterministic dice from (seed, rngStep). */
    private fun derivedDice(state: CatanState): List<Int> {
        // A new generator is built from seed and rngStep on every call, so the same state always
        // gives the same dice and nothing random is stored between moves.
        val rng = Random(state.seed * 1_000_003 + state.rngStep)
        return listOf(rng.nextInt(6) + 1, rng.nextInt(6) + 1)
    }

    private fun applyProduction(
        state: CatanState,
        number: Int,
    ): CatanState {
        // collect demand per seat and resource from *active* hexes
        val gains = List(state.playerCount) { mutableMapOf<Resource, Int>() }
        // Resources are handled one at a time so that the bank check below can refuse a whole
        // resource while others still pay out.
        for (resource in Resource.entries) {
            var demand = 0
            for (hex in 0 until CatanBoard.HEX_COUNT) {
                // Only hexes with the rolled number count, and the hex under the robber produces
                // nothing.
                if (state.numbers[hex] != number || hex == state.robber) continue
                if (state.terrains[hex].produces != resource) continue
                for (vertex in CatanBoard.HEX_CORNERS[hex]) {
                    val building = state.buildings[vertex] ?: continue
                    // A city takes 2 and a settlement 1. Two opponents' cities on an ore hex
                    // demand 4, so with only 3 ore in the bank nobody gets ore.
                    val amount = if (building.type == BuildingType.CITY) 2 else 1
                    gains[building.owner][resource] = (gains[building.owner][resource] ?: 0) + amount
                    demand += amount
                }
            }
            // if the bank cannot cover every claimant, nobody takes any of
            // that resource this roll
            if (demand > bankSupply(state, resource)) {
                // demand sums every hex of that resource with the number, so a shortage on one hex
                // cancels that resource for the whole roll.
                gains.forEach { it.remove(resource) }
            }
        }
        // Any non-7 roll moves the turn into normal play, even when nothing is produced.
        val after = state.copy(phase = CatanPhase.PLAYING)
        val notes = mutableListOf<String>()
        var next = after
        for (seat in 0 until next.playerCount) {
            val got = gains[seat].filterValues { it > 0 }
            if (got.isNotEmpty()) {
                next = next.copy(resources = withCounts(next.resources, seat, got, 1))
                notes.add("seat $seat takes ${describe(got)}")
            }
        }
        val summary = if (notes.isEmpty()) "nothing for anyone" else notes.joinToString(", ")
        return next.copy(
            log = next.log + "Seat ${state.turn} rolls ${state.lastDice.joinToString(" + ")} — $summary.",
        )
    }

    private fun applyDiscard(
        state: CatanState,
        seat: Int,
        move: Discard,
    ): CatanState {
        // Legality already matched the cards to the quota from this hand, so the subtraction
        // cannot overdraw.
        var next = state.copy(resources = withCards(state.resources, seat, move.cards, -1))
        // Later seats are checked in seat order after the current one; when none remains over the
        // limit, play goes to the robber.
        val after = nextDiscarder(next, seat)
        next =
            if (after != null) {
                next.copy(discardSeat = after)
            } else {
                next.copy(phase = CatanPhase.ROBBER, discardSeat = null)
            }
        return next.copy(log = next.log + "Seat $seat discards ${describe(countOf(move.cards))}.")
    }

    /**
     * Only seats after the current one are searched, and applyRoll started the walk at the lowest
     * such seat, so each seat over the limit discards exactly once.
     */
    private fun nextDiscarder(
        state: CatanState,
        after: Int,
    ): Int? = (after + 1 until state.playerCount).firstOrNull { state.resourceCount(it) > BASE_HAND_LIMIT }

    private fun applyRobber(
        state: CatanState,
        seat: Int,
        move: MoveRobber,
    ): CatanState {
        if (state.isCk) return CatanCk.applyRobber(state, seat, move)
        // Moves carry hex coordinates; an unknown coordinate throws instead of moving the robber
        // off the board.
        val toHex = CatanBoard.hexIndex[move.hex] ?: throw IllegalArgumentException("No hex at ${move.hex}")
        // rngStep advances on every robber move, so the next roll draws from a new generator.
        var next = state.copy(robber = toHex, rngStep = state.rngStep + 1)
        var stealNote: String? = null
        if (move.victim != null) {
            // The steal uses the rngStep from before this move, the same value the next state has
            // already moved past.
            val rng = Random(state.seed * 1_000_003 + state.rngStep) // uniform, deterministic
            val hand = state.handOf(move.victim)
            // A card is chosen by uniform index from handOf; legality only offers victims holding
            // cards, so the hand is not empty.
            val card = hand[rng.nextInt(hand.size)]
            next =
                next.copy(
                    resources =
                        withCards(withCards(next.resources, move.victim, listOf(card), -1), seat, listOf(card), 1),
                )
            stealNote = " and steals a ${card.name.lowercase()} from seat ${move.victim}"
        }
        return next.copy(
            phase = CatanPhase.PLAYING,
            log =
                next.log + (
                    "Seat $seat moves the robber to the ${terrainName(state.terrains[toHex])} " +
                        "(${move.hex.q},${move.hex.r})${stealNote ?: ""}."
                    ),
        )
    }

    private fun applyBuildRoad(
        state: CatanState,
        seat: Int,
        move: BuildRoad,
    ): CatanState {
        // The phase decides whether this road is free; normal play pays ROAD_COST.
        val free = state.phase == CatanPhase.FREE_ROADS
        var next =
            state.copy(
                roads = state.roads.toMutableList().also { it[move.edge] = seat },
            )
        if (!free) next = payCost(next, seat, ROAD_COST)
        // Any new road may change Longest Road, so it is recomputed for all seats.
        next = refreshLongestRoad(next)
        if (free) {
            next = next.copy(pendingFreeRoads = next.pendingFreeRoads - 1)
            // After the last free road, the phase returns to where CatanCk says play should
            // resume, or to playing.
            if (next.pendingFreeRoads == 0) next = next.copy(phase = phaseAfterRoads(next))
        }
        next = next.copy(log = next.log + "Seat $seat builds a road on ${move.edge}.")
        return checkWin(next)
    }

    private fun applyBuildSettlement(
        state: CatanState,
        seat: Int,
        move: BuildSettlement,
    ): CatanState {
        var next =
            state.copy(
                buildings =
                    state.buildings.toMutableList().also {
                        it[move.vertex] = CatanBuilding(BuildingType.SETTLEMENT, seat)
                    },
            )
        // Cost is paid after placing; affordability was already checked in playingMoves.
        next = payCost(next, seat, SETTLEMENT_COST)
        next = refreshLongestRoad(next) // opponent buildings can split a road
        return checkWin(next.copy(log = next.log + "Seat $seat builds a settlement at ${move.vertex}."))
    }

    private fun applyBuildCity(
        state: CatanState,
        seat: Int,
        move: BuildCity,
    ): CatanState {
        var next =
            state.copy(
                buildings =
                    state.buildings.toMutableList().also {
                        it[move.vertex] = CatanBuilding(BuildingType.CITY, seat)
                    },
            )
        // An upgrade replaces the settlement in place, so the settlement count drops as the city
        // count rises.
        next = payCost(next, seat, CITY_COST)
        next = next.copy(log = next.log + "Seat $seat raises a city at ${move.vertex}.")
        // Cities & Knights reacts to a newly built city
        if (next.isCk) next = CatanCk.afterCityBuilt(next, seat)
        return checkWin(next)
    }

    private fun applyBuyDevCard(
        state: CatanState,
        seat: Int,
    ): CatanState {
        // The buy is legal only with a non-empty deck, so first cannot throw here.
        val top = state.devDeck.first()
        val hands = state.devHands.toMutableList()
        // Stamping the turn number keeps the card out of play until a later turn; see
        // playingMoves.
        hands[seat] = hands[seat] + top.copy(boughtTurn = state.turnNumber)
        return payCost(state, seat, DEV_COST)
            .copy(
                devDeck = state.devDeck.drop(1),
                devHands = hands,
                devCardCounts = hands.map { it.size },
                log = state.log + "Seat $seat buys a development card.",
            )
    }

    private fun applyPlayKnight(
        state: CatanState,
        seat: Int,
        move: PlayKnight,
    ): CatanState {
        // removeCard drops the card by id; the rest of the hand keeps its order.
        val hands = removeCard(state, seat, move.card)
        var next =
            state.copy(
                phase = CatanPhase.ROBBER,
                devHands = hands,
                devCardCounts = hands.map { it.size },
                knightsPlayed = state.knightsPlayed.toMutableList().also { it[seat]++ },
                devCardPlayedThisTurn = true,
            )
        // Only the seat that just played can change Largest Army, so only it is passed in.
        next = refreshLargestArmy(next, seat)
        return next.copy(log = next.log + "Seat $seat plays a knight.")
    }

    private fun applyPlayRoadBuilding(
        state: CatanState,
        seat: Int,
        move: PlayRoadBuilding,
    ): CatanState {
        val hands = removeCard(state, seat, move.card)
        // The phase becomes FREE_ROADS with two roads owed; applyBuildRoad counts them down and
        // applyEndFreeRoads can forfeit the rest.
        return state.copy(
            phase = CatanPhase.FREE_ROADS,
            devHands = hands,
            devCardCounts = hands.map { it.size },
            devCardPlayedThisTurn = true,
            pendingFreeRoads = 2,
            log = state.log + "Seat $seat plays Road Building.",
        )
    }

    private fun applyPlayMonopoly(
        state: CatanState,
        seat: Int,
        move: PlayMonopoly,
    ): CatanState {
        var resources = state.resources
        var taken = 0
        for (other in 0 until state.playerCount) {
            if (other == seat) continue
            // Each opponent's whole stock of the resource moves to the player; opponents with none
            // are skipped, and the total is kept for the log.
            val amount = state.resources[other][move.resource] ?: 0
            if (amount == 0) continue
            resources =
                withCounts(
                    withCards(resources, other, List(amount) { move.resource }, -1),
                    seat,
                    mapOf(move.resource to amount),
                    1,
                )
            taken += amount
        }
        // The card is removed after the transfer. A Monopoly that finds nothing still uses up the
        // card and the turn's play.
        val hands = removeCard(state, seat, move.card)
        return state.copy(
            resources = resources,
            devHands = hands,
            devCardCounts = hands.map { it.size },
            devCardPlayedThisTurn = true,
            log = state.log + "Seat $seat plays Monopoly — seizes $taken ${move.resource.name.lowercase()}.",
        )
    }

    private fun applyPlayYearOfPlenty(
        state: CatanState,
        seat: Int,
        move: PlayYearOfPlenty,
    ): CatanState {
        // Year of Plenty moves are generated only within bank supply, so the grant never takes
        // more than the bank holds.
        val hands = removeCard(state, seat, move.card)
        return state.copy(
            resources = withCards(state.resources, seat, move.take, 1),
            devHands = hands,
            devCardCounts = hands.map { it.size },
            devCardPlayedThisTurn = true,
            log = state.log + "Seat $seat plays Year of Plenty — takes ${describe(countOf(move.take))}.",
        )
    }

    private fun applyOfferTrade(
        state: CatanState,
        seat: Int,
        move: OfferTrade,
    ): CatanState {
        // A null target addresses the whole table; the log line is written before the asking order
        // is worked out.
        val audience = if (move.to == null) "the table" else "seat ${move.to}"
        var next =
            state.copy(
                log =
                    state.log +
                        "Seat $seat offers ${describe(countOf(move.give))} for ${describe(countOf(move.get))} to $audience.",
            )
        val offer = TradeOffer(by = seat, to = move.to, give = move.give, get = move.get)
        // Starting from the offering seat finds the first seat to ask; with no eligible seat the
        // offer never opens and play stays in PLAYING.
        val first = nextAsker(next, offer, seat)
        next =
            if (first != null) {
                next.copy(phase = CatanPhase.TRADE_PENDING, pendingTrade = offer.copy(asking = first))
            } else {
                next.copy(log = next.log + "Nobody has any cards to trade.")
            }
        return next
    }

    /** The next seat to answer: forward from [after], skipping seats without
     * cards and stopping at the offering seat; targeted offers ask exactly one seat. */
    private fun nextAsker(
        state: CatanState,
        offer: TradeOffer,
        after: Int,
    ): Int? {
        // A targeted offer asks its one seat first, when after is the offerer; any later call
        // returns null, ending the asking round.
        if (offer.to != null) return offer.to.takeIf { after == offer.by }
        // Open offers go round the table from the seat after the last answer. With 4 players and
        // seat 1 offering, seats 2, 3 and 0 are asked in turn, skipping empty hands.
        var seat = (after + 1) % state.playerCount
        // The loop ends when it comes back to the offerer, so each other seat is asked at most
        // once.
        while (seat != offer.by) {
            if (state.resourceCount(seat) > 0) return seat
            seat = (seat + 1) % state.playerCount
        }
        return null
    }

    /** Decline/counter: ask the next seat, or turn the table to the counters. */
    private fun advanceTrade(
        state: CatanState,
        offer: TradeOffer,
        after: Int,
        said: String,
    ): CatanState {
        // Each decline or counter moves on to the next asker.
        val next = nextAsker(state, offer, after)
        val log = state.log + said
        return if (next != null) {
            state.copy(pendingTrade = offer.copy(asking = next), log = log)
        } else if (offer.counters.isNotEmpty()) {
            state.copy(
                phase = CatanPhase.TRADE_COUNTERS,
                pendingTrade = offer.copy(asking = NO_PLAYER), // the offering seat now picks a counter
                log = log,
            )
        } else {
            state.copy(phase = CatanPhase.PLAYING, pendingTrade = null, log = log + "Nobody takes the offer.")
        }
    }

    /** Exchanges cards between seats [a] and [b]. */
    private fun swapCards(
        resources: List<Map<Resource, Int>>,
        a: Int,
        aGives: List<Resource>,
        b: Int,
        bGives: List<Resource>,
    ): List<Map<Resource, Int>> =
        withCards(
            withCards(withCards(withCards(resources, a, aGives, -1), b, bGives, -1), b, aGives, 1),
            a,
            bGives,
            1,
        )

    private fun applyAcceptTrade(
        state: CatanState,
        seat: Int,
    ): CatanState {
        // Cities & Knights goods offers are answered by CatanCk
        state.ck?.goodsOffer?.let { return CatanCk.answerOffer(state, seat, true) }
        // Outside a goods offer the phase guarantees a base offer is pending.
        val offer = state.pendingTrade!!
        // The offerer gives its give cards and receives its get cards from the accepting seat.
        val resources = swapCards(state.resources, offer.by, offer.give, seat, offer.get)
        return state.copy(
            phase = CatanPhase.PLAYING,
            resources = resources,
            pendingTrade = null,
            log = state.log + "Seat $seat accepts — the cards cross the table.",
        )
    }

    private fun applyDeclineTrade(
        state: CatanState,
        seat: Int,
    ): CatanState {
        state.ck?.goodsOffer?.let { return CatanCk.answerOffer(state, seat, false) }
        // The non-null assertion relies on the TRADE_PENDING phase, which always carries a pending
        // trade.
        val offer = state.pendingTrade!!
        return advanceTrade(state, offer, seat, "Seat $seat declines the offer.")
    }

    /** Records the asked seat's counter-offer and moves on to the next seat. */
    private fun applyCounterTrade(
        state: CatanState,
        seat: Int,
        move: CounterTrade,
    ): CatanState {
        val offer = state.pendingTrade!!
        val counter = TradeCounter(by = seat, give = move.give, get = move.get)
        // The counter is stored on the offer before advancing, so it survives into TRADE_COUNTERS
        // even when later seats decline.
        return advanceTrade(
            state,
            offer.copy(counters = offer.counters + counter),
            seat,
            "Seat $seat counters: ${describe(countOf(move.give))} for ${describe(countOf(move.get))}.",
        )
    }

    private fun applyAcceptCounter(
        state: CatanState,
        move: AcceptCounter,
    ): CatanState {
        state.ck?.goodsOffer?.let { return CatanCk.acceptCounter(state, move) }
        val offer = state.pendingTrade!!
        // counterChoices only offers seats with a stored counter, so first always finds a match.
        val counter = offer.counters.first { it.by == move.seat }
        // The offerer pays the counter's get cards and receives its give cards, the reverse of the
        // counter seat's side.
        return state.copy(
            phase = CatanPhase.PLAYING,
            resources = swapCards(state.resources, offer.by, counter.get, counter.by, counter.give),
            pendingTrade = null,
            log =
                state.log +
                    "Seat ${offer.by} takes seat ${counter.by}'s counter — the cards cross the table.",
        )
    }

    /**
     * Rejecting every counter clears the offer and returns the turn to normal play.
     */
    private fun applyDismissCounters(state: CatanState): CatanState {
        state.ck?.goodsOffer?.let { return CatanCk.dismissCounters(state) }
        return state.copy(
            phase = CatanPhase.PLAYING,
            pendingTrade = null,
            log = state.log + "Seat ${state.turn} turns the counter-offers down.",
        )
    }

    private fun applyMaritimeTrade(
        state: CatanState,
        seat: Int,
        move: MaritimeTrade,
    ): CatanState {
        // The same best ratio that allowed the trade in playingMoves is paid here.
        val ratio = bestPortRatio(state, seat, move.give)
        val resources =
            withCards(withCards(state.resources, seat, List(ratio) { move.give }, -1), seat, listOf(move.get), 1)
        // A ratio of 4 means no harbour improved the trade, so the bank is named.
        val via = if (ratio == 4) "the bank" else "a $ratio:1 harbour"
        return state.copy(
            resources = resources,
            log = state.log + "Seat $seat trades $ratio ${move.give.name.lowercase()} for a ${move.get.name.lowercase()} via $via.",
        )
    }

    private fun applyEndTurn(
        state: CatanState,
        seat: Int,
    ): CatanState {
        // The current player is checked first so a win reached during the turn ends the game
        // before the turn passes.
        val afterVp = checkWin(state)
        if (afterVp.phase == CatanPhase.GAME_OVER) return afterVp
        // Turns wrap round the table: with 4 players, seat 3 is followed by seat 0.
        val next = (state.turn + 1) % state.playerCount
        // Cities & Knights end-of-turn bookkeeping
        val settled = if (state.isCk) CatanCk.endTurn(state) else state
        // Resets per-turn flags and any stale offer. The second checkWin looks at the new seat,
        // since checkWin only examines state.turn.
        return checkWin(
            settled.copy(
                phase = CatanPhase.AWAIT_ROLL,
                turn = next,
                turnNumber = state.turnNumber + 1,
                devCardPlayedThisTurn = false,
                pendingTrade = null,
            ),
        )
    }

    /** After the free roads are spent (or forfeited), return to the roll
     * when Cities & Knights asks for it, otherwise to play. */
    private fun phaseAfterRoads(state: CatanState): CatanPhase =
        if (state.ck?.back == Back.AWAIT_ROLL) CatanPhase.AWAIT_ROLL else CatanPhase.PLAYING

    /**
     * Any free roads left over are dropped; the phase follows the same rule as after the last free
     * road.
     */
    private fun applyEndFreeRoads(
        state: CatanState,
        seat: Int,
    ): CatanState =
        state.copy(
            phase = phaseAfterRoads(state),
            pendingFreeRoads = 0,
            log = state.log + "Seat $seat forfeits the remaining free road.",
        )

    // --------------------------------------------------------------- scoring

    /** Public victory points per seat: buildings and awards, without hidden
     * victory point cards. */
    fun publicVictoryPoints(state: CatanState): List<Int> =
        if (state.isCk) CatanCk.publicVictoryPoints(state)
        else IntArray(state.playerCount).also { vp ->
            for (building in state.buildings) {
                // Settlements score 1 and cities 2; each award below adds 2 to its holder.
                if (building != null) vp[building.owner] += if (building.type == BuildingType.CITY) 2 else 1
            }
            // Each award has at most one holder, so at most 4 points come from awards.
            state.longestRoadOwner?.let { vp[it] += 2 }
            state.largestArmyOwner?.let { vp[it] += 2 }
        }.toList()

    /** Total VP for [seat]: public points plus hidden VP cards. */
    fun victoryPoints(
        state: CatanState,
        seat: Int,
    ): Int {
        // Development victory point cards stay hidden in the hand until a win is checked, so
        // public scores leave them out.
        val public = publicVictoryPoints(state)[seat]
        // Only cards still in hand count; victory point cards are never played, so every one
        // bought stays counted.
        val hidden = state.devHands[seat].count { it.type == DevCardType.VICTORY_POINT }
        return public + hidden
    }

    /** Ends the game when the seat whose turn it is has reached the target. */
    internal fun checkWin(state: CatanState): CatanState {
        // A finished game keeps its winner; repeated checks are harmless.
        if (state.phase == CatanPhase.GAME_OVER) return state
        // Only the seat whose turn it is can win, so an opponent reaching the target during
        // someone else's turn waits for their own turn.
        val seat = state.turn
        val vp = victoryPoints(state, seat)
        // Reaching the target exactly is enough, since the comparison is at least, not more than.
        if (vp < state.options.pointsToWin) return state
        return state.copy(
            phase = CatanPhase.GAME_OVER,
            winner = seat,
            log = state.log + "Seat $seat reveals $vp victory points and wins.",
        )
    }

    /** Length of the seat's longest road; opponents' buildings and knights
     * end a road at their vertex. */
    fun longestRoadFor(
        state: CatanState,
        seat: Int,
    ): Int {
        // Opponent buildings and knights mark blocked vertices once, and every road walk below
        // consults the same array.
        var best = 0
        val blocked = BooleanArray(CatanBoard.VERTEX_COUNT)
        for (vertex in 0 until CatanBoard.VERTEX_COUNT) {
            val building = state.buildings[vertex]
            if (building != null && building.owner != seat) blocked[vertex] = true
        }
        state.ck?.knights?.forEach { if (it.owner != seat) blocked[it.vertex] = true }
        // Every vertex touching one of the seat's roads is tried as a start, since the longest
        // road may begin at any of them.
        for (start in 0 until CatanBoard.VERTEX_COUNT) {
            if (CatanBoard.VERTEX_EDGES[start].none { state.roads[it] == seat }) continue
            // A fresh visited array per start keeps walks from different starts from interfering.
            val visited = BooleanArray(CatanBoard.VERTEX_COUNT)
            best = maxOf(best, roadDfs(state, seat, start, blocked, visited))
        }
        return best
    }

    /** Longest walk along the seat's roads from [vertex] without revisiting a vertex. */
    private fun roadDfs(
        state: CatanState,
        seat: Int,
        vertex: Int,
        blocked: BooleanArray,
        visited: BooleanArray,
    ): Int {
        // Marks the vertex for this path only; it is unmarked before returning so other branches
        // may pass through it.
        visited[vertex] = true
        var best = 0
        for (edge in CatanBoard.VERTEX_EDGES[vertex]) {
            if (state.roads[edge] != seat) continue
            val other = CatanBoard.otherEnd(edge, vertex)
            if (visited[other]) continue
            // A road into a blocked vertex still counts as one segment, but the walk stops there.
            if (blocked[other]) {
                best = maxOf(best, 1)
                continue
            }
            best = maxOf(best, roadDfs(state, seat, other, blocked, visited) + 1)
        }
        // Backtracking lets the search try every simple path, which is how branching networks
        // report their longest single route.
        visited[vertex] = false
        return best
    }

    /** Re-award Longest Road: ≥5, strictly the most, ties keep the holder. */
    internal fun refreshLongestRoad(state: CatanState): CatanState {
        // Every seat is recomputed, because one seat's building can shorten another seat's road.
        val lengths = (0 until state.playerCount).map { longestRoadFor(state, it) }
        val holder = state.longestRoadOwner
        // The longest road reaching LONGEST_ROAD_MIN. Among equal lengths maxByOrNull returns the
        // first, so the lowest seat index wins a tie among challengers.
        val best = lengths.withIndex().filter { it.value >= LONGEST_ROAD_MIN }.maxByOrNull { it.value }
        // The holder keeps the award while still at the minimum and not strictly beaten. If the
        // holder has 6, a rival with 6 changes nothing and a rival with 7 takes it.
        val owner =
            if (holder != null && lengths[holder] >= LONGEST_ROAD_MIN && (best == null || best.value <= lengths[holder])) {
                holder
            } else {
                best?.index
            }
        // No change means no log line and no new state.
        if (owner == holder) return state
        val line =
            if (owner == null) {
                "Longest Road falls vacant."
            } else {
                "Seat $owner takes Longest Road (${lengths[owner]} segments)."
            }
        return state.copy(longestRoadOwner = owner, log = state.log + line)
    }

    private fun refreshLargestArmy(
        state: CatanState,
        seat: Int,
    ): CatanState {
        // A seat takes an empty award by reaching LARGEST_ARMY_MIN knights, and takes a held one
        // only by strictly passing the holder.
        val current = state.largestArmyOwner
        val owner =
            when {
                current == null && state.knightsPlayed[seat] >= LARGEST_ARMY_MIN -> seat
                // With the holder at 3 knights, a seat reaching 3 gains nothing and a seat
                // reaching 4 takes the award.
                current != null && current != seat &&
                    state.knightsPlayed[seat] > state.knightsPlayed[current]
                -> seat
                else -> current
            }
        if (owner == current) return state
        return state.copy(
            largestArmyOwner = owner,
            log = state.log + "Seat $owner takes Largest Army (${state.knightsPlayed[seat]} knights).",
        )
    }

    // ----------------------------------------------------------------- rules

    /** Cards still in the bank for a resource (19 of each in total). */
    fun bankSupply(
        state: CatanState,
        resource: Resource,
    ): Int = BANK_PER_RESOURCE - state.resources.sumOf { it[resource] ?: 0 }

    /** Can [seat] pay [cost] from hand right now? */
    internal fun affordable(
        state: CatanState,
        seat: Int,
        cost: Map<Resource, Int>,
    ): Boolean = cost.all { (resource, need) -> (state.resources[seat][resource] ?: 0) >= need }

    /**
     * Subtracts the cost from the seat's hand; callers check affordability first.
     */
    private fun payCost(
        state: CatanState,
        seat: Int,
        cost: Map<Resource, Int>,
    ): CatanState = state.copy(resources = withCounts(state.resources, seat, cost, -1))

    /**
     * Turns a card list into per-resource counts, so [brick, brick, ore] becomes brick 2 and ore
     * 1.
     */
    private fun countOf(cards: List<Resource>): Map<Resource, Int> = cards.groupingBy { it }.eachCount()

    private fun withCounts(
        resources: List<Map<Resource, Int>>,
        seat: Int,
        delta: Map<Resource, Int>,
        sign: Int,
    ): List<Map<Resource, Int>> {
        // The seat's hand and the outer list are both copied before changing, so the state passed
        // in keeps its own lists.
        val hand = resources[seat].toMutableMap()
        for ((resource, n) in delta) {
            hand[resource] = (hand[resource] ?: 0) + sign * n
        }
        // Only the changed seat's entry is replaced; other seats' maps are shared with the input.
        return resources.toMutableList().also { it[seat] = hand }
    }

    /**
     * sign is 1 to add cards and -1 to remove them.
     */
    private fun withCards(
        resources: List<Map<Resource, Int>>,
        seat: Int,
        cards: List<Resource>,
        sign: Int,
    ): List<Map<Resource, Int>> = withCounts(resources, seat, countOf(cards), sign)

    /**
     * Cards whose id matches are filtered out, leaving the other seats' hands as they were.
     */
    private fun removeCard(
        state: CatanState,
        seat: Int,
        card: Int,
    ): List<List<DevCard>> =
        state.devHands.toMutableList().also { hands ->
            hands[seat] = hands[seat].filterNot { it.id == card }
        }

    /** Resource ratio for [give] from the best port this seat can reach. */
    fun bestPortRatio(
        state: CatanState,
        seat: Int,
        give: Resource,
    ): Int {
        // 4 is the plain bank rate; a reachable port replaces it only with a lower ratio.
        var best = 4
        for (port in state.ports) {
            // A generic port, with null resource, fits any give resource; a specific port fits
            // only its own.
            if (port.resource != null && port.resource != give) continue
            // Ports no better than the current best are skipped without checking reach.
            if (port.ratio >= best) continue
            val (a, b) = CatanBoard.EDGE_VERTICES[port.edge]
            // A port is reached when the seat has a building on either end of its edge.
            if (state.buildings[a]?.owner == seat || state.buildings[b]?.owner == seat) best = port.ratio
        }
        return best
    }

    /** Ratio of the first generic harbour this seat reaches, or 4. */
    fun genericPortRatio(
        state: CatanState,
        seat: Int,
    ): Int {
        // Returns the ratio of the first generic port in list order that the seat reaches, not the
        // lowest.
        for (port in state.ports) {
            if (port.resource != null) continue
            val (a, b) = CatanBoard.EDGE_VERTICES[port.edge]
            if (state.buildings[a]?.owner == seat || state.buildings[b]?.owner == seat) return port.ratio
        }
        return 4
    }

    /**
     * GAME_OVER is the only terminal phase, set by checkWin or by CatanCk.
     */
    override fun isFinished(state: CatanState): Boolean = state.phase == CatanPhase.GAME_OVER

    /**
     * While running, lists public scores such as "S0 5  S1 3", which leave out hidden victory
     * point cards.
     */
    override fun summary(state: CatanState): String =
        state.winner?.let { "Seat $it wins" }
            ?: publicVictoryPoints(state).mapIndexed { i, vp -> "S$i $vp" }.joinToString("  ")

    /** Hides the development deck and other seats' development cards. */
    override fun viewFor(state: CatanState, seat: Int): CatanState =
        CatanCk.viewFor(
            state.copy(
                devDeck = emptyList(),
                devHands = state.devHands.mapIndexed { i, hand -> if (i == seat) hand else emptyList() },
            ),
            seat,
        )

    /**
     * States and moves share the json configuration used for options, so encoding and decoding
     * stay consistent.
     */
    override fun encodeState(state: CatanState): String = json.encodeToString(CatanState.serializer(), state)

    /**
     * this.json refers to the property, because the parameter named json shadows it inside this
     * function.
     */
    override fun decodeState(json: String): CatanState = this.json.decodeFromString(CatanState.serializer(), json)

    override fun encodeMove(move: CatanMove): String = json.encodeToString(CatanMove.serializer(), move)

    override fun decodeMove(json: String): CatanMove = this.json.decodeFromString(CatanMove.serializer(), json)

    /**
     * Formats counts as "2 brick + 1 ore"; an empty map gives an empty string.
     */
    private fun describe(counts: Map<Resource, Int>): String =
        counts.entries.joinToString(" + ") { (r, n) -> "$n ${r.name.lowercase()}" }

    /**
     * Lowercases the terrain name and turns underscores into spaces for log lines.
     */
    private fun terrainName(terrain: Terrain): String = terrain.name.lowercase().replace('_', ' ')
}
