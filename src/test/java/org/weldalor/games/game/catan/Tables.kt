/*
 * Builds Catan game states for tests and lets the AI drive them forward. newGame puts JSON-encoded
 * options and all-AI seats into a TableConfig and asks CatanRules for the opening state. playOut
 * then repeatedly takes the current seat, asks CatanAi to choose from that seat's legal moves and
 * applies the move until a stop test holds; afterSetup stops at the first roll. The CatanState
 * extensions return copies with one seat's hand, goods or ck part replaced, so tests can set up a
 * position without playing to it.
 */
package org.weldalor.games.game.catan

import kotlinx.serialization.json.Json
import org.weldalor.games.game.engine.PlayerKind
import org.weldalor.games.game.engine.PlayerSlot
import org.weldalor.games.game.engine.TableConfig

/** A new game at an all-AI table. */
internal fun newGame(
    players: Int = 3,
    ruleSet: CatanRuleSet = CatanRuleSet.BASE,
    pointsToWin: Int = 10,
    seed: Long = 1,
): CatanState {
    // The options reach the rules only as a JSON string inside the table config, encoded with
    // CatanOptions' own serializer.
    val options = Json.encodeToString(CatanOptions.serializer(), CatanOptions(players, pointsToWin, ruleSet))
    // Seat i is named "P" followed by i and gets i as its last field too, so players = 3 gives P0,
    // P1 and P2.
    val seats = (0 until players).map { PlayerSlot(it, "P$it", PlayerKind.AI, it) }
    return CatanRules.initialState(TableConfig("catan", seats, options, seed))
}

/** Lets the AI play every seat until [done] holds (by default, the game is over). */
internal fun playOut(
    state: CatanState,
    limit: Int = 20_000,
    done: (CatanState) -> Boolean = { it.phase == CatanPhase.GAME_OVER },
): CatanState {
    val ai = CatanAi()
    var s = state
    repeat(limit) {
        // done is checked before each move, so a state that already satisfies it comes back
        // unchanged, and limit counts applied moves.
        if (done(s)) return s
        // The !! assumes every state that is not yet done has a seat to move; a null seat throws
        // here.
        val seat = CatanRules.currentSeat(s)!!
        s = CatanRules.applyMove(s, seat, ai.chooseMove(s, seat, CatanRules.legalMoves(s, seat)))
    }
    // Reached only when limit moves were applied and done never held.
    error("No end after $limit moves")
}

/** A game whose setup the AI has played, waiting on seat 0's first roll. */
internal fun afterSetup(players: Int = 3, ruleSet: CatanRuleSet = CatanRuleSet.BASE, seed: Long = 1): CatanState =
    playOut(newGame(players, ruleSet, seed = seed)) { it.phase == CatanPhase.AWAIT_ROLL }

/** [state] with [seat]'s hand replaced. */
internal fun CatanState.withHand(seat: Int, vararg cards: Pair<Resource, Int>): CatanState =
    copy(resources = resources.toMutableList().also { it[seat] = Resource.entries.associateWith { 0 } + cards })

internal fun CatanState.play(seat: Int, move: CatanMove): CatanState = CatanRules.applyMove(this, seat, move)

/**
 * The !! means withCk works only on states that carry a ck part and throws on the others.
 */
internal fun CatanState.withCk(change: CkState.() -> CkState) = copy(ck = ck!!.change())

/** [state] with [seat]'s resources and commodities replaced. */
internal fun CatanState.withGoods(seat: Int, vararg goods: Pair<Good, Int>): CatanState {
    // withHand with no cards sets every resource to 0, and the seat's commodities are emptied, so
    // the goods below start from nothing.
    val s = withHand(seat).withCk { copy(commodities = commodities.toMutableList().also { it[seat] = emptyMap() }) }
    // The goods are added with +1 through CatanCk.adjust rather than written directly, which
    // leaves the split between resources and commodities to adjust.
    return CatanCk.adjust(s, seat, goods.toMap(), +1)
}

/**
 * Gives the index of the first city owned by seat, or -1 if it owns none.
 */
internal fun CatanState.cityOf(seat: Int) = buildings.indexOfFirst { it == CatanBuilding(BuildingType.CITY, seat) }

/** A Cities & Knights game after the AI's setup, in seat 0's main phase. */
internal fun ckPlaying(): CatanState =
    afterSetup(ruleSet = CatanRuleSet.CITIES_AND_KNIGHTS).copy(phase = CatanPhase.PLAYING, lastDice = listOf(2, 3))
