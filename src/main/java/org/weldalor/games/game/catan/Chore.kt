/*
 * Sealed, serializable type whose every implementation must expose an integer seat.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
sealed interface Chore {
    val seat: Int
}
