/*
 * Field-less singleton move; every instance is equal, serialized under "endSmith".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("endSmith")
data object EndSmith : CatanMove
