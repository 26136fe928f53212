/*
 * No-argument callback that passes null for the knight menu state through setKnightMenu.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class ClearKnightMenu(
    private val knightMenu: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setKnightMenu(knightMenu, null)
    }
}
