/*
 * Turns game enums, cost maps and the current CatanState into the English text the screens show.
 * Most members are fixed labels, one-to-one name lookups, or small formatters that count and join
 * cards. The main entry point is prompt, which picks a line from the phase, whose seat is on the
 * clock and the viewer's picked-up piece. When state.isCk holds, prompt hands everything to
 * ckPrompt, which adds knights, walls, progress cards and a queue of chores. The cost strings are
 * getters, so they are rebuilt from the rule maps each time they are read.
 */
package org.weldalor.games.ui.game.catan

import org.weldalor.games.game.catan.AqueductChore
import org.weldalor.games.game.catan.CatanCk
import org.weldalor.games.game.catan.CatanPhase
import org.weldalor.games.game.catan.CatanRules
import org.weldalor.games.game.catan.CatanState
import org.weldalor.games.game.catan.DevCardType
import org.weldalor.games.game.catan.DiscardChore
import org.weldalor.games.game.catan.DropProgressChore
import org.weldalor.games.game.catan.EventFace
import org.weldalor.games.game.catan.GiveChore
import org.weldalor.games.game.catan.Good
import org.weldalor.games.game.catan.MetropolisChore
import org.weldalor.games.game.catan.PickDeckChore
import org.weldalor.games.game.catan.PillageChore
import org.weldalor.games.game.catan.PlaceKnightChore
import org.weldalor.games.game.catan.Port
import org.weldalor.games.game.catan.ProgressType
import org.weldalor.games.game.catan.RelocateChore
import org.weldalor.games.game.catan.RemoveKnightChore
import org.weldalor.games.game.catan.Resource
import org.weldalor.games.game.catan.SmithChore
import org.weldalor.games.game.catan.SpyChore
import org.weldalor.games.game.catan.Terrain
import org.weldalor.games.game.catan.Track

/**
 * The words shown on screen.
 */
object CatanText {

    /** The game's title. */
    const val TITLE = "Katan"

    // --- actions --------------------------------------------------------

    /** Rolling the dice. */
    const val ROLL = "Roll dice"

    const val BUY_CARD = "Buy card"

    /** Playing a development card. */
    const val PLAY_CARD = "Play card"
    const val BUILD = "Build"
    const val ROAD = "Road"
    const val SETTLEMENT = "Settlement"

    /** Upgrades a settlement to a city. */
    const val CITY = "City"

    /** Builds a city wall. */
    const val WALL = "Wall"

    /** Hires a basic knight at the end of a road. */
    const val KNIGHT = "Knight"

    const val IMPROVE = "Improve"

    const val TRADE = "Trade"
    const val STOP_ROADS = "Done with roads"
    const val END_TURN = "End turn"

    /** Shown instead of a price. */
    const val NO_COST = "\u00A0"

    // --- how many --------------------------------------------------------

    const val CARDS = "cards"
    const val KNIGHTS = "Knights"

    // --- trading ----------------------------------------------------------

    const val TRADE_WITH_PLAYER = "Offer to a player"
    const val TRADE_WITH_BANK = "Trade with the bank"
    const val SEND_OFFER = "Send offer"
    const val SEND_COUNTER = "Send counter"
    const val ACCEPT = "Accept"
    const val DECLINE = "Decline"
    /**
     * Ends with the single ellipsis character (U+2026), not three dots, like the "…" waiting
     * prompts below.
     */
    const val COUNTER = "Counter\u2026"
    const val NO_DEAL = "No deal"

    const val YOU_GIVE = "You give"

    const val YOU_GET = "You get"

    const val YOUR_HAND = "Your hand"

    const val LOOK_AT_BOARD = "Look at the board"

    // --- between the screens ----------------------------------------------

    const val LEAVE_GAME = "Leave the game"

    const val END_GAME = "End game"

    // --- confirmations and the log ----------------------------------------

