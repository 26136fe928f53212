/*
 * Public comparator sorting goods ascending by ai.worth for a fixed seat and state.
 */
package org.weldalor.games.game.catan

class WorthComparator(
    private val ai: CatanCkAi,
    private val state: CatanState,
    private val seat: Int,
) : Comparator<Good> {
    /**
     * Worth is recomputed on every call, never cached.
     */
    override fun compare(a: Good, b: Good): Int =
        compareValues(ai.worth(state, seat, a), ai.worth(state, seat, b))
}
