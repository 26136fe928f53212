package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/**
 * A development card; the id keeps two cards of the same type unequal.
 */
@Serializable
data class DevCard(
  val id: Int,
  val type: DevCardType,
  /** turn it was bought */
  val boughtTurn: Int = 0,
)
