/*
 * Serializable move holding one Int card, tagged "dropProgress" when serialized polymorphically.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dropProgress")
data class DropProgress(val card: Int) : CatanMove
