/*
 * Each next() call adds a fixed constant to state, then scrambles that value with xor-shifts and
 * multiplies.
 */
package dev.ghost.tac.engine

/** splitmix64 pseudo-random generator. */
class SplitMix64(var state: ULong) {
    fun next(): ULong {
        // ULong math wraps modulo 2^64, so equal starting states always give equal sequences.
        state += 0x9E37_79B9_7F4A_7C15uL
        var z = (state xor (state shr 30)) * 0xBF58_476D_1CE4_E5B9uL
        z = (z xor (z shr 27)) * 0x94D0_49BB_1331_11EBuL
        return z xor (z shr 31)
    }
}
