/*
 * Field-less singleton move; every instance is equal, serialized under "endTurn".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("endTurn")
data object EndTurn : CatanMove
