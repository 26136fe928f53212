package org.weldalor.games.game.catan

import kotlin.random.Random
import kotlinx.serialization.Serializable

/** The island's fixed geometry. Everything is derived once, from axial coordinates. */
object CatanBoard {

    /** The 19 island hexes (a radius-2 region), in a canonical order every lookup relies on. */
    val HEXES: List<HexCoord> = buildList {
        // Loop order (r outer, q inner) fixes each hex's index. Changing it renumbers every hex,
        // vertex and edge, and changes the indices stored in Generated.
        for (r in -2..2) for (q in -2..2) {
            if (hexDistance(q, r, 0, 0) <= 2) add(HexCoord(q, r))
        }
    }
    val HEX_COUNT = HEXES.size

    val hexIndex: Map<HexCoord, Int> = HEXES.withIndex().associate { (i, h) -> h to i }

    // --- vertex construction: pointy-top corners on a doubled-coordinate grid --------------------

    // Corner offsets of a pointy-top hex in the doubled grid, going round the hex:
    private val CORNER_OFFSETS = listOf(0 to 2, 1 to 1, 1 to -1, 0 to -2, -1 to -1, -1 to 1)

    // Offset to the hex across edge e (e joins corners e and e+1).
    private val NEIGHBOR_STEPS = listOf(0 to 1, 1 to 0, 1 to -1, 0 to -1, -1 to 0, -1 to 1)

    // The six corner hexes of the island (radius 2); no two of them are adjacent.
    private val CORNER_HEXES = listOf(
        HexCoord(2, 0), HexCoord(0, 2), HexCoord(-2, 2),
        HexCoord(-2, 0), HexCoord(0, -2), HexCoord(2, -2),
    )

    val VERTEX_POS: List<Pair<Int, Int>>
    val VERTEX_COUNT: Int

    /** The six vertex ids of each hex, in corner order. */
    val HEX_CORNERS: List<List<Int>>

    /** Each edge joins its two endpoint vertex ids. */
    val EDGE_VERTICES: List<Pair<Int, Int>>
    val EDGE_COUNT: Int

    val VERTEX_EDGES: List<List<Int>>
    val VERTEX_HEXES: List<List<Int>>
    val EDGE_HEXES: List<List<Int>>
    val VERTEX_NEIGHBORS: List<List<Int>>
    val EDGE_NEIGHBORS: List<List<Int>>
    val HEX_NEIGHBORS: List<List<Int>>

    /** Outer edges (belonging to exactly one hex), sorted by angle around the coast. */
    val COASTAL: List<Int>

    /** Nine harbour edges along the coast. */
    val PORT_POSITIONS: List<Int>

