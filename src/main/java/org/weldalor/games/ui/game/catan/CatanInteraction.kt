package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.AcceptCounter
import org.weldalor.games.game.catan.AcceptTrade
import org.weldalor.games.game.catan.ActivateKnight
import org.weldalor.games.game.catan.BuildCity
import org.weldalor.games.game.catan.BuildRoad
import org.weldalor.games.game.catan.BuildSettlement
import org.weldalor.games.game.catan.BuildWall
import org.weldalor.games.game.catan.BuyDevCard
import org.weldalor.games.game.catan.BuyImprovement
import org.weldalor.games.game.catan.CatanBoard
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.CatanPhase
import org.weldalor.games.game.catan.CatanRules
import org.weldalor.games.game.catan.CatanState
import org.weldalor.games.game.catan.ChaseRobber
import org.weldalor.games.game.catan.Chore
import org.weldalor.games.game.catan.CounterGoods
import org.weldalor.games.game.catan.CounterTrade
import org.weldalor.games.game.catan.DeclineTrade
import org.weldalor.games.game.catan.Discard
import org.weldalor.games.game.catan.EndFreeRoads
import org.weldalor.games.game.catan.EndSmith
import org.weldalor.games.game.catan.EndTurn
import org.weldalor.games.game.catan.Good
import org.weldalor.games.game.catan.GoodsBankTrade
import org.weldalor.games.game.catan.GoodsCounter
import org.weldalor.games.game.catan.HireKnight
import org.weldalor.games.game.catan.MaritimeTrade
import org.weldalor.games.game.catan.MoveKnight
import org.weldalor.games.game.catan.MoveRobber
import org.weldalor.games.game.catan.OfferGoods
import org.weldalor.games.game.catan.OfferTrade
import org.weldalor.games.game.catan.PillageCity
import org.weldalor.games.game.catan.PlaceKnight
import org.weldalor.games.game.catan.PlaceMetropolis
import org.weldalor.games.game.catan.PlayKnight
import org.weldalor.games.game.catan.PlayMonopoly
import org.weldalor.games.game.catan.PlayProgress
import org.weldalor.games.game.catan.PlayRoadBuilding
import org.weldalor.games.game.catan.PlayYearOfPlenty
import org.weldalor.games.game.catan.ProgressType
import org.weldalor.games.game.catan.PromoteKnight
import org.weldalor.games.game.catan.RelocateKnight
import org.weldalor.games.game.catan.RemoveKnight
import org.weldalor.games.game.catan.Resource
import org.weldalor.games.game.catan.RollDice
import org.weldalor.games.game.catan.SetupPlace
import org.weldalor.games.game.catan.Track
import org.weldalor.games.game.catan.TradeCounter

/**
 * The interaction layer of the Catan screen: from the engine state and the current
 * legal moves it decides what is tappable, and how a tap resolves into a submittable
 * move.
 */
object CatanInteraction {

