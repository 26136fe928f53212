package org.weldalor.games.game.catan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The target accepts the pending offer. */
@Serializable
@SerialName("accept")
public data object AcceptTrade : CatanMove
