package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Move that takes one card.
 * @property card Index of the card to take.
 */
@SerialName("spyTake")
@Serializable
data class SpyTake(val card: Int) : CatanMove
