/*
 * Serialized under the tag "c_give", a Chore for one seat naming a count, a target seat and
 * options.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("c_give") @Serializable
data class GiveChore(
    override val seat: Int,
    val count: Int,
    val to: Int,
    val commoditiesOnly: Boolean = false,
    val reward: Good? = null,
): Chore
