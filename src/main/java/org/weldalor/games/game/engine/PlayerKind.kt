package org.weldalor.games.game.engine

/** Who plays a seat. */
enum class PlayerKind {
    /** The person at this machine. */
    LOCAL,

    /** The game's own AI. */
    AI,
}