    /**
     * Object initialisers run in textual order, so this block may use HEXES, hexIndex and the
     * offset tables above it. DEALT_TERRAIN and the other deal lists come later and must stay out
     * of this block.
     */
    init {
        val vertexIds = mutableMapOf<Pair<Int, Int>, Int>()
        val pos = mutableListOf<Pair<Int, Int>>()
        val hexCorners: List<List<Int>> = HEXES.map { h ->
            val cx = 2 * h.q + h.r
            val cy = 3 * h.r
            CORNER_OFFSETS.map { (dx, dy) ->
                val p = cx + dx to cy + dy
                // Ids are handed out in first-seen order, so a shared corner keeps the id from the
                // earlier hex.
                vertexIds.getOrPut(p) {
                    pos.add(p)
                    pos.size - 1
                }
            }
        }
        VERTEX_POS = pos
        VERTEX_COUNT = pos.size
        HEX_CORNERS = hexCorners

        val edgeIds = mutableMapOf<Pair<Int, Int>, Int>()
        val edgeEnds = mutableListOf<Pair<Int, Int>>()
        // The key is ordered (min, max) so both hexes on an edge reach the same id whichever way
        // round they walk it.
        val edgeAt: (Int, Int) -> Int = { a, b ->
            val key = minOf(a, b) to maxOf(a, b)
            edgeIds.getOrPut(key) {
                edgeEnds.add(key)
                edgeEnds.size - 1
            }
        }
        for (corners in HEX_CORNERS) {
            for (i in 0 until 6) edgeAt(corners[i], corners[(i + 1) % 6])
        }
        EDGE_VERTICES = edgeEnds
        EDGE_COUNT = edgeEnds.size

        val vEdges = MutableList(VERTEX_COUNT) { mutableListOf<Int>() }
        val vHexes = MutableList(VERTEX_COUNT) { mutableSetOf<Int>() }
        val eHexes = MutableList(EDGE_COUNT) { mutableSetOf<Int>() }
        for (h in HEXES.indices) {
            val corners = HEX_CORNERS[h]
            corners.forEach { vHexes[it].add(h) }
            for (i in 0 until 6) {
                val key = minOf(corners[i], corners[(i + 1) % 6]) to maxOf(corners[i], corners[(i + 1) % 6])
                val e = edgeIds.getValue(key)
                eHexes[e].add(h)
                vEdges[corners[i]].add(e)
                vEdges[corners[(i + 1) % 6]].add(e)
            }
        }
        // Each edge is reached once from every hex that holds it, so an inner edge appears twice
        // here.
        VERTEX_EDGES = vEdges.map { it.distinct() }
        VERTEX_HEXES = vHexes.map { it.sorted() }
        EDGE_HEXES = eHexes.map { it.sorted() }

        VERTEX_NEIGHBORS = (0 until VERTEX_COUNT).map { v ->
            VERTEX_EDGES[v].map { otherEnd(it, v) }.distinct().sorted()
        }
        EDGE_NEIGHBORS = (0 until EDGE_COUNT).map { e ->
            val (a, b) = EDGE_VERTICES[e]
            (VERTEX_EDGES[a] + VERTEX_EDGES[b]).distinct().filter { it != e }.sorted()
        }
        HEX_NEIGHBORS = HEXES.map { h ->
            NEIGHBOR_STEPS.mapNotNull { (dq, dr) -> hexIndex[HexCoord(h.q + dq, h.r + dr)] }
        }

        // The island's centre sits at the origin of the doubled grid, so atan2 of an edge midpoint
        // orders the coast going round it.
        COASTAL = EDGE_HEXES.withIndex().filter { it.value.size == 1 }.map { it.index }
            .sortedBy { angleOf(midpoint(it)) }

        // The coast has 30 edges; nine harbours fall at these gaps along it.
        val gaps = listOf(3, 4, 3, 3, 4, 3, 3, 4, 3)
        var at = 0
        // The gaps sum to 30, giving coast positions 0, 3, 7, 10, 13, 17, 20, 23 and 27. The
        // checks below reject any change that collapses two of them.
        PORT_POSITIONS = gaps.map { step -> COASTAL[at % COASTAL.size].also { at += step } }.distinct()

        // These checks run when the object first loads, so a geometry change that breaks the
        // counts fails right away.
        check(HEX_COUNT == 19) { "A Catan island has 19 hexes, found $HEX_COUNT" }
        check(VERTEX_COUNT == 54) { "A Catan island has 54 vertices, found $VERTEX_COUNT" }
        check(EDGE_COUNT == 72) { "A Catan island has 72 edges, found $EDGE_COUNT" }
        check(COASTAL.size == 30) { "The coast has 30 edges, found ${COASTAL.size}" }
        check(PORT_POSITIONS.size == 9) { "Nine harbours, found ${PORT_POSITIONS.size}" }
        check(PORT_POSITIONS.all { EDGE_HEXES[it].size == 1 }) { "Harbours must be coastal" }
    }

    /** The far end of [edge] from [vertex]. */
    fun otherEnd(edge: Int, vertex: Int): Int {
        val (a, b) = EDGE_VERTICES[edge]
        return if (vertex == a) b else a
    }

    /** Centre of a hex, in the doubled grid. */
    fun hexCenter(h: Int): Pair<Int, Int> {
        val c = HEXES[h]
        return 2 * c.q + c.r to 3 * c.r
    }

    // --- geometry queries ------------------------------------------------------------------------

    fun hexesAdjacent(a: Int, b: Int): Boolean = b in HEX_NEIGHBORS[a]

    fun hexDistance(q1: Int, r1: Int, q2: Int, r2: Int): Int {
        val dq = q1 - q2
        val dr = r1 - r2
        // This is cube distance with s = -q - r. For example, (2,-2) to (0,0) is max(2, 2, 0) = 2.
        return maxOf(kotlin.math.abs(dq), kotlin.math.abs(dr), kotlin.math.abs(dq + dr))
    }

    /** Dice probability of a number token, in 36ths. */
    fun numberOdds(number: Int): Int = 6 - kotlin.math.abs(7 - number)

