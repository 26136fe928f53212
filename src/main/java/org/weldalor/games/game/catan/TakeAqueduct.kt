package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Move that picks the resource to take through the aqueduct.
 * @property resource The resource chosen.
 */
@SerialName("aqueduct")
@Serializable
data class TakeAqueduct(val resource: Resource) : CatanMove
