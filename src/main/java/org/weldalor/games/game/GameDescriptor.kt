package org.weldalor.games.game

/**
 * Describes one game title. [menus] must not be empty: [home] uses first, which throws
 * NoSuchElementException when no GameMenu entry matches. Nothing here checks that minPlayers ≤
 * maxPlayers.
 */
data class GameDescriptor(
    val id: String,
    val title: String,
    val menus: Set<GameMenu>,
    val minPlayers: Int,
    val maxPlayers: Int,
    val teamBased: Boolean,
    val blurb: String,
    /**
     * True for titles with a real, playable implementation.
     */
    val available: Boolean,
    /**
     * Dev-build-only preview flag for a game that isn't [available] yet. When true, [playableIn]
     * reports the game as playable on a dev build. Has no effect on a game that's already
     * [available]. Default false.
     */
    val devPreview: Boolean = false,
) {
    /**
     * Whether this game is playable for the current build: an [available] game always is; a
     * [devPreview] game only when [devBuild] is true.
     */
    fun playableIn(devBuild: Boolean): Boolean =
        available || (devBuild && devPreview)

    /** The first menu, in [GameMenu] declaration order, that lists this game. */
    val home: GameMenu get() = GameMenu.entries.first { it in menus }
}
