package org.weldalor.games.ui.game.catan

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
