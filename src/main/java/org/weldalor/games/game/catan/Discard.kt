/*
 * Move carrying the list of resource cards to discard, serialized under the polymorphic tag
 * "discard".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("discard")
data class Discard(val cards: List<Resource>) : CatanMove
