/*
 * CatanMove serialized as "buyImprovement", carrying only the chosen Track.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("buyImprovement")
data class BuyImprovement(val track: Track) : CatanMove
