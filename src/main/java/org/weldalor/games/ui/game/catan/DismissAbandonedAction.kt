package org.weldalor.games.ui.game.catan

import org.weldalor.games.net.MatchController

/**
 * Bound reference: each call runs dismissAbandoned on this same controller.
 */
@Suppress("FunctionName")
private fun DismissAbandonedAction(controller: MatchController): () -> Unit = controller::dismissAbandoned
