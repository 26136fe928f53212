/*
 * Enumerates the development card kinds, marked serializable so each DevCard's type can be
 * encoded.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
enum class DevCardType { KNIGHT, ROAD_BUILDING, MONOPOLY, YEAR_OF_PLENTY, VICTORY_POINT }
