package org.weldalor.games.game.catan

object CatanCk {

    fun answerOffer(state: CatanState, seat: Int, accept: Boolean): CatanState {
        val offer = state.ck!!.goodsOffer!!
        if (!accept) {
            return advanceOffer(state, offer, seat, "Seat $seat declines the offer.")
        }
        // The offerer's give goes to the answering seat, and that seat pays the offer's get in
        // return.
        var s = give(state, offer.by, seat, offer.give)
        s = give(s, seat, offer.by, offer.get)
        return s.copy(phase = CatanPhase.PLAYING, ck = s.ck!!.copy(goodsOffer = null),
            log = s.log + "Seat $seat accepts — the cards cross the table.")
    }

    private fun applyCounterGoods(state: CatanState, seat: Int, move: CounterGoods): CatanState {
        val offer = state.ck!!.goodsOffer!!
        val counter = GoodsCounter(seat, move.give, move.get)
        return advanceOffer(state, offer.copy(counters = offer.counters + counter), seat,
            "Seat $seat counters: ${describe(move.give)} for ${describe(move.get)}.")
    }

    fun acceptCounter(state: CatanState, move: AcceptCounter): CatanState {
        val offer = state.ck!!.goodsOffer!!
        // Throws if this seat has no counter. If the seat countered more than once, its earliest
        // counter is the one used.
        val counter = offer.counters.first { it.by == move.seat }
        // The offerer sends what the counter asks for, and the countering seat sends what it
        // offered.
        var s = give(state, offer.by, counter.by, counter.get)
        s = give(s, counter.by, offer.by, counter.give)
        return s.copy(phase = CatanPhase.PLAYING, ck = s.ck!!.copy(goodsOffer = null),
            log = s.log + "Seat ${offer.by} takes seat ${counter.by}'s counter — the cards cross the table.")
    }

    fun dismissCounters(state: CatanState): CatanState =
        state.copy(phase = CatanPhase.PLAYING, ck = state.ck!!.copy(goodsOffer = null),
            log = state.log + "Seat ${state.turn} turns the counter-offers down.")

    private fun applyDiscard(state: CatanState, seat: Int, move: DiscardGoods): CatanState {
        val s = adjust(state, seat, countGoods(move.cards), -1)
        return finishChore(s.copy(log = s.log + "Seat $seat discards ${describe(move.cards)}."))
    }

    /** The receiver pays back in the chore's reward good, one per card given, as far as they hold it. */
    private fun applyGive(state: CatanState, seat: Int, move: GiveGoods): CatanState {
        val chore = state.ck!!.chores.first() as GiveChore
        var s = give(state, seat, chore.to, move.cards)
        var line = "Seat $seat gives ${describe(move.cards)} to seat ${chore.to}"
        val reward = chore.reward
        if (reward != null) {
            // Counted after the given cards have arrived, so cards of the reward good just handed
            // over can come straight back. Giving 3 cards to a receiver who now holds 2 of the
            // reward good returns 2.
            val owed = minOf(move.cards.size, goodsOf(s, chore.to)[reward] ?: 0)
            if (owed > 0) {
                val returned = List(owed) { reward }
                s = give(s, chore.to, seat, returned)
                line += " for ${describe(returned)}"
            }
        }
        return finishChore(s.copy(log = s.log + "$line."))
    }

    private fun applyPillageChoice(state: CatanState, seat: Int, move: PillageCity): CatanState =
        finishChore(pillage(state, seat, move.vertex))

    /** A pillaged city falls back to a settlement while the seat has fewer than five on the board, else it is razed. */
    private fun pillage(state: CatanState, seat: Int, vertex: Int): CatanState {
        val ck = state.ck!!
        // Settlements are counted before the city is replaced, so a seat already holding five
        // loses the vertex outright.
        val settlements = state.buildings.count { it == CatanBuilding(BuildingType.SETTLEMENT, seat) }
        val replacement = if (settlements < 5) CatanBuilding(BuildingType.SETTLEMENT, seat) else null
        val buildings = state.buildings.toMutableList().also { it[vertex] = replacement }
        val s = state.copy(buildings = buildings, ck = ck.copy(walls = ck.walls - vertex),
            log = state.log + "Seat $seat's city at $vertex is pillaged.")
        // Longest road is recomputed because the building at the vertex has changed.
        return CatanRules.refreshLongestRoad(s)
    }

