package dev.ghost.tac.ui

import dev.ghost.tac.engine.Board
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Геометрия дорожки (периметр w = 2.8909733, в единичных «сторонах»). */
internal object Geo {
    const val H = .40f          // полусторона дорожки от центра
    const val R = .18f          // радиус скругления
    const val POCKET = .47f
    const val POCKET_LEG = .17f
    val P = 2.8909733f          // полный периметр дорожки

    /** Шаг одной клетки. */
    val S = P / Board.RING

    // домашние клетки в собственных осях (в шагах клетки)
    val HOME_UV = listOf(
        0f to 1.85f, .95f to 2.25f, 1.9f to 2.6f, 2.75f to 3.1f
    )
    // базы в собственных осях
    val BASE_XY = listOf(
        -.036f to -.036f, -.092f to -.034f, -.034f to -.092f, -.07f to -.07f
    )

    fun rot(x: Float, y: Float, k: Int): Pair<Float, Float> {
        // Each step turns the point a quarter turn; k is reduced to 0..3 first, so negative k
        // works too.
        var p = x to y; repeat((k % 4 + 4) % 4) { p = -p.second to p.first }; return p
    }

    /** Точка на дорожке по пути d (по модулю P) → (x,y). */
    fun pathPoint(d: Float): Pair<Float, Float> {
        // Wraps d into 0..P so negative or overlong distances land on the loop.
        var along = ((d % P) + P) % P
        // Length of a quarter arc of radius R.
        val c = PI.toFloat() / 2f * R
        data class Seg(val a: Float, val point: (Float) -> Pair<Float, Float>)
        // Half length of a straight edge once the corner arcs are removed.
        val v = H - R
        val segs = listOf(
            Seg(v) { u -> (-u) to H },
            Seg(c) { t -> val ph = t / R + PI.toFloat() / 2; (-v + R * cos(ph)) to (H - R + R * sin(ph)) },
            Seg(2f * v) { u -> (-H) to (v - u) },
            Seg(c) { t -> val ph = t / R + PI.toFloat(); (-v + R * cos(ph)) to (-v + R * sin(ph)) },
            Seg(2f * v) { u -> (-v + u) to (-H) },
            Seg(c) { t -> val ph = t / R + 3f * PI.toFloat() / 2; (v + R * cos(ph)) to (-v + R * sin(ph)) },
            Seg(2f * v) { u -> (H) to (-v + u) },
            Seg(c) { t -> val ph = t / R; (v + R * cos(ph)) to (v + R * sin(ph)) },
            Seg(v) { u -> (v - u) to (H) },
        )
        // Walks the segments in order, starting at the top midpoint: half the top edge, the four
        // corners and sides, then the other half of the top.
        for (s in segs) { if (along <= s.a) return s.point(along); along -= s.a }
        // Reached only through float rounding past the last segment; returns the start point.
        return 0f to H
    }
}
