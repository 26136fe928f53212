/*
 * File-private comparator ordering goods ascending by ai.worth for one seat and state; each
 * comparison evaluates worth twice.
 */
package org.weldalor.games.game.catan

private class ChooseChoreWorthComparator2(
    private val ai: CatanCkAi,
    private val state: CatanState,
    private val seat: Int,
) : Comparator<Good> {
    override fun compare(a: Good, b: Good): Int =
        compareValues(ai.worth(state, seat, a), ai.worth(state, seat, b))
}
