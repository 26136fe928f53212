/*
 * Describes a port on a board edge, with its trade ratio and optional resource.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
data class Port(val edge: Int, val resource: Resource?, val ratio: Int)
