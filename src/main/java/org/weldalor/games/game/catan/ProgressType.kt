/*
 * Lists the progress card kinds as a serializable enum. Each kind is tied to a track and a count
 * of copies in the deck, and has a scoresAtOnce flag that is false unless set.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable
import org.weldalor.games.game.catan.Track.POLITICS
import org.weldalor.games.game.catan.Track.SCIENCE
import org.weldalor.games.game.catan.Track.TRADE

/**
 * Progress card kinds, each with its [track], the number of [copies] in the deck and whether it
 * [scoresAtOnce].
 */
@Serializable
enum class ProgressType(val track: Track, val copies: Int, val scoresAtOnce: Boolean = false) {
    /**
     * The science copies here add up to 18, the same total as the politics and trade groups.
     */
    ALCHEMIST(SCIENCE, 2),
    CRANE(SCIENCE, 2),
    ENGINEER(SCIENCE, 1),
    INVENTOR(SCIENCE, 2),
    IRRIGATION(SCIENCE, 2),
    MEDICINE(SCIENCE, 2),
    MINING(SCIENCE, 2),
    /**
     * Only PRINTER and CONSTITUTION set scoresAtOnce.
     */
    PRINTER(SCIENCE, 1, scoresAtOnce = true),
    ROAD_BUILDING(SCIENCE, 2),
    SMITH(SCIENCE, 2),
    BISHOP(POLITICS, 2),
    CONSTITUTION(POLITICS, 1, scoresAtOnce = true),
    DESERTER(POLITICS, 2),
    DIPLOMAT(POLITICS, 2),
    INTRIGUE(POLITICS, 2),
    SABOTEUR(POLITICS, 2),
    SPY(POLITICS, 3),
    WARLORD(POLITICS, 2),
    WEDDING(POLITICS, 2),
    COMMERCIAL_HARBOR(TRADE, 2),
    MASTER_MERCHANT(TRADE, 2),
    /**
     * MERCHANT has the most copies of any kind. Trade copies sum to 2+2+6+2+4+2 = 18.
     */
    MERCHANT(TRADE, 6),
    MERCHANT_FLEET(TRADE, 2),
    RESOURCE_MONOPOLY(TRADE, 4),
    TRADE_MONOPOLY(TRADE, 2)
}
