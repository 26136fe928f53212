/*
 * Uppercases only the first character; an empty string is returned unchanged.
 */
package org.weldalor.games.game.catan

private object ProgressNameCapitalizer : (String) -> CharSequence {
    override fun invoke(text: String) =
        if (text.isNotEmpty()) text[0].uppercase() + text.substring(1) else text
}