    const val CONFIRM = "Confirm"
    const val CANCEL = "Cancel"
    /**
     * Label for ending the promotions that the SmithChore prompt offers with "or stop".
     */
    const val STOP_SMITH = "Done promoting"
    const val EVERYONE = "Everyone"
    const val NO_LOG = "Nothing has happened yet."

    /**
     * The when is an exhaustive expression with no else, so adding a Resource constant stops
     * compilation until it gets a label here; terrain, devCard, good, track, event and
     * progressHelp work the same way.
     */
    fun resource(resource: Resource): String = when (resource) {
        Resource.LUMBER -> "Lumber"
        Resource.BRICK -> "Brick"
        Resource.WOOL -> "Wool"
        Resource.GRAIN -> "Grain"
        Resource.ORE -> "Ore"
    }

    fun terrain(terrain: Terrain): String = when (terrain) {
        Terrain.FOREST -> "Forest"
        Terrain.PASTURE -> "Pasture"
        Terrain.FIELDS -> "Fields"
        Terrain.HILLS -> "Hills"
        Terrain.MOUNTAINS -> "Mountains"
        Terrain.DESERT -> "Desert"
    }

    fun devCard(type: DevCardType): String = when (type) {
        DevCardType.KNIGHT -> "Knight"
        DevCardType.ROAD_BUILDING -> "Road building"
        DevCardType.MONOPOLY -> "Monopoly"
        DevCardType.YEAR_OF_PLENTY -> "Year of plenty"
        DevCardType.VICTORY_POINT -> "Victory point"
    }

    /** What each card does. */
    fun devCardHelp(type: DevCardType): String = when (type) {
        DevCardType.KNIGHT ->
            "Move the robber and steal a card. Three played knights take Largest Army."
        DevCardType.ROAD_BUILDING -> "Build two roads for free."
        DevCardType.MONOPOLY ->
            "Name a resource and take every card of it from the other players."
        DevCardType.YEAR_OF_PLENTY -> "Take any two resource cards from the bank."
        DevCardType.VICTORY_POINT -> "One victory point. Kept hidden until you win."
    }

    /**
     * Prints the port's ratio followed by ":1"; for example, a ratio of 2 gives "2:1".
     */
    fun portRatio(port: Port): String = "${port.ratio}:1"

    fun portName(port: Port): String {
        // A port without a resource returns the fixed "3:1 any" and never reads its ratio.
        val kind = port.resource ?: return "3:1 any"
        // For a ratio of 2 on WOOL, this gives "2:1 wool", because the resource name is
        // lowercased.
        return "${portRatio(port)} ${resource(kind).lowercase()}"
    }

    /** "1 lumber + 1 brick" from a cost map. */
    fun cost(cost: Map<Resource, Int>): String =
        cost.entries.joinToString(" + ") { (r, n) -> "$n ${resource(r).lowercase()}" }

    /**
     * Recomputed on every read from CatanRules.ROAD_COST through cost(). Terms follow the map's
     * iteration order, and an empty map gives an empty string, because joinToString has nothing to
     * join.
     */
    val ROAD_COST: String
        get() = cost(CatanRules.ROAD_COST)
    val SETTLEMENT_COST: String
        get() = cost(CatanRules.SETTLEMENT_COST)
    val CITY_COST: String
        get() = cost(CatanRules.CITY_COST)
    val DEV_COST: String
        get() = cost(CatanRules.DEV_COST)

    // --- narration ------------------------------------------------------

