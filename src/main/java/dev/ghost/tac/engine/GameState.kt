package dev.ghost.tac.engine

class GameState(
    var variant: Variant,
    var board: Board,
    var hands: MutableList<List<Card>>,
    var deck: List<Card>,
    var discardPile: List<Card>,
    var dealer: Int,
    var dealIndex: Int,
    var dealNumber: Int,
    var turn: Int,
    var phase: Phase,
    /** Cards chosen for the partner exchange, one slot per seat. */
    var exchange: MutableList<Card?>,
    var skips: MutableList<SkipReason?>,
    var history: List<HistoryEntry>,
    var pendingWin: Int?,

    /** Per seat, whether the hand holds a card that can bring a marble out. */
    var canExit: MutableList<Boolean>,
    var extraPlay: Boolean,
    var log: List<LogEntry>,
    var rng: SplitMix64,

) {
    /**
     * Lists that are modified in place (hands, exchange, skips, canExit) get new copies and the
     * RNG is re-created from its state, so a copy can be played forward without touching this
     * game. Board, deck, history and log are shared, because they are only ever replaced, never
     * changed in place.
     */
    fun copy() = GameState(
        variant, board, hands.toMutableList(), deck, discardPile, dealer, dealIndex,
        dealNumber, turn, phase, exchange.toMutableList(), skips.toMutableList(),
        history, pendingWin, canExit.toMutableList(), extraPlay, log,
        SplitMix64(rng.state),
    )

    /** Seats that still need to act. */
    val waitingFor: List<Int>
        get() = when (val p = phase) {
            is Phase.Exchange -> (0..3).filter { exchange[it] == null }
            is Phase.Play -> listOf(turn)
            is Phase.DevilPick -> listOf(p.actor)
            is Phase.Finished -> emptyList()
        }

    val isFinished: Boolean get() = phase is Phase.Finished

    // MARK: Dealing

    /** Deal the next round of cards. */
    internal fun startDeal() {
        // A fresh deck is shuffled at the start of each cycle of deals.
        if (dealIndex == 0) {
            val d = variant.makeDeck().toMutableList()
            // Fisher-Yates shuffle with the seeded RNG.
            for (i in d.indices.reversed()) {
                // This picks j in 0..i. The modulo gives a slight bias that is negligible next to
                // 2^64.
                val j = (rng.next() % (i + 1).toULong()).toInt()
                val tmp = d[i]; d[i] = d[j]; d[j] = tmp
            }
            deck = d
            discardPile = emptyList()
        }
        val n = variant.dealSizes[dealIndex]
        val d = deck.toMutableList()
        for (round in 0 until n) {
            for (k in 1..4) {
                val seat = (dealer + k) % 4
                // Cards are drawn from the end of the deck, one per seat per round, starting with
                // the seat after the dealer. For example, with dealer 3 the order is 0, 1, 2, 3.
                hands[seat] = hands[seat] + d.removeAt(d.lastIndex)
            }
        }
        deck = d
        // The deal index wraps back to 0 after the last size in dealSizes, which triggers a new
        // shuffle on the next deal.
        dealIndex = (dealIndex + 1) % variant.dealSizes.size
        dealNumber += 1
        // This flag is computed once per deal and is not updated as cards leave the hand.
        for (s in 0..3) canExit[s] = hands[s].any { it.kind.isExit }
        history = emptyList(); skips = MutableList(4) { null }
        exchange = MutableList(4) { null }
        extraPlay = false

        // Card exchange opens every deal; first player right of the dealer.
        phase = Phase.Exchange
        turn = (dealer + 1) % 4
        // A deal size of 6 is labelled as the master round in the log.
        val extra = if (n == 6) " · Мастер-круг" else ""
        log += LogEntry(
            seat = dealer,
            card = null,
            text = "Раздача $dealNumber: сдаёт @$dealer, по $n карт$extra",
        )
    }

    /**
     * Checks the seats after `after` in turn order and ends with `after` itself. It returns null
     * only when every hand is empty, which marks the end of the round.
     */
    private fun nextActive(after: Int): Int? =
        (1..4).map { (after + it) % 4 }.firstOrNull { hands[it].isNotEmpty() }

    // MARK: Actions

    fun legalActions(seat: Int): List<Action> = when (val p = phase) {
        is Phase.Finished -> emptyList()

        is Phase.Exchange ->
            if (exchange[seat] == null) hands[seat].map { Action.Exchange(card = it.id) }
            else emptyList()

        is Phase.DevilPick ->
            if (seat == p.actor) devilOptions(target = p.target) else emptyList()

        is Phase.Play -> if (seat == turn) playOptions(seat) else emptyList()
    }

    private fun playOptions(seat: Int): List<Action> {
        val hand = hands[seat]
        // Effects of each card kind are computed once per call.
        val cache = HashMap<CardKind, List<Effect>>()
        fun eff(kind: CardKind): List<Effect> = cache.getOrPut(kind) { effects(kind, seat) }

        // While a win is declared, only TAC can save it.
        val tacPlays = hand.filter { it.kind == CardKind.TAC }.flatMap { card ->
            eff(CardKind.TAC).map { Action.Play(card = card.id, effect = it) }
        }
        // TAC is forced only if the seat actually holds a TAC with some effect. With a win pending
        // and no TAC, the ordinary options below still apply.
        if (pendingWin != null && tacPlays.isNotEmpty()) return tacPlays

        // The 8 froze this seat: every card goes to the discard pile (or TAC).
        if (skips[seat] == SkipReason.EIGHT) {
            return tacPlays + hand.map { Action.Discard(card = it.id) }
        }

        // Ordinary turn: every effect of every card; with none, any card may be discarded.
        val plays = hand.flatMap { card ->
            eff(card.kind).map { Action.Play(card = card.id, effect = it) }
        }
        return if (plays.isEmpty()) hand.map { Action.Discard(card = it.id) } else plays
    }

    private fun devilOptions(target: Int): List<Action> =
        hands[target].flatMap { card ->
            devilEffects(card.kind, target).map { e -> Action.DevilPick(card = card.id, effect = e) }
        }

    // The Devil plays a card from another player's hand, so its effects are
    // computed for that card's owner. A card with no effect, or another Devil,
    // just burns.
    private fun devilEffects(kind: CardKind, target: Int): List<Effect> {
        if (kind == CardKind.DEVIL) return listOf(Effect.None)
        val native = effects(kind, target)
        return if (native.isEmpty()) listOf(Effect.None) else native
    }

    /** Final concrete outcomes one card of `kind` could have for `actor`. */
    fun effects(kind: CardKind, actor: Int): List<Effect> {
        val own = board.controlled(actor)
        return when (kind) {
            CardKind.HIDDEN -> emptyList()

            CardKind.ONE, CardKind.THIRTEEN -> {
                // A 1 or 13 can either bring out a marble, if one is still in base, or move that
                // many steps.
                val exit = if (board.inBase(own).isNotEmpty()) listOf(Effect.Exit(owner = own)) else emptyList()
                exit + moves(own, steps = kind.steps!!)
            }

            CardKind.TWO, CardKind.THREE, CardKind.FIVE, CardKind.SIX,
            CardKind.NINE, CardKind.TEN, CardKind.TWELVE,
            -> moves(own, steps = kind.steps!!)

            CardKind.FOUR ->
                board.onRing(own).filter { board.backwardDestination(it) != null }.map { Effect.Back(marble = it) }

            CardKind.SEVEN -> sevenOptions(actor)

            CardKind.EIGHT -> {
                val fwd = moves(own, steps = 8).toMutableList()
                val next = nextActive(actor)
                // Skip is offered only if the actor has a marble on the ring and some other seat
                // still holds cards.
                if (board.onRing(own).isNotEmpty() && next != null && next != actor) {
                    fwd.add(Effect.Skip)
                }
                fwd
            }

            CardKind.TRICKSTER -> {
                // At least one own marble must be on the ring. After that, any pair of ring
                // marbles, including two that belong to others, may be swapped.
                if (board.onRing(own).isEmpty()) return emptyList()
                // Any two marbles on the ring may trade places.
                val ring = board.ringMarbles
                buildList {
                    for (i in ring.indices) {
                        for (j in i + 1 until ring.size) add(Effect.Swap(ring[i], ring[j]))
                    }
                }
            }

            CardKind.ANGEL -> {
                val next = (actor + 1) % 4
                if (board.inBase(next).isNotEmpty()) return listOf(Effect.Exit(owner = next))
                // The next seat's Home marbles are excluded. If no move exists, the Angel is still
                // playable as a burn.
                val fwd = moves(next, steps = 1, ringOnly = true) + moves(next, steps = 13, ringOnly = true)
                if (fwd.isEmpty()) listOf(Effect.None) else fwd
            }

            CardKind.DEVIL -> listOf(Effect.Devil)

            CardKind.WARRIOR ->
                board.onRing(own).filter { board.nextAhead(it) != null }.map { Effect.Warrior(marble = it) }

            CardKind.JESTER -> listOf(Effect.Jester)

            CardKind.TAC -> {
                // TAC replays the last played card from the state before it,
                // unless that entry is locked.
                val last = history.lastOrNull() ?: return emptyList()
                if (last.locked) return emptyList()
                // TAC options come from a copy rewound to the state before the last play. This way
                // the replayed card is judged against the board it was first played on, and this
                // state is left as it is.
                val test = copy()
                test.restore(last)
                test.effects(last.kind, actor).map { Effect.Tac(inner = it) }
            }
        }
    }

    private fun moves(owner: Int, steps: Int, ringOnly: Boolean = false): List<Effect> {
        val result = mutableListOf<Effect>()
        for (id in Board.marblesOf(owner)) {
            when (val pos = board.marbles[id].pos) {
                is Pos.Base -> {}
                is Pos.Home -> if (!ringOnly) {
                    result += board.forwardDestinations(id, steps).map { Effect.Move(marble = id, to = it) }
                }
                is Pos.Ring -> result += board.forwardDestinations(id, steps).map { Effect.Move(marble = id, to = it) }
            }
        }
        return result
    }

    private fun sevenOptions(actor: Int): List<Effect> {
        // Depth-first search over single steps; each distinct final board is offered once.
        val visited = HashSet<Pair<Board, Int>>()
        val seen = HashSet<Board>()
        val out = mutableListOf<Effect>()
        fun dfs(board: Board, left: Int, steps: List<Step>) {
            if (left == 0) {
                // Different step orders that end on the same board give one option. The first path
                // found is the one kept.
                if (seen.add(board)) out += Effect.Seven(steps = steps)
                return
            }
            // A pair (board, steps left) is pruned after its first visit, because every path
            // through it leads to the same set of finished boards. Without this, the search grows
            // with every possible order of the seven single steps.
            if (!visited.add(board to left)) return
            for (s in Board.sevenSteps(board, actor = actor)) {
                dfs(board = board.move(s.marble, s.to), left = left - 1, steps = steps + s)
            }
        }
        dfs(board = board, left = 7, steps = emptyList())
        return out
    }

    // MARK: Applying actions

    fun apply(action: Action, seat: Int) {
        when (action) {
            is Action.Exchange -> {
                // A seat may submit only one exchange card per deal. The fourth submission
                // performs the swap.
                if (phase !is Phase.Exchange || exchange[seat] != null) {
                    throw GameError("Сейчас не обмен")
                }
                exchange[seat] = hands[seat].firstOrNull { it.id == action.card }
                    ?: throw GameError("Нет такой карты")
                if (exchange.all { it != null }) finishExchange()
            }

            is Action.Play -> {
                if (phase !is Phase.Play || seat != turn) {
                    throw GameError("Сейчас не твой ход")
                }
                val card = hands[seat].firstOrNull { it.id == action.card }
                    ?: throw GameError("Нет такой карты")

                // The 8-freeze and a declared win block every card except TAC.
                val tacOnly = pendingWin != null
                    && legalActions(seat).all { it is Action.Play && it.effect is Effect.Tac }
                if ((skips[seat] == SkipReason.EIGHT || tacOnly)
                    && card.kind != CardKind.TAC
                ) {
                    throw GameError("Можно только сбросить карту или сыграть TAC")
                }
                if (!isValid(kind = card.kind, effect = action.effect, actor = seat)) {
                    throw GameError("Так этой картой ходить нельзя")
                }
                play(card, effect = action.effect, actor = seat, holder = seat, viaDevil = null)
                // A Devil leaves the turn with the same player until the pick is made, so advance
                // waits for apply(DevilPick).
                if (phase is Phase.DevilPick) return  // hand over to the Devil's choice
                advance(from = seat)
            }

            is Action.Discard -> {
                if (phase !is Phase.Play || seat != turn) {
                    throw GameError("Сейчас не твой ход")
                }
                val card = hands[seat].firstOrNull { it.id == action.card }
                    ?: throw GameError("Нет такой карты")
                if (!legalActions(seat).contains(action)) {
                    throw GameError("Ходить обязательно: есть возможный ход")
                }
                discardUnused(card, actor = seat, holder = seat)
                log += LogEntry(
                    seat = seat,
                    card = card.kind,
                    text = "@$seat сбрасывает ${card.kind.title} без хода",
                )
                advance(from = seat)
            }

            is Action.DevilPick -> {
                val pick = phase as? Phase.DevilPick
                    ?: throw GameError("Сейчас не выбор Дьявола")
                if (seat != pick.actor) {
                    throw GameError("Сейчас не выбор Дьявола")
                }
                val target = pick.target
                val card = hands[target].firstOrNull { it.id == action.card }
                    ?: throw GameError("Нет такой карты")
                val allowed = devilEffects(card.kind, target)
                // None is accepted only for a card that has no real effect for the target, or for
                // a Devil.
                if (action.effect == Effect.None) {
                    if (allowed != listOf(Effect.None)) {
                        throw GameError("Так этой картой ходить нельзя")
                    }
                } else if (!isValid(kind = card.kind, effect = action.effect, actor = target)) {
                    throw GameError("Так этой картой ходить нельзя")
                }
                // A Devil picked by the Devil can only burn.
                if (card.kind == CardKind.DEVIL && action.effect != Effect.None) {
                    throw GameError("Так этой картой ходить нельзя")
                }
                // Back to play before the picked card is played, so its play enters TAC history.
                phase = Phase.Play
                if (action.effect == Effect.None) {
                    discardUnused(card, actor = target, holder = target)
                    log += LogEntry(
                        seat = seat,
                        card = card.kind,
                        text = "Дьявол @$seat: карта ${card.kind.title} @$target сгорает",
                    )
                } else {
                    play(card, effect = action.effect, actor = target, holder = target, viaDevil = seat)
                }
                extraPlay = false
                // The target has just had a card played from their hand, so their next turn is
                // skipped once.
                skips[target] = SkipReason.DEVIL
                advance(from = seat)
            }
        }
    }

    private fun finishExchange() {
        val moved = exchange.map { it!! }
        for (s in 0..3) {
            hands[s] = hands[s].filter { card -> card.id != moved[s].id }
        }
        for (s in 0..3) {
            // Each chosen card goes to the partner of the seat that gave it, after all four cards
            // have been removed. Because of this order, a card cannot be handed on twice.
            hands[Board.partner(s)] = hands[Board.partner(s)] + moved[s]
        }
        exchange = MutableList(4) { null }
        phase = Phase.Play
        // Play begins at the seat after the dealer, in the same way as the exchange.
        turn = (dealer + 1) % 4
        log += LogEntry(seat = null, card = null, text = "Обмен картами с напарниками сделан")
    }

    private fun restore(e: HistoryEntry) {
        board = e.boardBefore
        skips = e.skipsBefore.toMutableList()
        pendingWin = e.pendingWinBefore
    }

    /// Whether `effect` is a legal outcome of a `kind` card for `actor`.
    private fun isValid(kind: CardKind, effect: Effect, actor: Int): Boolean {
        return when (effect) {
            is Effect.Seven ->
                kind == CardKind.SEVEN && Board.simulateSeven(board, effect.steps, actor = actor) != null
            is Effect.Tac -> {
                val last = history.lastOrNull()
                kind == CardKind.TAC && last != null && !last.locked
                    && run {
                        val test = copy()
                        test.restore(last)
                        test.isValid(last.kind, effect.inner, actor = actor)
                    }
            }
            else -> effects(kind, actor).contains(effect)
        }
    }

    /** Play `card` with the chosen `effect`. `actor` is the seat the effect is
        played for; `holder` is whose hand the card leaves; `viaDevil` is the
        Devil player's seat when the card is played through the Devil. */
    private fun play(card: Card, effect: Effect, actor: Int, holder: Int, viaDevil: Int?) {
        hands[holder] = hands[holder].filter { it.id != card.id }
        discardPile = discardPile + card

        val before = board
        // A TAC played against a pending win is locked, so a second TAC cannot undo it.
        val locked = (card.kind == CardKind.TAC && pendingWin != null)
        // A TAC remembers the card it canceled.
        val remembered = if (card.kind == CardKind.TAC) history.last().kind else card.kind
        val entry = HistoryEntry(
            boardBefore = before, skipsBefore = skips.toList(),
            pendingWinBefore = pendingWin, kind = remembered,
            actor = actor, locked = locked,
        )
        // Any real card ends the 8-freeze; a TAC played under it does not.
        if (skips[actor] == SkipReason.EIGHT && card.kind != CardKind.TAC) {
            skips[actor] = null
        }

        perform(card.kind, effect = effect, actor = actor)

        // Plays that open the Devil's choice are not added to TAC history.
        if (phase !is Phase.DevilPick) history = history + entry

        val who = viaDevil?.let { "Дьявол @$it за @" } ?: "@"
        log += LogEntry(
            seat = viaDevil ?: actor,
            card = card.kind,
            text = "$who$actor: ${describe(card.kind, effect = effect, actor = actor, before = before)}",
        )
        checkWin()
    }

    /// A card leaves the hand without producing any effect.
    private fun discardUnused(card: Card, actor: Int, holder: Int) {
        hands[holder] = hands[holder].filter { it.id != card.id }
        discardPile = discardPile + card
        if (card.kind != CardKind.TAC) {
            history = history + HistoryEntry(
                boardBefore = board, skipsBefore = skips.toList(),
                pendingWinBefore = pendingWin, kind = card.kind,
                actor = actor, locked = false,
            )
        }
        // Burning or discarding also ends any 8-freeze or Devil skip on that seat.
        skips[actor] = null
    }

    private fun perform(kind: CardKind, effect: Effect, actor: Int) {
        when (effect) {
            is Effect.Exit -> board = board.exit(owner = effect.owner)
            is Effect.Move -> board = board.move(effect.marble, to = effect.to)
            is Effect.Back -> {
                val to = board.backwardDestination(effect.marble)!!
                board = board.move(effect.marble, to = to)
            }
            is Effect.Seven -> board = board.applying(effect.steps)
            is Effect.Skip -> {
                val next = nextActive(actor)
                if (next != null && next != actor) skips[next] = SkipReason.EIGHT
            }
            is Effect.Swap -> board = board.swap(effect.a, effect.b)
            is Effect.Tac -> {
                // Undo the last play and replay its card with the new effect.
                val last = history.last()
                // Rewinds the board, skips and pending win to before the last play. The cancelled
                // play's entry stays in history, and this TAC's own entry, taken earlier, is
                // appended after it.
                restore(last)
                perform(last.kind, effect = effect.inner, actor = actor)
            }
            is Effect.Warrior -> {
                val victim = board.nextAhead(effect.marble)!!
                val to = board.marbles[victim].pos
                // The victim's position is read before it is knocked out, and the attacking marble
                // then moves into that spot.
                board = board.knock(victim).move(effect.marble, to = to)
            }
            is Effect.Devil -> {
                // The actor picks a card from the next player's hand.
                val target = (actor + 1) % 4
                if (hands[target].isNotEmpty()) phase = Phase.DevilPick(actor = actor, target = target)
            }
            is Effect.Jester -> {
                // Each seat takes the hand of the seat after it.
                hands = MutableList(4) { seat -> hands[(seat + 1) % 4] }
                extraPlay = true
            }
            is Effect.None -> {}
        }
    }

    private fun checkWin() {
        // Team 0 is checked first, so if both teams are done at once, team 0 is the one recorded.
        pendingWin = (0..1).firstOrNull { board.teamDone(it) }
    }

    /// Whether the seat holds a TAC that can replay an allowed card.
    private fun hasLegalTac(seat: Int): Boolean =
        hands[seat].any { it.kind == CardKind.TAC } && effects(CardKind.TAC, seat).isNotEmpty()

    private fun advance(from: Int) {
        // The Jester leaves its owner a free play.
        if (extraPlay) {
            extraPlay = false
            // The Jester's free play is lost if the hand is empty or a win is pending.
            if (hands[from].isNotEmpty() && pendingWin == null) {
                turn = from
                return
            }
        }

        var cursor = from
        // The loop is capped at 8, which covers every seat being skipped twice. After that it
        // falls back to the next active seat.
        for (i in 0 until 8) {
            val nxt = nextActive(cursor)
            if (nxt == null) {
                // The round is over.
                val win = pendingWin
                if (win != null) finish(team = win) else {
                    dealer = (dealer + 1) % 4
                    startDeal()
                }
                return
            }
            val win = pendingWin
            if (win != null) {
                // A declared win stands unless the next player, from the other
                // team, can still answer it with TAC.
                if (Board.team(nxt) != win && hasLegalTac(nxt)) {
                    turn = nxt
                    return
                }
                finish(team = win)
                return
            }
            // A Devil skip is used up the moment it is passed over.
            if (skips[nxt] == SkipReason.DEVIL) {
                skips[nxt] = null
                log += LogEntry(
                    seat = nxt,
                    card = null,
                    text = "@$nxt пропускает ход",
                )
                cursor = nxt
                continue
            }
            turn = nxt
            return
        }
        turn = nextActive(cursor) ?: cursor
    }

    private fun finish(team: Int) {
        phase = Phase.Finished(team = team)
        log += LogEntry(
            seat = null,
            card = null,
            text = "Победа команды @$team и @${team + 2}!",
        )
    }

    /// Log text for one play, with any knocked-out marbles appended.
    private fun describe(kind: CardKind, effect: Effect, actor: Int, before: Board): String {
        val base = when (effect) {
            is Effect.Exit ->
                if (effect.owner == actor) "выводит шарик" else "выводит шарик @${effect.owner}"
            is Effect.Move -> {
                val owner = before.marbles[effect.marble].owner
                val who = if (owner == actor) "" else " @$owner"
                when {
                    kind == CardKind.ANGEL ->
                        "двигает шарик @$owner"
                    effect.to.isHome && !before.marbles[effect.marble].pos.isHome ->
                        "заводит шарик$who в Дом"
                    else -> "ходит шариком$who на ${kind.steps ?: 0}"
                }
            }
            is Effect.Back -> "отступает на 4 назад"
            is Effect.Seven -> "делит семёрку на ${effect.steps.map { it.marble }.toSet().size} шарик(а)"
            is Effect.Skip -> "заставляет следующего пропустить ход"
            is Effect.Swap -> "меняет местами шарики @${before.marbles[effect.a].owner} и @${before.marbles[effect.b].owner}"
            // Names and describes the replayed card as it was played.
            is Effect.Tac -> {
                // Because the TAC's entry is appended after perform, the last entry here is the
                // cancelled card's own entry, so the kind named is the card being replayed.
                val inner = history.lastOrNull()?.kind ?: kind
                return "TAC! отменяет ход и играет ${inner.title}: " +
                    describe(inner, effect = effect.inner, actor = actor, before = before)
            }
            is Effect.Warrior -> "Воин выбивает шарик впереди"
            is Effect.Devil -> "Дьявол смотрит карты @${(actor + 1) % 4}"
            is Effect.Jester -> "Шут: карты уходят соседям"
            is Effect.None -> "карта сгорает"
        }
        val out = board.marbles.indices.filter {
            // Marbles that were off base before the play and are in base after it are reported as
            // knocked out.
            before.marbles[it].pos != Pos.Base && board.marbles[it].pos == Pos.Base
        }
        return if (out.isEmpty()) base
        else "$base · выбит " + out.joinToString(separator = ", ") { "@${board.marbles[it].owner}" }
    }

    /// Result of applying `action` on a throwaway copy of this state, or null
    /// if the action is illegal.
    fun preview(action: Action, seat: Int): GameState? {
        return try {
            val copy = this.copy()
            copy.apply(action, seat = seat)
            copy
        } catch (_: GameError) {
            null
        } catch (_: RuntimeException) {
            null
        }
    }
}
