/*
 * Defines a serializable move tagged roll, with an optional forced list of ints and an optional
 * event face, both null by default.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("roll")
@Serializable
data class RollDice(
    val forced: List<Int>? = null,
    val event: EventFace? = null,
) : CatanMove
