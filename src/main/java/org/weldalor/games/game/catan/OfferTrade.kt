/*
 * Trade offer move that swaps give and get Resource lists, with a nullable to, tagged offer when
 * serialized.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("offer")
data class OfferTrade(val to: Int?, val give: List<Resource>, val get: List<Resource>) : CatanMove
