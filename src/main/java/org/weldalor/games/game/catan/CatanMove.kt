package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/** A request to change the game. */
@Serializable
sealed interface CatanMove
