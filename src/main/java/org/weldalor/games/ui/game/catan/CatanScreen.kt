/*
 * Displays a Katan match and turns taps and dialog choices into moves for a `MatchController`.
 * `CatanScreen` collects the controller's state, legal moves, abandonment reason and notice. It
 * keeps UI-local selections in state holders and clears them on each submit, and also whenever a
 * new legal-move set no longer allows them. From these it derives board targets, action flags and
 * a prompt, then hands values and holders to `CatanScreenContent`. `CatanDialogHost` shows at most
 * one dialog, picked by branch priority, and `ChoreDialog` resolves the front C&K chore.
 * `PlayerCards` and `PromptRow` lay out the seat cards and the prompt beside the dice.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.weldalor.games.game.catan.AcceptTrade
import org.weldalor.games.game.catan.AqueductChore
import org.weldalor.games.game.catan.CatanCk
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.CatanPhase
import org.weldalor.games.game.catan.CatanRules
import org.weldalor.games.game.catan.CatanState
import org.weldalor.games.game.catan.DeclineTrade
import org.weldalor.games.game.catan.DiscardChore
import org.weldalor.games.game.catan.DiscardGoods
import org.weldalor.games.game.catan.DismissCounters
import org.weldalor.games.game.catan.DropProgressChore
import org.weldalor.games.game.catan.GiveChore
import org.weldalor.games.game.catan.GiveGoods
import org.weldalor.games.game.catan.Good
import org.weldalor.games.game.catan.MoveKnight
import org.weldalor.games.game.catan.MoveRobber
import org.weldalor.games.game.catan.PickDeckChore
import org.weldalor.games.game.catan.SetupPlace
import org.weldalor.games.game.catan.SpyChore
import org.weldalor.games.net.MatchController
import org.weldalor.games.ui.ScreenScaffold

/**
 * Entry point for a match seen from `localSeat`. Everything shown is recomputed from the
 * controller's flows plus the local selections below, so it follows remote moves without extra
 * wiring.
 */
