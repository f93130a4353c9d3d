/*
 * Holds four connection callbacks: hello supplies a string, and the other three receive events.
 */
package dev.ghost.tac.ui

class LinkEvents(
    val hello: () -> String,
    val onOpen: (Link) -> Unit,
    val onText: (String) -> Unit,
    val onLost: () -> Unit,
)
