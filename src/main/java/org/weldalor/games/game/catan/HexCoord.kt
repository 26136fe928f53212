/*
 * Serializable value type holding a hex position as two integers, compared by value.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
data class HexCoord(val q: Int, val r: Int)
