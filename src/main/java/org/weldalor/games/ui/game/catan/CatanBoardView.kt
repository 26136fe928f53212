/*
 * Renders a Catan game state onto a Compose Canvas and turns taps on it into vertex, edge or hex
 * indices. The composable measures itself, builds one board layout from that size and shares it
 * between the drawing pass and the tap handler, so what is drawn and what is hit line up. Drawing
 * is a fixed sequence of layer helpers, each painting over the ones before it. Every helper sizes
 * its shapes as fractions of the layout's radius, so the whole board scales with the canvas.
 */
package org.weldalor.games.ui.game.catan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import kotlin.math.hypot
import org.weldalor.games.game.catan.BuildingType
import org.weldalor.games.game.catan.CatanBoard
import org.weldalor.games.game.catan.CatanState
import org.weldalor.games.game.catan.NO_PLAYER
import org.weldalor.games.game.catan.Resource

/**
 * Draws the Catan board: sea, ports, terrain hexes with number tokens, the robber and
 * merchant, roads, buildings, walls, metropolises, knights and the highlighted
 * [targets]. Taps on the board are passed to [onVertexTap], [onEdgeTap] or [onHexTap].
 */
@Composable
fun CatanBoardView(
    state: CatanState,
    targets: BoardTargets,
    selectedVertex: Int?,
    onVertexTap: (Int) -> Unit,
    onEdgeTap: (Int) -> Unit,
    onHexTap: (Int) -> Unit,
    modifier: Modifier = Modifier,
    style: CatanStyle = LocalCatanStyle.current,
    /** Hexes that produced on the last roll, outlined in [CatanStyle.rolled]. */
    rolledHexes: Set<Int> = emptySet(),
    /** Vertex of the selected knight, ringed when no [selectedVertex] is set. */
    selectedKnight: Int? = null,
) {
    // One text measurer is kept across recompositions and handed to every helper that draws text.
    val measurer = rememberTextMeasurer()
    // Starts at zero and is only set by onSizeChanged after the first layout pass, so the first
    // frame has no layout and draws nothing.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Rebuilt only when the size changes. It stays null until both dimensions are positive, and
    // both the draw block and the tap handler return early on null.
    val layout = remember(size) {
        if (size.width > 0 && size.height > 0) CatanGeometry.fit(size.width.toFloat(), size.height.toFloat()) else null
    }
    // pointerInput restarts only when layout, targets or style change, so the gesture coroutine
    // reads the callbacks through these updated states to call the latest lambdas without
    // restarting.
    val vertexTap by rememberUpdatedState(onVertexTap)
    val edgeTap by rememberUpdatedState(onEdgeTap)
    val hexTap by rememberUpdatedState(onHexTap)
    // aspectRatio keeps the canvas at CatanGeometry.ASPECT, so the size reported by onSizeChanged
    // always has that ratio.
    Canvas(
        modifier
            .aspectRatio(CatanGeometry.ASPECT)
            .onSizeChanged { size = it }
            .semantics { }
            .pointerInput(layout, targets, style) {
                // Only the nearest candidate of each kind is tested. The first kind within its
                // distance limit wins and ends the handler, so a vertex near an edge takes
                // priority over it. For example, with board.radius 60 and a targetRadius of 0.2, a
                // vertex is hit within 24 px, an edge midpoint within 21 px and a hex centre
                // within 48 px.
                detectTapGestures { tap ->
                    val board = layout ?: return@detectTapGestures
                    // Euclidean distance in pixels from the tap to a board point.
                    fun gap(p: Pt) = hypot(p.x - tap.x, p.y - tap.y)
                    // Nearest highlighted vertex (or knight, idle ones included) first, then edges,
                    // then hexes.
                    val vertex = targets.tappableVertices.minByOrNull { gap(board.vertex(it)) }
                    if (vertex != null && gap(board.vertex(vertex)) <= board.radius * style.targetRadius * 2f) {
                        vertexTap(vertex)
                        return@detectTapGestures
                    }
                    // Distance is measured to the edge's midpoint, not to the whole segment, so a
                    // tap near either end of a long edge can miss it.
                    val edge = targets.edges.minByOrNull { board.edgeEnds(it).let { (a, b) -> gap(lerp(a, b, 0.5f)) } }
                    if (edge != null && board.edgeEnds(edge).let { (a, b) -> gap(lerp(a, b, 0.5f)) } <= board.radius * 0.35f) {
                        edgeTap(edge)
                        return@detectTapGestures
                    }
                    val hex = targets.hexes.minByOrNull { gap(board.hexCenter(it)) }
                    // A tap beyond every threshold calls no callback at all.
                    if (hex != null && gap(board.hexCenter(hex)) <= board.radius * 0.8f) hexTap(hex)
                }
            },
    ) {
        // Layers are painted back to front, so each call below covers the ones above it.
        // Reordering them changes what hides what.
        val board = layout ?: return@Canvas
        drawRect(style.sea)
        // Ports come before hexes, so terrain paints over any part of the port lines that falls
        // inside a hex outline.
        drawPorts(state, board, style, measurer)
        drawHexes(state, board, style, measurer)
        // The rolled highlight lies over terrain and tokens. Its translucent fill lets the number
        // token show through.
        drawRolled(rolledHexes, board, style)
        drawRobber(state, board, style)
        drawMerchant(state, board, style, measurer)
        drawRoads(state, board, style)
        // Edge targets sit on the roads, under the buildings.
        drawEdgeTargets(targets, board, style)
        drawBuildings(state, board, style)
        drawWalls(state, board, style)
        drawMetropolises(state, board, style)
        drawKnights(state, board, style)
        // Knight target rings go over the knights.
        drawKnightTargets(targets, board, style)
        // selectedVertex wins over selectedKnight, so at most one selection ring is drawn.
        drawVertexTargets(targets, selectedVertex ?: selectedKnight, board, style)
        drawHexTargets(targets, board, style)
    }
}

