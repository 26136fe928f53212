package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/**
 * Which seat holds the **Merchant**, and which hex the Merchant's piece stands on.
 */
@Serializable
data class MerchantAt(
    val seat: Int,
    val hex: Int,
)
