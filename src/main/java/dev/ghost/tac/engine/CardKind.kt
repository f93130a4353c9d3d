package dev.ghost.tac.engine

/**
 * Every kind of card. The raw string is the wire name; steps is how far a number card moves
 * (null for the rest); title is the short face text shown on the card and in the log.
 */
enum class CardKind(val raw: String, val steps: Int?, val title: String) {
    ONE("one", 1, "1"),
    TWO("two", 2, "2"),
    THREE("three", 3, "3"),
    FOUR("four", 4, "4"),
    FIVE("five", 5, "5"),
    SIX("six", 6, "6"),
    SEVEN("seven", 7, "7"),
    EIGHT("eight", 8, "8"),
    NINE("nine", 9, "9"),
    TEN("ten", 10, "10"),
    TWELVE("twelve", 12, "12"),
    THIRTEEN("thirteen", 13, "13"),
    TAC("tac", null, "TAC"),
    TRICKSTER("trickster", null, "Плут"),
    ANGEL("angel", null, "Ангел"),
    DEVIL("devil", null, "Дьявол"),
    WARRIOR("warrior", null, "Воин"),
    JESTER("jester", null, "Шут"),

    /** A card this client is not shown. */
    HIDDEN("hidden", null, "?");

    /** 1 and 13 can bring a marble out of base. */
    val isExit: Boolean get() = this == ONE || this == THIRTEEN

    companion object {
        /** An unknown wire name gives HIDDEN instead of throwing. */
        fun of(raw: String): CardKind = entries.firstOrNull { it.raw == raw } ?: HIDDEN

        /** How many of each kind the basic deck holds: 100 cards. */
        val basicCounts: Map<CardKind, Int> = linkedMapOf(
            ONE to 9, TWO to 7, THREE to 7, FOUR to 7, FIVE to 7, SIX to 7, SEVEN to 8,
            EIGHT to 7, NINE to 7, TEN to 7, TWELVE to 7, THIRTEEN to 9, TRICKSTER to 7, TAC to 4,
        )
    }
}
