package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/** Terrain types for Catan tiles; [produces] is null for the desert. */
@Serializable
enum class Terrain(val produces: Resource?) {
    FOREST(Resource.LUMBER),
    PASTURE(Resource.WOOL),
    FIELDS(Resource.GRAIN),
    HILLS(Resource.BRICK),
    MOUNTAINS(Resource.ORE),
    /**
     * Produces no resource, so any reader of produces must handle null here.
     */
    DESERT(null)
}
