/*
 * Serializable record of a counteroffer: who made it, what they give, and what they want.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
data class TradeCounter(
    val by: Int,
    val give: List<Resource>,
    val get: List<Resource>,
)
