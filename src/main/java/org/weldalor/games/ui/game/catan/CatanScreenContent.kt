/*
 * Draws the Catan match screen from one bundle of inputs: the game state, seat labels, card hands,
 * callbacks and Compose state holders. Calling it emits the board content inside a
 * BoxWithConstraints, then the dialog host. The board receives the MutableState holders
 * themselves. The dialog host gets their current values plus callbacks that write back into those
 * same holders, so both sides share one set of UI flags. Because invoke reads each value, a change
 * to any of those states makes the screen recompose and pass fresh values to the dialogs.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.weldalor.games.game.catan.CatanMove
import org.weldalor.games.game.catan.CatanState
import org.weldalor.games.net.MatchController

/** Board plus the dialogs shown over it. */
internal class CatanScreenContent(
    val current: CatanState,
    val seats: CatanSeats,
    val localSeat: Int,
    val devHand: List<DevCardInHand>,
    val progressHand: List<ProgressInHand>,
    val onExit: () -> Unit,
    val submit: (CatanMove) -> Unit,
    val controller: MatchController<CatanState, CatanMove>,
    val targets: BoardTargets,
    val handle: (TapOutcome) -> Unit,
    val legal: State<List<CatanMove>>,
    val style: CatanStyle,
    val rolledHexes: Set<Int>,
    val setupVertex: MutableState<Int?>,
    val ownKnights: Set<Int>,
    val building: MutableState<BuildKind?>,
    val movingKnight: MutableState<Int?>,
    val armed: MutableState<ArmedCard?>,
    val knightMenu: MutableState<Int?>,
    val pointsOf: (Int) -> Int,
    val prompt: String,
    val notice: State<String?>,
    val actions: CatanActions,
    val showCards: MutableState<Boolean>,
    val showTrade: MutableState<Boolean>,
    val showImprove: MutableState<Boolean>,
    val showProgress: MutableState<Boolean>,
    val abandoned: State<String?>,
    val confirmingEnd: MutableState<Boolean>,
    val resultDismissed: MutableState<Boolean>,
    val victimChoice: MutableState<TapOutcome.PickRobberVictim?>,
) {
    /**
     * Being an operator, invoke lets a caller draw the screen by calling the instance like a
     * function, as in content(modifier). The modifier is applied only to the BoxWithConstraints,
     * never to the dialog host. The dialog host is emitted second, after the board content. Values
     * such as legal, notice and abandoned are read here at composition time, so the dialogs always
     * get a plain snapshot of each one, while the board content receives the State objects.
     */
    @Composable
    operator fun invoke(modifier: Modifier) {
        // CatanBoxContent runs inside the BoxWithConstraints scope, where the size constraints
        // passed in from the caller's layout are available to it.
        BoxWithConstraints(modifier) {
            // Arguments are positional, so this order must match CatanBoxContent's
            // parameter list exactly.
            CatanBoxContent(
                current, targets, handle, legal, style, rolledHexes, setupVertex,
                ownKnights, building, movingKnight, armed, knightMenu, seats,
                pointsOf, prompt, notice, localSeat, actions, submit,
                showCards, showTrade, showImprove, showProgress)
        }
        // The remember blocks have no keys. Each keeps its first lambda, bound to the MutableState
        // holders seen then, so those holders must stay the same instances. Dismissing the knight
        // menu hands its vertex to movingKnight, and dismissing progress arms the chosen card.
        // onStay is rebuilt each time, so it always calls the current controller.
        CatanDialogHost(
            state = current,
            seats = seats,
            localSeat = localSeat,
            legal = legal.value,
            abandoned = abandoned.value,
            confirmingEnd = confirmingEnd.value,
            resultDismissed = resultDismissed.value,
            victimChoice = victimChoice.value,
            showCards = showCards.value,
            showTrade = showTrade.value,
            devHand = devHand,
            knightMenu = knightMenu.value,
            showImprove = showImprove.value,
            showProgress = showProgress.value,
            progressHand = progressHand,
            onMoveKnight = remember { { vertex: Int -> knightMenu.value = null; movingKnight.value = vertex } },
            onArmCard = remember { { card: ArmedCard -> showProgress.value = false; armed.value = card } },
            onCancelKnight = remember { { knightMenu.value = null } },
            onCancelImprove = remember { { showImprove.value = false } },
            onCancelProgress = remember { { showProgress.value = false } },
            onExit = onExit,
            onSubmit = submit,
            onStay = { controller.endMatch() },
            onKeepPlaying = remember { { confirmingEnd.value = false } },
            onDismissResult = remember { { resultDismissed.value = true } },
            onCancelVictim = remember { { victimChoice.value = null } },
            onCancelCards = remember { { showCards.value = false } },
            onCancelTrade = remember { { showTrade.value = false } },
        )
    }
}
