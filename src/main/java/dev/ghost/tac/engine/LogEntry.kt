/*
 * Holds one line of log text, with an optional seat and card.
 */
package dev.ghost.tac.engine

data class LogEntry(val seat: Int?, val card: CardKind?, val text: String)