// MARK: - Terrain

private fun DrawScope.drawHexes(
    state: CatanState,
    board: BoardLayout,
    style: CatanStyle,
    measurer: TextMeasurer,
) {
    // Every hex index is drawn, so state.terrains and state.numbers must hold at least HEX_COUNT
    // entries. getValue throws if the style has no colour for a terrain.
    for (hex in 0 until CatanBoard.HEX_COUNT) {
        val centre = board.hexCenter(hex)
        // Moving each corner a hexInset fraction toward the centre leaves a band of sea colour
        // between neighbouring hexes. For example, 0.05 moves each corner 5% of the way in.
        val corners = board.hexCorners(hex).map { insetToward(it, centre, style.hexInset) }
        val path = polygon(corners)
        drawPath(path, style.terrain.getValue(state.terrains[hex]))
        drawPath(path, style.hexEdge, style = Stroke(width = board.radius * 0.03f))
        val number = state.numbers[hex]
        // A number of 0 draws no token on that hex.
        if (number != 0) drawToken(number, centre, board, style, measurer)
    }
}

/** Highlights the hexes that produced on the last roll. */
private fun DrawScope.drawRolled(rolledHexes: Set<Int>, board: BoardLayout, style: CatanStyle) {
    // The inset is 0.04 deeper than the terrain's, so the outline sits inside the hex. The fill
    // goes down first, then a wide dark stroke, then a narrower rolled-colour stroke, leaving a
    // dark border on both sides of the colour.
    for (hex in rolledHexes) {
        val centre = board.hexCenter(hex)
        val corners = board.hexCorners(hex).map { insetToward(it, centre, style.hexInset + 0.04f) }
        val path = polygon(corners)
        drawPath(path, style.rolled.copy(alpha = 0.28f))
        drawPath(path, style.pieceOutline, style = Stroke(width = board.radius * 0.13f))
        drawPath(path, style.rolled, style = Stroke(width = board.radius * 0.075f))
    }
}

