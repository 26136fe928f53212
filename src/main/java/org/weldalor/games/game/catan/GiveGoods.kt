/*
 * A CatanMove carrying a list of Good cards, tagged "giveGoods".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("giveGoods") @Serializable
data class GiveGoods(val cards: List<Good>): CatanMove
