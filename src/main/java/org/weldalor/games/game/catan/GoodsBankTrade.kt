/*
 * A Catan move trading one given good for one received good.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "goodsBank" identifies this move type when encoded.
 */
@Serializable
@SerialName("goodsBank")
data class GoodsBankTrade(val give: Good, val get: Good) : CatanMove