private fun DrawScope.drawToken(
    number: Int,
    at: Pt,
    board: BoardLayout,
    style: CatanStyle,
    measurer: TextMeasurer,
) {
    // Token size scales with the board radius times the style's tokenRadius fraction.
    val radius = board.radius * style.tokenRadius
    drawCircle(style.token, radius, offset(at))
    drawCircle(style.hexEdge, radius, offset(at), style = Stroke(width = board.radius * 0.02f))

    // 6 and 8 get the hot ink and a heavier weight for both the digits and the pips.
    val hot = number == 6 || number == 8
    drawCentered(
        measurer, number.toString(),
        Pt(at.x, at.y - radius * 0.12f), board.radius * style.tokenText,
        if (hot) style.tokenHotInk else style.tokenInk,
        if (hot) FontWeight.ExtraBold else FontWeight.Bold,
    )

    // Probability pips, as many as CatanBoard.numberOdds gives for the number.
    val pips = CatanBoard.numberOdds(number)
    // The number text is raised 0.12 of the token radius and the pips sit 0.52 below the centre,
    // so the two don't overlap.
    val pip = radius * 0.075f
    val gap = pip * 2.6f
    // Centres the row of pips on the token. For example, with 5 pips the first sits two gaps left
    // of centre and the last two gaps right. With 0 pips the loop draws nothing.
    val startX = at.x - gap * (pips - 1) / 2f
    for (i in 0 until pips) {
        drawCircle(
            if (hot) style.tokenHotInk else style.tokenInk,
            pip, Offset(startX + gap * i, at.y + radius * 0.52f),
        )
    }
}

private fun DrawScope.drawRobber(state: CatanState, board: BoardLayout, style: CatanStyle) {
    // In a Cities & Knights game the robber is drawn faint until the first attack.
    val sleeping = state.ck != null && !state.ck.attacked
    val fill = if (sleeping) style.robber.copy(alpha = 0.3f) else style.robber
    val outline = Color.White.copy(alpha = if (sleeping) 0.25f else 0.7f)
    val at = board.hexCenter(state.robber)
    // Shifted right by 0.5 and down by 0.3 of the radius so it clears the centred number token.
    // The merchant uses the mirrored offset to the left.
    val x = at.x + board.radius * 0.5f
    val y = at.y + board.radius * 0.3f
    val s = board.radius * style.robberSize
    // A trapezoid body, wider at its base, under a circular head drawn just above it.
    val body = Path().apply {
        moveTo(x - s * 0.55f, y + s * 0.9f)
        lineTo(x - s * 0.25f, y - s * 0.15f)
        lineTo(x + s * 0.25f, y - s * 0.15f)
        lineTo(x + s * 0.55f, y + s * 0.9f)
        close()
    }
    // Both fills are drawn before both outlines, so the head's fill cannot cover the body's
    // outline.
    drawPath(body, fill)
    drawCircle(fill, s * 0.38f, Offset(x, y - s * 0.42f))
    drawPath(body, outline, style = Stroke(width = s * 0.07f))
    drawCircle(outline, s * 0.38f, Offset(x, y - s * 0.42f), style = Stroke(width = s * 0.07f))
}

// MARK: - Ports

private fun DrawScope.drawPorts(
    state: CatanState,
    board: BoardLayout,
    style: CatanStyle,
    measurer: TextMeasurer,
) {
    for (port in state.ports) {
        val anchor = board.portAnchor(port.edge)
        val (a, b) = board.edgeEnds(port.edge)
        // A null resource marks a generic port and uses portInk. For a resource port, getValue
        // throws if the style has no colour for it.
        val tint = port.resource?.let { style.resource.getValue(it) } ?: style.portInk
        val dock = board.radius * 0.07f
        // Two dock lines run from the port marker to each end of its coastal edge.
        for (end in listOf(a, b)) {
            drawLine(style.portMarker.copy(alpha = 0.9f), offset(anchor), offset(end),
                strokeWidth = dock, cap = StrokeCap.Round)
        }
        val radius = board.radius * style.portRadius
        drawCircle(style.portMarker, radius, offset(anchor))
        drawCircle(tint, radius, offset(anchor), style = Stroke(width = board.radius * 0.07f))
        // The resource's icon up top ('?' for a generic port) with the ratio below it.
        val iconAt = Pt(anchor.x, anchor.y - radius * 0.27f)
        val icon = radius * 0.5f
        // drawResourceIcon returns Unit, so let yields a non-null value and the '?' branch runs
        // only when resource is null.
        port.resource?.let {
            drawResourceIcon(it, iconAt, icon, tint, style.pieceOutline)
        } ?: drawCentered(measurer, "?", iconAt, board.radius * style.portText * 1.5f,
            style.portInk, FontWeight.ExtraBold)
        // For example, a ratio of 3 is shown as "3:1".
        drawCentered(
            measurer, "${port.ratio}:1",
            Pt(anchor.x, anchor.y + radius * 0.5f), board.radius * style.portText,
            style.portInk, FontWeight.Bold,
        )
    }
}

