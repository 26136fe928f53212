package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded with the tag "placeMetropolis"; renaming it breaks decoding of existing moves.
 */
@Serializable
@SerialName("placeMetropolis")
data class PlaceMetropolis(
    /* The vertex on which to place the metropolis */
    val vertex: Int,
): CatanMove
