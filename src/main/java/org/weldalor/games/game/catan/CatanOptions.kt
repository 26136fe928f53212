package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/**
 * Host-chosen game settings: seat count, winning score and rule set.
 */
@Serializable
data class CatanOptions(
    val playerCount: Int = 3,
    val pointsToWin: Int = 10,
    val ruleSet: CatanRuleSet = CatanRuleSet.BASE,
) {
    /**
     * Runs on every construction, including deserialization, so invalid settings throw
     * IllegalArgumentException immediately.
     */
    init {
        require(playerCount in 3..4) { "The island seats three or four players" }
        require(pointsToWin >= 2) { "pointsToWin must be at least 2" }
    }
}
