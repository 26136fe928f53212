package org.weldalor.games.ui.game.catan

/** Bank or player tab of the goods panel. */
internal enum class GoodsTab { BANK, PLAYER }