/**
 * The five resources as Canvas icons: brick = bricks, lumber = a tree,
 * wool = a sheep, grain = a stalk with kernels, ore = a mountain. Filled with
 * [fill] and outlined with [line].
 */
private fun DrawScope.drawResourceIcon(r: Resource, at: Pt, s: Float, fill: Color, line: Color) {
    // Outline width scales with the icon size, so icons look the same at any board size.
    val outline = Stroke(width = s * 0.12f)
    when (r) {
        Resource.BRICK -> {
            val w = s * 0.9f; val h = s * 0.42f
            // offset courses — a wall, not a stack
            for ((row, shift) in listOf(0f to 0f, 1f to w * 0.5f)) {
                // Each row holds two bricks w wide. Row 0 spans from at.x − 1.25w to at.x + 0.75w,
                // and row 1, shifted by 0.5w, spans from at.x − 0.75w to at.x + 1.25w.
                val top = at.y - h + row * h; val left = at.x - w + shift - w * 0.25f
                for (col in 0..1) {
                    val x = left + col * w
                    drawRect(fill, Offset(x, top), Size(w, h))
                    drawRect(line, Offset(x, top), Size(w, h), style = outline)
                }
            }
        }
        Resource.LUMBER -> {
            // a triangular crown on a trunk
            val crown = Path().apply {
                moveTo(at.x, at.y - s)
                lineTo(at.x + s * 0.8f, at.y + s * 0.3f)
                lineTo(at.x - s * 0.8f, at.y + s * 0.3f)
                close()
            }
            // The trunk is drawn before the crown so the crown covers its top end.
            drawRect(line, Offset(at.x - s * 0.14f, at.y + s * 0.3f), Size(s * 0.28f, s * 0.6f))
            drawPath(crown, fill)
            drawPath(crown, line, style = outline)
        }
        Resource.WOOL -> {
            // Four overlapping circles make the fleece. The head and two legs are drawn afterwards
            // in the line colour.
            for ((dx, dy) in listOf(-0.45f to 0f, 0.1f to -0.25f, 0.5f to 0.05f, 0f to 0.2f)) {
                drawCircle(fill, s * 0.42f, Offset(at.x + s * dx, at.y + s * dy))
            }
            drawCircle(line, s * 0.24f, Offset(at.x - s * 0.85f, at.y + s * 0.15f))
            drawRect(line, Offset(at.x - s * 0.5f, at.y + s * 0.5f), Size(s * 0.14f, s * 0.45f))
            drawRect(line, Offset(at.x + s * 0.3f, at.y + s * 0.5f), Size(s * 0.14f, s * 0.45f))
        }
        Resource.GRAIN -> {
            // one stalk with three rows of kernels, one each side
            drawLine(line, Offset(at.x, at.y + s), Offset(at.x, at.y - s * 0.7f), strokeWidth = s * 0.14f)
            for (i in 0..2) {
                // Kernel rows sit at −0.7s, −0.2s and +0.3s from the centre, spaced along the
                // stalk.
                val y = at.y - s * 0.7f + i * s * 0.5f
                for (side in listOf(-1f, 1f)) {
                    val kernel = Path().apply {
                        moveTo(at.x, y + s * 0.3f)
                        lineTo(at.x + side * s * 0.6f, y - s * 0.05f)
                        lineTo(at.x + side * s * 0.15f, y - s * 0.2f)
                        close()
                    }
                    drawPath(kernel, fill)
                    drawPath(kernel, line, style = Stroke(width = s * 0.08f))
                }
            }
        }
        Resource.ORE -> {
            // A five-point outline: two peaks of different height above a flat base at +0.8s.
            val boulder = Path().apply {
                moveTo(at.x - s, at.y + s * 0.8f); lineTo(at.x - s * 0.3f, at.y - s * 0.6f)
                lineTo(at.x + s * 0.1f, at.y + s * 0.05f); lineTo(at.x + s * 0.45f, at.y - s * 0.3f)
                lineTo(at.x + s, at.y + s * 0.8f); close()
            }
            drawPath(boulder, fill)
            drawPath(boulder, line, style = outline)
        }
    }
}

