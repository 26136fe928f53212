package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Offeror accepts one of the counters by its [seat]. */
@Serializable
@SerialName("acceptCounter")
public data class AcceptCounter(val seat: Int) : CatanMove
