package org.weldalor.games.game.catan

/**
 * The Cities & Knights rules of Catan: metropolises, knights, city walls and the trade in goods.
 */
internal class CatanCk {

    companion object {
        private val KNIGHT_COST = mapOf(Resource.SHEEP to 1, Resource.ORE to 1)
        private val ACTIVATE_COST = mapOf(Resource.SHEEP to 1)
        private val WALL_COST = mapOf(Resource.BRICK to 2)
    }

    // --- Metropoles ------------------------------------------------------------------------

    /** Awards `seat` each metropolis it is now due. With one plain city the metropolis goes there,
     *  with several the seat is asked to choose one, and with none nothing happens. */
    private fun claimMetropolises(state: CatanState, seat: Int, back: Back): CatanState {
        // Fails fast when the game has no Cities & Knights state; every step below relies on it.
        state.ck!!
        var s = state
        for (track in Track.entries) {
            val level = improvement(s, seat, track)
            val holder = s.ck!!.metropolises[track]
            // A free metropolis needs level 4. Taking one from another seat needs level 5 while
            // the holder is still below 5. A seat never re-claims its own.
            val due = level >= 4 && when {
                holder == null -> true
                holder.seat == seat -> false
                else -> level >= 5 && improvement(s, holder.seat, track) < 5
            }
            if (!due) continue
            val plain = plainCities(s, seat)
            // With no plain city the metropolis stays where it is, even though it is due.
            when (plain.size) {
                0 -> {}
                1 -> s = placeMetropolis(s, seat, track, plain[0])
                else -> s = enqueue(s, listOf(MetropolisChore(seat, track)), back)
            }
        }
        return s
    }

    private fun placeMetropolis(state: CatanState, seat: Int, track: Track, vertex: Int): CatanState {
        val ck = state.ck!!
        val from = ck.metropolises[track]
        // Empty when the metropolis was unowned, so the log line only names a previous holder.
        val took = if (from == null || from.seat == seat) "" else " It is taken from seat ${from.seat}."
        return state.copy(
            ck = ck.copy(metropolises = ck.metropolises + (track to MetropolisAt(seat, vertex))),
            log = state.log + "Seat $seat raises the ${trackName(track)} metropolis.$took",
        )
    }

    private fun applyPlaceMetropolis(state: CatanState, seat: Int, move: PlaceMetropolis): CatanState {
        // Throws unless the front chore is a MetropolisChore.
        val task = state.ck!!.chores.first() as MetropolisChore
        return finishChore(placeMetropolis(state, seat, task.track, move.vertex))
    }

    /** Claims whatever metropolis `seat` is due once it has built a city. */
    fun afterCityBuilt(state: CatanState, seat: Int): CatanState = claimMetropolises(state, seat, backFor(state.phase))

    // --- Knights ---------------------------------------------------------------------------

    private fun withKnights(state: CatanState, knights: List<Knight>): CatanState =
        state.copy(ck = state.ck!!.copy(knights = knights))

    private fun applyHire(state: CatanState, seat: Int, move: HireKnight): CatanState {
        val s = pay(state, seat, KNIGHT_COST)
        val hired = withKnights(s, s.ck!!.knights + Knight(move.vertex, seat, level = 1))
        return hired.copy(log = hired.log + "Seat $seat hires a knight at ${move.vertex}.")
    }

    private fun applyActivate(state: CatanState, seat: Int, move: ActivateKnight): CatanState {
        val s = pay(state, seat, ACTIVATE_COST)
        val knights = s.ck!!.knights.map { k ->
            if (k.vertex == move.vertex) k.copy(awake = true, activatedTurn = state.turnNumber) else k
        }
        val woke = withKnights(s, knights)
        return woke.copy(log = woke.log + "Seat $seat activates the knight at ${move.vertex}.")
    }

    private fun applyPromote(state: CatanState, seat: Int, move: PromoteKnight): CatanState {
        // During a chore the promotion is a free SmithChore step, not a purchase.
        val free = state.phase == CatanPhase.CHORE
        var s = if (free) state else pay(state, seat, KNIGHT_COST)
        val knights = s.ck!!.knights.map { k ->
            if (k.vertex == move.vertex) k.copy(level = k.level + 1, promotedTurn = state.turnNumber) else k
        }
        s = withKnights(s, knights)
        s = s.copy(log = s.log + "Seat $seat promotes the knight at ${move.vertex}.")
        if (!free) return s
        val task = s.ck!!.chores.first() as SmithChore
        val left = task.left - 1
        val queue = s.ck!!.chores.toMutableList()
        queue[0] = task.copy(left = left)
        s = s.copy(ck = s.ck!!.copy(chores = queue))
        // The chore stays open while promotions remain and one is still possible. For example,
        // left 2 becomes 1 and the chore stays if viable; at 0 it finishes.
        return if (left > 0 && viable(s, queue[0])) s else finishChore(s)
    }