@Composable
fun CatanScreen(
    controller: MatchController<CatanState, CatanMove>,
    localSeat: Int,
    onExit: () -> Unit,
    seatNames: List<String> = emptyList(),
) {
    // Stays null until the first state arrives, which selects the placeholder branch further down.
    val state by controller.state.collectAsState()
    // The holders are handed down to the board and the dialogs; here they are read and set by name.
    val legalH = controller.legalMoves.collectAsState()
    // The delegated values are read here to derive flags, while the raw holders are passed on so
    // children observe the same flows.
    val legal by legalH
    val abandonedH = controller.abandoned.collectAsState()
    val abandoned by abandonedH
    val noticeH = controller.notice.collectAsState()

    // UI-local selections, cleared on submit or once they are no longer legal.
    val buildingH = remember { mutableStateOf<BuildKind?>(null) }
    // Build kind picked from the action bar. The effect below drops it once `canBuild(legal)`
    // stops listing it, for example after the last affordable road is placed.
    var building by buildingH
    // First tap of a two-step setup placement. It is kept only while some `SetupPlace` move still
    // uses this vertex.
    val setupVertexH = remember { mutableStateOf<Int?>(null) }
    var setupVertex by setupVertexH
    // Holds the robber hex and candidate victims between the board tap and the victim pick, and
    // drives `CatanVictimDialog` in the dialog host.
    val victimChoiceH = remember { mutableStateOf<TapOutcome.PickRobberVictim?>(null) }
    var victimChoice by victimChoiceH
    val showCardsH = remember { mutableStateOf(false) }
    var showCards by showCardsH
    val showTradeH = remember { mutableStateOf(false) }
    var showTrade by showTradeH
    // Set only by the "End game" action, so leaving the match always goes through a confirmation
    // dialog first.
    val confirmingEndH = remember { mutableStateOf(false) }
    var confirmingEnd by confirmingEndH
    // Whether the person has closed the game-over result dialog.
    val resultDismissedH = remember { mutableStateOf(false) }
    // C&K selection state.
    val knightMenuH = remember { mutableStateOf<Int?>(null) }
    // Vertex of the knight whose action menu is open, or null when no menu is shown.
    var knightMenu by knightMenuH
    val movingKnightH = remember { mutableStateOf<Int?>(null) }
    // Vertex of a knight chosen to move. It is kept only while a `MoveKnight` from that vertex is
    // legal.
    var movingKnight by movingKnightH
    val armedH = remember { mutableStateOf<ArmedCard?>(null) }
    // Card waiting for board targets. For two-hex cards, `firstHex` is filled in by the first tap.
    var armed by armedH
    val showImproveH = remember { mutableStateOf(false) }
    var showImprove by showImproveH
    val showProgressH = remember { mutableStateOf(false) }
    var showProgress by showProgressH

    // The style is rebuilt only when the system theme flips, and the seat labels only when the
    // seat or names change.
    val dark = isSystemInDarkTheme()
    val style = remember(dark) { catanStyle(dark) }
    val seats = remember(localSeat, seatNames) { CatanSeats(localSeat, seatNames) }
    // Copied into a plain local because Kotlin cannot smart-cast a delegated property after the
    // null check below.
    val current = state

    // Keyed on `legal`, so this runs once for every new legal-move set. Selections the new set
    // still permits survive, which matters when the same player keeps acting across several moves.
    LaunchedEffect(legal) {
        // Clear a selection the new legal moves no longer allow, rather than
        // wiping one that is still valid.
        if (building != null && building !in CatanInteraction.canBuild(legal)) building = null
        val sv = setupVertex
        if (sv != null && legal.none { it is SetupPlace && it.vertex == sv }) setupVertex = null
        // C&K selections — the same clear-if-invalid pattern.
        val mk = movingKnight
        if (mk != null && legal.none { it is MoveKnight && it.from == mk }) movingKnight = null
        // An armed card survives if any one of its possible plays is still legal.
        armed?.let { card -> if (card.plays.none { it in legal }) armed = null }
        // Dialogs normally close in `submit` below; this catches a legal-move
        // set that is empty, leaving nothing to act on.
        if (legal.isEmpty()) {
            showCards = false
            showTrade = false
            victimChoice = null
            showImprove = false
            showProgress = false
            knightMenu = null
            movingKnight = null
            armed = null
        }
    }

    // Clears every picker and dialog flag, but not `confirmingEnd` or `resultDismissed`. An
    // end-game confirmation or a closed result dialog therefore outlasts a move.
    val submit: (CatanMove) -> Unit = { move ->
        // Close pickers and dialogs right away instead of waiting for the
        // new state to flow back.
        controller.submit(move)
        building = null
        setupVertex = null
        victimChoice = null
        showCards = false
        showTrade = false
        showImprove = false
        showProgress = false
        knightMenu = null
        movingKnight = null
        armed = null
    }

    // Opens the confirmation instead of exiting, in both the placeholder and the full layout.
    val endGameAction: @Composable () -> Unit = {
        TextButton(
            onClick = { confirmingEnd = true },
        ) { Text("End game") }
    }

    // Before the first state arrives, only a placeholder is shown, together with the abandonment
    // and end-game dialogs so the player can still leave.
    if (current == null) {
        ScreenScaffold("Katan", onExit, endGameAction) { modifier ->
            Box(modifier, contentAlignment = Alignment.Center) { Text("Setting up…") }
            // The stay action asks the controller to resync only when `canResync` is true;
            // otherwise the dialog's stay callback does nothing here.
            abandoned?.let { why ->
                CatanAbandonedDialog(
                    why,
                    onExit,
                    { if (controller.canResync) controller.resync() },
                )
            }
            if (confirmingEnd) {
                CatanEndGameDialog(
                    onEndGame = onExit,
                    onKeepPlaying = { confirmingEnd = false },
                )
            }
        }
        // Returning early guarantees that every line below works with a non-null `current`.
        return
    }

    // Highlighted board targets depend on both the legal moves and the current local selection, so
    // a chosen build kind or knight narrows which spots light up.
    val targets = CatanInteraction.targets(
        current,
        legal,
        building,
        setupVertex,
        movingKnight,
        armed,
        localSeat,
    )
    // In a base game `ck` is null, so this falls through to an empty set.
    val ownKnights = current.ck?.knights
        ?.filter { it.owner == localSeat }
        ?.map { it.vertex }
        ?.toSet()
        ?: emptySet()
    // Both hands are filtered against `legal`, so each entry can report whether it is `playable`
    // right now.
    val devHand = CatanInteraction.devHand(current, localSeat, legal)
    val progressHand = CatanInteraction.progressHand(current, localSeat, legal)
    // Trading is offered only in the main playing phase and only while this seat has moves. Setup,
    // discarding and other players' turns leave `legal` empty for this seat, or the phase differs.
    val myTurn = current.phase == CatanPhase.PLAYING && legal.isNotEmpty()
    // Each flag is derived from the current legal moves, so buttons enable and disable with no
    // separate turn bookkeeping.
    val actions = CatanActions(
        canRoll = CatanInteraction.canRoll(legal),
        canEndTurn = CatanInteraction.canEndTurn(legal),
        canBuyCard = CatanInteraction.canBuyDevCard(legal),
        canPlayCard = devHand.any { it.playable },
        canTrade = myTurn,
        canBuild = CatanInteraction.canBuild(legal),
        building = building,
        canEndFreeRoads = CatanInteraction.canEndFreeRoads(legal),
        canRepickSetup = setupVertex != null,
        buildKinds = BuildKind.entries.takeIf { current.isCk } ?: BuildKind.BASE,
        ck = current.isCk,
        canImprove = CatanInteraction.improvable(legal).isNotEmpty(),
        canPlayProgress = progressHand.any { it.playable },
        progressCount = progressHand.size,
        canEndSmith = CatanInteraction.canEndSmith(legal),
    )
    // Hexes matching the last roll, used to highlight production on the board.
    val rolledHexes = CatanInteraction.rolledHexes(current)
    // The prompt text reflects the partial selection in progress, such as a chosen setup vertex, a
    // build kind, a moving knight or an armed card kind.
    val prompt = CatanText.prompt(
        current,
        seats,
        setupVertex != null,
        building,
        movingKnight != null,
        armed?.kind,
    )

    // Maps each board-tap result either to a submit or to a local selection change. Only `Submit`
    // reaches the controller.
    val handle: (TapOutcome) -> Unit = { tap ->
        when (tap) {
            // Taps on spots that are not targets produce no change.
            TapOutcome.Ignored -> Unit

            is TapOutcome.Submit -> submit(tap.move)

            is TapOutcome.PickSetupVertex -> setupVertex = tap.vertex

            is TapOutcome.PickRobberVictim -> victimChoice = tap

            // Tapping a knight opens its action menu.
            is TapOutcome.PickKnight -> knightMenu = tap.vertex

            // A card that needs two hexes: remember the first one on the armed card.
            is TapOutcome.PickFirstHex -> armed = armed?.copy(firstHex = tap.hex)
        }
    }

    // Indexed by seat and computed once per recomposition, so `pointsOf` reads it instead of
    // recomputing it per card.
    val publicPoints = CatanRules.publicVictoryPoints(current)
    // The local player sees their full score; other seats show public points only, until the game
    // is over and nothing is hidden.
    val pointsOf: (Int) -> Int = { seat ->
        if (seat == localSeat || CatanRules.isFinished(current)) CatanRules.victoryPoints(current, seat) else publicPoints[seat]
    }
    // Makes `style` available through `LocalCatanStyle` to every composable under the scaffold.
    CompositionLocalProvider(LocalCatanStyle provides style) {
        // `CatanScreenContent` is called with the screen data, and its result is then applied to
        // the scaffold's modifier. Holders rather than values are passed so the content can both
        // read and set the selections.
        ScreenScaffold("Katan", onExit, endGameAction) { modifier ->
            CatanScreenContent(
                current = current,
                seats = seats,
                localSeat = localSeat,
                devHand = devHand,
                progressHand = progressHand,
                onExit = onExit,
                submit = submit,
                controller = controller,
                targets = targets,
                handle = handle,
                legal = legalH,
                style = style,
                rolledHexes = rolledHexes,
                setupVertex = setupVertexH,
                ownKnights = ownKnights,
                building = buildingH,
                movingKnight = movingKnightH,
                armed = armedH,
                knightMenu = knightMenuH,
                pointsOf = pointsOf,
                prompt = prompt,
                notice = noticeH,
                actions = actions,
                showCards = showCardsH,
                showTrade = showTradeH,
                showImprove = showImproveH,
                showProgress = showProgressH,
                abandoned = abandonedH,
                confirmingEnd = confirmingEndH,
                resultDismissed = resultDismissedH,
                victimChoice = victimChoiceH,
            )(modifier)
        }
    }
}

