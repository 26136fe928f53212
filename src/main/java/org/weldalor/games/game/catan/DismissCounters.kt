/*
 * Move with no data, a single object serialized under the polymorphic tag "dismissCounters".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dismissCounters")
data object DismissCounters : CatanMove