    /** Everything tappable right now, per kind. */
    fun targets(
        state: CatanState,
        legal: List<CatanMove>,
        building: BuildKind?,
        setupVertex: Int?,
        movingKnight: Int? = null,
        armed: ArmedCard? = null,
        localSeat: Int? = null,
    ): BoardTargets {
        // Setup placement outranks everything else and runs in two taps. First every vertex with a
        // placement is offered, then only the edges paired with the chosen vertex. A vertex with
        // several placements, one per edge, collapses to one target here.
        val setup = legal.filterIsInstance<SetupPlace>()
        if (setup.isNotEmpty()) {
            return if (setupVertex == null) {
                // Several SetupPlace moves can share a vertex, so the set removes the duplicates.
                BoardTargets(vertices = setup.map { it.vertex }.toSet())
            } else {
                BoardTargets(
                    edges = setup.filter { it.vertex == setupVertex }.map { it.edge }.toSet(),
                )
            }
        }
        // A pending robber move outranks chores and tools. Hexes that hexIndex cannot map are
        // dropped rather than failing.
        if (legal.any { it is MoveRobber }) {
            return BoardTargets(
                hexes = legal.filterIsInstance<MoveRobber>()
                    .mapNotNullTo(mutableSetOf()) { CatanBoard.hexIndex[it.hex] },
            )
        }
        // An open chore takes the board before any building tool.
        choreVertices(legal).takeIf { it.isNotEmpty() }?.let { return BoardTargets(vertices = it) }
        // During free roads the legal road edges show whatever tool is selected, which matches
        // onEdgeTap accepting roads while EndFreeRoads is legal.
        if (state.phase == CatanPhase.FREE_ROADS) {
            return BoardTargets(
                edges = legal.filterIsInstance<BuildRoad>().map { it.edge }.toSet(),
            )
        }
        // An armed card outranks a knight being moved and any building tool.
        if (armed != null) return armedTargets(armed)
        if (movingKnight != null) {
            // A knight being moved: its legal landing sites, nothing else tappable.
            return BoardTargets(
                vertices = legal.filterIsInstance<MoveKnight>()
                    .filter { it.from == movingKnight }.map { it.to }.toSet(),
            )
        }
        return when (building) {
            // No tool selected: own knights, those with a legal action kept apart from the rest.
            null -> {
                val ready = knightsWithActions(legal)
                // Own knights are listed only when a local seat is known and some move is legal,
                // so knights are not shown while the player has nothing to do.
                val mine = if (localSeat != null && legal.isNotEmpty()) {
                    state.ck?.knights?.filter { it.owner == localSeat }?.map { it.vertex }?.toSet().orEmpty()
                } else {
                    emptySet()
                }
                // Own knights with no legal action stay tappable but are shown dimmed.
                val others = mine - ready
                BoardTargets(knights = ready, idleKnights = others)
            }
            BuildKind.ROAD -> BoardTargets(
                edges = legal.filterIsInstance<BuildRoad>().map { it.edge }.toSet(),
            )
            BuildKind.SETTLEMENT -> BoardTargets(
                vertices = legal.filterIsInstance<BuildSettlement>().map { it.vertex }.toSet(),
            )
            BuildKind.CITY -> BoardTargets(
                vertices = legal.filterIsInstance<BuildCity>().map { it.vertex }.toSet(),
            )
            BuildKind.WALL -> BoardTargets(
                vertices = legal.filterIsInstance<BuildWall>().map { it.vertex }.toSet(),
            )
            BuildKind.KNIGHT -> BoardTargets(
                vertices = legal.filterIsInstance<HireKnight>().map { it.vertex }.toSet(),
            )
        }
    }

    /**
     * The vertices at which an open chore can be completed right now. Empty when no
     * chore move is legal.
     */
    private fun choreVertices(legal: List<CatanMove>): Set<Int> = buildSet {
        for (m in legal) {
            when (m) {
                is PillageCity -> add(m.vertex)
                is PlaceMetropolis -> add(m.vertex)
                is RelocateKnight -> add(m.to)
                is RemoveKnight -> add(m.vertex)
                is PlaceKnight -> add(m.vertex)
                else -> {}
            }
        }
        // While the smith step is running, promotions count as chore taps too.
        if (legal.any { it is EndSmith }) {
            // Promotions count here only while EndSmith is legal. knightsWithActions and
            // knightActions take them only when it is not, so each promotion is offered in exactly
            // one place.
            for (m in legal) if (m is PromoteKnight) add(m.vertex)
        }
    }

    /** The first move completing a chore tap, regardless of the active building tool. */
    private fun choreMove(legal: List<CatanMove>, vertex: Int): CatanMove? = legal.firstOrNull {
        // This uses the same EndSmith test as choreVertices, so what is highlighted and what a tap
        // submits stay in step.
        when (it) {
            is PillageCity -> it.vertex == vertex
            is PlaceMetropolis -> it.vertex == vertex
            is RelocateKnight -> it.to == vertex
            is RemoveKnight -> it.vertex == vertex
            is PlaceKnight -> it.vertex == vertex
            is PromoteKnight -> legal.any { m -> m is EndSmith } && it.vertex == vertex
            else -> false
        }
    }

    /**
     * Vertices of knights with a legal action: activate, move, chase the robber, or
     * promote outside the smith step.
     */
    fun knightsWithActions(legal: List<CatanMove>): Set<Int> = buildSet {
        for (m in legal) {
            when (m) {
                is ActivateKnight -> add(m.vertex)
                is MoveKnight -> add(m.from)
                is ChaseRobber -> add(m.vertex)
                is PromoteKnight -> if (legal.none { x -> x is EndSmith }) add(m.vertex)
                else -> {}
            }
        }
    }

    /** The moves offered from the knight standing at [vertex]. */
    fun knightActions(legal: List<CatanMove>, vertex: Int): List<CatanMove> = buildList {
        addAll(
            legal.filter {
                // During the smith step promotions are chore taps, so they are kept out of the
                // knight menu.
                when (it) {
                    is ActivateKnight -> it.vertex == vertex
                    is PromoteKnight -> it.vertex == vertex && legal.none { m -> m is EndSmith }
                    is ChaseRobber -> it.vertex == vertex
                    else -> false
                }
            },
        )
        // A single MoveKnight stands for moving this knight.
        addAll(legal.firstOrNull { it is MoveKnight && it.from == vertex }?.let(::listOf) ?: emptyList())
    }

