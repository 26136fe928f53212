/*
 * Serializable value pairing a building type with its owner's Int id.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
data class CatanBuilding(val type: BuildingType, val owner: Int)