// MARK: - Pieces & targets

private fun DrawScope.drawRoads(state: CatanState, board: BoardLayout, style: CatanStyle) {
    // state.roads is indexed by edge and must hold EDGE_COUNT entries.
    for (edge in 0 until CatanBoard.EDGE_COUNT) {
        val seat = state.roads[edge]
        // NO_PLAYER marks an edge with no road.
        if (seat == NO_PLAYER) continue
        val (a, b) = board.edgeEnds(edge)
        // Drawing only from 12% to 88% of the edge keeps the road ends clear of the vertices,
        // where buildings sit.
        val p = lerp(a, b, 0.12f)
        val q = lerp(a, b, 0.88f)
        val width = board.radius * style.roadWidth
        // A dark underline keeps the seat colour legible.
        drawLine(style.pieceOutline, offset(p), offset(q), strokeWidth = width * 1.45f, cap = StrokeCap.Round)
        // The seat index wraps around the palette. For example, with four colours, seat 5 uses
        // colour 1.
        drawLine(style.seats[seat % style.seats.size], offset(p), offset(q), strokeWidth = width, cap = StrokeCap.Round)
    }
}

private fun DrawScope.drawBuildings(state: CatanState, board: BoardLayout, style: CatanStyle) {
    for (vertex in 0 until CatanBoard.VERTEX_COUNT) {
        // A null entry is an empty vertex.
        val building = state.buildings[vertex] ?: continue
        val at = board.vertex(vertex)
        val fill = style.seats[building.owner % style.seats.size]
        val silhouette = when (building.type) {
            BuildingType.SETTLEMENT -> houseSilhouette(at, board.radius * style.settlementSize)
            // A city is scaled by 0.8 of citySize, and its silhouette reaches 1.1s to the right.
            BuildingType.CITY -> citySilhouette(at, board.radius * style.citySize * 0.8f)
        }
        drawPath(silhouette, fill)
        drawPath(silhouette, style.pieceOutline, style = Stroke(width = board.radius * 0.045f))
    }
}

/**
 * A pentagon with its roof peak at −s, its eaves at −0.1s and its floor at +0.7s, centred on the
 * vertex.
 */
private fun houseSilhouette(at: Pt, s: Float) = Path().apply {
    moveTo(at.x - s, at.y + s * 0.7f); lineTo(at.x - s, at.y - s * 0.1f)
    lineTo(at.x, at.y - s); lineTo(at.x + s, at.y - s * 0.1f)
    lineTo(at.x + s, at.y + s * 0.7f); close()
}

/**
 * A peaked tower on the left and a lower peaked hall on the right. It spans from −s to +1.1s, so
 * it sits slightly right of the vertex.
 */
private fun citySilhouette(at: Pt, s: Float) = Path().apply {
    moveTo(at.x - s, at.y + s * 0.7f); lineTo(at.x - s, at.y - s * 0.5f)
    lineTo(at.x - s * 0.45f, at.y - s * 1.1f); lineTo(at.x + s * 0.1f, at.y - s * 0.5f)
    lineTo(at.x + s * 0.1f, at.y - s * 0.1f); lineTo(at.x + s * 0.55f, at.y - s * 0.55f)
    lineTo(at.x + s * 1.1f, at.y - s * 0.1f); lineTo(at.x + s * 1.1f, at.y + s * 0.7f)
    close()
}

/** City walls: a dashed ring around each walled vertex. */
private fun DrawScope.drawWalls(state: CatanState, board: BoardLayout, style: CatanStyle) {
    // With no Cities & Knights state there are no walls. The walls collection holds vertex
    // indices.
    val walls = state.ck?.walls ?: return
    for (vertex in walls) {
        val at = offset(board.vertex(vertex))
        val radius = board.radius * style.citySize * 1.25f
        // Dash lengths scale with the ring: on for 0.38 of the radius and off for 0.22.
        val dash = PathEffect.dashPathEffect(floatArrayOf(radius * 0.38f, radius * 0.22f))
        // A dark underline keeps the gate legible on a city in its own colour, like roads.
        drawCircle(style.pieceOutline, radius, at, style = Stroke(width = board.radius * 0.13f, pathEffect = dash))
        // It uses the same dash and radius as the dark ring beneath, so the gaps line up and only
        // the wider dark edge shows around each dash.
        drawCircle(style.wall, radius, at, style = Stroke(width = board.radius * 0.09f, pathEffect = dash))
    }
}