    /** Whether the smith step can be ended now. */
    fun canEndSmith(legal: List<CatanMove>): Boolean = legal.any { it is EndSmith }

    /**
     * The progress cards [seat] holds, each with its currently-legal plays, in a stable
     * order. Empty when the seat holds none.
     */
    fun progressHand(state: CatanState, seat: Int, legal: List<CatanMove>): List<ProgressInHand> =
        state.ck?.progressHands?.getOrNull(seat).orEmpty()
            .map { card ->
                ProgressInHand(card, legal.filterIsInstance<PlayProgress>().filter { it.card == card.id })
            }
            .sortedWith(compareBy({ it.card.kind }, { it.card.id }))

    /** The progress-card types whose play targets the board. */
    val BOARD_CARDS: Set<ProgressType> = setOf(
        ProgressType.ENGINEER, ProgressType.MEDICINE, ProgressType.MERCHANT,
        ProgressType.DIPLOMAT, ProgressType.INTRIGUE, ProgressType.INVENTOR,
    )

    /** What is tappable for an armed card. */
    private fun armedTargets(armed: ArmedCard): BoardTargets = when (armed.kind) {
        // These cards' plays name a vertex. A play without one adds no target.
        ProgressType.ENGINEER, ProgressType.MEDICINE, ProgressType.INTRIGUE -> BoardTargets(
            vertices = armed.plays.mapNotNull { it.vertex }.toSet(),
        )
        ProgressType.DIPLOMAT -> BoardTargets(
            edges = armed.plays.mapNotNull { it.edge }.toSet(),
        )
        ProgressType.MERCHANT -> BoardTargets(
            hexes = armed.plays.mapNotNull { it.hexA }.toSet(),
        )
        // Inventor takes two taps. With no first hex, every hex in any play is offered. After one
        // is picked, only the hexes paired with it are offered.
        ProgressType.INVENTOR -> {
            val first = armed.firstHex
            val all = armed.plays.flatMap { listOfNotNull(it.hexA, it.hexB) }.toSet()
            if (first == null) BoardTargets(hexes = all)
            else {
                // Second pick: hexes paired with the first, excluding it.
                val partners = armed.plays
                    .filter { it.hexA == first || it.hexB == first }
                    .flatMap { listOfNotNull(it.hexA, it.hexB) }
                    .filter { it != first }
                    .toSet()
                // This is empty when the first hex is in no play, which leaves nothing tappable.
                BoardTargets(hexes = partners)
            }
        }
        else -> BoardTargets()
    }

    /** The improvement tracks that can be bought right now. */
    fun improvable(legal: List<CatanMove>): Set<Track> =
        legal.filterIsInstance<BuyImprovement>().map { it.track }.toSet()

    /** The legal goods bank trades, as give → the goods obtainable for it, both sorted. */
    fun goodsBankTrades(legal: List<CatanMove>): Map<Good, List<Good>> =
        legal.filterIsInstance<GoodsBankTrade>()
            .groupBy({ it.give }, { it.get })
            .mapValues { (_, gets) -> gets.sortedBy { it.ordinal } }
            .toSortedMap(compareBy<Good> { it.ordinal })

    /**
     * Whether a goods offer with these give/take lists is legal at the current state —
     * both sides non-empty and accepted by the rules.
     */
    fun goodsOfferAllowed(
        state: CatanState,
        seat: Int,
        to: Int?,
        give: List<Good>,
        get: List<Good>,
    ): Boolean = give.isNotEmpty() && get.isNotEmpty() &&
        CatanRules.isLegalMove(state, seat, OfferGoods(to, give, get))

    /** As [goodsOfferAllowed], for the counter being written against the open offer. */
    fun goodsCounterAllowed(
        state: CatanState,
        seat: Int,
        give: List<Good>,
        get: List<Good>,
    ): Boolean = give.isNotEmpty() && get.isNotEmpty() &&
        CatanRules.isLegalMove(state, seat, CounterGoods(give, get))

