/*
 * Move carrying the list of goods cards to discard, serialized under the polymorphic tag
 * "discardGoods".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("discardGoods")
data class DiscardGoods(val cards: List<Good>) : CatanMove
