/*
 * Serializable enum of the two building kinds: settlement and city.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
enum class BuildingType { SETTLEMENT, CITY }
