package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import org.weldalor.games.game.catan.Commodity
import org.weldalor.games.game.catan.Resource
import org.weldalor.games.game.catan.Terrain
import org.weldalor.games.game.catan.Track

/**
 * A palette and sizing rules for the Catan board.
 *
 * Colours for every part of the board, and the sizes of its pieces, chits and markers, are
 * set here.
 *
 * [hexInset] sets the gap between neighbouring hexes: `0` tiles the board flush. The size
 * values are fractions of a hex's size.
 */
data class CatanStyle(
    /** The background behind the hexes. */
    val sea: Color,
    /** The fill of every hex, by terrain. */
    val terrain: Map<Terrain, Color>,
    /** The seam drawn between two shrunken hexes. */
    val hexEdge: Color,

    /** The chit over a hex. */
    val token: Color,
    /** A chit's number. */
    val tokenInk: Color,
    /** A chit's number when highlighted. */
    val tokenHotInk: Color,
    /** The robber marker. */
    val robber: Color,
    /** The highlight for a just-rolled number. */
    val rolled: Color,
    /** A port's marker. */
    val portMarker: Color,
    /** Text and details on a port marker. */
    val portInk: Color,

    /** A resource's colour, by resource. */
    val resource: Map<Resource, Color>,
    /** Text on every resource. */
    val resourceInk: Color,
    /** A commodity's colour, by commodity. */
    val commodity: Map<Commodity, Color> = LightCommodities,
    /** Text on a commodity face. */
    val commodityInk: Map<Commodity, Color> = LightCommodityInk,

    /** The colour of each track. */
    val track: Map<Track, Color> = LightTracks,
    /** A city wall. */
    val wall: Color = Color(0xFF5D4037),
    /** The barbarian marker. */
    val barbarian: Color = Color(0xFFB71C1C),
    /** The mark on a knight that is ready. */
    val knightReady: Color = Color.White,

    /** One colour per seat. */
    val seats: List<Color>,
    /** The outline drawn around a piece. */
    val pieceOutline: Color,
    /** The "build here" dot. */
    val target: Color,
    /** The "build here" dot once selected. */
    val targetSelected: Color,

    /** Gap between neighbouring hexes, as a fraction of a hex's size. 0 touches them edge to edge. */
    val hexInset: Float = 0.04f,
    /** How wide a road is. */
    val roadWidth: Float = 0.20f,
    /** A settlement's size. */
    val settlementSize: Float = 0.30f,
    /** A city's size. */
    val citySize: Float = 0.42f,
    /** Radius of a number chit. */
    val tokenRadius: Float = 0.36f,
    /** The robber marker's size. */
    val robberSize: Float = 0.34f,
    /** Radius of a port marker. */
    val portRadius: Float = 0.46f,
    /** The build-here dot. */
    val targetRadius: Float = 0.20f,
    /** How far a tap reaches from a target. */
    val tapReach: Float = 0.55f,
    /** A chit's number size. */
    val tokenText: Float = 0.34f,
    /** A port's text size. */
    val portText: Float = 0.27f,
    /** A knight piece's size. */
    val knightSize: Float = 0.30f,
)

/** Indexed commodity palette (light theme). */
private val LightCommodities = mapOf(
    Commodity.CLOTH to Color(0xFF7E57C2),
    Commodity.COIN to Color(0xFFF9A825),
    Commodity.PAPER to Color(0xFFECEFF1),
)

/**
 * Ink drawn over each commodity swatch: white on the dark cloth fill, dark ink on the light coin
 * and paper fills.
 */
private val LightCommodityInk = mapOf(
    Commodity.CLOTH to Color(0xFFFFFFFF),
    Commodity.COIN to Color(0xFF3E2723),
    Commodity.PAPER to Color(0xFF263238),
)

/** Indexed improvement-track palette (light theme). */
private val LightTracks = mapOf(
    Track.TRADE to Color(0xFFF2C300),
    Track.POLITICS to Color(0xFF1E6FD9),
    Track.SCIENCE to Color(0xFF2E9E4F),
)

/**
 * The geometry fields, commodities, tracks and knight and barbarian colors take the constructor
 * defaults here.
 */
private val LightStyle = CatanStyle(
    sea = Color(0xFF3A7CA5),
    terrain = mapOf(
        Terrain.FOREST to Color(0xFF2F6B3A),
        Terrain.PASTURE to Color(0xFF9CCC65),
        Terrain.FIELDS to Color(0xFFE8C84A),
        Terrain.HILLS to Color(0xFFB4532F),
        Terrain.MOUNTAINS to Color(0xFF7C8794),
        Terrain.DESERT to Color(0xFFE6D3A0),
    ),
    hexEdge = Color(0x55000000),
    token = Color(0xFFF7EFD9),
    tokenInk = Color(0xFF2B2B2B),
    tokenHotInk = Color(0xFFC62828),
    robber = Color(0xFF263238),
    rolled = Color(0xFFFFF176),
    portMarker = Color(0xFFFFF8E1),
    portInk = Color(0xFF2B2B2B),
    resource = mapOf(
        Resource.LUMBER to Color(0xFF2F6B3A),
        Resource.BRICK to Color(0xFFB4532F),
        Resource.WOOL to Color(0xFF8BC34A),
        Resource.GRAIN to Color(0xFFE0B020),
        Resource.ORE to Color(0xFF6B7684),
    ),
    resourceInk = Color(0xFFFFFFFF),
    seats = listOf(
        Color(0xFF1565C0),
        Color(0xFFEF6C00),
        Color(0xFFF5F5F5),
        Color(0xFF8E24AA),
    ),
    pieceOutline = Color(0xFF1B1B1B),
    target = Color(0xFFFFEB3B),
    targetSelected = Color(0xFF00E5FF),
)

/**
 * Scales red, green and blue by the same factor and keeps alpha; a full channel of 1.0 at factor
 * 0.82 becomes 0.82.
 */
private fun Color.dim(factor: Float): Color =
    Color(red * factor, green * factor, blue * factor, alpha)

/**
 * Only sea, terrain and token differ from the light palette; seats, resources, commodities,
 * tracks and geometry are shared with LightStyle.
 */
private val DarkStyle: CatanStyle = LightStyle.copy(
    sea = Color(0xFF14354D),

    // Terrain: the light palette, dimmed.
    terrain = LightStyle.terrain.mapValues { it.value.dim(0.82f) },

    token = Color(0xFFE9DFC4),
)

/**
 * A static local recomposes the whole provided subtree when its value changes; without a provider,
 * readers get LightStyle.
 */
val LocalCatanStyle: ProvidableCompositionLocal<CatanStyle> = staticCompositionLocalOf { LightStyle }

/**
 * Returns the same two instances every time, so callers comparing styles see equal values for the
 * same theme.
 */
fun catanStyle(dark: Boolean): CatanStyle = if (dark) DarkStyle else LightStyle
