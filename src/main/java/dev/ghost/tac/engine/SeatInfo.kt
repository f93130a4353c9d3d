/*
 * Describes one seat; it counts as empty exactly when name is null.
 */
package dev.ghost.tac.engine

data class SeatInfo(
    val name: String?,
    val isBot: Boolean,
    val online: Boolean,
) {
    val isEmpty: Boolean get() = name == null
}