    /**
     * What the board is waiting on, for whoever is looking at it.
     *
     * [movingKnight] means the player has picked up a knight to move it,
     * [building] that they have picked up a piece to place, and
     * [setupVertexChosen] that the first half of an initial placement is
     * in. Together they narrate which tap the board wants next.
     */
    fun prompt(
        state: CatanState,
        seats: CatanSeats,
        setupVertexChosen: Boolean,
        building: BuildKind?,
        movingKnight: Boolean = false,
        armed: ProgressType? = null,
    ): String {
        // The variant is handed off whole with every argument. The plain path below never reads
        // movingKnight or armed.
        if (state.isCk) {
            return ckPrompt(state, seats, setupVertexChosen, building, movingKnight, armed)
        }
        val me = seats.me
        // currentSeat can return null, which is why labels below fall back to state.turn. "mine"
        // compares against the seat on the clock, but "turn" always names state.turn.
        val onClock = CatanRules.currentSeat(state)
        val mine = onClock == me
        val turn = seats.label(state.turn)
        return when (state.phase) {
            // The checks run in order. The other players see a waiting line first, then the viewer
            // gets the road step once a vertex is chosen, and only after that the first-or-second
            // placement text.
            CatanPhase.SETUP_FIRST, CatanPhase.SETUP_SECOND -> when {
                !mine -> "${seats.label(onClock ?: state.turn)} is placing a " +
                    "settlement and a road\u2026"
                setupVertexChosen -> "Now tap the ${ROAD.lowercase()} to place beside that " +
                    SETTLEMENT.lowercase() + "."
                state.phase == CatanPhase.SETUP_SECOND -> "Place your second " +
                    SETTLEMENT.lowercase() + ". It earns resources from the hexes around it."
                else -> "Place a settlement, then a road."
            }
            CatanPhase.AWAIT_ROLL -> if (mine) "Your turn. Roll the dice." else "$turn is rolling\u2026"
            CatanPhase.DISCARDING -> {
                // With no discard seat, or another player's, everyone gets a general line. Only
                // the discarder sees their count. Holding 9 cards gives "discard 4", because
                // integer division rounds down.
                val discarder = state.discardSeat
                when {
                    discarder == null || discarder != me ->
                        if (discarder != null) "A seven! ${seats.label(discarder)} must discard half."
                        else "A seven! Discarding\u2026"
                    else -> "A seven! You hold ${state.resourceCount(me)} cards; " +
                        "discard ${state.resourceCount(me) / 2}."
                }
            }
            CatanPhase.ROBBER -> if (mine) "Move the robber. Tap a hex." else
                "$turn is moving the robber\u2026"
            // Only ROAD, SETTLEMENT and CITY get their own text here. Any other BuildKind,
            // including WALL and KNIGHT, falls through to the general turn line.
            CatanPhase.PLAYING -> when {
                !mine -> "$turn is playing\u2026"
                building == BuildKind.ROAD -> "Tap an edge to build a ${ROAD.lowercase()}."
                building == BuildKind.SETTLEMENT -> "Tap an empty crossing to build a " +
                    SETTLEMENT.lowercase() + "."
                building == BuildKind.CITY -> "Tap one of your settlements to upgrade it."
                else -> "Your turn. Build, trade, or end the turn."
            }
            CatanPhase.FREE_ROADS -> if (mine) {
                // Picks the singular only for exactly one road. A count of 1 reads "place 1 more
                // road.", while 2 (or 0) takes "roads.".
                val roads = if (state.pendingFreeRoads == 1) {
                    "road."
                } else {
                    "roads."
                }
                "Road building: place ${state.pendingFreeRoads} more $roads"
            } else "$turn is placing free roads\u2026"
            // The plain path does not inspect chores. It only names whoever is on the clock, or
            // state.turn if nobody is.
            CatanPhase.CHORE -> "Waiting for ${seats.label(onClock ?: state.turn)}\u2026"
            CatanPhase.TRADE_PENDING -> {
                val offer = state.pendingTrade
                // The asked player is checked before the offerer, so they get the accept/decline
                // line. A null offer.to produces the table-wide wording instead of "offers you".
                when {
                    offer == null -> "Waiting for a reply\u2026"
                    offer.asking == me -> if (offer.to == null)
                        "${seats.label(offer.by)} offers the table a trade. Accept, decline or counter."
                    else "${seats.label(offer.by)} offers you a trade. Accept, decline or counter."
                    // The offerer waits on offer.asking. Players who are neither side get a
                    // neutral third-person line.
                    offer.by == me -> "Waiting for ${seats.label(offer.asking)} to answer your offer\u2026"
                    else -> "${seats.label(offer.by)}'s offer is with " +
                        "${seats.label(offer.asking)}."
                }
            }
            CatanPhase.TRADE_COUNTERS -> if (mine)
                "Nobody accepted, but there are counter-offers. Take one or turn them down."
            else "$turn is weighing counter-offers\u2026"
            // A finished game without a winner seat gets a plain "over" line.
            CatanPhase.GAME_OVER -> {
                val w = state.winner
                if (w == null) "The game is over." else "${seats.label(w)} won the game."
            }
        }
    }

