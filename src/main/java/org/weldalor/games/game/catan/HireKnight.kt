package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Place a knight at [vertex]. */
@Serializable @SerialName("hireKnight")
data class HireKnight(val vertex: Int) : CatanMove
