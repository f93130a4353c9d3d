/*
 * The complete, closed set of requests a client can send. Each variant carries only its own
 * payload, so a `when` over them must cover every case.
 */
package dev.ghost.tac.engine

sealed interface ClientMessage {
    data class Hello(val token: String, val name: String) : ClientMessage

    data class Create(val variant: Variant) : ClientMessage

    data class Join(val code: String) : ClientMessage

    data class Sit(val seat: Int) : ClientMessage

    data class AddBot(val seat: Int) : ClientMessage
    data class RemoveBot(val seat: Int) : ClientMessage
    /**
     * Start and Leave carry no data, so each is a single shared object.
     */
    data object Start : ClientMessage
    data class Act(val action: Action) : ClientMessage
    data object Leave : ClientMessage

}
