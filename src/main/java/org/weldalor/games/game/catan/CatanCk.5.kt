package org.weldalor.games.game.catan

object CatanCk {

    /** Whether [chore] can still do anything in [state]. */
    private fun viable(state: CatanState, chore: Chore): Boolean = when (chore) {
        is DiscardChore -> chore.count > 0 && goodsCount(state, chore.seat) > 0
        is GiveChore -> chore.count > 0 && giveable(state, chore.seat, chore).isNotEmpty()
        is PillageChore -> plainCities(state, chore.seat).isNotEmpty()
        is PickDeckChore -> Track.entries.any { (state.ck!!.decks[it] ?: emptyList()).isNotEmpty() }
        is DropProgressChore -> state.ck!!.progressHands[chore.seat].size > 4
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
        val ck = state.ck!!
        val live = chores.filter { viable(state, it) }
        // New chores go ahead of older ones and keep their own order, so the most recent
        // interruption resolves first.
        return if (live.isEmpty()) state else state.copy(ck = ck.copy(chores = live + ck.chores))
    }

    /**
     * Park the current phase and run [chores] before it resumes. [back] overrides that return point.
     */
    private fun enqueue(state: CatanState, chores: List<Chore>, back: Back? = null): CatanState {
        val pushed = pushFront(state, chores)
        // pushFront returns the same instance when no chore is viable, so the phase is left alone
        // rather than entering CHORE with an empty queue.
        if (pushed === state) return state
        val ck = pushed.ck!!
        // The return point is replaced only when a back is given, so a nested interruption keeps
        // the outer one's return point.
        return pushed.copy(phase = CatanPhase.CHORE, ck = ck.copy(back = back ?: ck.back))
    }

    private fun pop(state: CatanState): CatanState {
        val ck = state.ck!!
        // On an empty queue drop(1) gives an empty list, so this never throws.
        return state.copy(ck = ck.copy(chores = ck.chores.drop(1)))
    }

    /** Pop the current chore and move on: to the next viable one, or back to the parked sub-phase. */
    private fun finishChore(state: CatanState): CatanState = finishAfterPop(pop(state))

    private fun finishAfterPop(state: CatanState): CatanState {
        val ck = state.ck!!
        // Re-check the rest of the queue against the new state, since the chore just finished may
        // have left later ones with nothing to do.
        val live = ck.chores.filter { viable(state, it) }
        val s = state.copy(ck = ck.copy(chores = live))
        return if (live.isNotEmpty()) s.copy(phase = CatanPhase.CHORE) else resume(s)
    }

    /** Return to whatever was interrupted. */
    private fun resume(state: CatanState): CatanState {
        val ck = state.ck!!
        return when (ck.back) {
            // After production the turn continues in the same way as a plain PLAYING return.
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
            // Only the chore at the head of the queue is active, so a discard is legal only for
            // that chore's seat.
            val chore = state.ck?.chores?.firstOrNull() as? DiscardChore
            state.phase == CatanPhase.CHORE && chore != null && chore.seat == seat &&
                    move.cards.size == minOf(chore.count, goodsCount(state, seat)) &&
                    holds(state, seat, move.cards)
        }
        is GiveGoods -> {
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
        // EndSmith simply finishes the current chore and moves on to the next.
        EndSmith -> finishChore(state)
        else -> throw IllegalArgumentException("Not a Cities & Knights move: $move")
    }

    // ===== Improvements (and so metropolis eligibility) =====

    private fun applyImprovement(state: CatanState, seat: Int, move: BuyImprovement): CatanState {
        val ck = state.ck!!
        // The cost is read before the level rises, so it is the price of the level being bought.
        val cost = improvementCost(state, seat, move.track)
        var s = adjust(state, seat, mapOf(Good.of((move.track.commodity)) to cost), -1)
        // A seat at level 0 builds level 1, which maps to the first name on the track's list.
        val level = improvement(state, seat, move.track) + 1
        s = s.copy(
            ck = s.ck!!.copy(
                improvements = ck.improvements.toMutableList().also {
                    // The map plus replaces this track's entry and leaves the seat's other tracks
                    // as they are.
                    it[seat] = it[seat] + (move.track to level)
                },
            ),
        )
        s = s.copy(
            log = s.log +
                    "Seat $seat builds the ${improvementName(move.track, level)} " +
                    "(${trackName(move.track)} level $level).",
        )
        // A new level may qualify the seat for a metropolis.
        return claimMetropolises(s, seat, backFor(state.phase))
    }

    /** The names of the improvements, by track and level. */
    fun improvementName(track: Track, level: Int): String {
        val names = when (track) {
            Track.TRADE -> listOf("Trading Post", "Market", "Guildhouse", "Bank", "Grand Bazaar")
            Track.POLITICS -> listOf("Town Hall", "Church", "Fortress", "Cathedral", "Palace")
            Track.SCIENCE -> listOf("Abbey", "Library", "Aqueduct", "Theatre", "University")
        }
        // Levels run from 1 to 5, and any other level throws IndexOutOfBoundsException.
        return names[level - 1]
    }

    fun trackName(track: Track): String = when (track) {
        Track.TRADE -> "trade"
        Track.POLITICS -> "politics"
        Track.SCIENCE -> "science"
    }

}