    private fun applyPickDeck(state: CatanState, seat: Int, move: PickDeck): CatanState =
        finishAfterPop(drawProgress(pop(state), seat, move.track))

    /** The dropped card goes to the bottom of its track's deck. */
    private fun applyDrop(state: CatanState, seat: Int, move: DropProgress): CatanState {
        val ck = state.ck!!
        val card = ck.progressHands[seat].first { it.id == move.card }
        val hands = ck.progressHands.toMutableList().also {
            it[seat] = it[seat].filter { c -> c.id != move.card }
        }
        // Drawing takes from the front of the deck, so appending puts the card at the bottom.
        val decks = ck.decks + (card.kind.track to (ck.decks[card.kind.track].orEmpty() + card))
        // progressCounts is rebuilt from the hands so it always matches them.
        val s = state.copy(ck = ck.copy(decks = decks, progressHands = hands, progressCounts = hands.map { it.size }),
            log = state.log + "Seat $seat gives up a progress card.")
        return finishChore(s)
    }

    private fun applyAqueduct(state: CatanState, seat: Int, move: TakeAqueduct): CatanState {
        val s = adjust(state, seat, mapOf(Good.of(move.resource) to 1), 1)
        return finishChore(s.copy(log = s.log + "Seat $seat's aqueduct brings a ${good(Good.of(move.resource))}."))
    }

    /** The bidder may place the removed knight again at its level, or at level 1, while below two of that level. */
    private fun applyRemoveKnight(state: CatanState, seat: Int, move: RemoveKnight): CatanState {
        val ck = state.ck!!
        val chore = ck.chores.first() as RemoveKnightChore
        val gone = knightAt(state, move.vertex)!!
        var s = withKnights(state, ck.knights.filter { it.vertex != move.vertex })
        s = s.copy(log = s.log + "Seat $seat removes a knight, at seat ${chore.by}'s bidding.")
        val level = when {
            // Counted after the removed knight is gone, so it does not count against its own
            // level. A result of 0 means no free knight is placed.
            levelCount(s, chore.by, gone.level) < 2 -> gone.level
            levelCount(s, chore.by, 1) < 2 -> 1
            else -> 0
        }
        val placing = if (level > 0) listOf(PlaceKnightChore(chore.by, level, gone.active)) else emptyList()
        // The placement chore goes ahead of any chores still queued, so it is resolved next.
        return finishAfterPop(pushFront(pop(s), placing))
    }

    private fun applyPlaceKnight(state: CatanState, seat: Int, move: PlaceKnight): CatanState {
        val ck = state.ck!!
        val chore = ck.chores.first() as PlaceKnightChore
        // Only an active knight records the turn it was placed. An inactive one gets 0.
        val knight = Knight(move.vertex, seat, chore.level, chore.active, if (chore.active) state.turnNumber else 0)
        val placed = withKnights(state, ck.knights + knight)
        val s = placed.copy(log = placed.log + "Seat $seat places a free knight at ${move.vertex}.")
        return finishChore(s)
    }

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
        // The spy must then drop a card before any other queued chore, whatever its hand size.
        return finishAfterPop(pushFront(pop(s), listOf(DropProgressChore(seat))))
    }

    /** Cards that score at once are laid down for a point; others go to the hand, which must drop one above four. */
    private fun drawProgress(state: CatanState, seat: Int, track: Track): CatanState {
        val ck = state.ck!!
        val deck = ck.decks[track].orEmpty()
        // An empty deck draws nothing and adds no log line.
        if (deck.isEmpty()) return state
        val card = deck.first()
        val decks = ck.decks + (track to deck.drop(1))
        // A scoring card leaves the deck but never enters the hand or the hand counts.
        if (card.kind.scoresAtOnce) {
            val vp = ck.progressVp.toMutableList().also { it[seat] = it[seat] + 1 }
            return state.copy(ck = ck.copy(decks = decks, progressVp = vp),
                log = state.log + "Seat $seat draws and lays down ${progressName(card.kind)} — one point.")
        }
        val hands = ck.progressHands.toMutableList().also { it[seat] = it[seat] + card }
        var s = state.copy(ck = ck.copy(decks = decks, progressHands = hands, progressCounts = hands.map { it.size }),
            log = state.log + "Seat $seat draws a ${trackName(track)} progress card.")
        if (hands[seat].size > 4) {
            // Unlike the drop after spying, this drop is queued behind any pending chores.
            s = enqueue(s, listOf(DropProgressChore(seat)))
        }
        return s
    }
}
