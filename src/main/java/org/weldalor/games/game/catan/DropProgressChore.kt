/*
 * Serializable chore tied to one seat number, tagged "c_dropProgress" when serialized.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("c_dropProgress")
data class DropProgressChore(override val seat: Int) : Chore
