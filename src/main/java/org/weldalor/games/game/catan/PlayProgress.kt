package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Plays a progress card.
 *
 * Only the optional fields that the card needs are set; the rest stay null.
 */
@Serializable
@SerialName("progress")
data class PlayProgress(
    val card: Int,
    val target: Int? = null,
    val vertex: Int? = null,
    val edge: Int? = null,
    val hexA: Int? = null,
    val hexB: Int? = null,
    val good: Good? = null,
    val dice: List<Int>? = null,
    val goods: List<Good>? = null,
) : CatanMove
