package org.weldalor.games.game.engine

/**
 * The rules of one game, as the engine drives them: states [S] are immutable, moves [M] are
 * checked and applied by seat.
 */
interface GameRules<S, M> {
    val gameId: String

    fun initialState(config: TableConfig): S

    /** The seat expected to act next, or null when nobody is. */
    fun currentSeat(state: S): Int?

    fun isLegalMove(state: S, seat: Int, move: M): Boolean

    fun legalMoves(state: S, seat: Int): List<M>

    fun applyMove(state: S, seat: Int, move: M): S

    fun isFinished(state: S): Boolean

    /** One line on the standing of the game. */
    fun summary(state: S): String

    /** What [seat] may see of [state]. */
    fun viewFor(state: S, seat: Int): S

    fun encodeState(state: S): String

    fun decodeState(json: String): S

    fun encodeMove(move: M): String

    fun decodeMove(json: String): M
}
