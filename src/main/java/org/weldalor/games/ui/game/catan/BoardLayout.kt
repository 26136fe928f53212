package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.CatanBoard
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

/**
 * The pixel geometry of one [CatanBoard]: a hex's centre, a vertex, an edge, a port's meeting point
 * with the sea - and, the other way round, which of them a tap at a spot on the screen means.
 *
 * Everything is derived from [radius], the hex size. Hit testing is a nearest-neighbour search within
 * a given reach rather than exact shapes.
 */
class BoardLayout(
    val width: Float,
    val height: Float,
    val radius: Float,
) {
    private val centreX = width / 2f
    private val centreY = height / 2f

    /** One lattice step east, and one step north. */
    private val unitX = radius * 1.7320508f / 2f
    /**
     * Half a radius per north step, while an east step is radius times √3/2, e.g. 34.64 px for
     * radius 40.
     */
    private val unitY = radius / 2f

    /**
     * Lattice y grows north but screen y grows down, hence the minus. With radius 40, lattice (2,
     * 1) lands 69.3 px right of and 20 px above the centre.
     */
    fun point(latticeX: Int, latticeY: Int): Pt =
        Pt(centreX + latticeX * unitX, centreY - latticeY * unitY)

    fun hexCenter(hex: Int): Pt {
        val (lx, ly) = CatanBoard.hexCenter(hex)
        return point(lx, ly)
    }

    fun vertex(vertex: Int): Pt {
        val (lx, ly) = CatanBoard.VERTEX_POS[vertex]
        return point(lx, ly)
    }

    fun hexCorners(hex: Int): List<Pt> = CatanBoard.HEX_CORNERS[hex].map { vertex(it) }

    fun edgeEnds(edge: Int): Pair<Pt, Pt> {
        val (a, b) = CatanBoard.EDGE_VERTICES[edge]
        return vertex(a) to vertex(b)
    }

    fun edgeMidpoint(edge: Int): Pt {
        val (a, b) = edgeEnds(edge)
        return Pt((a.x + b.x) / 2f, (a.y + b.y) / 2f)
    }

    /** Where a port's dock hangs: the edge's midpoint, pushed one radius away from the board centre. */
    fun portAnchor(edge: Int): Pt {
        val mid = edgeMidpoint(edge)
        val outX = mid.x - centreX
        val outY = mid.y - centreY
        // At least 1 px, so a midpoint lying on the board centre cannot divide by zero.
        val length = sqrt(outX * outX + outY * outY).coerceAtLeast(1f)
        return Pt(mid.x + outX / length * radius * PORT_OFFSET, mid.y + outY / length * radius * PORT_OFFSET)
    }

    /** Nearest vertex within [reach] px of [at], or null if none is that close. */
    fun nearestVertex(at: Pt, reach: Float, among: Collection<Int>): Int? =
        nearest(at, reach, among) { vertex(it) }

    fun nearestEdge(at: Pt, reach: Float, among: Collection<Int>): Int? =
        nearest(at, reach, among) { edgeMidpoint(it) }

    fun nearestHex(at: Pt, reach: Float, among: Collection<Int>): Int? =
        nearest(at, reach, among) { hexCenter(it) }

    private fun nearest(
        at: Pt,
        reach: Float,
        among: Collection<Int>,
        position: (Int) -> Pt,
    ): Int? {
        var best: Int? = null
        // Squared distances avoid a square root; starting at reach squared drops anything farther
        // than reach, and an empty among gives null.
        var bestDistance = reach * reach
        for (candidate in among) {
            val p = position(candidate)
            val dx = p.x - at.x
            val dy = p.y - at.y
            val d = dx * dx + dy * dy
            // With <=, a tie goes to the later candidate in iteration order.
            if (d <= bestDistance) {
                bestDistance = d
                best = candidate
            }
        }
        return best
    }
}
