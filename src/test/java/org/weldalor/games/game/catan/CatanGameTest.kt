/*
 * Plays whole games with CatanAi through playOut and checks that each one ends with a winner who
 * has enough points. It also checks the engine's outer contract. Encoding must round-trip, viewFor
 * must hide other seats' hidden cards, and moves by the wrong seat or games of two seats must be
 * refused. The setup loop records which seat moves each time to pin down the snake order.
 */
package org.weldalor.games.game.catan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Whole games through CatanRules and CatanAi, and the engine contract around them. */
class CatanGameTest {

    /**
     * The end state must agree on three things: the GAME_OVER phase, CatanRules.isFinished, and a
     * winner holding at least pointsToWin.
     */
    private fun assertWon(end: CatanState) {
        assertEquals(CatanPhase.GAME_OVER, end.phase)
        assertTrue(CatanRules.isFinished(end))
        val winner = end.winner!!
        assertTrue(CatanRules.victoryPoints(end, winner) >= end.options.pointsToWin)
    }

    @Test
    fun baseGamesWithThreeAndFourSeatsEndWithAWinner() {
        assertWon(playOut(newGame(players = 3, seed = 4)))
        assertWon(playOut(newGame(players = 4, seed = 5)))
    }

    @Test
    fun citiesAndKnightsGameEndsWithAWinnerAndGoodsOffersAnswered() {
        // A four-seat Cities & Knights game played to 13 points.
        val end = playOut(newGame(players = 4, ruleSet = CatanRuleSet.CITIES_AND_KNIGHTS, pointsToWin = 13, seed = 2))
        assertWon(end)
        // Finds the first goods offer made to a named seat. The log line right after it must be
        // that seat's answer, so an answer is logged before anything else happens.
        val offer = end.log.indexOfFirst { Regex("Seat \\d offers .* to seat \\d\\.").matches(it) }
        assertTrue(offer >= 0)
        assertTrue(Regex("Seat \\d (accepts|declines|counters).*").matches(end.log[offer + 1]))
    }

    @Test
    fun statesAndMovesSurviveEncoding() {
        // The predicate stops the play-out once turnNumber reaches 30, giving a mid-game state to
        // round-trip.
        val mid = playOut(newGame(ruleSet = CatanRuleSet.CITIES_AND_KNIGHTS)) { it.turnNumber >= 30 }
        // The equality check compares the decoded state to the original field by field, through
        // the data class equals.
        assertEquals(mid, CatanRules.decodeState(CatanRules.encodeState(mid)))
        // Card, target and goods are all set, so each optional field of PlayProgress has to
        // survive encoding.
        val move = PlayProgress(card = 7, target = 2, goods = listOf(Good.CLOTH, Good.ORE))
        assertEquals(move, CatanRules.decodeMove(CatanRules.encodeMove(move)))
    }

    @Test
    fun viewForHidesOtherSeatsCards() {
        // Play stops once at least two seats hold development cards.
        val base = playOut(newGame(seed = 3)) { s -> s.devHands.count { it.isNotEmpty() } >= 2 }
        val holder = base.devHands.indexOfFirst { it.isNotEmpty() }
        // The viewer is the seat after the first holder, so it is never the holder itself.
        val viewer = (holder + 1) % base.playerCount
        val seen = CatanRules.viewFor(base, viewer)
        // The holder's hand is emptied for the viewer and the deck is emptied. The viewer's own
        // hand and the public card counts are kept.
        assertTrue(seen.devHands[holder].isEmpty())
        assertEquals(base.devHands[viewer], seen.devHands[viewer])
        assertTrue(seen.devDeck.isEmpty())
        assertEquals(base.devCardCounts, seen.devCardCounts)

        // The same check for progress cards, stopping once any seat holds one.
        val ck = playOut(newGame(ruleSet = CatanRuleSet.CITIES_AND_KNIGHTS)) { s ->
            s.ck!!.progressHands.count { it.isNotEmpty() } >= 1
        }
        val cardHolder = ck.ck!!.progressHands.indexOfFirst { it.isNotEmpty() }
        val ckSeen = CatanRules.viewFor(ck, (cardHolder + 1) % ck.playerCount).ck!!
        assertTrue(ckSeen.progressHands[cardHolder].isEmpty())
        assertEquals(ck.ck!!.progressCounts, ckSeen.progressCounts)
        // Every progress deck is emptied in the view.
        assertTrue(ckSeen.decks.values.all { it.isEmpty() })
    }

    @Test
    fun movesOutOfTurnAndTwoSeatTablesAreRefused() {
        val start = newGame()
        // The first setup move offered to seat 0 is the probe for the checks below.
        val place = CatanRules.legalMoves(start, 0).first()
        assertTrue(CatanRules.isLegalMove(start, 0, place))
        assertFalse(CatanRules.isLegalMove(start, 1, place))
        assertTrue(CatanRules.legalMoves(start, 1).isEmpty())
        // play throws IllegalArgumentException for a move from a seat that is not to move.
        assertThrows(IllegalArgumentException::class.java) { start.play(1, place) }
        // Two seats are refused both by CatanOptions and by newGame.
        assertThrows(IllegalArgumentException::class.java) { CatanOptions(playerCount = 2) }
        assertThrows(IllegalArgumentException::class.java) { newGame(players = 2) }
    }

    @Test
    fun setupPlacesTwiceInSnakeOrderAndPaysTheSecondSettlement() {
        var s = newGame(players = 3)
        val order = mutableListOf<Int>()
        // Records the seat that moves each time, until the first roll is due.
        while (s.phase != CatanPhase.AWAIT_ROLL) {
            val seat = CatanRules.currentSeat(s)!!
            order += seat
            s = s.play(seat, CatanAi().chooseMove(s, seat, CatanRules.legalMoves(s, seat)))
        }
        // Six entries for three seats means each setup turn is a single move, in the order 0 1 2
        // then 2 1 0.
        assertEquals(listOf(0, 1, 2, 2, 1, 0), order)
        // The second placement pays out, so the seats hold some resources between them.
        assertNotEquals(0, s.resourceCount(0) + s.resourceCount(1) + s.resourceCount(2))
        assertEquals(0, CatanRules.currentSeat(s))
    }
}
