/*
 * Maps board spots (ring cells, home cells, bases) to pixel positions on this device. The layout
 * is rotated so seat `me` has a fixed orientation. unit gives coordinates as fractions of the
 * shorter side, and nearest maps a touch back to a spot.
 */
package dev.ghost.tac.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import dev.ghost.tac.engine.Board
import kotlin.math.hypot
import kotlin.math.min

/** Геометрия поля, приведённая к осям этого устройства. */
internal class BoardLayout(val size: Size, val me: Int) {
    val side = min(size.width, size.height)
    /**
     * Length of one track step in pixels. nearest uses it as its hit radius.
     */
    val cell = Geo.S * side

    /**
     * Distance of ring cell c from seat me's start cell. It stays within 0 until RING even when c
     * lies before the start; for example, c - start = -3 gives RING - 3.
     */
    fun rel(c: Int) = ((c - Board.start(me)) % Board.RING + Board.RING) % Board.RING

    /** Единичный вектор точки (фракция стороны). */
    fun unit(spot: Spot): Offset = when (spot) {
        is Spot.Ring -> (Geo.pathPoint(rel(spot.cell) * Geo.S)).let { Offset(it.first + .5f, it.second + .5f) }
        is Spot.Home -> (Geo.HOME_UV[spot.index]).let { (u, v) ->
            val (x, y) = Geo.rot(u * Geo.S, Geo.H - v * Geo.S, spot.seat - me); Offset(x + .5f, y + .5f)
        }
        is Spot.Base -> (Geo.BASE_XY[spot.index]).let { (bx, by) ->
            val (x, y) = Geo.rot(bx + Geo.POCKET, by + Geo.POCKET, spot.seat - me); Offset(x + .5f, y + .5f)
        }
    }

    fun point(spot: Spot): Offset = unit(spot) * side

    /** Мировая точка на внешней дорожке по абсолютной единичной дистанции. */
    fun alongPoint(along: Float): Offset {
        // The distance is absolute, not shifted by rel.
        val p = Geo.pathPoint(along * Geo.S)
        return Offset((p.first + .5f) * side, (p.second + .5f) * side)
    }

    val allSpots: List<Spot> = buildList {
        repeat(Board.RING) { add(Spot.Ring(it)) }
        repeat(4) { s -> repeat(4) { add(Spot.Home(s, it)) } }
        repeat(4) { s -> repeat(4) { add(Spot.Base(s, it)) } }
    }

    fun nearest(p: Offset, preferred: Set<Spot>): Spot? {
        // A preferred spot wins within 1.8 cells even when another spot is closer. An empty set
        // falls through to the next line.
        preferred.minByOrNull { dist(point(it), p) }?.let { if (dist(point(it), p) < cell * 1.8f) return it }
        // Null when no spot lies within one cell.
        return allSpots.minByOrNull { dist(point(it), p) }?.takeIf { dist(point(it), p) < cell }
    }

    private fun dist(a: Offset, b: Offset) = hypot(a.x - b.x, a.y - b.y)
}
