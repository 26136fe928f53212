/*
 * Defines a serializable chore that carries its seat and a by value, tagged c_removeKnight.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("c_removeKnight")
@Serializable
data class RemoveKnightChore(
    override val seat: Int,
    val by: Int,
) : Chore
