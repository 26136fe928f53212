package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.PlayProgress
import org.weldalor.games.game.catan.ProgressCard

/** One of the viewer's progress cards plus its play moves. */
public data class ProgressInHand(
    val card: ProgressCard,
    val plays: List<PlayProgress>,
) { val playable: Boolean get() = plays.isNotEmpty() }
