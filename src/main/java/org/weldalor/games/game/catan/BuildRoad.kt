package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Build a road at [edge]. */
@Serializable
@SerialName("road")
data class BuildRoad(val edge: Int) : CatanMove
