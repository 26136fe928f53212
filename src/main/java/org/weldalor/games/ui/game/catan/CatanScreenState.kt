package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.weldalor.games.game.catan.CatanMove

// Reads and writes of the screen's state holders, for the pieces that are handed the holders
// rather than their values.

internal fun legalMovesOf(legal: State<List<CatanMove>>): List<CatanMove> = legal.value
internal fun buildingOf(building: State<BuildKind?>): BuildKind? = building.value
internal fun setupVertexOf(setupVertex: State<Int?>): Int? = setupVertex.value
internal fun movingKnightOf(movingKnight: State<Int?>): Int? = movingKnight.value
internal fun knightMenuOf(knightMenu: State<Int?>): Int? = knightMenu.value
internal fun armedOf(armed: State<ArmedCard?>): ArmedCard? = armed.value
internal fun readNotice(notice: State<String?>): String? = notice.value

internal fun setShowCards(showCards: MutableState<Boolean>, show: Boolean) { showCards.value = show }
internal fun setShowTrade(showTrade: MutableState<Boolean>, show: Boolean) { showTrade.value = show }
internal fun setShowImprove(showImprove: MutableState<Boolean>, show: Boolean) { showImprove.value = show }
internal fun setShowProgress(showProgress: MutableState<Boolean>, show: Boolean) { showProgress.value = show }
internal fun setBuilding(building: MutableState<BuildKind?>, kind: BuildKind?) { building.value = kind }
internal fun setKnightMenu(knightMenu: MutableState<Int?>, vertex: Int?) { knightMenu.value = vertex }
internal fun setMovingKnight(movingKnight: MutableState<Int?>, vertex: Int?) { movingKnight.value = vertex }
internal fun setArmed(armed: MutableState<ArmedCard?>, card: ArmedCard?) { armed.value = card }
internal fun setVictimChoice(victimChoice: MutableState<TapOutcome.PickRobberVictim?>, choice: TapOutcome.PickRobberVictim?) {
    victimChoice.value = choice
}
internal fun setConfirmingEnd(confirmingEnd: MutableState<Boolean>, confirming: Boolean) { confirmingEnd.value = confirming }
internal fun setResultDismissed(resultDismissed: MutableState<Boolean>, dismissed: Boolean) { resultDismissed.value = dismissed }
