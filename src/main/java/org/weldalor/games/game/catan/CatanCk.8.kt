package org.weldalor.games.game.catan

import kotlin.math.min
import kotlin.random.Random

object CatanCk {

    private fun harvest(s: CatanState, seat: Int, terrain: Terrain, good: Good): CatanState {
        // Two per adjacent hex, capped by the supply. For example, 3 hexes with 4 left in supply
        // yields 4.
        val allotment = hexesNextTo(s, seat, terrain).size * 2
        val taken = min(allotment, supply(s, good))
        if (taken <= 0) return s
        val grown = adjust(s, seat, mapOf(good to taken), +1)
        return grown.copy(log = grown.log + "Seat $seat takes $taken ${good(good)} from the land.")
    }

    private fun monopoly(state: CatanState, seat: Int, good: Good, each: Int, others: List<Int>): CatanState {
        var s = state
        var taken = 0
        for (p in others) {
            val have = goodsOf(s, p)[good] ?: 0
            val t = min(each, have)
            if (t != 0) {
                s = give(s, p, seat, List(t) { good })
                taken += t
            }
        }
        return s.copy(log = s.log + "Seat $seat seizes $taken ${good(good)}.")
    }

    fun applyRoll(state: CatanState, seat: Int, move: RollDice): CatanState {
        var s = state
        val ck0 = s.ck!!
        // Seeding from seed and rngStep makes each roll replayable, and bumping rngStep below
        // gives the next roll fresh values.
        val rng = Random(s.seed * 1_000_003L + s.rngStep)
        val yellow = rng.nextInt(6) + 1
        val red = rng.nextInt(6) + 1
        // Event die: three ship faces, one face for each city gate.
        val event = when (rng.nextInt(6)) {
            0, 1, 2 -> EventFace.SHIP
            3 -> EventFace.TRADE
            4 -> EventFace.POLITICS
            else -> EventFace.SCIENCE
        }
        // An alchemist choice beats forced dice, which beat the rolled pair. The alchemist choice
        // is cleared just below so it applies to one roll only.
        val dice = ck0.alchemist ?: move.forced ?: listOf(yellow, red)
        val face = move.event ?: event

        s = s.copy(
            lastDice = dice, rngStep = s.rngStep + 1,
            ck = s.ck!!.copy(eventFace = face, alchemist = null, back = Back.AFTER_EVENT),
        )
        s = s.copy(log = s.log + "Seat $seat rolls ${dice.joinToString(" + ")} " +
            "and the event die shows ${eventName(face)}.")

        when (face) {
            EventFace.SHIP -> s = advanceBarbarians(s)
            else -> {
                val track = Track.valueOf(face.name)
                // dice[1] is taken as the red die, including for alchemist or forced dice.
                s = drawForGate(s, track, dice[1])
            }
        }

        // Queued chores pause the roll here. Production or the robber waits until they resume at
        // AFTER_EVENT.
        if (s.ck!!.chores.isNotEmpty()) return s
        return afterEvent(s)
    }

    private fun drawForGate(state: CatanState, track: Track, red: Int): CatanState {
        var s = state
        // Seats are visited from the current turn onward. With 4 players on turn 2 the order is 2,
        // 3, 0, 1.
        val order = (0 until s.playerCount).map { (s.turn + it) % s.playerCount }
        for (p in order) {
            val lvl = improvement(s, p, track)
            // A gate level of n draws on red 1 to n. For example, level 3 draws on red 1, 2 or 3,
            // and level 0 never draws.
            if (lvl >= 1 && red <= lvl) s = drawProgress(s, p, track)
        }
        return s
    }

    private fun advanceBarbarians(state: CatanState): CatanState {
        val ck = state.ck!!
        val left = ck.barbarians - 1
        if (left > 0) {
            val stepped = ck.copy(barbarians = left)
            return state.copy(
                ck = stepped,
                log = state.log + "The barbarians sail nearer: $left ${if (left == 1) "step" else "steps"} away.",
            )
        }
        return attack(state)
    }

    private fun attack(state: CatanState): CatanState {
        val ck = state.ck!!
        val might = state.buildings.count { it?.type == BuildingType.CITY }
        // Knight strength is read before the knights are deactivated below; reversing this order
        // would count nothing.
        val knights = (0 until state.playerCount).map { strength(state, it) }
        val power = knights.sum()
        val cleared = ck.knights.map { it.copy(active = false) }
        var s = state.copy(ck = ck.copy(barbarians = 7, attacked = true, knights = cleared))
        val chores = mutableListOf<Chore>()

        if (power >= might) {
            val best = knights.max()
            // With every strength at zero there is no champion. A tie makes each tied seat pick a
            // deck.
            val champions = knights.indices.filter { knights[it] == best && best > 0 }
            s = s.copy(
                ck = s.ck!!.copy(
                    log = "Catan held: knights $power against barbarians $might.",
                ),
                log = s.log + "The barbarians land, $might strong, against $power in knights — Catan holds.",
            )
            if (champions.size == 1) {
                val p = champions.first()
                val dv = s.ck!!.defenderVp.toMutableList().also { it[p] = it[p] + 1 }
                s = s.copy(
                    ck = s.ck!!.copy(defenderVp = dv),
                    log = s.log + "Seat $p is named Defender of Catan — one point.",
                )
            } else {
                for (p in champions) chores.add(PickDeckChore(p))
            }
        } else {
            s = s.copy(
                ck = s.ck!!.copy(
                    log = "Catan fell: knights $power against barbarians $might.",
                ),
                log = s.log + "The barbarians land, $might strong, against $power in knights — Catan falls.",
            )
            val pillagers = (0 until s.playerCount).filter { plainCities(s, it).isNotEmpty() }
            if (pillagers.isNotEmpty()) {
                val weakest = pillagers.minOf { knights[it] }
                // Only seats holding a plain city can lose one, and every seat tied for weakest
                // does. A single city is pillaged at once; with several, the seat chooses.
                val victims = pillagers.filter { knights[it] == weakest }
                for (p in victims) {
                    val cities = plainCities(s, p)
                    if (cities.size == 1) s = pillage(s, p, cities.first())
                    else chores.add(PillageChore(p))
                }
            }
        }
        return enqueue(s, chores, Back.AFTER_EVENT)
    }

    private fun afterEvent(state: CatanState): CatanState {
        val total = state.lastDice.sum()
        return if (total == 7) seven(state) else production(state, total)
    }

    private fun seven(state: CatanState): CatanState {
        val chores = (0 until state.playerCount).mapNotNull { p ->
            val cards = goodsCount(state, p)
            val cap = handLimit(state, p)
            // Half rounded down, so 9 cards discard 4.
            if (cards > cap) DiscardChore(p, cards / 2) else null
        }
        val s = state.copy(log = state.log + "A seven — the robber rides.")
        val q = enqueue(s, chores, Back.AFTER_DISCARDS)
        return if (q.ck!!.chores.isNotEmpty()) q else afterSevenDiscards(q)
    }

    private fun afterSevenDiscards(state: CatanState): CatanState {
        val ck = state.ck!!
        // The robber acts only once the barbarians have attacked.
        return if (ck.attacked) {
            state.copy(
                phase = CatanPhase.ROBBER,
                ck = ck.copy(back = Back.PLAYING),
            )
        } else {
            state.copy(
                phase = CatanPhase.PLAYING,
                ck = ck.copy(back = Back.PLAYING),
                log = state.log + "The robber has not yet been woken; nothing is stolen.",
            )
        }
    }

}
