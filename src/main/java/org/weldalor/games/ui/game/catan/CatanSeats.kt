package org.weldalor.games.ui.game.catan

/**
 * Seat labels: the local seat reads as "You", seats without a usable name as "Seat N".
 */
class CatanSeats(
    val me: Int,
    private val names: List<String> = emptyList(),
) {
    /**
     * Names are indexed by zero-based seat, but the fallback counts from one: seat 2 reads "Seat
     * 3".
     */
    fun label(seat: Int): String = when {
        seat == me -> "You"
        else -> names.getOrNull(seat)?.takeIf { it.isNotBlank() } ?: "Seat ${seat + 1}"
    }
    /**
     * Only "You" is lowercased; other labels keep their case.
     */
    fun lower(seat: Int): String = if (seat == me) "you" else label(seat)
}
