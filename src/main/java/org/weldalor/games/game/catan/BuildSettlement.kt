package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Place a new settlement at [vertex]. */
@Serializable
@SerialName("settlement")
data class BuildSettlement(val vertex: Int) : CatanMove
