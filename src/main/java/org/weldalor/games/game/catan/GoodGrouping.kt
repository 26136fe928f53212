/*
 * Keys each Good by itself, so eachCount on this Grouping tallies repeats per good.
 */
package org.weldalor.games.game.catan

import kotlin.collections.Grouping

private class GoodGrouping(private val source: Iterable<Good>) : Grouping<Good, Good> {
    override fun sourceIterator() = source.iterator()

    override fun keyOf(element: Good) = element
}
