/*
 * Formats one good-to-count entry as the count, a space, then CatanCk.good's name.
 */
package org.weldalor.games.game.catan

private object DescribeCountsFormatter : (Map.Entry<Good, Int>) -> CharSequence {
    override fun invoke(entry: Map.Entry<Good, Int>): CharSequence {
        // Destructures the entry: for example, count 3 yields "3 " plus the name.
        val (g, n) = entry
        return "$n ${CatanCk.good(g)}"
    }
}
