package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.PlayProgress
import org.weldalor.games.game.catan.ProgressType

/**
 * A progress card chosen for play but not yet played.
 *
 * [plays] holds the plays the card will make. [firstHex] is the first hex picked for the card, or
 * `null` if none has been picked.
 */
data class ArmedCard(
    val kind: ProgressType,
    val plays: List<PlayProgress>,
    val firstHex: Int? = null,
)
