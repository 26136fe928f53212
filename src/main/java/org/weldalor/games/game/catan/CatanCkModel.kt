/*
 * Top-level Ck rule limits: bank supply, barbarian steps, hand sizes, improvement levels and
 * walls.
 */
package org.weldalor.games.game.catan

const val BANK_PER_COMMODITY = 12
const val BARBARIAN_STEPS = 7
const val BASE_HAND_LIMIT = 7
const val CK_LONGEST_ROAD_VP = 2
const val IMPROVEMENT_MAX = 5
const val IMPROVEMENT_POWER_LEVEL = 3
/**
 * Internal, unlike the others, so only this module can read it.
 */
internal const val KNIGHTS_PER_LEVEL = 2
const val MAX_WALLS = 3
const val METROPOLIS_LEVEL = 4
const val PROGRESS_HAND_MAX = 4
