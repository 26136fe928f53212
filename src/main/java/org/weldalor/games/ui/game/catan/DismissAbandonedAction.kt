package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.CatanState
import org.weldalor.games.net.MatchController

/**
 * Forwards to the controller's dismissAbandoned and keeps no UI state of its own: each call runs
 * dismissAbandoned on this same controller.
 */
private class DismissAbandonedAction(
    private val controller: MatchController<CatanState, CatanMove>,
) : () -> Unit {
    override fun invoke() {
        controller.dismissAbandoned()
    }
}
