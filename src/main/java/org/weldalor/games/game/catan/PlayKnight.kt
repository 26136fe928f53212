package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded as "knight"; card is a position in the hand, not a card identity.
 */
@SerialName("knight")
@Serializable
data class PlayKnight(
    /* The index of the knight development card among the player's cards */
    val card: Int,
): CatanMove
