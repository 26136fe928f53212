package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.Composable
import org.weldalor.games.game.catan.CatanState

/**
 * The parameters are this body's outer captures explicitly passed (composable lambdas capture lazily).
 */
internal class PlayerCardsContent(
    private val current: CatanState,
    private val seats: CatanSeats,
    private val pointsOf: (Int) -> Int,
    private val style: CatanStyle,
) : @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(grid: Boolean) {
        // grid comes from each call. Everything else is fixed when this object is constructed.
        PlayerCards(current, seats, pointsOf, style, grid)
    }
}
