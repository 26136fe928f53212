/*
 * Serializable Catan move holding a card number and a resource, under the serial name "monopoly".
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("monopoly")
data class PlayMonopoly(
    val card: Int,
    val resource: Resource,
) : CatanMove
