package dev.ghost.tac.ui

import dev.ghost.tac.engine.Board
import dev.ghost.tac.engine.Card
import dev.ghost.tac.engine.Phase

/** The game state a remembered selection belongs to. */
data class SelectionKey(val board: Board, val hand: List<Card>, val phase: Phase, val turn: Int, val deal: Int)
