package org.weldalor.games.game.catan

// This file is an excerpt of the object CatanCk. It holds the private helpers that work out
// which goods can be handed over, which hexes and roads qualify, and which moves a pending
// chore offers. The members used here but declared elsewhere in the object are:
//   fun goodsCount(state: CatanState, seat: Int): Int
//   fun goodsList(state: CatanState, seat: Int): List<Good>
//   fun knightsOf(state: CatanState, seat: Int): List<Knight>
//   private fun plainCities(state: CatanState, seat: Int): List<Int>
//   private fun knightSpots(state: CatanState, seat: Int): List<Int>
//   private fun refuges(state: CatanState, knight: Knight): List<Int>
object CatanCk {

    // ===== Move generation ================================================

    // local helpers -------------------------------------------------------

    private fun commodityCount(s: CatanState, seat: Int): Int {
        val co = s.ck!!.commodities[seat]
        return co.values.sum()
    }

    /** The ways to hand over up to two goods from [hand]: a single good when
        only one is held, otherwise every pair, including two of one kind. */
    private fun takeTwo(hand: Map<Good, Int>): List<List<Good>> {
        // With nothing held, need is 0 and the list of kinds is empty, so no plays come back. For
        // a hand of two of one good and one of another, the plays are [a, a] and [a, b].
        val need = minOf(2, hand.values.sum())
        val kinds = Good.entries.filter { (hand[it] ?: 0) > 0 }
        val plays = mutableListOf<List<Good>>()
        if (need == 1) {
            for (k in kinds) plays.add(listOf(k))
        } else {
            for ((i, a) in kinds.withIndex()) {
                if ((hand[a] ?: 0) >= 2) plays.add(listOf(a, a))   // two of a kind
                // Only later kinds are paired with a, so each mixed pair appears once and in
                // Good.entries order.
                for (b in kinds.drop(i + 1)) plays.add(listOf(a, b))
            }
        }
        return plays
    }

    private fun hexesNextTo(state: CatanState, seat: Int, terrain: Terrain): List<Int> =
        (0 until CatanBoard.HEX_COUNT).filter { h ->
            state.terrains[h] == terrain &&
                CatanBoard.HEX_CORNERS[h].any { state.buildings[it]?.owner == seat }
        }

    /**
     * A road is open when at least one end has no building, no knight and no other road on it.
     */
    private fun openRoads(state: CatanState): List<Int> =
        (0 until CatanBoard.EDGE_COUNT).filter { e ->
            state.roads[e] != -1 && run {
                val (a, b) = CatanBoard.EDGE_VERTICES[e]
                listOf(a, b).any { v ->
                    state.buildings[v] == null && knightAt(state, v) == null &&
                        CatanBoard.VERTEX_EDGES[v].none { it != e && state.roads[it] != -1 }
                }
            }
        }

    // move generation -----------------------------------------------------

    private fun choreMoves(state: CatanState, seat: Int): List<CatanMove> {
        val ck = state.ck!!
        // Only the chore at the head of the queue yields moves; an empty queue yields none.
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
                for (k in knightsOf(state, seat)) if (promotable(state, k)) add(PromoteKnight(k.vertex))
                // EndSmith is always offered, so the chore can finish even when no knight can be
                // promoted.
                add(EndSmith)
            }
            is DiscardChore -> {
                // a single move: the first goods of the hand, as many as asked or held.
                val hand = goodsList(state, seat).take(minOf(chore.count, goodsCount(state, seat)))
                // When fewer goods are held than asked, the discard holds the whole hand.
                listOf(DiscardGoods(hand))
            }
            is GiveChore -> {
                val eligible = giveable(state, seat, chore)
                // a single move: the first eligible goods, as many as asked or held.
                listOf(GiveGoods(eligible.take(minOf(chore.count, eligible.size))))
            }
        }
    }

    private fun giveable(state: CatanState, seat: Int, chore: GiveChore): List<Good> {
        var all = goodsList(state, seat)
        // Goods filtered out here are never offered, even when the chore asks for more than
        // remain.
        if (chore.commoditiesOnly) all = all.filter { it.isCommodity() }
        return all
    }

}
