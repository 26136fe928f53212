package org.weldalor.games.game.catan

import kotlin.math.min
import kotlin.random.Random

@Suppress("LargeClass", "TooManyFunctions")
object CatanCk {

    private const val MAX_DEVELOPMENT = 5

    // ── City improvements ────────────────────────────────────────────

    fun canImprove(
        state: CatanState,
        seat: Int,
        track: Track,
    ): Boolean =
        improvement(state, seat, track) < MAX_DEVELOPMENT &&
            ownsCity(state, seat) &&
            (state.ck!!.commodities[seat][track.commodity] ?: 0) >= improvementCost(state, seat, track)

    // ── Trading with the bank ────────────────────────────────────────

    fun bankRatio(
        state: CatanState,
        seat: Int,
        give: Good,
    ): Int {
        val ck = state.ck!!
        var best = 4
        val resource = give.resource
        if (resource != null) {
            best = CatanRules.bestPortRatio(state, seat, resource)
            val merchant = ck.merchant
            if (merchant != null &&
                merchant.seat == seat &&
                state.terrains[merchant.hex].produces == resource
            ) {
                best = min(best, 2)
            }
        } else {
            // Commodities have no resource, so only a generic port or trade level 3+ lowers them.
            best = min(best, CatanRules.genericPortRatio(state, seat))
            if (improvement(state, seat, Track.TRADE) >= 3) {
                best = min(best, 2)
            }
        }
        // The fleet applies to resources and commodities alike.
        if (ck.fleet == give) {
            best = min(best, 2)
        }
        return best
    }

    // ── Robber ───────────────────────────────────────────────────────

    private fun robberMoves(
        state: CatanState,
        seat: Int,
    ): List<MoveRobber> {
        val ck = state.ck!!
        val bishop = ck.bishop
        val moves = mutableListOf<MoveRobber>()
        for (h in 0 until CatanBoard.HEX_COUNT) {
            // The robber must leave its current hex.
            if (h == state.robber) continue
            val victims = victimsAt(state, seat, h)
            when {
                // The bishop robs everyone, so one move per hex and no victim choice.
                bishop -> moves.add(MoveRobber(CatanBoard.HEXES[h]))
                victims.isEmpty() -> moves.add(MoveRobber(CatanBoard.HEXES[h]))
                else -> {
                    for (v in victims) moves.add(MoveRobber(CatanBoard.HEXES[h], v))
                }
            }
        }
        return moves
    }

    private fun victimsAt(
        state: CatanState,
        seat: Int,
        hex: Int,
    ): List<Int> =
        CatanBoard.HEX_CORNERS[hex]
            .mapNotNull { state.buildings[it] }
            .map { it.owner }
            .filter { it != seat }
            .distinct()
            .filter { goodsCount(state, it) > 0 }

    fun applyRobber(
        state: CatanState,
        seat: Int,
        move: MoveRobber,
    ): CatanState {
        val ck = state.ck!!
        val hex = CatanBoard.hexIndex[move.hex] ?: throw IllegalArgumentException("No hex at ${move.hex}")
        var s = state.copy(robber = hex, rngStep = state.rngStep + 1)
        // Seeded from the seed and the pre-increment rngStep, so replaying the same state steals
        // the same card; the step was bumped just above so the next draw differs.
        val rng = Random(state.seed * 1000003L + state.rngStep)
        // With the bishop, every adjacent opponent holding goods is robbed and move.victim is
        // ignored; otherwise only the chosen seat, or nobody.
        val victims = if (ck.bishop) victimsAt(state, seat, hex) else listOfNotNull(move.victim)
        val taken = mutableListOf<String>()
        for (victim in victims) {
            // Read from s, not state, so each steal sees the hand after any earlier transfer.
            val hand = goodsList(s, victim)
            if (hand.isNotEmpty()) {
                val card = hand[rng.nextInt(hand.size)]
                s = give(s, victim, seat, listOf(card))
                taken.add("a ${good(card)} from seat $victim")
            }
        }
        val by = if (ck.bishop) "The bishop" else "Seat $seat"
        val stole = if (taken.isEmpty()) "" else " and steals ${taken.joinToString(", ")}"
        // Return to rolling if the robber moved before the dice, otherwise resume play.
        val phase = if (ck.back == Back.AWAIT_ROLL) CatanPhase.AWAIT_ROLL else CatanPhase.PLAYING
        return s.copy(
            phase = phase,
            log = s.log + ("$by moves the robber to the " +
                "${terrainName(state.terrains[hex])} (${move.hex.q},${move.hex.r})$stole."),
            ck = s.ck!!.copy(),
        )
    }

}
