package org.weldalor.games.net

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.weldalor.games.game.engine.GameAi
import org.weldalor.games.game.engine.GameRules
import org.weldalor.games.game.engine.PlayerKind
import org.weldalor.games.game.engine.TableConfig

/**
 * A match held on this machine: the person at [localSeat] moves through [submit], and every seat
 * the [config] gives to the AI moves on its own, off the UI thread, until the person is on turn
 * or the game is over. The screen sees [GameRules.viewFor] the local seat, and the whole state once
 * the game is over.
 */
class MatchController<S, M>(
    config: TableConfig,
    private val rules: GameRules<S, M>,
    private val ai: GameAi<S, M>,
    private val localSeat: Int,
    /** Where the AI seats think. */
    worker: CoroutineDispatcher = Dispatchers.Default,
    /** The pause before each AI move, so that a person can follow them. */
    private val aiPauseMillis: Long = 0,
) {
    private val aiSeats = config.seats.filter { it.kind == PlayerKind.AI }.map { it.seat }.toSet()
    private val scope = CoroutineScope(SupervisorJob() + worker)
    private val lock = Any()
    private var match: S = rules.initialState(config)
    private var ended = false
    private var aiTurns: Job? = null
    private var aiMoving = false

    private val _state = MutableStateFlow<S?>(null)
    private val _legalMoves = MutableStateFlow<List<M>>(emptyList())
    private val _abandoned = MutableStateFlow<String?>(null)
    private val _notice = MutableStateFlow<String?>(null)

    /** The local seat's view of the match; the whole match once it is finished. */
    val state: StateFlow<S?> = _state

    /** The local seat's legal moves, empty while it is not on turn. */
    val legalMoves: StateFlow<List<M>> = _legalMoves

    /** Why the match cannot go on, while it cannot. */
    val abandoned: StateFlow<String?> = _abandoned

    /** Why the last submitted move was refused, until one is accepted. */
    val notice: StateFlow<String?> = _notice

    /** The match is held here, so there is always a state to resume from. */
    val canResync: Boolean get() = true

    init {
        publish()
        playAiSeats()
    }

    /** Applies the local seat's [move] if it is legal, then lets the AI seats answer. */
    fun submit(move: M) {
        synchronized(lock) {
            if (ended) return
            if (!rules.isLegalMove(match, localSeat, move)) {
                _notice.value = "That move is not allowed now."
                return
            }
            match = rules.applyMove(match, localSeat, move)
            _notice.value = null
            publish()
        }
        playAiSeats()
    }

    /** Takes the match up again from the state it holds. */
    fun resync() {
        synchronized(lock) {
            _abandoned.value = null
            publish()
        }
        playAiSeats()
    }

    fun dismissAbandoned() {
        _abandoned.value = null
    }

    /** Stops the match where it stands: no seat moves again, and the board stays as it is. */
    fun endMatch() {
        synchronized(lock) {
            ended = true
            aiTurns?.cancel()
            _abandoned.value = null
            _legalMoves.value = emptyList()
        }
    }

    private fun publish() {
        _state.value = if (rules.isFinished(match)) match else rules.viewFor(match, localSeat)
        _legalMoves.value =
            if (!ended && rules.currentSeat(match) == localSeat) rules.legalMoves(match, localSeat) else emptyList()
    }

    /** Moves every AI seat that is on turn, one after the other, until none is. */
    private fun playAiSeats() {
        synchronized(lock) {
            if (aiMoving) return
            aiMoving = true
        }
        aiTurns = scope.launch {
            while (true) {
                val seat = synchronized(lock) {
                    val next = rules.currentSeat(match)?.takeIf { !ended && _abandoned.value == null && it in aiSeats }
                    // Decided under the lock, so a move submitted meanwhile starts a new run.
                    if (next == null) aiMoving = false
                    next
                } ?: break
                delay(aiPauseMillis)
                synchronized(lock) {
                    if (ended) return@launch
                    try {
                        val move = ai.chooseMove(rules.viewFor(match, seat), seat, rules.legalMoves(match, seat))
                        match = rules.applyMove(match, seat, move)
                    } catch (e: RuntimeException) {
                        _abandoned.value = "Seat $seat cannot move: ${e.message}"
                    }
                    publish()
                }
            }
        }
    }
}
