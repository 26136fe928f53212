package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

/** Named click handler. Clears the selected setup vertex. */
internal class ClearSetupVertex(private val setupVertexState: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        // Null means no setup vertex is selected.
        setupVertexState.value = null
    }
}
