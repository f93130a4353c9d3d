/*
 * Holds the board, skips and pending win from before a card, plus its kind, actor and lock flag.
 */
package dev.ghost.tac.engine

data class HistoryEntry(
    val boardBefore: Board,
    val skipsBefore: List<SkipReason?>,
    val pendingWinBefore: Int?,
    val kind: CardKind,
    val actor: Int,
    val locked: Boolean,
)
