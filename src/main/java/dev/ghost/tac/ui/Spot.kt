package dev.ghost.tac.ui

import dev.ghost.tac.engine.Pos

/** A square of the drawn board. */
sealed interface Spot {
    data class Ring(val cell: Int) : Spot
    /**
     * Home squares carry the seat because a Pos.Home index alone does not say whose home it is.
     */
    data class Home(val seat: Int, val index: Int) : Spot
    data class Base(val seat: Int, val index: Int) : Spot

    companion object {
        /** The square of a marble of [owner] at [pos]; null for a marble still in its base. */
        fun of(pos: Pos, owner: Int): Spot? = when (pos) {
            is Pos.Ring -> Ring(pos.cell)
            is Pos.Home -> Home(owner, pos.index)
            // A marble in its base has no single square, since Base squares are indexed per slot
            // rather than per position.
            Pos.Base -> null
        }
    }
}
