package org.weldalor.games.game.catan

import kotlin.random.Random

object CatanCk {

    val KNIGHT_COST = mapOf(Resource.ORE to 1, Resource.WOOL to 1)
    val ACTIVATE_COST = mapOf(Resource.GRAIN to 1)
    val WALL_COST = mapOf(Resource.BRICK to 2)
    val MEDICINE_COST = mapOf(Resource.GRAIN to 1, Resource.ORE to 2)

    val INVENTOR_NUMBERS = setOf(3, 4, 5, 9, 10, 11)

    /**
     * Lists ordered pairs, so (1,2) and (2,1) are separate rolls and each pair is one of 36
     * equally likely outcomes.
     */
    private val DICE_PAIRS: List<List<Int>> =
        (1..6).flatMap { y -> (1..6).map { r -> listOf(y, r) } }   // all 36 rolls

    /**
     * Shuffling is deterministic for a given seed. Each track's deck gets its own Random seeded
     * with seed + 2 + track ordinal.
     */
    fun initial(options: CatanOptions, seed: Long): CkState {
        val n = options.playerCount
        var nid = 0
        // One shuffled progress deck per track; card ids run across all decks.
        val decks = Track.values().associateWith { tr ->
            ProgressType.values().filter { it.track == tr }
                .flatMap { t -> List(t.copies) { t } }
                .map { ProgressCard(nid++, it) }
                .shuffled(Random(seed + 2 + tr.ordinal))
        }
        return CkState(
            commodities = List(n) { Commodity.values().associateWith { 0 } },
            improv = List(n) { Track.values().associateWith { 0 } },
            decks = decks,
            hands = List(n) { emptyList() },
            bonusVP = List(n) { 0 },
            wallVertexMax = List(n) { 0 },
            metropolises = List(n) { 0 },
        )
    }

    fun goodsOf(state: CatanState, seat: Int): Map<Good, Int> {
        // Every helper here requires the Cities & Knights state to be present and throws
        // otherwise.
        val ck = state.ck!!
        val ckRes = ck.commodities[seat]
        return Good.values().associateWith { g ->
            g.resource?.let { state.resources[seat][it] } ?: g.commodity?.let { ckRes[it] } ?: 0
        }
    }

    fun goodsCount(state: CatanState, seat: Int): Int = goodsOf(state, seat).values.sum()

    fun goodsList(state: CatanState, seat: Int): List<Good> =
        goodsOf(state, seat).flatMap { (g, n) -> List(n) { g } }

    fun holds(state: CatanState, seat: Int, cards: List<Good>): Boolean {
        val have = goodsOf(state, seat)
        // Duplicates count. Passing [ORE, ORE] requires the seat to hold at least 2 ore.
        return countGoods(cards).all { (g, n) -> (have[g] ?: 0) >= n }
    }

    fun countGoods(cards: List<Good>): Map<Good, Int> = cards.groupingBy { it }.eachCount()

    /** Supply of a Good: Resource via bankSupply,
     * Commodity: 12 per type minus what all seats hold. */
    fun supply(state: CatanState, good: Good): Int {
        good.resource?.let { return CatanRules.bankSupply(state, it) }
        val c = good.commodity!!
        val ck = state.ck!!
        // Commodities have a fixed pool of 12 per type, so supply is whatever no seat holds. For
        // example, seats holding 3 and 4 coin leave 5.
        return 12 - ck.commodities.sumOf { it[c] ?: 0 }
    }

    /** sign = +1 increases the seat's goods (receipt), -1 decreases (payment/discard). Returns the updated state. */
    fun adjust(state: CatanState, seat: Int, delta: Map<Good, Int>, sign: Int): CatanState {
        val ck = state.ck!!
        val res = state.resources[seat].toMutableMap()
        val ckRes = ck.commodities[seat].toMutableMap()
        // The signed amount is added as is, for example n = 2 with sign -1 subtracts 2. No floor
        // is applied here.
        delta.forEach { (g, n) ->
            g.resource?.let { res[it] = (res[it] ?: 0) + sign * n }
            g.commodity?.let { ckRes[it] = (ckRes[it] ?: 0) + sign * n }
        }
        return state.copy(
            resources = state.resources.toMutableList().also { it[seat] = res },
            ck = ck.copy(commodities = ck.commodities.toMutableList().also { it[seat] = ckRes })
        )
    }

    private fun give(state: CatanState, from: Int, to: Int, cards: List<Good>): CatanState {
        val dlt = countGoods(cards)
        return adjust(adjust(state, from, dlt, -1), to, dlt, +1)
    }

    private fun costGoods(cost: Map<Resource, Int>): Map<Good, Int> =
        cost.mapKeys { (r, _) -> Good.of(r) }

    private fun pay(state: CatanState, seat: Int, cost: Map<Resource, Int>): CatanState =
        adjust(state, seat, costGoods(cost), -1)

    private fun affordable(state: CatanState, seat: Int, cost: Map<Resource, Int>): Boolean =
        CatanRules.affordable(state, seat, cost)

    fun commodityOf(terrain: Terrain): Commodity? =
        when (terrain) {
            Terrain.FOREST -> Commodity.PAPER
            Terrain.PASTURE -> Commodity.CLOTH
            Terrain.MOUNTAINS -> Commodity.COIN
            else -> null
        }

    /**
     * Returns null when no knight stands on the vertex.
     */
    fun knightAt(state: CatanState, vertex: Int): Knight? = state.ck!!.knights.firstOrNull { it.vertex == vertex }

    fun knightsOf(state: CatanState, seat: Int): List<Knight> = state.ck!!.knights.filter { it.owner == seat }

    private fun levelCount(state: CatanState, seat: Int, level: Int): Int =
        state.ck!!.knights.count { it.owner == seat && it.level == level }

    /**
     * Only active knights count. Active levels 1 and 3 plus an inactive level 2 give strength 4.
     */
    fun strength(state: CatanState, seat: Int): Int =
        knightsOf(state, seat).filter { it.active }.sumOf { it.level }

}
