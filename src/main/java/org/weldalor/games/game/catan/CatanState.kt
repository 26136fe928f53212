package org.weldalor.games.game.catan

import kotlinx.serialization.Serializable

/**
 * Estado completo de una partida de Colonos de Catan (base / CK).
 * Las `List<…>` del tablero se indexan por vértice, arista, tile o seat.
 */
@Serializable
data class CatanState(
    val options: CatanOptions,
    /** Semilla del shuffle inicial. */
    val seed: Long,
    val phase: CatanPhase,
    /** 0..playerCount-1: jugador activo. */
    val turn: Int,
    /** Setup: orden de colocación. */
    val setupIndex: Int,
    /** Turnos de Main completados. */
    val turnNumber: Int,
    // Tablero.
    val terrains: List<Terrain>,
    val numbers: List<Int>,
    val robber: Int,
    val ports: List<Port>,
    val buildings: List<CatanBuilding?>,
    /** Índices de aristas con carretera. */
    val roads: List<Int>,
    val resources: List<Map<Resource, Int>>,
    val devDeck: List<DevCard>,
    val devHands: List<List<DevCard>>,
    val devCardCounts: List<Int>,
    val knightsPlayed: List<Int>,
    val devCardPlayedThisTurn: Boolean,
    val pendingTrade: TradeOffer?,
    /** Carreteras gratis restantes (Carretera de Desarrollo). */
    val pendingFreeRoads: Int,
    /** Seat que debe descartar (null = nadie). */
    val discardSeat: Int?,
    val longestRoadOwner: Int?,
    val largestArmyOwner: Int?,
    /** Última tirada de dados. */
    val lastDice: List<Int>,
    /** Paso determinista del generador aleatorio. */
    val rngStep: Int,
    val winner: Int?,
    val log: List<String>,
    /** null → base. Subsistemas de CK. */
    val ck: CkState? = null,
) {
    /**
     * Read from `options` rather than stored, so it cannot drift from the configured count.
     */
    val playerCount: Int get() = options.playerCount
    /**
     * CK mode depends only on whether `ck` is present, never on `options`.
     */
    val isCk: Boolean get() = ck != null

    /** Total de recursos en mano. */
    fun resourceCount(seat: Int): Int = resources[seat].values.sum()

    /** Recursos como lista. */
    fun handOf(seat: Int): List<Resource> =
        Resource.entries.flatMap { r -> List(resources[seat][r] ?: 0) { r } }

    /** El seat tiene cartas suficientes para descartar/pagar `cards`. */
    fun holdsAll(seat: Int, cards: List<Resource>): Boolean {
        // Duplicates count: [WOOD, WOOD, ORE] becomes {WOOD=2, ORE=1}, so two woods require at
        // least two in hand, not just one. An empty list yields an empty map and the check passes.
        val need = cards.groupingBy { it }.eachCount()
        // A resource absent from the seat's map counts as 0, so any positive need for it fails.
        return need.all { (r, n) -> (resources[seat][r] ?: 0) >= n }
    }
}
