package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A chore owed by seat; its "c_placeKnight" tag must stay stable for decoding.
 */
@Serializable
@SerialName("c_placeKnight")
data class PlaceKnightChore(
    /* The player that must place a knight */
    override val seat: Int,
    /* The level of the knight that must be placed */
    val level: Int,
    /* Whether the knight is active */
    val active: Boolean,
): Chore
