package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.DevCard

/** One of the viewer's development cards plus its play moves. */
public data class DevCardInHand(
    val card: DevCard,
    val plays: List<CatanMove>,
) { val playable: Boolean get() = plays.isNotEmpty() }
