/*
 * Four serializable event faces; kotlinx writes each one as its constant name.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
enum class EventFace { SHIP, TRADE, POLITICS, SCIENCE }
