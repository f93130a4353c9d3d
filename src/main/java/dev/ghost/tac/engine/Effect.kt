/*
 * The closed set of outcomes an action can produce. Tac wraps another effect and Seven holds a
 * list of steps, so effects can nest.
 */
package dev.ghost.tac.engine

sealed interface Effect {
    data object None : Effect
    data class Move(val marble: Int, val to: Pos) : Effect
    data class Exit(val owner: Int) : Effect
    data class Swap(val a: Int, val b: Int) : Effect
    data object Jester : Effect
    data object Skip : Effect
    data object Devil : Effect
    data class Warrior(val marble: Int) : Effect
    data class Back(val marble: Int) : Effect
    /**
     * Recursive: the wrapped effect can be any variant, including another Tac.
     */
    data class Tac(val inner: Effect) : Effect
    data class Seven(val steps: List<Step>) : Effect
}