    /** "2 Lumber + 1 Wool", or "nothing" for no cards. */
    fun cards(cards: List<Resource>): String {
        // Counts each resource, then sorts by enum ordinal, so the input order does not matter.
        // For example, [WOOL, LUMBER, LUMBER] becomes "2 Lumber + 1 Wool". Unlike cost(), names
        // keep their capital letter.
        val parts = cards.groupingBy { it }.eachCount()
            .entries.sortedBy { it.key.ordinal }
            .joinToString(" + ") { (r, n) -> "$n ${resource(r)}" }
        // An empty list joins to "", which becomes "nothing".
        return parts.ifEmpty { "nothing" }
    }

    /**
     * The two seats come in as ready-made strings, so the caller decides how each player is named.
     */
    fun tradeSummary(by: String, to: String, give: List<Resource>, get: List<Resource>): String =
        "$by offers ${cards(give)} to $to for ${cards(get)}"

    /**
     * Phrased from the receiver's side: "by" gives the first list in exchange for the receiver's
     * cards.
     */
    fun counterSummary(by: String, give: List<Resource>, get: List<Resource>): String =
        "$by gives ${cards(give)} for your ${cards(get)}"

    /**
     * The viewer's own win is checked first, so they see "You won!" rather than their seat label.
     */
    fun winnerHeadline(state: CatanState, seats: CatanSeats): String {
        val w = state.winner
        return when {
            w != null && w == seats.me -> "You won!"
            w != null -> "${seats.label(w)} won"
            else -> "Game over"
        }
    }

    // =====================================================================
    // Cities & knights
    // =====================================================================

    const val CARDS_BUTTON = "Progress"

    /**
     * Good repeats the five resource names and adds three more. It is a separate enum from
     * Resource, so each has its own lookup.
     */
    fun good(good: Good): String = when (good) {
        Good.LUMBER -> "Lumber"
        Good.BRICK -> "Brick"
        Good.WOOL -> "Wool"
        Good.GRAIN -> "Grain"
        Good.ORE -> "Ore"
        Good.CLOTH -> "Cloth"
        Good.COIN -> "Coin"
        Good.PAPER -> "Paper"
    }

    /**
     * Same counting and ordinal sort as cards(), applied to goods. For example, [PAPER, CLOTH,
     * PAPER] gives "1 Cloth + 2 Paper" if CLOTH is declared first. An empty list gives "nothing".
     */
    fun goods(cards: List<Good>): String {
        val parts = cards.groupingBy { it }.eachCount()
            .entries.sortedBy { it.key.ordinal }
            .joinToString(" + ") { (g, n) -> "$n ${good(g)}" }
        return parts.ifEmpty { "nothing" }
    }

    fun track(track: Track): String = when (track) {
        Track.TRADE -> "Trade"
        Track.POLITICS -> "Politics"
        Track.SCIENCE -> "Science"
    }

    /** The power a track grants from level 3. */
    fun trackPower(track: Track): String = when (track) {
        Track.TRADE -> "From level 3, trade commodities with the bank two for one."
        Track.POLITICS -> "From level 3, knights can be promoted to mighty."
        Track.SCIENCE -> "From level 3, when the dice pay you nothing, take any resource."
    }

