/*
 * Lists the four kinds of move, each naming a card as an Int; two of them also carry an Effect.
 */
package dev.ghost.tac.engine

sealed interface Action {
    data class Play(val card: Int, val effect: Effect) : Action
    data class Discard(val card: Int) : Action
    data class Exchange(val card: Int) : Action
    data class DevilPick(val card: Int, val effect: Effect) : Action
}
