package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/** Who moves next, and what they are allowed to do. */
@Serializable
enum class CatanPhase {
    /**
     * Serialization writes these constants by name, so renaming one breaks decoding of previously
     * serialized states.
     */
    SETUP_FIRST,       // first placement pass
    SETUP_SECOND,      // second placement pass
    AWAIT_ROLL,        // active player rolls
    DISCARDING,        // some player must discard after a 7
    ROBBER,            // active player moves the robber
    PLAYING,           // main phase: build, trade, buy, end turn
    FREE_ROADS,        // road-building card: free roads
    TRADE_PENDING,
    TRADE_COUNTERS,
    GAME_OVER,         // someone reached [CatanOptions.pointsToWin]
    CHORE,
}