    /** A knight's strength. */
    fun knightName(level: Int): String = when (level) {
        // Only 1 and 2 have names of their own. Every other value, including 0, negatives and
        // anything above 3, reads "Mighty knight".
        1 -> "Basic knight"
        2 -> "Strong knight"
        else -> "Mighty knight"
    }

    /** An event die face; a dash when there is none. */
    fun event(face: EventFace?): String = when (face) {
        // A null face shows an en dash (U+2013).
        null -> "\u2013"
        EventFace.SHIP -> "Ship"
        EventFace.TRADE -> "Trade"
        EventFace.POLITICS -> "Politics"
        EventFace.SCIENCE -> "Science"
    }

    /**
     * Progress card names come from CatanCk.progressName, not from this object. Only the help text
     * lives here.
     */
    fun progress(kind: ProgressType): String = CatanCk.progressName(kind)

    fun progressHelp(kind: ProgressType): String = when (kind) {
        ProgressType.ALCHEMIST -> "Before rolling, choose what the two number dice show."
        ProgressType.CRANE -> "Your next city improvement costs one commodity less."
        ProgressType.ENGINEER -> "Raise a wall round one of your cities for free."
        ProgressType.INVENTOR -> "Swap two number tokens (not 2, 6, 8 or 12)."
        ProgressType.IRRIGATION -> "Take 2 grain for each fields hex beside your settlements and cities."
        ProgressType.MEDICINE -> "Upgrade a settlement to a city for 2 ore and 1 grain."
        ProgressType.MINING -> "Take 2 ore for each mountains hex beside your settlements and cities."
        // Both cards share one help line.
        ProgressType.PRINTER, ProgressType.CONSTITUTION -> "One victory point."
        ProgressType.ROAD_BUILDING -> "Build two roads for free."
        ProgressType.SMITH -> "Promote up to two of your knights one level for free."
        ProgressType.BISHOP -> "Move the robber and take a card from every player beside its new hex."
        ProgressType.DESERTER -> "Another player removes a knight; you place a free one of the same strength."
        ProgressType.DIPLOMAT -> "Remove an open road. If it was yours, build it again anywhere for free."
        ProgressType.INTRIGUE -> "Drive an opponent's knight off a crossing beside one of your roads."
        ProgressType.SABOTEUR -> "Every player with as many points as you or more discards half their cards."
        ProgressType.SPY -> "Look at another player's progress cards and take one."
        ProgressType.WARLORD -> "Wake all your knights without paying grain."
        ProgressType.WEDDING -> "Every player with more points gives you 2 cards."
        ProgressType.COMMERCIAL_HARBOR -> "Offer a resource to each player; each swaps it for a commodity."
        ProgressType.MASTER_MERCHANT -> "Take 2 cards from a player with more points."
        ProgressType.MERCHANT -> "Put the merchant beside your settlement: trade that resource 2:1 and score a point."
        ProgressType.MERCHANT_FLEET -> "This turn, trade one chosen card type with the bank two for one."
        ProgressType.RESOURCE_MONOPOLY -> "Name a resource. Every other player gives you 2 of it."
        ProgressType.TRADE_MONOPOLY -> "Name a commodity. Every other player gives you 1 of it."
    }

    /**
     * Like the base costs, these are rebuilt on every read, here from the CatanCk cost maps.
     */
    val KNIGHT_COST: String
        get() = cost(CatanCk.KNIGHT_COST)
    val ACTIVATE_COST: String
        get() = cost(CatanCk.ACTIVATE_COST)
    val WALL_COST: String
        get() = cost(CatanCk.WALL_COST)

