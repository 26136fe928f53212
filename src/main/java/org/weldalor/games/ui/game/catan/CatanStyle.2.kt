package org.weldalor.games.ui.game.catan

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import org.weldalor.games.game.catan.Commodity
import org.weldalor.games.game.catan.Resource
import org.weldalor.games.game.catan.Terrain
import org.weldalor.games.game.catan.Track

/**
 * A palette for all Catan rendering, in a light and a dark variant.
 */
data class CatanStyle(
    // ── Ocean backdrop ──
    val ocean: Color,

    // ── Terrain ──
    val terrain: Map<Terrain, Color>,

    // ── Hex shadow, number tokens, robber, ports ──
    val hexShadow: Color,
    val chitFill: Color,
    val chitText: Color,
    val chitHot: Color,
    val robberBody: Color,
    val robberStroke: Color,
    val portFill: Color,
    val portText: Color,

    // ── Resource swatches and the ink drawn on them ──
    val resources: Map<Resource, Color>,
    val resourceInk: Color,

    // ── Commodities and improvement tracks ──
    val commodities: Map<Commodity, Color> = LightCommodities,
    val commodityInk: Map<Commodity, Color> = LightCommodityInk,
    val tracks: Map<Track, Color> = LightTracks,
    val barbarian: Color = Color(0xFF4E342E),
    val knightActive: Color = Color(0xFFFFD54F),
    val knightIdle: Color = Color(0xFF9E9E9E),

    // ── Players ──
    val players: List<Color>,
    val pieceOutline: Color,

    // ── Selection & feedback ──
    val highlight: Color,
    val focusRing: Color,

    // ── Geometry, in board units ──
    val robberRadius: Float = 0.12f,
    val structureNodeRadius: Float = 0.062f,
    val structureStroke: Float = 0.014f,
    val portRadius: Float = 0.038f,
    val chipInset: Float = 0.34f,
    val chipInnerRadius: Float = 0.30f,
    val chipLetterSize: Float = 0.055f,
    val robberScale: Float = 2.5f,
    val hexNumFontSize: Float = 0.22f,
    val staticNumFontSize: Float = 0.20f,
    val tokenOutlineOffset: Float = 0.05f,
    val streetStroke: Float = 0.075f,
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
    ocean = Color(0xFF3A7CA5),
    terrain = mapOf(
        Terrain.FOREST to Color(0xFF2F6B3A),
        Terrain.PASTURE to Color(0xFF9CCC65),
        Terrain.FIELDS to Color(0xFFE8C84A),
        Terrain.HILLS to Color(0xFFB4532F),
        Terrain.MOUNTAINS to Color(0xFF7C8794),
        Terrain.DESERT to Color(0xFFE6D3A0),
    ),
    hexShadow = Color(0x55000000),
    chitFill = Color(0xFFF7EFD9),
    chitText = Color(0xFF2B2B2B),
    chitHot = Color(0xFFC62828),
    robberBody = Color(0xFF263238),
    robberStroke = Color(0xFFFFFFFF),
    portFill = Color(0xFFFFF8E1),
    portText = Color(0xFF2B2B2B),
    resources = mapOf(
        Resource.LUMBER to Color(0xFF2F6B3A),
        Resource.BRICK to Color(0xFFB4532F),
        Resource.WOOL to Color(0xFF8BC34A),
        Resource.GRAIN to Color(0xFFE0B020),
        Resource.ORE to Color(0xFF6B7684),
    ),
    resourceInk = Color(0xFFFFFFFF),
    players = listOf(
        Color(0xFF1565C0),
        Color(0xFFEF6C00),
        Color(0xFFF5F5F5),
        Color(0xFF8E24AA),
    ),
    pieceOutline = Color(0xFF1B1B1B),
    highlight = Color(0xFFFFEB3B),
    focusRing = Color(0xFF00E5FF),
)

/**
 * Scales red, green and blue by the same factor and keeps alpha; a full channel of 1.0 at factor
 * 0.82 becomes 0.82.
 */
private fun Color.dim(factor: Float): Color =
    Color(red * factor, green * factor, blue * factor, alpha)

/**
 * Only ocean, terrain and chitFill differ from the light palette; players, resources, commodities,
 * tracks and geometry are shared with LightStyle.
 */
private val DarkStyle: CatanStyle = LightStyle.copy(
    ocean = Color(0xFF14354D),

    // Terrain: the light palette, dimmed.
    terrain = LightStyle.terrain.mapValues { it.value.dim(0.82f) },

    chitFill = Color(0xFFE9DFC4),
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
