/*
 * Scales the board to a drawing area by choosing the largest hex radius at which the board's width
 * and height in radii both fit, then returning it in a BoardLayout.
 */
package org.weldalor.games.ui.game.catan

import kotlin.math.min

const val PORT_OFFSET = 1.0f

private const val SQRT3 = 1.7320508f

object CatanGeometry {
  private const val LATTICE_X_UNITS = 10
  private const val LATTICE_Y_UNITS = 16
  const val MARGIN = 1.75f

  // Board extent in hex radii, margins on both sides included.
  private val boardWidthInRadii = 12.160254f
  private val boardHeightInRadii = 11.5f
  val ASPECT: Float = boardWidthInRadii / boardHeightInRadii

  fun fit(width: Float, height: Float): BoardLayout {
    // For a 1216 by 1000 area, width allows about 100 and height about 86.96, so height limits the
    // radius to 86.96.
    val radius =
      min(
        width / boardWidthInRadii,
        height / boardHeightInRadii,
      )
    return BoardLayout(width, height, radius)
  }
}
