/*
 * Field-less singleton move; every instance is equal, serialized under "endFreeRoads".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("endFreeRoads")
data object EndFreeRoads : CatanMove
