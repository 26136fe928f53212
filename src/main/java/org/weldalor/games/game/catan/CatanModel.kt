package org.weldalor.games.game.catan

/**
 * Negative, so it can never equal a valid list index.
 */
const val NO_PLAYER = -1
const val BANK_PER_RESOURCE = 19       // shared resource supply per resource type (base)
const val LARGEST_ARMY_MIN = 3
const val LONGEST_ROAD_MIN = 5
const val MAX_CITIES = 4
const val MAX_ROADS = 15
const val MAX_SETTLEMENTS = 5
