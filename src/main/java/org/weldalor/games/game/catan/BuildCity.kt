package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Build a city at [vertex]. */
@Serializable
@SerialName("city")
data class BuildCity(val vertex: Int) : CatanMove
