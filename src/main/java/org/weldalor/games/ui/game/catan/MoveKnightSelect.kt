/*
 * Callback taking a knight index: it passes null for the knight menu through setKnightMenu, then
 * that index for the moving knight through setMovingKnight.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class MoveKnightSelect(
    private val knightMenu: MutableState<Int?>,
    private val movingKnight: MutableState<Int?>,
) : (Int) -> Unit {
    override fun invoke(from: Int) {
        setKnightMenu(knightMenu, null)
        setMovingKnight(movingKnight, from)
    }
}
