package org.weldalor.games.game.engine

/** A computer player: picks one of the [legal] moves for [seat]. */
interface GameAi<S, M> {
    fun chooseMove(state: S, seat: Int, legal: List<M>): M
}
