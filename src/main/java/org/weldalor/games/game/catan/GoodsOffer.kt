package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

// Goods trading
@Serializable
data class GoodsOffer(
    val by: Int,
    val to: Int?,
    val give: List<Good>,
    val get: List<Good>,
    val asking: Int = to ?: NO_PLAYER,
    val counters: List<GoodsCounter> = emptyList(),
)
