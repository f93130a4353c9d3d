package dev.ghost.tac.engine

/** A game in play: seat s holds cards with ids s*10, s*10+1, …; unlisted marbles wait in base. */
fun game(
    hands: List<List<CardKind>>,
    marbles: Map<Int, Pos> = emptyMap(),
    fresh: Set<Int> = emptySet(),
    phase: Phase = Phase.Play,
) = GameState(
    Variant.MASTER, Board(List(16) { Marble(it / 4, marbles[it] ?: Pos.Base, it in fresh) }),
    hands.mapIndexed { s, h -> h.mapIndexed { i, k -> Card(s * 10 + i, k) } }.toMutableList(),
    deck = Variant.MASTER.makeDeck().drop(50), discardPile = emptyList(), dealer = 3, dealIndex = 1, dealNumber = 1,
    turn = 0, phase = phase, exchange = MutableList(4) { null }, skips = MutableList(4) { null },
    history = emptyList(), pendingWin = null, canExit = MutableList(4) { false }, extraPlay = false,
    log = emptyList(), rng = SplitMix64(1uL),
)
