/*
 * Returns a callback that hands each chosen build kind to setBuilding with the shared building
 * state.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun BuildSelector(building: MutableState<BuildKind?>): (BuildKind) -> Unit =
    { kind -> setBuilding(building, kind) }
