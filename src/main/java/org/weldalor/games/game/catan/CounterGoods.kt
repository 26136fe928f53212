/*
 * Serializable Catan move pairing goods to give with goods to get, tagged "counterGoods".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("counterGoods")
@Serializable
data class CounterGoods(val give: List<Good>, val get: List<Good>) : CatanMove
