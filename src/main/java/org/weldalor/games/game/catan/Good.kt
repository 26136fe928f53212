/*
 * Enumerates the eight card kinds and maps each to and from the Resource and Commodity enums;
 * every entry has exactly one non-null mapping.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/** A single card, either a resource or a commodity. */
@Serializable
enum class Good {
    // Resources
    LUMBER, BRICK, WOOL, GRAIN, ORE,
    // Commodities
    CLOTH, COIN, PAPER;

    /**
     * Null for CLOTH, COIN and PAPER, so a non-null result marks a resource card.
     */
    val resource: Resource? get() = when (this) {
        LUMBER -> Resource.LUMBER
        BRICK -> Resource.BRICK
        WOOL -> Resource.WOOL
        GRAIN -> Resource.GRAIN
        ORE -> Resource.ORE
        else -> null
    }

    val commodity: Commodity? get() = when (this) {
        CLOTH -> Commodity.CLOTH
        COIN -> Commodity.COIN
        PAPER -> Commodity.PAPER
        else -> null
    }

    /**
     * True only for the three commodity entries.
     */
    val isCommodity: Boolean get() = commodity != null

    companion object {
        /**
         * Ordered by Resource and Commodity entries, not by this enum's declaration order.
         */
        val RESOURCES = Resource.entries.map { of(it) }
        val COMMODITIES = Commodity.entries.map { of(it) }

        /**
         * Exhaustive when with no else, so a new Resource entry fails compilation until mapped
         * here.
         */
        fun of(resource: Resource) = when (resource) {
            Resource.LUMBER -> LUMBER
            Resource.BRICK -> BRICK
            Resource.WOOL -> WOOL
            Resource.GRAIN -> GRAIN
            Resource.ORE -> ORE
        }

        fun of(commodity: Commodity) = when (commodity) {
            Commodity.CLOTH -> CLOTH
            Commodity.COIN -> COIN
            Commodity.PAPER -> PAPER
        }
    }
}
