package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Trade with the bank. [give] is the resource given to the bank, [get] is what's taken in return.
 */
@Serializable
@SerialName("bank")
data class MaritimeTrade(
    val give: Resource,
    val get: Resource,
) : CatanMove
