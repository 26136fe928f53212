/*
 * No-argument callback that passes null for the pending robber-victim choice through
 * setVictimChoice.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

private class ClearVictimChoice(
    private val victimChoice: MutableState<TapOutcome.PickRobberVictim?>,
) : () -> Unit {
    override fun invoke() {
        setVictimChoice(victimChoice, null)
    }
}
