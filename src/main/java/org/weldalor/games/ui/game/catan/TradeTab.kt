package org.weldalor.games.ui.game.catan

/** Bank or player tab of the trade panel. */
private enum class TradeTab { BANK, PLAYER }
