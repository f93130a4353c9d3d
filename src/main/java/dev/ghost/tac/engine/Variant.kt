/*
 * Distinguishes the two game variants by their raw strings and gives each one's deck size,
 * deal-size list and freshly built deck.
 */
package dev.ghost.tac.engine

enum class Variant(val raw: String) {
    BASIC("basic"), MASTER("master");
    /**
     * Throws NoSuchElementException when no variant has the given raw string.
     */
    companion object { fun of(raw: String) = entries.first { it.raw == raw } }

    val deckSize: Int get() = if (this == BASIC) 100 else 104
    val dealSizes: List<Int> get() = if (this == BASIC) listOf(5, 5, 5, 5, 5) else listOf(5, 5, 5, 5, 6)

    // Card ids are the positions in the unshuffled deck
    fun makeDeck(): List<Card> {
        val kinds = mutableListOf<CardKind>()
        CardKind.basicCounts.forEach { (k, n) -> repeat(n) { kinds.add(k) } }
        // The four master-only cards are appended last, so they receive the highest ids.
        if (this == MASTER) kinds.addAll(listOf(CardKind.ANGEL, CardKind.DEVIL, CardKind.WARRIOR, CardKind.JESTER))
        return kinds.mapIndexed { i, k -> Card(i, k) }
    }
}
