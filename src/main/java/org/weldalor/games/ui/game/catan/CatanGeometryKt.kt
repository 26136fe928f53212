@file:JvmName("CatanGeometryKt")

package org.weldalor.games.ui.game.catan

const val PORT_OFFSET = 1.0f

/**
 * Square root of three as a Float, private to this file.
 */
private const val SQRT3 = 1.7320508f
