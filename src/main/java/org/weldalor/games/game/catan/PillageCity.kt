/*
 * A serializable CatanMove that carries one vertex index, written under the serial name
 * pillageCity.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pillageCity")
data class PillageCity(val vertex: Int) : CatanMove
