package dev.ghost.tac.engine

/** Why a seat's turn was skipped. */
enum class SkipReason(val raw: String) {
    /**
     * The raw string is kept separately from the constant's Kotlin name.
     */
    EIGHT("eight"),
    DEVIL("devil"),
}
