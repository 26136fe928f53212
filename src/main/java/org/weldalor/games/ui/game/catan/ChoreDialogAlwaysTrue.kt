package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.Good

/** Filter that accepts every good. */
private object ChoreDialogAlwaysTrue : (Good) -> Boolean {
    /**
     * One shared instance, so passing it never creates a new filter.
     */
    override fun invoke(it: Good): Boolean = true
}
