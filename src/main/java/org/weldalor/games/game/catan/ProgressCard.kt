/*
 * Pairs a numeric card id with its progress type as serializable data.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
data class ProgressCard(val id: Int, val kind: ProgressType)
