/*
 * Lists the game's phases; only DevilPick (actor and target seats) and Finished (team) carry data.
 */
package dev.ghost.tac.engine

sealed interface Phase {
    data class DevilPick(val actor: Int, val target: Int) : Phase

    data object Exchange : Phase

    data object Play : Phase

    data class Finished(val team: Int) : Phase
}
