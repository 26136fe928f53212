package org.weldalor.games.ui.game.catan

/**
 * The places the current decision lets the player touch on the board: vertices, edges, hexes and
 * knights.
 */
data class BoardTargets(
    val vertices: Set<Int> = emptySet(),
    val edges: Set<Int> = emptySet(),
    val hexes: Set<Int> = emptySet(),
    /** Vertices holding a knight that may be tapped. */
    val knights: Set<Int> = emptySet(),
    /** Vertices holding an idle knight that may be tapped. */
    val idleKnights: Set<Int> = emptySet(),
) {
    /**
     * True only when all five sets are empty, so a lone knight or idle-knight target still counts
     * as something to tap.
     */
    val isEmpty: Boolean
        get() = vertices.isEmpty() && edges.isEmpty() && hexes.isEmpty() && knights.isEmpty() && idleKnights.isEmpty()

    /** Every corner that may be tapped: a free vertex target, or one where a knight stands. */
    val tappableVertices: Set<Int>
        get() = vertices + knights + idleKnights
}
