/*
 * Snapshot of a room: code, variant, seat list, host and started flags, optional own seat.
 */
package dev.ghost.tac.engine

data class RoomInfo(
    val code: String,
    val variant: Variant,
    val seats: List<SeatInfo>,
    val isHost: Boolean,
    val started: Boolean,
    val mySeat: Int?,
)
