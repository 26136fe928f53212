/*
 * Defines a serializable move that holds one vertex index and is tagged removeKnight.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("removeKnight")
@Serializable
data class RemoveKnight(val vertex: Int) : CatanMove
