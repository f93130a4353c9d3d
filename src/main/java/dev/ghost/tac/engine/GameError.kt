/*
 * An exception that carries only a message string, with no cause.
 */
package dev.ghost.tac.engine

class GameError(message: String) : Exception(message)
