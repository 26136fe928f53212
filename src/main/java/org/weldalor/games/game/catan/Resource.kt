/*
 * Lists the five resource kinds as a serializable enum.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
enum class Resource { LUMBER, BRICK, WOOL, GRAIN, ORE }
