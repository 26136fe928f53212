package org.weldalor.games.ui.game.catan

/** Bank or player tab of the trade panel. */
internal enum class TradeTab { BANK, PLAYER }
