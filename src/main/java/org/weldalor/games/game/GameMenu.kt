package org.weldalor.games.game

/** The menus that list games; [GameDescriptor.home] takes the first, in this order. */
enum class GameMenu {
    BOARD,
}
