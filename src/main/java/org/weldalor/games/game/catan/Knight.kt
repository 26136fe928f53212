package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/**
 * A Knight on the board.
 */
@Serializable
data class Knight(
    val vertex: Int,
    val owner: Int,
    val level: Int,
    val active: Boolean = false,
    val activatedTurn: Int = 0,
    val promotedTurn: Int = 0,
)
