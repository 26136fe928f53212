package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A pending aqueduct chore for the player at [seat]. */
@Serializable
@SerialName("c_aqueduct")
public data class AqueductChore(override val seat: Int) : Chore
