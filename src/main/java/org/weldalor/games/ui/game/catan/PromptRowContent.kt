/*
 * Holds a prompt, the current game state and a notice State; its Content composable reads the
 * notice through readNotice and renders all three with PromptRow.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.weldalor.games.game.catan.CatanState

internal class PromptRowContent(
    private val prompt: String,
    private val current: CatanState,
    private val notice: State<String?>,
) {
    @Composable
    fun Content() {
        PromptRow(prompt, readNotice(notice), current)
    }
}
