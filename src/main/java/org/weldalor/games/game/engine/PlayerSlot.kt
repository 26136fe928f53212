package org.weldalor.games.game.engine

/** One seat at the table: who plays it, and the colour index it is drawn in. */
data class PlayerSlot(
    val seat: Int,
    val name: String,
    val kind: PlayerKind,
    val color: Int,
)
