package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/** The phase of play to return to. */
@Serializable
public enum class Back {
    /**
     * Constants serialize by name, so renaming one changes the encoded form.
     */
    PLAYING, AWAIT_ROLL, AFTER_EVENT, AFTER_DISCARDS, AFTER_PRODUCTION,
}