/**
 * Lays out one card per seat, either all in a single row or two per row. For three players with
 * `twoPerRow`, `chunked(2)` gives rows [0, 1] and [2].
 */
@Composable
internal fun PlayerCards(
    state: CatanState,
    seats: CatanSeats,
    pointsOf: (Int) -> Int,
    style: CatanStyle,
    twoPerRow: Boolean,
) {
    // Seats are listed in index order from 0 to `playerCount - 1`.
    val order = (0 until state.playerCount).toList()
    val rows = if (twoPerRow) order.chunked(2) else listOf(order)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (row in rows) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (seat in row) {
                    // Production details appear only in the single-row layout, where each card is
                    // compared side by side. Equal weights split each row evenly.
                    CatanPlayerCard(
                        state = state,
                        seat = seat,
                        seats = seats,
                        points = pointsOf(seat),
                        style = style,
                        showProduction = !twoPerRow,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Keep a lone card at half width instead of stretching it
                // across both columns.
                if (twoPerRow && row.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Shows the notice, when present, in the error color in place of the prompt.
 */
@Composable
internal fun PromptRow(prompt: String, notice: String?, state: CatanState) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With `minLines` and `maxLines` both 2, the text keeps a fixed height, so the dice beside
        // it do not shift when the prompt changes length.
        Text(
            notice ?: prompt,
            Modifier.weight(1f),
            color = if (notice != null) MaterialTheme.colorScheme.error else Color.Unspecified,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            minLines = 2,
        )
        CatanDice(
            dice = state.lastDice,
            isCk = state.isCk,
            eventDie = state.ck?.eventDie,
        )
    }
}

/**
 * The `when` shows only the first matching branch, so the order sets priority. For example, if the
 * match is abandoned while the end-game confirmation is open, only the abandonment dialog appears,
 * and a game-over state hides any victim, card or trade dialog.
 */
@Composable
internal fun CatanDialogHost(
    state: CatanState,
    seats: CatanSeats,
    localSeat: Int,
    legal: List<CatanMove>,
    abandoned: String?,
    confirmingEnd: Boolean,
    resultDismissed: Boolean,
    victimChoice: TapOutcome.PickRobberVictim?,
    showCards: Boolean,
    showTrade: Boolean,
    devHand: List<DevCardInHand>,
    knightMenu: Int?,
    showImprove: Boolean,
    showProgress: Boolean,
    progressHand: List<ProgressInHand>,
    onMoveKnight: (Int) -> Unit,
    onArmCard: (ArmedCard) -> Unit,
    onCancelKnight: () -> Unit,
    onCancelImprove: () -> Unit,
    onCancelProgress: () -> Unit,
    onExit: () -> Unit,
    onSubmit: (CatanMove) -> Unit,
    onStay: () -> Unit,
    onKeepPlaying: () -> Unit,
    onDismissResult: () -> Unit,
    onCancelVictim: () -> Unit,
    onCancelCards: () -> Unit,
    onCancelTrade: () -> Unit,
) {
    val trade = state.pendingTrade
    // C&K goods-for-goods offer, tracked apart from the base-game `trade` above.
    val goodsOffer = state.ck?.goodsOffer
    when {
        // Abandonment ranks above everything else, because no further moves can matter.
        abandoned != null -> CatanAbandonedDialog(
            why = abandoned,
            onExit = onExit,
            onStay = onStay,
        )

        confirmingEnd -> CatanEndGameDialog(
            onEndGame = onExit,
            onKeepPlaying = onKeepPlaying,
        )

        // This branch matches even after dismissal and then shows nothing. That still blocks every
        // later branch once the game is over.
        state.phase == CatanPhase.GAME_OVER -> {
            // Once dismissed locally, the result dialog stays closed.
            if (!resultDismissed) {
                CatanGameOverDialog(state, seats, onExit, onDismissResult)
            }
        }

        // Only the seat named by `discardSeat` sees this. The quota comes from the total count of
        // resources held.
        state.phase == CatanPhase.DISCARDING && state.discardSeat == localSeat -> CatanDiscardDialog(
            hand = state.resources[localSeat],
            quota = CatanInteraction.discardQuota(state.resourceCount(localSeat)),
            legal = legal,
            onSubmit = onSubmit,
        )

        // C&K chores waiting on the local player.
        state.phase == CatanPhase.CHORE && CatanRules.currentSeat(state) == localSeat ->
            ChoreDialog(state, localSeat, legal, onSubmit)

        // C&K: answering a goods-for-goods offer addressed to me.
        state.phase == CatanPhase.TRADE_PENDING && goodsOffer != null && goodsOffer.asking == localSeat -> {
            // The counter moves offered come from the first element of `tradeResponses(legal)`.
            // Accept and decline submit the fixed moves directly.
            CatanGoodsTradeResponseDialog(
                state = state,
                local = localSeat,
                offer = goodsOffer,
                seats = seats,
                counter = CatanInteraction.tradeResponses(legal).first,
                onAccept = { onSubmit(AcceptTrade) },
                onDecline = { onSubmit(DeclineTrade) },
                onCounter = onSubmit,
            )
        }

        // C&K: the proposer deciding to execute or dismiss after an
        // accepted goods offer.
        state.phase == CatanPhase.TRADE_COUNTERS && goodsOffer != null &&
            state.turn == localSeat && legal.isNotEmpty() -> {
            // Reached only on the proposer's turn, only while they have legal moves, and only when
            // a C&K goods offer exists.
            CatanGoodsCounterChoiceDialog(
                choices = CatanInteraction.goodsCounterChoices(state, legal),
                seats = seats,
                onSubmit = onSubmit,
                onDismiss = { onSubmit(DismissCounters) },
            )
        }

        // Answering an offer addressed to me.
        state.phase == CatanPhase.TRADE_PENDING && trade != null && trade.asking == localSeat -> {
            // Base-game offers are checked after the goods branch, so when a C&K goods offer is
            // addressed to this seat, that branch wins.
            CatanTradeResponseDialog(
                state = state,
                local = localSeat,
                trade = trade,
                seats = seats,
                counter = CatanInteraction.tradeResponses(legal).first,
                onAccept = { onSubmit(AcceptTrade) },
                onDecline = { onSubmit(DeclineTrade) },
                onCounter = onSubmit,
            )
        }

        // The proposer deciding to execute or dismiss after an accepted offer.
        state.phase == CatanPhase.TRADE_COUNTERS && state.turn == localSeat && legal.isNotEmpty() -> {
            // Also catches the counters phase for a base-game trade, because the goods variant
            // above already claimed the case where `goodsOffer` exists.
            CatanCounterChoiceDialog(
                choices = CatanInteraction.counterChoices(state, legal),
                seats = seats,
                onSubmit = onSubmit,
                onDismiss = { onSubmit(DismissCounters) },
            )
        }

        victimChoice != null -> {
            // Picking a victim submits the robber move for the stored hex in one step. Dismissing
            // only clears the local choice.
            CatanVictimDialog(
                victims = victimChoice.victims,
                seats = seats,
                onPick = { target -> onSubmit(MoveRobber(victimChoice.hex, target)) },
                onDismiss = onCancelVictim,
            )
        }

        knightMenu != null -> {
            // Only the actions that `legal` lists for this knight's vertex are offered. Moving a
            // knight goes back up through `onMoveKnight`, so the target can be tapped on the
            // board.
            CatanKnightDialog(
                state = state,
                vertex = knightMenu,
                options = CatanInteraction.knightActions(legal, knightMenu),
                onSubmit = onSubmit,
                onMoveKnight = onMoveKnight,
                onDismiss = onCancelKnight,
            )
        }

        showImprove -> {
            CatanImproveDialog(
                state = state,
                local = localSeat,
                legal = legal,
                onSubmit = onSubmit,
                onDismiss = onCancelImprove,
            )
        }

        showProgress -> {
            CatanProgressDialog(
                entries = progressHand,
                seats = seats,
                onSubmit = onSubmit,
                onArm = onArmCard,
                onDismiss = onCancelProgress,
            )
        }

        showCards -> {
            CatanPlayCardDialog(
                entries = devHand,
                onSubmit = onSubmit,
                onDismiss = onCancelCards,
            )
        }

        // A C&K game uses the goods-trade dialog, and the plain trade branch below covers base
        // games.
        showTrade && state.isCk -> {
            CatanGoodsTradeDialog(
                state = state,
                local = localSeat,
                seats = seats,
                legal = legal,
                onOffer = onSubmit,
                onMaritime = onSubmit,
                onDismiss = onCancelTrade,
            )
        }

        showTrade -> {
            CatanTradeDialog(
                state = state,
                local = localSeat,
                seats = seats,
                legal = legal,
                onOffer = onSubmit,
                onMaritime = onSubmit,
                onDismiss = onCancelTrade,
            )
        }
    }
}

/**
 * Shows the chore at the front of the C&K queue for the local seat. With no C&K state, or no
 * chore, it shows nothing.
 */
@Composable
private fun ChoreDialog(
    state: CatanState,
    localSeat: Int,
    legal: List<CatanMove>,
    onSubmit: (CatanMove) -> Unit,
) {
    val ck = state.ck ?: return
    // Wraps the picked cards in the given move constructor and asks the rules whether that move is
    // legal for the local seat. The pick dialog uses this check to decide when it may submit.
    val check: (List<Good>, (List<Good>) -> CatanMove) -> Boolean = { cards, make ->
        CatanRules.isLegalMove(state, localSeat, make(cards))
    }
    // Chores resolve one at a time, the front of the queue first.
    val chore = ck.chores.firstOrNull()
    // An empty queue gives null and falls to `else`, as does any other chore type.
    when (chore) {
        is DiscardChore -> {
            // The quota is capped by what the player holds. With a chore count of 4 and 3 goods in
            // hand, the player discards 3.
            val quota = minOf(chore.count, CatanCk.goodsCount(state, localSeat))
            CatanGoodsPickDialog(
                title = "Discard $quota cards",
                prompt = "Choose $quota cards to give up",
                hand = CatanCk.goodsOf(state, localSeat),
                count = quota,
                confirmLabel = "Discard",
                tappable = { true },
                submitIfLegal = { picked -> check(picked, ::DiscardGoods) },
                onSubmit = { onSubmit(DiscardGoods(it)) },
            )
        }
        is GiveChore -> {
            // With `commoditiesOnly`, only commodities can be tapped; otherwise every good can.
            val tappable: (Good) -> Boolean = { good -> !chore.commoditiesOnly || good.isCommodity }
            val hand = CatanCk.goodsOf(state, localSeat).filterKeys(tappable)
            // The quota is taken from the filtered hand, so a commodities-only chore for 2 with
            // just 1 commodity held asks for 1 card.
            val quota = minOf(chore.count, hand.values.sum())
            CatanGoodsPickDialog(
                title = "Hand over $quota ${if (quota == 1) "card" else "cards"}",
                prompt = if (chore.commoditiesOnly) {
                    "Choose a commodity to give"
                } else {
                    "Choose which cards to give"
                },
                hand = hand,
                count = quota,
                confirmLabel = "Give",
                tappable = tappable,
                submitIfLegal = { picked -> check(picked, ::GiveGoods) },
                onSubmit = { onSubmit(GiveGoods(it)) },
            )
        }
        is PickDeckChore -> CatanPickDeckDialog(legal, onSubmit)
        is DropProgressChore -> CatanDropProgressDialog(ck.progressHands[localSeat], onSubmit)
        is AqueductChore -> CatanAqueductDialog(legal, onSubmit)
        is SpyChore -> CatanSpyDialog(ck.progressHands[chore.target], legal, onSubmit)
        else -> Unit
    }
}
