/*
 * A position is Base, a Ring cell or a Home index; ringCell is null unless on Ring.
 */
package dev.ghost.tac.engine

sealed interface Pos {
    data object Base : Pos

    data class Ring(val cell: Int) : Pos

    data class Home(val index: Int) : Pos

    val ringCell: Int?
        get() = (this as? Ring)?.cell

    val isHome: Boolean
        get() = this is Home
}
