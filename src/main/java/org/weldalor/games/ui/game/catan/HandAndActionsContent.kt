/*
 * Draws the local seat's hand above the Catan action bar and connects each bar callback to a small
 * handler object built from the state holders and submit function passed in. The class is itself
 * the composable body, so the caller's values are fixed when it is constructed. Handlers that
 * submit moves are remembered with submit, and with legalState where they take it, as keys, so a
 * new function or state holder yields new handlers. The handlers that only set a flag or clear the
 * setup vertex are created once and kept for as long as this call stays in the composition.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.CatanState

/**
 * Hand and action bar, stacked vertically.
 * The parameters are this body's outer captures explicitly passed (composable lambdas capture lazily).
 */
internal class HandAndActionsContent(
    private val current: CatanState,
    private val localSeat: Int,
    private val actions: CatanActions,
    private val submit: (CatanMove) -> Unit,
    private val legalState: State<List<CatanMove>>,
    private val compactBuild: Boolean,
    private val buildingState: MutableState<BuildKind?>,
    private val showCardsState: MutableState<Boolean>,
    private val showTradeState: MutableState<Boolean>,
    private val setupVertexState: MutableState<Int?>,
    private val showImproveState: MutableState<Boolean>,
    private val showProgressState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
        ) {
            // The hand comes first in the Column, so it sits above the action bar with 8dp between
            // them.
            CatanHand(current, localSeat)
            // The roll handler takes only submit, so submit is its only key.
            val roll = remember(submit) { RollDiceAction(submit) }
            val setBuildKind = remember { BuildSelector(buildingState) }
            val buyCard = remember(legalState, submit) { BuyDevCardAction(submit, legalState) }
            val showCardsAction = remember {
                ShowCardsAction(showCardsState)
            }
            val showTradeAction = remember {
                ShowTradeAction(showTradeState)
            }
            val endTurn = remember(legalState, submit) { EndTurnAction(submit, legalState) }
            // This handler reads legalState.value only when clicked, so it submits the first
            // EndFreeRoads legal at that moment and does nothing if none is legal.
            val submitFreeRoads = remember(legalState, submit) { SubmitEndFreeRoads(submit, legalState) }
            val clearSetupVertex = remember {
                ClearSetupVertex(setupVertexState)
            }
            val showImproveAction = remember {
                ShowImproveAction(showImproveState)
            }
            val showProgressAction = remember {
                ShowProgressAction(showProgressState)
            }
            val endSmith = remember(legalState, submit) { EndSmithAction(submit, legalState) }
            CatanActionBar(
                a = actions, onRoll = roll,
                onSetBuildKind = setBuildKind, onBuyCard = buyCard,
                onShowCards = showCardsAction, onShowTrade = showTradeAction,
                onEndTurn = endTurn, onSubmitFreeRoads = submitFreeRoads,
                onClearSetupVertex = clearSetupVertex,
                compactBuild = compactBuild, onShowImprove = showImproveAction,
                onShowProgress = showProgressAction, onEndSmith = endSmith,
            )
        }
    }
}
