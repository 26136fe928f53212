/*
 * Sealed results a board tap can resolve to, so a when over them must cover every case: submit a
 * move, one of four picks, or ignore the tap.
 */
package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.HexCoord

/**
 * What tapping the board resolves to for the viewer.
 */
public sealed interface TapOutcome {
    public data class Submit(val move: CatanMove) : TapOutcome
    public data class PickSetupVertex(val vertex: Int) : TapOutcome
    public data class PickFirstHex(val hex: Int) : TapOutcome
    public data class PickKnight(val vertex: Int) : TapOutcome
    public data class PickRobberVictim(val hex: HexCoord, val victims: List<Int>) : TapOutcome
    /**
     * A data object, so there is one shared instance with a readable toString.
     */
    public data object Ignored : TapOutcome
}
