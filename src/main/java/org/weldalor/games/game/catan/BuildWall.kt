/*
 * A serializable Catan move that builds a wall at a vertex.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized with the type tag "buildWall".
 */
@Serializable @SerialName("buildWall") data class BuildWall(val vertex: Int) : CatanMove
