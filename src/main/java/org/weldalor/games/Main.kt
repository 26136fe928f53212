package org.weldalor.games

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlin.random.Random
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import org.weldalor.games.game.GameDescriptor
import org.weldalor.games.game.GameMenu
import org.weldalor.games.game.catan.CatanAi
import org.weldalor.games.game.catan.CatanOptions
import org.weldalor.games.game.catan.CatanRuleSet
import org.weldalor.games.game.catan.CatanRules
import org.weldalor.games.game.engine.PlayerKind
import org.weldalor.games.game.engine.PlayerSlot
import org.weldalor.games.game.engine.TableConfig
import org.weldalor.games.net.MatchController
import org.weldalor.games.ui.game.catan.CatanScreen
import org.weldalor.games.ui.game.catan.CatanText

/** The game this program plays. */
val CATAN = GameDescriptor(
    id = CatanRules.gameId,
    title = CatanText.TITLE,
    menus = setOf(GameMenu.BOARD),
    minPlayers = 3,
    maxPlayers = 4,
    teamBased = false,
    blurb = "Settle a hex island, trade, and build; with the Cities & Knights expansion.",
    available = true,
)

private const val USAGE = "usage: <players 3|4> <points to win> <base|ck> [seed]"

/**
 * Starts a match: the person at this machine plays seat 0, the AI every other seat.
 * Arguments: player count, points to win, rule set (`base` or `ck`) and an optional seed.
 */
fun main(args: Array<String>) {
    val players = args.getOrNull(0)?.let { it.toIntOrNull() ?: fail(USAGE) } ?: 3
    val ruleSet = when (args.getOrNull(2) ?: "base") {
        "base" -> CatanRuleSet.BASE
        "ck" -> CatanRuleSet.CITIES_AND_KNIGHTS
        else -> fail(USAGE)
    }
    val pointsToWin = args.getOrNull(1)?.let { it.toIntOrNull() ?: fail(USAGE) } ?: 10
    val seed = args.getOrNull(3)?.let { it.toLongOrNull() ?: fail(USAGE) } ?: Random.nextLong()
    if (players !in CATAN.minPlayers..CATAN.maxPlayers) fail("${CATAN.title} seats ${CATAN.minPlayers} to ${CATAN.maxPlayers} players")
    if (!CATAN.playableIn(BuildConfig.DEV_BUILD)) fail("${CATAN.title} is not playable in this build")
    val options = runCatching { CatanOptions(players, pointsToWin, ruleSet) }.getOrElse { fail(it.message ?: USAGE) }

    val seats = (0 until players).map { seat ->
        // Named as the log names them.
        if (seat == 0) PlayerSlot(0, "You", PlayerKind.LOCAL, 0) else PlayerSlot(seat, "Seat $seat", PlayerKind.AI, seat)
    }
    val config = TableConfig(CATAN.id, seats, Json.encodeToString(CatanOptions.serializer(), options), seed)
    val controller = MatchController(config, CatanRules, CatanAi(), localSeat = 0, aiPauseMillis = 400)
    println("${CATAN.title}: $players players, first to $pointsToWin, ${ruleSet.name.lowercase()}, seed $seed")
    application {
        val leave = {
            controller.endMatch()
            exitApplication()
        }
        Window(onCloseRequest = leave, title = CatanText.TITLE, state = rememberWindowState(width = 1280.dp, height = 860.dp)) {
            MaterialTheme {
                CatanScreen(controller, 0, onExit = leave, seatNames = seats.map { it.name })
            }
        }
    }
}

private fun fail(why: String): Nothing {
    System.err.println(why)
    exitProcess(2)
}
