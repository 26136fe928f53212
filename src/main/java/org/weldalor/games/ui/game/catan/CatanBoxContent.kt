/*
 * Chooses one of two screen arrangements from the size the enclosing BoxWithConstraints measures,
 * and fills both with the same board, seat summary, prompt, hand-and-actions and log pieces. The
 * caller owns every MutableState passed in, so a pending build, a chosen setup vertex or an open
 * panel survives a switch between the two branches, even though each branch composes its children
 * at different call sites. Tapping the board and pressing hand actions both work on those shared
 * holders, which keeps the two halves in step.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.CatanState

/** Layout body. When the space is clearly wider than tall, the board sits
 *  on the left and a scrolling column on the right holds the seat summary,
 *  barbarians (CK only), prompt, hand and actions, and the log. Otherwise
 *  everything stacks in one column, with the board between the prompt and
 *  the hand. The build palette is compact unless wide and at least 600dp. */
@Composable
internal fun BoxWithConstraintsScope.CatanBoxContent(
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
    seats: CatanSeats,
    pointsOf: (Int) -> Int,
    prompt: String,
    notice: State<String?>,
    localSeat: Int,
    actions: CatanActions,
    submit: (CatanMove) -> Unit,
    showCards: MutableState<Boolean>,
    showTrade: MutableState<Boolean>,
    showImprove: MutableState<Boolean>,
    showProgress: MutableState<Boolean>
) {
    // The width must beat the height by more than ten percent: 800x700dp gives 800 > 770 and is
    // wide, while a square 700x700dp stacks.
    val wide = maxWidth > maxHeight * 1.1f
    // A stacked layout always gets the compact palette, and a wide one gets it only below 600dp:
    // 550dp is compact, 900dp is full.
    val compactBuild = if (wide) maxWidth < 600.dp else true
    if (wide) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 1.5 to 1 give the board three fifths of the width left after the 12dp gap,
            // so 1012dp splits into 600dp for the board and 400dp for the column.
            Box(
                Modifier.weight(1.5f).fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Each of these builders is called with its arguments, and the value it returns is
                // invoked at once to draw.
                CatanBoardContent(
                    current, targets, handle, legal, style,
                    rolledHexes, setupVertex, ownKnights, building, movingKnight,
                    armed, knightMenu
                )(Modifier)
            }
            // fillMaxSize comes before verticalScroll so the visible area stays bounded to the
            // row, while the content inside may grow taller and scroll.
            Column(
                Modifier.weight(1f).fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The flag is true here and false in the stacked layout.
                PlayerCardsContent(current, seats, pointsOf, style)(true)
                if (current.isCk) CatanBarbarians(current, style = style)
                PromptRowContent(prompt, current, notice).Content()
                HandAndActionsContent(
                    current, localSeat, actions, submit, legal,
                    compactBuild, building, showCards, showTrade, setupVertex,
                    showImprove, showProgress
                )()
                // Inside a vertical scroll the height is not bounded, so the log needs an explicit
                // height.
                CatanLog(current, Modifier.fillMaxWidth().height(120.dp))
            }
        }
    } else {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PlayerCardsContent(current, seats, pointsOf, style)(false)
            if (current.isCk) CatanBarbarians(current, style = style)
            PromptRowContent(prompt, current, notice).Content()
            // As the only weighted child, the board takes whatever height the fixed-size siblings
            // leave.
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                CatanBoardContent(
                    current, targets, handle, legal, style,
                    rolledHexes, setupVertex, ownKnights, building, movingKnight,
                    armed, knightMenu
                )(Modifier)
            }
            HandAndActionsContent(
                current, localSeat, actions, submit, legal,
                compactBuild, building, showCards, showTrade, setupVertex,
                showImprove, showProgress
            )()
            // Fixed like the wide layout's log, so that it leaves the board its weighted height.
            CatanLog(current, Modifier.fillMaxWidth().height(120.dp))
        }
    }
}
