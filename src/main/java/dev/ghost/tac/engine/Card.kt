/*
 * Pairs an integer id with a CardKind as one value.
 */
package dev.ghost.tac.engine

/**
 * Data class, so equality and hashing compare both id and kind.
 */
data class Card(val id: Int, val kind: CardKind)
