/*
 * Serializable Catan move holding one vertex index, tagged "chaseRobber" in polymorphic
 * serialization.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("chaseRobber")
@Serializable
data class ChaseRobber(val vertex: Int) : CatanMove
