package dev.ghost.tac.ui

/** Абстракция связи. */
interface Link { fun send(text: String): Boolean; fun close() }