    private fun applyMoveKnight(state: CatanState, seat: Int, move: MoveKnight): CatanState {
        val ck = state.ck!!
        // Throws if no knight stands at `from`.
        val mover = knightAt(state, move.from)!!
        // What is standing at the destination, if anything: the knight drives it away.
        val victim = knightAt(state, move.to)
        val back = backFor(state.phase)
        // A moved knight is spent and must be activated again.
        val moved = mover.copy(vertex = move.to, awake = false)
        // Drops both the mover's old entry and any victim. From here the victim lives only in the
        // RelocateChore.
        val others = ck.knights.filter { it.vertex != move.from && it.vertex != move.to }
        var s = state.copy(ck = ck.copy(knights = others + moved))
        if (victim == null) return s.copy(log = s.log + "Seat $seat moves a knight from ${move.from} to ${move.to}.")
        s = s.copy(log = s.log + "Seat $seat's knight drives seat ${victim.owner}'s from ${move.to}.")
        val queued = enqueue(s, listOf(RelocateChore(victim.owner, victim)), back)
        // The victim was already removed from `knights`, so if the queue comes back empty it is
        // gone for good.
        return if (queued.ck!!.chores.isNotEmpty()) queued else queued.copy(
            log = queued.log + "Seat ${victim.owner}'s knight has nowhere to go and is lost.",
        )
    }

    private fun applyRelocate(state: CatanState, seat: Int, move: RelocateKnight): CatanState {
        val task = state.ck!!.chores.first() as RelocateChore
        // The driven knight keeps its level and awake state and changes only its vertex.
        val knight = task.knight.copy(vertex = move.to)
        var s = withKnights(state, state.ck!!.knights + knight)
        s = s.copy(log = s.log + "Seat $seat moves the driven knight to ${move.to}.")
        return finishChore(s)
    }

    private fun applyChase(state: CatanState, seat: Int, move: ChaseRobber): CatanState {
        val ck = state.ck!!
        val knights = ck.knights.map { k ->
            if (k.vertex == move.vertex) k.copy(awake = false) else k
        }
        // Saves the phase to return to once the robber step is done.
        val s = state.copy(
            phase = CatanPhase.ROBBER,
            ck = ck.copy(knights = knights, back = backFor(state.phase)),
        )
        return s.copy(log = s.log + "Seat $seat's knight chases off the robber.")
    }

    private fun applyWall(state: CatanState, seat: Int, vertex: Int, free: Boolean): CatanState {
        val s = if (free) state else pay(state, seat, WALL_COST)
        val ck = s.ck!!
        val walled = s.copy(ck = ck.copy(walls = ck.walls + vertex))
        return walled.copy(log = walled.log + "Seat $seat raises a wall around the city at $vertex.")
    }

    // --- The merchant ----------------------------------------------------------------------

    private fun applyBankTrade(state: CatanState, seat: Int, move: GoodsBankTrade): CatanState {
        val ratio = bankRatio(state, seat, move.give)
        // Pays `ratio` cards of one good for a single card of another. At 2:1, two cards of `give`
        // buy one of `get`.
        var s = adjust(state, seat, mapOf(move.give to ratio), -1)
        s = adjust(s, seat, mapOf(move.get to 1), +1)
        // Only the 4:1 rate is logged as a plain bank trade.
        val via = if (ratio == 4) "the bank" else "a $ratio:1 rate"
        return s.copy(log = s.log + "Seat $seat trades $ratio ${good(move.give)} for a ${good(move.get)} via $via.")
    }

    private fun applyOfferGoods(state: CatanState, seat: Int, move: OfferGoods): CatanState {
        val audience = if (move.to == null) "the table" else "seat ${move.to}"
        var s = state.copy(
            log = state.log +
                "Seat $seat offers ${describe(move.give)} for ${describe(move.get)} to $audience.",
        )
        val offer = GoodsOffer(seat, move.to, move.give, move.get)
        val first = nextAsker(s, offer, seat)
        if (first == null) {
            // Nobody has any cards to trade *with*: the offer dies still-born.
            s = s.copy(log = s.log + "Nobody has any cards to trade.")
        } else {
            s = s.copy(phase = CatanPhase.TRADE_PENDING, ck = s.ck!!.copy(pending = offer.copy(asking = first)))
        }
        return s
    }

    /** The next seat after `after` to be asked about `offer`, or null when there is none. */
    private fun nextAsker(state: CatanState, offer: GoodsOffer, after: Int): Int? {
        // A directed offer asks its target once, straight after the offerer, and then no one else.
        offer.to?.let { return if (after == offer.by) offer.to else null }
        // Walks the table from the seat after `after`, skipping seats with no goods, and stops on
        // reaching the offerer. For example, with 4 seats, by 1 and after 1, it tries 2, 3, 0.
        var s = (after + 1) % state.playerCount
        while (s != offer.by) {
            if (goodsCount(state, s) > 0) return s
            s = (s + 1) % state.playerCount
        }
        return null
    }

    private fun advanceOffer(state: CatanState, offer: GoodsOffer, after: Int, said: String): CatanState {
        val next = nextAsker(state, offer, after)
        val log = state.log + said
        if (next != null) {
            return state.copy(log = log, ck = state.ck!!.copy(pending = offer.copy(asking = next)))
        }
        if (offer.counters.isNotEmpty()) {
            return state.copy(
                phase = CatanPhase.TRADE_COUNTERS, log = log,
                ck = state.ck!!.copy(pending = offer.copy(asking = -1)),
            )
        }
        return state.copy(
            phase = CatanPhase.PLAYING,
            log = log + "Nobody takes the offer.",
            ck = state.ck!!.copy(pending = null),
        )
    }
}
