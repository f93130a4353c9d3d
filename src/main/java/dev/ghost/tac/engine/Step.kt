/*
 * A move that takes one marble, by number, to a target position.
 */
package dev.ghost.tac.engine

data class Step(val marble: Int, val to: Pos)