    /** The offer's counters that the local player may accept right now. */
    fun goodsCounterChoices(
        state: CatanState,
        legal: List<CatanMove>,
    ): List<GoodsCounter> {
        // Only counters whose author has a legal AcceptCounter are listed. Other counters on the
        // offer stay hidden.
        val takeable = legal.filterIsInstance<AcceptCounter>().mapTo(mutableSetOf()) { it.seat }
        return state.ck?.goodsOffer?.counters.orEmpty().filter { it.by in takeable }
    }

    /** The first open chore, or null outside the chore phase. */
    fun chore(state: CatanState): Chore? =
        if (state.phase == CatanPhase.CHORE) state.ck?.chores?.firstOrNull() else null

    /** Reduces a tap on [vertex] to an outcome. */
    fun onVertexTap(
        vertex: Int,
        legal: List<CatanMove>,
        building: BuildKind?,
        setupVertex: Int?,
        movingKnight: Int? = null,
        armed: ArmedCard? = null,
        ownKnights: Set<Int> = emptySet(),
    ): TapOutcome {
        // While setup moves exist, a vertex tap only records the vertex and never submits. Taps
        // elsewhere are ignored, chores included.
        legal.filterIsInstance<SetupPlace>().takeIf { it.isNotEmpty() }?.let { s ->
            return if (s.any { it.vertex == vertex }) TapOutcome.PickSetupVertex(vertex)
            else TapOutcome.Ignored
        }
        // A chore in progress takes every board tap, whatever tool was active.
        choreMove(legal, vertex)?.let { return TapOutcome.Submit(it) }
        if (armed != null) {
            // The first play at this vertex decides the outcome. If that play is not legal the tap
            // is ignored and does not fall through to the tool or knight handling.
            val play = armed.plays.firstOrNull { it.vertex == vertex } ?: return TapOutcome.Ignored
            return if (play in legal) TapOutcome.Submit(play) else TapOutcome.Ignored
        }
        if (movingKnight != null) {
            // The move is rebuilt from the tap and submitted only if it is equal to one in legal,
            // so an illegal landing site does nothing.
            val move = MoveKnight(movingKnight, vertex)
            return if (move in legal) TapOutcome.Submit(move) else TapOutcome.Ignored
        }
        // A selected building tool places that piece; without one, a tap picks a knight.
        val candidate = when (building) {
            BuildKind.SETTLEMENT -> BuildSettlement(vertex)
            BuildKind.CITY -> BuildCity(vertex)
            BuildKind.WALL -> BuildWall(vertex)
            BuildKind.KNIGHT -> HireKnight(vertex)
            BuildKind.ROAD -> return TapOutcome.Ignored // roads take edges, not vertices
            // Own knights without a legal action can still be picked, matching the dimmed knights
            // in targets.
            null -> if (vertex in knightsWithActions(legal) || vertex in ownKnights) {
                return TapOutcome.PickKnight(vertex)
            } else {
                return TapOutcome.Ignored
            }
        }
        return if (candidate in legal) TapOutcome.Submit(candidate) else TapOutcome.Ignored
    }

    /** Reduces a tap on [edge] to an outcome. */
    fun onEdgeTap(
        edge: Int,
        legal: List<CatanMove>,
        building: BuildKind?,
        setupVertex: Int?,
        armed: ArmedCard? = null,
    ): TapOutcome {
        // A setup edge needs a vertex picked first. Before that, edge taps are ignored.
        if (legal.any { it is SetupPlace }) {
            val v = setupVertex ?: return TapOutcome.Ignored
            val move = SetupPlace(v, edge)
            return if (move in legal) TapOutcome.Submit(move) else TapOutcome.Ignored
        }
        if (armed != null) {
            val play = armed.plays.firstOrNull { it.edge == edge } ?: return TapOutcome.Ignored
            return if (play in legal) TapOutcome.Submit(play) else TapOutcome.Ignored
        }
        // A road tap counts when the ROAD tool is selected or the free-roads step is running
        // (EndFreeRoads legal). Otherwise it is ignored.
        if (building != BuildKind.ROAD && legal.none { it is EndFreeRoads }) {
            return TapOutcome.Ignored
        }
        val move = BuildRoad(edge)
        return if (move in legal) TapOutcome.Submit(move) else TapOutcome.Ignored
    }

