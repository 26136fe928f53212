package org.weldalor.games.game.engine

/** Who sits at the table, the game's own options (as JSON) and the seed of the match. */
data class TableConfig(
    val gameId: String,
    val seats: List<PlayerSlot>,
    val optionsJson: String,
    val seed: Long,
)
