/*
 * Names the rule sets a host can choose for a game.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

@Serializable
enum class CatanRuleSet {
    /**
     * Default rule set in CatanOptions.
     */
    BASE,
    CITIES_AND_KNIGHTS,
}