    /**
     * Reduces a tap on [hex] to an outcome: an armed card's play, or a robber move — a
     * single legal move there submits at once, several open the victim picker.
     */
    fun onHexTap(
        hex: Int,
        legal: List<CatanMove>,
        armed: ArmedCard? = null,
    ): TapOutcome {
        // With a card armed, a hex tap never falls back to a robber move.
        if (armed != null) return onArmedHexTap(hex, legal, armed)
        // The tap carries an index, and HEXES turns it into the hex the moves use, the reverse of
        // hexIndex in targets. An index out of range is ignored.
        val target = CatanBoard.HEXES.getOrNull(hex) ?: return TapOutcome.Ignored
        val moves = legal.filterIsInstance<MoveRobber>().filter { it.hex == target }
        return when {
            moves.isEmpty() -> TapOutcome.Ignored
            // A robber move here that carries no victim is left out of the picker list.
            moves.size == 1 -> TapOutcome.Submit(moves.single())
            else -> TapOutcome.PickRobberVictim(target, moves.mapNotNull { it.victim })
        }
    }

    /** A hex tap while a board-acting progress card is armed. */
    private fun onArmedHexTap(hex: Int, legal: List<CatanMove>, armed: ArmedCard): TapOutcome {
        if (armed.kind == ProgressType.INVENTOR) {
            val first = armed.firstHex
            if (first != null) {
                // Second tap: the play joining both hexes, in either order.
                val play = armed.plays.firstOrNull { (it.hexA == first && it.hexB == hex) || (it.hexA == hex && it.hexB == first) }
                    ?: return TapOutcome.Ignored
                return if (play in legal) TapOutcome.Submit(play) else TapOutcome.Ignored
            }
            // The first Inventor tap is kept only if that hex appears in some play. The second tap
            // then needs the play joining both hexes.
            return if (hex in armedTargets(armed).hexes) TapOutcome.PickFirstHex(hex) else TapOutcome.Ignored
        }
        // Other cards: the play at the tapped hex.
        val play = armed.plays.firstOrNull { it.hexA == hex } ?: return TapOutcome.Ignored
        // The first play whose hexA is the tapped hex decides the outcome. An illegal one is
        // ignored, not replaced by another.
        return if (play in legal) TapOutcome.Submit(play) else TapOutcome.Ignored
    }

    fun canRoll(legal: List<CatanMove>): Boolean = legal.any { it is RollDice }

    /** Hexes that pay out on the last roll: its pip total, not the robber-blocked. */
    fun rolledHexes(state: CatanState): Set<Int> {
        // Nothing is highlighted until two dice are recorded, nor before the roll or during either
        // setup round.
        if (state.lastDice.size != 2 || state.phase == CatanPhase.AWAIT_ROLL ||
            state.phase == CatanPhase.SETUP_FIRST || state.phase == CatanPhase.SETUP_SECOND
        ) {
            return emptySet()
        }
        val total = state.lastDice.sum()
        // A 7 pays nothing. For example, dice [2, 4] total 6, which lights every hex numbered 6
        // except the one holding the robber.
        if (total == 7) return emptySet()
        return (0 until CatanBoard.HEX_COUNT)
            .filter { state.numbers[it] == total && it != state.robber }.toSet()
    }

    fun canEndTurn(legal: List<CatanMove>): Boolean = legal.any { it is EndTurn }
    fun canEndFreeRoads(legal: List<CatanMove>): Boolean = legal.any { it is EndFreeRoads }
    fun canBuyDevCard(legal: List<CatanMove>): Boolean = legal.any { it is BuyDevCard }

    /** Which building kinds are legal at all right now. */
    fun canBuild(legal: List<CatanMove>): Set<BuildKind> = buildSet {
        // A kind is listed when at least one move of it is legal. targets then narrows that kind
        // to its sites.
        if (legal.any { it is BuildRoad }) add(BuildKind.ROAD)
        if (legal.any { it is BuildSettlement }) add(BuildKind.SETTLEMENT)
        if (legal.any { it is BuildCity }) add(BuildKind.CITY)
        if (legal.any { it is BuildWall }) add(BuildKind.WALL)
        if (legal.any { it is HireKnight }) add(BuildKind.KNIGHT)
    }

    /** Whether the local player may accept/decline the open trade offer right now. */
    fun tradeResponses(legal: List<CatanMove>): Pair<Boolean, Boolean> =
        legal.any { it is AcceptTrade } to legal.any { it is DeclineTrade }

    /**
     * The dev cards [seat] holds, each with its currently-legal plays, in a stable
     * order.
     */
    fun devHand(state: CatanState, seat: Int, legal: List<CatanMove>): List<DevCardInHand> =
        state.devHands.getOrNull(seat).orEmpty()
            .map { card -> DevCardInHand(card, legal.filter { playOf(it) == card.id }) }
            .sortedWith(compareBy({ it.card.type }, { it.card.id }))

