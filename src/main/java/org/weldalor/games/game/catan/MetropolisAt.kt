package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/**
 * A **Metropolis** held by [seat] on [vertex].
 */
@Serializable
data class MetropolisAt(
    val seat: Int,
    val vertex: Int,
)
