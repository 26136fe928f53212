/*
 * A serializable Chore that holds only a seat number, written under the serial name c_pickDeck.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("c_pickDeck")
data class PickDeckChore(override val seat: Int) : Chore
