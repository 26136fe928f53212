package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Rejects a standing offer. */
@Serializable @SerialName("decline")
data object DeclineTrade : CatanMove
