package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/** Progress tracks, each paired with its matching [commodity]. */
@Serializable
enum class Track(val commodity: Commodity) {
    /**
     * No two tracks share a commodity, so each commodity identifies one track.
     */
    TRADE(Commodity.CLOTH),
    POLITICS(Commodity.COIN),
    SCIENCE(Commodity.PAPER);
}
