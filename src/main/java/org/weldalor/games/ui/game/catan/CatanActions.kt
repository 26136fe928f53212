package org.weldalor.games.ui.game.catan

/**
 * The acting player's currently-legal options.
 */
data class CatanActions(
    val canRoll: Boolean = false,
    /** Which build kinds can be built right now. */
    val canBuild: Set<BuildKind> = emptySet(),
    /** The currently selected build kind, or null when none is selected. */
    val building: BuildKind? = null,
    val canBuyCard: Boolean = false,
    /** A development card in hand can be played. */
    val canPlayCard: Boolean = false,
    val canTrade: Boolean = false,
    val canEndTurn: Boolean = false,
    /** The free road placement can be ended. */
    val canEndFreeRoads: Boolean = false,
    /** In the setup phase: earlier pieces can still be picked again. */
    val canRepickSetup: Boolean = false,
    /** The build kinds available in the current variant. */
    val buildKinds: List<BuildKind> = BuildKind.BASE,
    /** Cities & Knights extension on. */
    val ck: Boolean = false,
    /** An improvement can be made (ck only). */
    val canImprove: Boolean = false,
    /** A progress card can be played (ck only). */
    val canPlayProgress: Boolean = false,
    /** Number of progress cards counted for the hand (ck only). */
    val progressCount: Int = 0,
    /** The free improvement step can be ended (ck only). */
    val canEndSmith: Boolean = false,
)