    private fun midpoint(edge: Int): Pair<Double, Double> {
        val (a, b) = EDGE_VERTICES[edge]
        val pa = VERTEX_POS[a]
        val pb = VERTEX_POS[b]
        return (pa.first + pb.first) / 2.0 to (pa.second + pb.second) / 2.0
    }

    private fun angleOf(point: Pair<Double, Double>): Double =
        kotlin.math.atan2(point.second, point.first)

    // --- generation ------------------------------------------------------------------------------

    /**
     * One random island: every hex's terrain and number, the robber's start (the desert), and
     * the harbours.
     *
     * The generator is [Random], so the same seed always builds the same island.
     *
     * - The 18 land hexes take the standard mix: 4 lumber, 3 brick, 4 wool, 4 grain, 3 ore.
     * - Six/eight numbers are kept apart (see [redNumbersApart]).
     * - Harbour types are shuffled over the fixed harbour edges: five 2:1, four 3:1.
     */
    fun generate(seed: Long): Generated {
        val rng = Random(seed)

        // The calls on rng happen in a fixed order. Reordering them changes the island a given
        // seed builds.
        val terrain = DEALT_TERRAIN.shuffled(rng)
        // DEALT_TERRAIN holds exactly one desert, so this is never -1.
        val robberHex = terrain.indexOf(Terrain.DESERT)

        val numbers = IntArray(HEX_COUNT)
        val landHexes = (0 until HEX_COUNT).filter { it != robberHex }

        val reds = redNumbersApart(landHexes, rng)
        DEALT_RED.forEachIndexed { i, number -> numbers[reds[i]] = number }
        val others = landHexes.filterNot { it in reds }.shuffled(rng)
        // 18 land hexes minus 4 red hexes leave 14, which is the size of DEALT_OTHER.
        DEALT_OTHER.forEachIndexed { i, number -> numbers[others[i]] = number }
        // The desert keeps number 0: it produces nothing, and the robber sits on it.

        val harbours = listOf(
            Resource.LUMBER, Resource.BRICK, Resource.WOOL, Resource.GRAIN, Resource.ORE,
        ) + MutableList(4) { null as Resource? }
        // There are nine types, one for each entry of PORT_POSITIONS.
        val types = harbours.shuffled(rng)
        val ports = PORT_POSITIONS.mapIndexed { i, edge ->
            val t = types[i]
            if (t == null) Port(edge, null, 3) else Port(edge, t, 2)
        }

        return Generated(
            terrains = terrain,
            numbers = numbers.toList(),
            robber = robberHex,
            ports = ports,
        )
    }

    /**
     * The four hexes that get 6/6/8/8, pairwise non-adjacent so no two red tokens sit on
     * neighbouring hexes. After [RED_ATTEMPTS] random tries it falls back to the corner hexes.
     */
    private fun redNumbersApart(land: List<Int>, rng: Random): List<Int> {
        repeat(RED_ATTEMPTS) {
            val pick = land.shuffled(rng).take(4)
            // This compares all six pairs of the four picks.
            val ok = pick.withIndex().all { (i, a) -> pick.drop(i + 1).none { hexesAdjacent(a, it) } }
            if (ok) return pick
        }
        // The corner hexes are pairwise non-adjacent.
        val corners = CORNER_HEXES.mapNotNull { hexIndex[it] }.filter { it in land }
        // The desert can take at most one of the six corner hexes, so at least five remain and
        // four are always returned.
        return corners.shuffled(rng).take(4)
    }

    /** A generated island: per-hex terrain and number tokens, the robber's hex, and the harbours. */
    @Serializable
    data class Generated(
        val terrains: List<Terrain>,
        val numbers: List<Int>,
        val robber: Int,
        val ports: List<Port>,
    )

    private const val RED_ATTEMPTS = 60

    private val DEALT_TERRAIN: List<Terrain> =
        List(4) { Terrain.FOREST } + List(4) { Terrain.PASTURE } + List(4) { Terrain.FIELDS } +
            List(3) { Terrain.HILLS } + List(3) { Terrain.MOUNTAINS } + listOf(Terrain.DESERT)

    private val DEALT_RED: List<Int> = listOf(6, 6, 8, 8)

    private val DEALT_OTHER: List<Int> = listOf(2, 3, 3, 4, 4, 5, 5, 9, 9, 10, 10, 11, 11, 12)
}
