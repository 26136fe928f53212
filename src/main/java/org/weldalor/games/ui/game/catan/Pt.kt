package org.weldalor.games.ui.game.catan

/** A point on the board canvas, in pixels. */
data class Pt(val x: Float, val y: Float)
