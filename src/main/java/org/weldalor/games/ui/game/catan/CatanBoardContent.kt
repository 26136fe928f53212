/*
 * Returns a composable that draws the board with CatanBoardView and turns vertex, edge and hex
 * taps into a TapOutcome for handle. Each tap passes CatanInteraction the current legal moves and
 * the selection holders it needs, read when the tap happens. The edge and hex callbacks are
 * remembered with handle and legal as keys, so recompositions reuse them until one of those
 * changes. The vertex callback is rebuilt on every composition.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.CatanState

/**
 * A vertex tap offers ownKnights to CatanInteraction only while some move is legal. With an empty
 * legal list it passes an empty set instead, so no knight can be picked then. The edge and hex
 * callbacks hold the building, setupVertex and armed holders from their first composition.
 */
@Suppress("FunctionName")
@Composable
internal fun CatanBoardContent(
    current: CatanState,
    targets: BoardTargets,
    handle: (TapOutcome) -> Unit,
    legal: State<List<CatanMove>>,
    style: CatanStyle,
    rolledHexes: Set<Int>,
    setupVertex: MutableState<Int?>,
    ownKnights: Set<Int>,
    building: MutableState<BuildKind?>,
    movingKnight: MutableState<Int?>,
    armed: MutableState<ArmedCard?>,
    knightMenu: MutableState<Int?>,
): @Composable (Modifier) -> Unit = { boardModifier: Modifier ->
    CatanBoardView(
        state = current,
        targets = targets,
        selectedVertex = setupVertexOf(setupVertex),
        onVertexTap = {
            handle(
                CatanInteraction.onVertexTap(
                    it,
                    legalMovesOf(legal),
                    buildingOf(building),
                    setupVertexOf(setupVertex),
                    movingKnightOf(movingKnight),
                    armedOf(armed),
                    if (legalMovesOf(legal).isEmpty()) emptySet() else ownKnights,
                ),
            )
        },
        onEdgeTap = remember(handle, legal) {
            { edge: Int ->
                handle(
                    CatanInteraction.onEdgeTap(
                        edge,
                        legalMovesOf(legal),
                        buildingOf(building),
                        setupVertexOf(setupVertex),
                        armedOf(armed),
                    ),
                )
            }
        },
        onHexTap = remember(handle, legal) {
            { hex: Int ->
                handle(CatanInteraction.onHexTap(hex, legalMovesOf(legal), armedOf(armed)))
            }
        },
        modifier = boardModifier,
        style = style,
        rolledHexes = rolledHexes,
        // Without a moving knight, the knight menu's id marks the
        // selected knight.
        selectedKnight = movingKnightOf(movingKnight) ?: knightMenuOf(knightMenu),
    )
}
