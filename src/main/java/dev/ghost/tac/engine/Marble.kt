/*
 * Describes one marble by its owner seat, its position and a fresh flag.
 */
package dev.ghost.tac.engine

data class Marble(
    val owner: Int,
    val pos: Pos,
    val fresh: Boolean,
)
