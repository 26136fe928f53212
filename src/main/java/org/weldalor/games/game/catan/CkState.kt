package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/**
 * Per-player lists are indexed by player. Under kotlinx.serialization, a property with a default
 * may be absent when decoding, while one without a default must be present, so a new property
 * needs a default to still read older encoded states.
 */
@Serializable
data class CkState(
    /** Commodities per player. */
    val commodities: List<Map<Commodity, Int>>,
    /** Improvement level per track per player. */
    val improvements: List<Map<Track, Int>>,
    val metropolises: Map<Track, MetropolisAt> = emptyMap(),
    val knights: List<Knight> = emptyList(),
    /** City walls per player. */
    val walls: List<Int> = emptyList(),
    val barbarians: Int = BARBARIAN_STEPS,
    val attacked: Boolean = false,
    val eventDie: EventFace? = null,
    val decks: Map<Track, List<ProgressCard>>,
    val progressHands: List<List<ProgressCard>>,
    /** Progress-card counts per player. */
    val progressCounts: List<Int>,
    val progressVp: List<Int>,
    /** Defender-of-Catan points per player. */
    val defenderVp: List<Int>,
    val merchant: MerchantAt? = null,
    val crane: Boolean = false,
    val fleet: Good? = null,
    /** The alchemist's dice preset, if any. */
    val alchemist: List<Int>? = null,
    val bishop: Boolean = false,
    val chores: List<Chore> = emptyList(),
    val back: Back = Back.PLAYING,
    val goodsOffer: GoodsOffer? = null,
    /** The latest barbarian attack outcome. */
    val lastAttack: String? = null,
)