    /**
     * Reached only from prompt after state.isCk. It differs from the plain path in setup pieces,
     * armed cards, moving knights, walls and knights, chores and goods offers.
     */
    private fun ckPrompt(
        state: CatanState,
        seats: CatanSeats,
        setupVertexChosen: Boolean,
        building: BuildKind?,
        movingKnight: Boolean,
        armed: ProgressType?,
    ): String {
        val me = seats.me
        val onClock = CatanRules.currentSeat(state)
        val mine = onClock == me
        val turn = seats.label(state.turn)
        // The !! throws if state.ck is null, so this function needs the isCk check in prompt to
        // have passed first.
        val ck = state.ck!!
        // The second setup piece is a city.
        val setupPiece = (if (state.phase == CatanPhase.SETUP_SECOND) CITY else SETTLEMENT).lowercase()
        return when (state.phase) {
            CatanPhase.SETUP_FIRST, CatanPhase.SETUP_SECOND -> when {
                !mine -> "${seats.label(onClock ?: state.turn)} is placing a " +
                    "$setupPiece and a road\u2026"
                setupVertexChosen -> "Now tap the ${ROAD.lowercase()} to place beside that " +
                    setupPiece + "."
                // In this path the second setup piece is named as a city, matching setupPiece
                // above.
                state.phase == CatanPhase.SETUP_SECOND -> "Place your second piece: it is a " +
                    CITY.lowercase() + ", and earns resources from the hexes around it."
                else -> "Place a settlement, then a road."
            }
            // An armed progress card takes priority over a picked-up knight, and both come before
            // the roll reminder.
            CatanPhase.AWAIT_ROLL -> when {
                !mine -> "$turn is rolling\u2026"
                armed != null -> armedPrompt(armed)
                movingKnight -> "Tap where the knight should go."
                else -> "Your turn. Roll the dice, or wake knights and play progress cards first."
            }
            // Every seat gets the same text here. In this path, discards are described through
            // DiscardChore under CHORE instead.
            CatanPhase.DISCARDING -> "Discarding\u2026"
            CatanPhase.ROBBER -> when {
                !mine -> "$turn is moving the robber\u2026"
                // When ck.bishop is set, the robber step asks every neighbour of the chosen hex
                // for a card, not for a steal.
                ck.bishop -> "The bishop: tap a hex. Everyone beside it pays you a card."
                else -> "Move the robber. Tap a hex."
            }
            // Priority order is armed card, then knight being moved, then the piece picked up.
            // With none of these, the general line also mentions tapping a knight.
            CatanPhase.PLAYING -> when {
                !mine -> "$turn is playing\u2026"
                armed != null -> armedPrompt(armed)
                movingKnight -> "Tap where the knight should go."
                building == BuildKind.ROAD -> "Tap an edge to build a ${ROAD.lowercase()}."
                building == BuildKind.SETTLEMENT -> "Tap an empty crossing to build a " +
                    SETTLEMENT.lowercase() + "."
                building == BuildKind.CITY -> "Tap one of your settlements to upgrade it."
                building == BuildKind.WALL -> "Tap one of your cities to raise a wall."
                building == BuildKind.KNIGHT -> "Tap an empty crossing at the end of your " +
                    "road to hire a knight."
                else -> "Your turn. Build, improve, trade, or end the turn. " +
                    "Tap a knight to use it."
            }
            // Same plural rule as the plain path, but worded without "Road building" or "more".
            // For example, 2 gives "Place 2 free roads.".
            CatanPhase.FREE_ROADS -> if (mine) {
                val roads = if (state.pendingFreeRoads == 1) {
                    "road."
                } else {
                    "roads."
                }
                "Place ${state.pendingFreeRoads} free $roads"
            } else "$turn is placing free roads\u2026"
            CatanPhase.CHORE -> {
                // Only the front chore of ck.chores is narrated. The label falls back to
                // state.turn when the queue is empty.
                val chore = ck.chores.firstOrNull()
                val who = seats.label(chore?.seat ?: state.turn)
                when {
                    // An empty queue, or a chore owned by someone else, leads to the other
                    // players' lines. Among those, only pillage and discard name what is owed.
                    chore == null || chore.seat != me -> when (chore) {
                        // Someone else's chore: only pillage and discards are spelled out.
                        is PillageChore -> "The barbarians have landed. $who must give up a city."
                        is DiscardChore -> "$who must discard ${chore.count} cards."
                        else -> "Waiting for $who\u2026"
                    }
                    chore is DiscardChore -> "Discard ${chore.count} cards."
                    // The plural "s" is dropped only when the count is 1. For example, 1 gives
                    // "Give 1 card to …" and 3 gives "Give 3 cards to …".
                    chore is GiveChore -> "Give ${chore.count} card" +
                        "${if (chore.count == 1) "" else "s"} to ${seats.lower(chore.to)}."
                    chore is PillageChore -> "The barbarians won. Tap a city of yours to give up."
                    chore is PickDeckChore -> "Choose a progress deck to draw from."
                    chore is DropProgressChore -> "You hold too many progress cards. Give one back."
                    // this.track calls the object's track() function, which turns the chore's
                    // track into its name before lowercasing.
                    chore is MetropolisChore -> "Tap the city that will bear the " +
                        this.track(chore.track).lowercase() + " metropolis."
                    chore is AqueductChore -> "Your aqueduct pays. Take any resource."
                    chore is RelocateChore -> "Your knight was driven off. Tap where it goes."
                    chore is RemoveKnightChore -> "Tap one of your knights to remove."
                    chore is PlaceKnightChore -> "Tap where your free " +
                        this.knightName(chore.level).lowercase() + " stands."
                    chore is SpyChore -> "Choose a progress card to take."
                    // Shows the SmithChore's remaining count, for example "(2 left)", and pairs
                    // with the STOP_SMITH label.
                    chore is SmithChore -> "Tap a knight to promote (${chore.left} left), or stop."
                    else -> "Waiting for $who\u2026"
                }
            }
            CatanPhase.TRADE_PENDING -> {
                val offer = ck.goodsOffer
                // A negative asking seat is treated like a missing one by takeIf, so it falls into
                // the "Waiting for a reply" line.
                val asking = offer?.asking?.takeIf { it >= 0 }
                when {
                    offer == null || asking == null -> "Waiting for a reply\u2026"
                    // Unlike the plain path, there is no table-wide wording here, and the offerer
                    // is never asked to accept, decline or counter.
                    asking == me -> "${seats.label(offer.by)} offers you a trade."
                    offer.by == me -> "Waiting for ${seats.label(asking)} to answer your offer\u2026"
                    else -> "${seats.label(offer.by)} has offered ${seats.label(asking)} a trade."
                }
            }
            CatanPhase.TRADE_COUNTERS -> if (mine)
                "Nobody accepted, but there are counter-offers. Take one or turn them down."
            else "$turn is weighing counter-offers\u2026"
            CatanPhase.GAME_OVER -> {
                val w = state.winner
                if (w == null) "The game is over." else "${seats.label(w)} won the game."
            }
        }
    }

    /**
     * Only six card kinds have their own tap instruction. Every other armed kind gets the generic
     * "Tap the board.".
     */
    private fun armedPrompt(kind: ProgressType): String = when (kind) {
        ProgressType.ENGINEER -> "Engineer: tap a city to wall."
        ProgressType.INVENTOR -> "Inventor: tap two hexes to swap their tokens."
        ProgressType.MEDICINE -> "Medicine: tap a settlement to upgrade."
        ProgressType.DIPLOMAT -> "Diplomat: tap an open road to remove."
        ProgressType.INTRIGUE -> "Intrigue: tap an enemy knight beside your road."
        ProgressType.MERCHANT -> "Merchant: tap a hex beside one of your buildings."
        else -> "Tap the board."
    }

    /**
     * Uses "step" only for exactly 1. For example, 1 gives "1 step away" and 0 or 3 give "0 steps
     * away" and "3 steps away".
     */
    fun barbarianSteps(steps: Int): String =
        "$steps ${if (steps == 1) "step" else "steps"} away"
}
