/*
 * Serializable trade offer from player `by`, optionally aimed at `to`, with any TradeCounter
 * replies (empty by default).
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/**
 * `asking` defaults to `to`, or to NO_PLAYER when `to` is null.
 */
@Serializable
data class TradeOffer(
    val by: Int,
    val to: Int?,
    val give: List<Resource>,
    val get: List<Resource>,
    val asking: Int = to ?: NO_PLAYER,
    val counters: List<TradeCounter> = emptyList(),
)
