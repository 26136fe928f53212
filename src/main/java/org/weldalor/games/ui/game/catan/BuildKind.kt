package org.weldalor.games.ui.game.catan

/**
 * What a tap on the board will build.
 */
enum class BuildKind {
    ROAD,
    SETTLEMENT,
    CITY,
    WALL,
    KNIGHT,
    ;

    /**
     * BASE leaves out WALL and KNIGHT.
     */
    companion object {
        /** The build kinds of the base game. */
        val BASE = listOf(ROAD, SETTLEMENT, CITY)
    }
}
