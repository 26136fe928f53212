/*
 * A serializable CatanMove that carries one vertex index, written under the serial name
 * placeKnight. Decoding matches on that name, so renaming it stops older encoded data from reading
 * back.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("placeKnight")
data class PlaceKnight(val vertex: Int) : CatanMove
