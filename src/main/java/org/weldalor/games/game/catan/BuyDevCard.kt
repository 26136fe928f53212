/*
 * Field-less CatanMove singleton, serialized under the name "buyCard".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("buyCard")
data object BuyDevCard : CatanMove