/** Each metropolis gets a pennant in its track's colour on a pole beside the city. */
private fun DrawScope.drawMetropolises(state: CatanState, board: BoardLayout, style: CatanStyle) {
    val metropolises = state.ck?.metropolises ?: return
    // Keyed by track. getValue throws if the style has no colour for a track.
    for ((track, metropolis) in metropolises) {
        val base = board.vertex(metropolis.vertex)
        val height = board.radius * style.citySize
        // The pole stands 0.9 city heights to the right of the vertex and runs from 0.4 to 2
        // heights above it.
        val poleBase = Pt(base.x + height * 0.9f, base.y - height * 0.4f)
        val poleTop = Pt(base.x + height * 0.9f, base.y - height * 2f)
        val ink = style.pieceOutline
        drawLine(ink, offset(poleBase), offset(poleTop), strokeWidth = board.radius * 0.05f)
        val pennant = Path().apply {
            moveTo(poleTop.x, poleTop.y)
            lineTo(poleTop.x + height * 1.1f, poleTop.y + height * 0.35f)
            lineTo(poleTop.x, poleTop.y + height * 0.7f)
            close()
        }
        drawPath(pennant, style.track.getValue(track))
        drawPath(pennant, ink, style = Stroke(width = board.radius * 0.035f))
    }
}

/**
 * A knight is a shield in its owner's seat colour on its vertex, faded while inactive,
 * haloed in [CatanStyle.knightReady] while active, with one pip per level.
 */
private fun DrawScope.drawKnights(state: CatanState, board: BoardLayout, style: CatanStyle) {
    val knights = state.ck?.knights ?: return
    for (knight in knights) {
        val at = board.vertex(knight.vertex)
        val s = board.radius * style.knightSize
        val fill = style.seats[knight.owner % style.seats.size]
        val shield = shieldSilhouette(at, s)
        // The halo is a wide stroke centred on the shield's outline. The fill drawn next covers
        // its inner half, so only the outer half shows as a glow.
        if (knight.active) drawPath(shield, style.knightReady, style = Stroke(width = s * 0.55f))
        drawPath(shield, if (knight.active) fill else fill.copy(alpha = 0.55f))
        drawPath(shield, style.pieceOutline, style = Stroke(width = s * 0.16f))
        // level pips
        val pip = s * 0.14f
        val gap = pip * 2.8f
        // Pips are centred the same way as token pips. A level of 0 draws none.
        val startX = at.x - gap * (knight.level - 1) / 2f
        for (i in 0 until knight.level)
            drawCircle(style.pieceOutline, pip, Offset(startX + gap * i, at.y - s * 0.05f))
    }
}

/**
 * A flat top at −s, straight sides down to +0.1s, and two quadratic curves meeting at a point at
 * +1.25s.
 */
private fun shieldSilhouette(at: Pt, s: Float) = Path().apply {
    moveTo(at.x - s * 0.8f, at.y - s); lineTo(at.x + s * 0.8f, at.y - s)
    lineTo(at.x + s * 0.8f, at.y + s * 0.1f)
    quadraticBezierTo(at.x + s * 0.8f, at.y + s * 0.9f, at.x, at.y + s * 1.25f)
    quadraticBezierTo(at.x - s * 0.8f, at.y + s * 0.9f, at.x - s * 0.8f, at.y + s * 0.1f)
    close()
}

/** Rings each knight target vertex. */
private fun DrawScope.drawKnightTargets(targets: BoardTargets, board: BoardLayout, style: CatanStyle) {
    for (vertex in targets.knights) {
        // The ring radius is 1.9 times the knight size, wide enough to circle the whole shield.
        drawCircle(style.target, board.radius * style.knightSize * 1.9f,
            offset(board.vertex(vertex)), style = Stroke(width = board.radius * 0.07f))
    }
}

