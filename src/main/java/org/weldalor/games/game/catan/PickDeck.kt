/*
 * Move that picks a deck by its Track, serialized under the pickDeck tag.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pickDeck")
data class PickDeck(val track: Track): CatanMove
