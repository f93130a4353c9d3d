/*
 * Closed set of server messages: room snapshots, game state, error text, and the payload-free Left
 * and Welcome signals.
 */
package dev.ghost.tac.engine

sealed interface ServerMessage {
    data class Room(val room: RoomInfo) : ServerMessage

    data class State(val game: GameState) : ServerMessage

    data object Left : ServerMessage

    data object Welcome : ServerMessage

    data class Error(val text: String) : ServerMessage
}
