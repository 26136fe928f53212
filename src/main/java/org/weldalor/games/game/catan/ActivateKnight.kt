package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Activates one of your idle knights at [vertex]. */
@Serializable
@SerialName("activateKnight")
public data class ActivateKnight(val vertex: Int) : CatanMove
