package org.weldalor.games.game.catan

object CatanCk {

  // ------------------------------------------------------------------
  // Production — the dice pay.
  // ------------------------------------------------------------------

  /**
   * Everyone takes what their buildings next to a hex numbered [number]
   * earn; the robber's hex pays nothing. A settlement takes one resource.
   * A city takes one resource and one commodity on a hex with a
   * commodity, otherwise two of the resource. If the bank cannot cover a
   * good, a lone creditor takes what remains and a crowd takes nothing.
   */
  private fun production(state: CatanState, number: Int): CatanState {
    val n = state.playerCount
    val gains = List(n) { mutableMapOf<Good, Int>() }
    for (hex in 0 until CatanBoard.HEX_COUNT) {
      // A hex whose number matches still pays nothing while the robber sits on it, and terrain
      // that produces nothing is skipped on the next line.
      if (state.numbers[hex] != number || hex == state.robber) continue
      val resource = state.terrains[hex].produces ?: continue
      val commodity = commodityOf(state.terrains[hex])
      for (corner in CatanBoard.HEX_CORNERS[hex]) {
        val building = state.buildings[corner] ?: continue
        val mine = gains[building.owner]
        val base = building.type == BuildingType.SETTLEMENT
        // A settlement always takes the single resource. A city on a hex without a commodity takes
        // 2 of the resource instead.
        if (commodity != null && !base) {
          // A city on a commodity hex takes one of each.
          productionAdd(mine, Good.of(resource), 1)
          productionAdd(mine, Good.of(commodity), 1)
        } else {
          productionAdd(mine, Good.of(resource), if (base) 1 else 2)
        }
      }
    }
    // The printed shortfall rule: under-supplied goods go to the lone
    // creditor, nobody otherwise.
    for (good in Good.entries) {
      val asked = gains.sumOf { it[good] ?: 0 }
      val available = supply(state, good)
      if (asked > available) {
        val creditors = (0 until n).filter { (gains[it][good] ?: 0) > 0 }
        // Each good is checked against the bank once, summed over every seat. For example, if 3
        // ore is owed and the bank holds 2, a lone creditor takes 2, but if two seats are owed
        // ore, neither gets any.
        if (creditors.size == 1) gains[creditors.first()][good] = available
        else gains.forEach { it.remove(good) }
      }
    }
    var s = state
    val parts = mutableListOf<String>()
    for (seat in 0 until n) {
      // Zero entries are dropped, so a lone creditor facing an empty bank gets no adjustment and
      // no log part.
      val mine = gains[seat].filterValues { it > 0 }
      if (mine.isEmpty()) continue
      s = adjust(s, seat, mine, +1)
      parts += "seat $seat takes ${describeCounts(mine)}"
    }
    s = s.copy(log = s.log + "The dice pay: ${parts.joinToString(", ").ifEmpty { "nothing for anyone" }}.")
    // Science 3 — the aqueduct: every player at science 3 or more who
    // got nothing from this roll is queued an aqueduct chore, in turn
    // order from the current player.
    val thirsty = (0 until s.playerCount)
      .map { (s.turn + it) % s.playerCount }
      .filter { seat ->
        improvement(s, seat, Track.SCIENCE) >= 3 && gains[seat].values.sum() == 0
      }
    val queued = enqueue(s, thirsty.map { AqueductChore(it) }, Back.AFTER_PRODUCTION)
    // Any pending chore, not only a newly queued aqueduct, leaves the phase as it is. With none
    // queued, play resumes.
    return if (queued.ck!!.chores.isNotEmpty()) queued else queued.copy(phase = CatanPhase.PLAYING)
  }

  private fun productionAdd(mine: MutableMap<Good, Int>, good: Good, n: Int) {
    mine[good] = (mine[good] ?: 0) + n
  }

  // ------------------------------------------------------------------
  // Turn end and win check
  // ------------------------------------------------------------------

  /** End of turn: clears the per-turn Cities & Knights state. */
  fun endTurn(state: CatanState): CatanState {
    val ck = state.ck!!
    return state.copy(
      ck = ck.copy(
        alchemyUsed = false,
        alchemyDice = null,
        fleetGood = null,
        craneUsed = false,
        tradeOffer = null,
      ),
    )
  }

  /** Runs [CatanRules.checkWin] except during setup, chores and after the game is over. */
  fun settle(state: CatanState): CatanState = when (state.phase) {
    CatanPhase.SETUP_FIRST,
    CatanPhase.SETUP_SECOND,
    CatanPhase.CHORE,
    CatanPhase.GAME_OVER -> state
    else -> CatanRules.checkWin(state)
  }

  /**
   * The per-seat view: the decks are hidden and only this seat's progress
   * hand is shown, plus the target's hand while this seat has a spy chore
   * pending.
   */
  fun viewFor(state: CatanState, seat: Int): CatanState {
    val ck = state.ck ?: return state
    // Only the chore at the head of the queue can reveal another hand.
    val spy = ck.chores.firstOrNull() as? SpyChore
    val spied = if (spy != null && spy.seat == seat) spy.target else null
    // Deck keys stay, but every card list is emptied, so neither contents nor sizes reach the
    // seat.
    val decks = ck.decks.mapValues { emptyList<ProgressCard>() }
    val hands = ck.progressHands.mapIndexed { i, cards ->
      if (i == seat || i == spied) cards else emptyList()
    }
    return state.copy(ck = ck.copy(decks = decks, progressHands = hands))
  }

  // ------------------------------------------------------------------
  // Naming
  // ------------------------------------------------------------------

  fun good(good: Good) = good.name.lowercase()

  private fun describe(cards: List<Good>): String =
    describeCounts(countGoods(cards))

  private fun describeCounts(counts: Map<Good, Int>): String =
    counts.entries.joinToString(" + ") { (good, n) -> "$n ${good.name.lowercase()}" }.ifEmpty { "nothing" }

  fun progressName(kind: ProgressType): String =
    kind.name.lowercase().split('_').joinToString(" ") { word ->
      word.replaceFirstChar { it.uppercase() }
    }

  private fun eventName(face: EventFace): String = when (face) {
    EventFace.SHIP -> "a ship"
    EventFace.TRADE -> "the yellow trade gate"
    EventFace.POLITICS -> "the blue politics gate"
    EventFace.SCIENCE -> "the green science gate"
  }

  private fun terrainName(terrain: Terrain): String = terrain.name.lowercase()
}
