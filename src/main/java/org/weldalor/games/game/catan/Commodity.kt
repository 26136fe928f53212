/*
 * Three serializable commodity kinds, written by their constant names by default.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
enum class Commodity {
    CLOTH, COIN, PAPER
}
