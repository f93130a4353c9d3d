package dev.ghost.tac.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import dev.ghost.tac.engine.Board
import dev.ghost.tac.engine.CardKind
import dev.ghost.tac.engine.Pos
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/** Клетка, на которой стоит шарик; шарик в базе занимает свой слот базы (номер внутри места). */
fun spotOf(board: Board, marble: Int): Spot {
    val m = board.marbles[marble]
    return Spot.of(m.pos, m.owner) ?: Spot.Base(m.owner, marble % 4)
}

/** Шарик на клетке, если есть; обратное к [spotOf]. */
fun Board.marbleAt(spot: Spot): Int? = when (spot) {
    is Spot.Ring -> occupantRing(spot.cell)
    is Spot.Home -> occupantHome(spot.index, spot.seat)
    is Spot.Base -> (spot.seat * 4 + spot.index).takeIf { marbles[it].pos == Pos.Base }
}

/**
 * Квадратное поле, повёрнутое так, что место [me] внизу: круг из 64 клеток, Дома, базы и шарики,
 * цели хода — [targets], выбранная клетка, изменённые ходом шарики и верхняя карта сброса в центре.
 */
@Composable
fun BoardView(
    board: Board,
    me: Int,
    targets: Set<Spot>,
    selected: Spot?,
    changed: Set<Int>,
    kind: CardKind?,
    onTap: (Spot) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.fillMaxWidth().aspectRatio(1f).testTag("board"), contentAlignment = Alignment.Center) {
        val side = with(LocalDensity.current) { min(maxWidth.toPx(), maxHeight.toPx()) }
        val layout = remember(side, me) { BoardLayout(Size(side, side), me) }
        val anims = remember(layout) {
            board.marbles.indices.map { m ->
                val spot = spotOf(board, m)
                MarbleAnim(layout.point(spot), (spot as? Spot.Ring)?.let { layout.rel(it.cell).toFloat() })
            }
        }
        // Каждый шарик едет на новое место: по дорожке с клетки на клетку, иначе напрямую.
        LaunchedEffect(board, layout) {
            board.marbles.indices.forEach { m -> launch { anims[m].moveTo(layout, spotOf(board, m)) } }
        }
        val tapTargets by rememberUpdatedState(targets)
        val tap by rememberUpdatedState(onTap)
        Canvas(
            Modifier.fillMaxSize().pointerInput(layout) {
                detectTapGestures { p -> layout.nearest(p, tapTargets)?.let { tap(it) } }
            },
        ) {
            val r = layout.cell * 0.38f
            drawRoundRect(Palette.background, cornerRadius = CornerRadius(side * 0.04f))
            for (seat in 0..3) {
                // Карман базы в углу места.
                val a = Geo.rot(Geo.POCKET - Geo.POCKET_LEG, Geo.POCKET - Geo.POCKET_LEG, seat - me)
                val b = Geo.rot(Geo.POCKET, Geo.POCKET, seat - me)
                val topLeft = Offset((min(a.first, b.first) + .5f) * side, (min(a.second, b.second) + .5f) * side)
                val bottomRight = Offset((max(a.first, b.first) + .5f) * side, (max(a.second, b.second) + .5f) * side)
                drawRoundRect(
                    Palette.seatsLight[seat].copy(alpha = 0.5f), topLeft,
                    Size(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y), CornerRadius(r),
                )
                repeat(4) { cell(layout.point(Spot.Base(seat, it)), r, Color.White) }
                repeat(4) { cell(layout.point(Spot.Home(seat, it)), r, Palette.seatsLight[seat]) }
            }
            // Стартовая клетка места — его цвета.
            repeat(Board.RING) { c ->
                cell(layout.point(Spot.Ring(c)), r, if (c % 16 == 0) Palette.seats[c / 16] else Color.White)
            }
            selected?.let { drawCircle(Palette.target.copy(alpha = 0.35f), r * 1.45f, layout.point(it)) }
            for (t in targets) drawCircle(Palette.target, r * 1.3f, layout.point(t), style = Stroke(r * 0.3f))
            anims.forEachIndexed { m, anim ->
                val p = if (anim.onRing) layout.alongPoint(anim.along.value) else Offset(anim.x.value, anim.y.value)
                val owner = board.marbles[m].owner
                if (m in changed) drawCircle(Palette.target, r * 1.15f, p)
                drawCircle(Palette.seats[owner], r * 0.9f, p)
                drawCircle(Palette.seatsDark[owner], r * 0.9f, p, style = Stroke(r * 0.2f))
            }
        }
        if (kind != null) CardView(kind, compact = true)
    }
}

private fun DrawScope.cell(p: Offset, r: Float, fill: Color) {
    drawCircle(fill, r, p)
    drawCircle(Color.Gray.copy(alpha = 0.5f), r, p, style = Stroke(r * 0.12f))
}

private suspend fun MarbleAnim.moveTo(layout: BoardLayout, spot: Spot): Unit = coroutineScope {
    val ring = spot as? Spot.Ring
    val spec = tween<Float>(350)
    if (onRing && ring != null) {
        // Вперёд или назад по дорожке — как короче.
        val from = along.value
        val d = ((layout.rel(ring.cell) - from) % Board.RING + Board.RING) % Board.RING
        along.animateTo(from + if (d > Board.RING / 2) d - Board.RING else d, spec)
        along.snapTo(layout.rel(ring.cell).toFloat())
    } else {
        val start = if (onRing) layout.alongPoint(along.value) else Offset(x.value, y.value)
        val to = layout.point(spot)
        x.snapTo(start.x); y.snapTo(start.y)
        onRing = false
        launch { x.animateTo(to.x, spec) }
        y.animateTo(to.y, spec)
        if (ring != null) {
            along.snapTo(layout.rel(ring.cell).toFloat())
            onRing = true
        }
    }
}