private fun DrawScope.drawMerchant(
    state: CatanState,
    board: BoardLayout,
    style: CatanStyle,
    measurer: TextMeasurer,
) {
    // Drawn only in a Cities & Knights game that has a merchant placed.
    val merchant = state.ck?.merchant ?: return
    val centre = board.hexCenter(merchant.hex)
    val at = Pt(centre.x - board.radius * 0.5f, centre.y + board.radius * 0.3f)
    val radius = board.radius * 0.2f
    drawCircle(style.seats[merchant.seat % style.seats.size], radius, offset(at))
    drawCircle(style.pieceOutline, radius, offset(at), style = Stroke(width = radius * 0.3f))
    drawCentered(measurer, "M", at, radius * 1.3f, style.pieceOutline, FontWeight.ExtraBold)
}

/** A filled, outlined dot on each target vertex, plus a larger ring around [selected]. */
private fun DrawScope.drawVertexTargets(
    targets: BoardTargets,
    selected: Int?,
    board: BoardLayout,
    style: CatanStyle,
) {
    // The tap handler accepts vertex taps out to twice this radius.
    val radius = board.radius * style.targetRadius
    for (vertex in targets.vertices) {
        val at = offset(board.vertex(vertex))
        drawCircle(style.target.copy(alpha = 0.85f), radius, at)
        drawCircle(style.pieceOutline, radius, at, style = Stroke(width = board.radius * 0.04f))
    }
    if (selected != null) {
        // The ring is drawn at any vertex given, whether or not it is among the targets.
        drawCircle(
            style.targetSelected, radius * 1.6f, offset(board.vertex(selected)),
            style = Stroke(width = board.radius * 0.09f),
        )
    }
}

private fun DrawScope.drawEdgeTargets(targets: BoardTargets, board: BoardLayout, style: CatanStyle) {
    for (edge in targets.edges) {
        val (a, b) = board.edgeEnds(edge)
        // Kept from 15% to 85% of the edge, a little shorter than roads, so a guide over an
        // existing road leaves the road's ends showing.
        val p = lerp(a, b, 0.15f)
        val q = lerp(a, b, 0.85f)
        // A dark underline keeps the guide visible whatever lies beneath it.
        drawLine(style.pieceOutline, offset(p), offset(q),
            strokeWidth = board.radius * style.roadWidth * 1.5f, cap = StrokeCap.Round)
        drawLine(style.target.copy(alpha = 0.9f), offset(p), offset(q),
            strokeWidth = board.radius * style.roadWidth, cap = StrokeCap.Round)
    }
}

private fun DrawScope.drawHexTargets(targets: BoardTargets, board: BoardLayout, style: CatanStyle) {
    for (hex in targets.hexes) {
        val centre = board.hexCenter(hex)
        // Inset 0.08 beyond the terrain, deeper than the rolled outline's 0.04, so both outlines
        // can show on the same hex.
        val corners = board.hexCorners(hex).map { insetToward(it, centre, style.hexInset + 0.08f) }
        val path = polygon(corners)
        drawPath(path, style.target.copy(alpha = 0.38f))
        drawPath(path, style.target, style = Stroke(width = board.radius * 0.07f))
    }
}

// MARK: - Canvas helpers

private fun offset(p: Pt) = Offset(p.x, p.y)

/**
 * t = 0 gives a and t = 1 gives b. For example, 0.5 gives the midpoint used for edge hit tests.
 */
private fun lerp(a: Pt, b: Pt, t: Float) = Pt(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

/**
 * A fraction of 0 leaves the point where it is, and 1 collapses it onto the centre.
 */
private fun insetToward(p: Pt, centre: Pt, fraction: Float) = lerp(p, centre, fraction)

private fun polygon(points: List<Pt>) = Path().apply {
    // The first point starts the path and each later point adds a straight side. close() then
    // joins the last point back to the first.
    points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
    close()
}

/** Draws [text] centred on [at]; [fontPx] is converted to sp. */
private fun DrawScope.drawCentered(
    measurer: TextMeasurer,
    text: String,
    at: Pt,
    fontPx: Float,
    color: Color,
    weight: FontWeight,
) {
    // The text is measured on every call. toSp converts the pixel size using the draw scope's
    // density.
    val layout = measurer.measure(
        text,
        TextStyle(color = color, fontSize = fontPx.toSp(), fontWeight = weight),
    )
    // Subtracting half the measured width and height centres the text box on the point.
    drawText(
        layout,
        topLeft = Offset(at.x - layout.size.width / 2f, at.y - layout.size.height / 2f),
    )
}