    /** The dev-card id any card-play move references, or null for non-card moves. */
    private fun playOf(move: CatanMove): Int? = when (move) {
        is PlayKnight -> move.card
        is PlayRoadBuilding -> move.card
        is PlayMonopoly -> move.card
        is PlayYearOfPlenty -> move.card
        else -> null
    }

    /** Resource → the PlayMonopoly move taking it, for the current dev-card play. */
    fun monopolyChoices(plays: List<CatanMove>): Map<Resource, PlayMonopoly> = plays.filterIsInstance<PlayMonopoly>()
        .associateBy { it.resource }

    /**
     * The Year of Plenty move that takes exactly the multiset [take], or null when none
     * is legal.
     */
    fun plentyMove(plays: List<CatanMove>, take: List<Resource>): PlayYearOfPlenty? {
        // Matching compares counts, so order is ignored. For example, [a, b] matches [b, a] but
        // not [a, a].
        val want = take.groupingBy { it }.eachCount()
        return plays.filterIsInstance<PlayYearOfPlenty>().firstOrNull { m ->
            m.take.groupingBy { it }.eachCount() == want
        }
    }

    /**
     * The resources still selectable for a Year of Plenty: every resource among the
     * plenty plays' options, minus one copy of each already picked.
     */
    fun plentyAvailable(plays: List<CatanMove>, picked: List<Resource>): Set<Resource> {
        // Picks are counted per resource, so a card must hold at least as many copies as were
        // picked.
        val used = picked.groupingBy { it }.eachCount()
        return buildSet {
            for (card in plays.filterIsInstance<PlayYearOfPlenty>()) {
                val opts = card.take.toMutableList()
                // Only offer this card if it still supports every pick so far.
                val supports = used.all { (r, n) -> (opts.count { it == r }) >= n }
                if (!supports) continue
                // remove drops one copy per pick, so a second copy of an option can still be
                // offered.
                picked.forEach { opts.remove(it) }
                addAll(opts)
            }
        }
    }

    /** A 7's discard quota: half the hand, rounded down. */
    fun discardQuota(held: Int): Int = held / 2

    /**
     * The legal Discard dropping exactly the multiset [selection], or null when none
     * matches it.
     */
    fun discardMove(legal: List<CatanMove>, selection: List<Resource>): Discard? {
        // As in plentyMove, only counts matter. An empty selection matches only a Discard of no
        // cards.
        val want = selection.groupingBy { it }.eachCount()
        return legal.filterIsInstance<Discard>().firstOrNull { d ->
            d.cards.groupingBy { it }.eachCount() == want
        }
    }

    /**
     * The bank and port trades legal right now, as give → the resources obtainable for
     * it, both sorted.
     */
    fun bankTrades(legal: List<CatanMove>): Map<Resource, List<Resource>> = legal.filterIsInstance<MaritimeTrade>()
        .groupBy({ it.give }, { it.get }).mapValues { it.value.sortedBy { r -> r.ordinal } }
        .toSortedMap(compareBy<Resource> { it.ordinal })

    /** The best ratio [seat] trades [resource] at. */
    fun bankRatio(state: CatanState, seat: Int, resource: Resource): Int =
        CatanRules.bestPortRatio(state, seat, resource)

    /**
     * Whether a trade proposal with these give/take lists is legal at the current state
     * — both sides non-empty and accepted by the rules.
     */
    fun offerAllowed(
        state: CatanState,
        seat: Int,
        to: Int?,
        give: List<Resource>,
        get: List<Resource>,
    ): Boolean = give.isNotEmpty() && get.isNotEmpty() &&
        CatanRules.isLegalMove(state, seat, OfferTrade(to, give, get))

    /** As [offerAllowed], for the counter being written against the open offer. */
    fun counterAllowed(
        state: CatanState,
        seat: Int,
        give: List<Resource>,
        get: List<Resource>,
    ): Boolean = give.isNotEmpty() && get.isNotEmpty() &&
        CatanRules.isLegalMove(state, seat, CounterTrade(give, get))

    /** The offer's counters that the local player may accept right now. */
    fun counterChoices(
        state: CatanState,
        legal: List<CatanMove>,
    ): List<TradeCounter> {
        // This is the same filter as goodsCounterChoices, applied to the resource trade's
        // counters.
        val takeable = legal.filterIsInstance<AcceptCounter>().mapTo(mutableSetOf()) { it.seat }
        return state.pendingTrade?.counters.orEmpty().filter { it.by in takeable }
    }
}
