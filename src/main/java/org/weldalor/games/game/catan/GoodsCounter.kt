/*
 * A serializable record holding an integer value and lists of goods given and got.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
data class GoodsCounter(val by: Int, val give: List<Good>, val get: List<Good>)
