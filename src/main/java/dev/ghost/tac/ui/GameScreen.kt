/*
 * Renders the in-game screen of a four-seat marble board game: seat chips, the board, a status
 * line, the recent log, confirm controls and the player's hand, plus a result overlay once the
 * game is finished. GameScreen keeps a local selection in remembered state: card, armed marble,
 * first trickster marble, planned seven steps and pending action. A LaunchedEffect clears that
 * selection whenever the board, own hand, phase, turn or deal changes. From the selected card it
 * builds a PlayChoice, derives the board to show and the tappable spots, and turns board taps into
 * a pending Action. Only the confirm button sends that action through vm.act, while the smaller
 * composables draw pieces of the same GameState.
 */
package dev.ghost.tac.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ghost.tac.engine.Action
import dev.ghost.tac.engine.Board
import dev.ghost.tac.engine.Card
import dev.ghost.tac.engine.CardKind
import dev.ghost.tac.engine.ClientMessage
import dev.ghost.tac.engine.Effect
import dev.ghost.tac.engine.GameState
import dev.ghost.tac.engine.Phase
import dev.ghost.tac.engine.Pos
import dev.ghost.tac.engine.SkipReason
import dev.ghost.tac.engine.Step

/**
 * Draws one card as a fixed-ratio tile whose accent color, glyph and ability caption depend on
 * kind. A compact card is smaller and has no caption, a selected one is lifted 14 dp with a
 * thicker border and shadow, and a dimmed one is drawn at 42 percent opacity. A click handler is
 * attached only when onClick is non-null.
 */
@Composable
fun CardView(
    kind: CardKind,
    compact: Boolean = false,
    selected: Boolean = false,
    dimmed: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // The first branch tests set membership, so ANGEL, DEVIL, WARRIOR and JESTER share one accent
    // color; any kind not named in a branch falls to the else color.
    val color = when (kind) {
        in setOf(CardKind.ANGEL, CardKind.DEVIL, CardKind.WARRIOR, CardKind.JESTER) -> Color(0xFFB3730D)
        CardKind.ONE, CardKind.THIRTEEN -> Color(0xFF1A8C33)
        CardKind.FOUR, CardKind.SEVEN, CardKind.EIGHT -> Color(0xFFBF3333)
        CardKind.TAC -> Color(0xFF8C26A6)
        CardKind.TRICKSTER -> Color(0xFF1A8073)
        CardKind.HIDDEN -> Color.Gray
        else -> Color(0xFF334066)
    }
    // ONE/THIRTEEN, FOUR, SEVEN and EIGHT get a short symbol plus word, the special kinds a single
    // symbol, and every other kind null, so those cards show only their title.
    val glyph = when (kind) {
        CardKind.TAC -> "↺"
        CardKind.TRICKSTER -> "⇄"
        CardKind.ANGEL -> "😇"
        CardKind.DEVIL -> "😈"
        CardKind.WARRIOR -> "⚔️"
        CardKind.JESTER -> "🃏"
        CardKind.ONE, CardKind.THIRTEEN -> "↗ выход"
        CardKind.FOUR -> "↶ назад"
        CardKind.SEVEN -> "✂ делится"
        CardKind.EIGHT -> "⏭ пропуск"
        else -> null
    }
    // Only the six special kinds have an ability caption, and it is drawn only on full-size cards.
    val ability = when (kind) {
        CardKind.TAC -> "отмена хода"
        CardKind.TRICKSTER -> "обмен шариков"
        CardKind.ANGEL -> "выход соседу"
        CardKind.DEVIL -> "ход за соседа"
        CardKind.WARRIOR -> "выбить впереди"
        CardKind.JESTER -> "руки по кругу"
        else -> null
    }
    // Height is width times 1.42, so a full card is 60 by 85.2 dp and a compact one 42 by about
    // 59.6 dp.
    val w = if (compact) 42.dp else 60.dp
    val corner = RoundedCornerShape(if (compact) 6.dp else 9.dp)
    // Offset and alpha come first in the chain, so the lift and fade also apply to the shadow,
    // background, border and click area that follow.
    val card = Modifier
        .offset(y = if (selected) (-14).dp else 0.dp)
        .alpha(if (dimmed) 0.42f else 1f)
        .size(width = w, height = w * 1.42f)
        .shadow(if (selected) 10.dp else 3.dp, corner, ambientColor = color, spotColor = color)
        .background(Brush.verticalGradient(listOf(Color.White, Color(0xFFFFF8EA))), corner)
        .border(
            if (selected) 3.dp else 1.5.dp,
            if (selected) color else color.copy(alpha = 0.55f),
            corner,
        )
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    // The equal-weight spacers above and below the text center the title, glyph and caption in the
    // space under the colored strip.
    Column(card, horizontalAlignment = Alignment.CenterHorizontally) {
        // Colored strip across the top edge; its corners use 9 dp in both sizes.
        Box(
            Modifier
                .fillMaxWidth()
                .height(if (compact) 4.dp else 6.dp)
                .background(
                    color.copy(alpha = 0.85f),
                    RoundedCornerShape(topStart = 9.dp, topEnd = 9.dp),
                ),
        )
        Spacer(Modifier.weight(1f))
        // Kinds with a non-null steps value get a large title (26 sp, or 19 sp compact) and the
        // rest a small one (11 sp, or 9 sp compact).
        val giant = kind.steps != null
        Text(
            kind.title,
            color = color,
            fontSize = if (giant) (if (compact) 19 else 26).sp else (if (compact) 9 else 11).sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
        // A compact card with steps shows no glyph, so a compact SEVEN is only its title; a
        // full-size one shows the glyph at 8 sp under the big title.
        if (glyph != null && (!compact || !giant)) {
            Text(
                glyph, color = color,
                fontSize = if (giant) 8.sp else (if (compact) 13 else 15).sp,
                maxLines = 1,
            )
        }
        if (ability != null && !compact) {
            Text(
                ability,
                color = color,
                fontSize = 8.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 9.sp,
                modifier = Modifier.padding(horizontal = 3.dp),
            )
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Card id behind any action, used to match legal actions to cards in a hand; the when has no else
 * branch, so a new Action variant needs a branch here before this compiles.
 */
private val Action.cardId: Int
    get() = when (this) {
        is Action.Play -> card
        is Action.Discard -> card
        is Action.Exchange -> card
        is Action.DevilPick -> card
    }

/**
 * Game screen for the viewer in seat me. Taps on cards and board spots only change local state
 * until the player confirms; the confirm button then calls vm.act, and the server's next state
 * resets the selection.
 */
@Composable
fun GameScreen(vm: AppViewModel, game: GameState, me: Int, onRules: () -> Unit) {
    // Selection state: the chosen card id, the armed marble index, the first marble of a trickster
    // swap, the seven's planned steps and the action awaiting confirmation.
    var selectedCard by remember { mutableStateOf<Int?>(null) }
    var selectedMarble by remember { mutableStateOf<Int?>(null) }
    var trickFirst by remember { mutableStateOf<Int?>(null) }
    var sevenPicks by remember { mutableStateOf<List<Step>>(emptyList()) }
    var pending by remember { mutableStateOf<Action?>(null) }

    // any change of board, own hand, phase, turn or deal clears the selection
    val selectionKey = SelectionKey(game.board, game.hands[me], game.phase, game.turn, game.dealNumber)
    // The effect restarts whenever the key compares unequal to the previous one, so a stale
    // selection never survives an update; on first composition it only clears values that are
    // already empty.
    LaunchedEffect(selectionKey) {
        selectedCard = null; selectedMarble = null; trickFirst = null
        sevenPicks = emptyList(); pending = null
    }

    // Helpers and click handlers read the game through this holder, so a handler created in an
    // earlier composition still sees the latest state.
    val freshState = rememberUpdatedState(game)
    val isMyTurn = me in freshState.value.waitingFor
    // legal actions are recomputed whenever the selection key changes
    val options = remember(selectionKey) { game.legalActions(me) }

    // Returns null when no card is selected or the viewer is not among the seats being waited for;
    // otherwise builds a PlayChoice from the current state and its legal actions. It is called
    // both during composition and inside tap, so both work from the same choice.
    fun choiceNow(): PlayChoice? {
        val card = selectedCard ?: return null
        if (me !in freshState.value.waitingFor) return null
        return PlayChoice.make(freshState.value, me, card, freshState.value.legalActions(me), vm::playerName)
    }

    // a pending action is previewed on the board; otherwise the chosen card's board,
    // with a seven's planned steps applied
    fun shownNow(choice: PlayChoice?): Board {
        // A pending action takes priority: if preview yields a board, the screen shows the
        // outcome; if it yields null, the card's board is shown instead.
        pending?.let { p -> freshState.value.preview(p, me)?.board?.let { return it } }
        // For a seven, the steps planned so far are applied on top of the choice's board, so each
        // tap builds on the earlier ones.
        return if (choice == null) freshState.value.board
        else if (choice.kind == CardKind.SEVEN) choice.board.applying(sevenPicks)
        else choice.board
    }

    // Both values are recomputed on every composition rather than remembered.
    val choice = choiceNow()
    val shown = shownNow(choice)

    // marbles the pending action changes, compared to the board before it
    val changed = if (pending == null) emptySet() else {
        // Compares marbles index by index against the board before the action, which assumes both
        // boards list the same marbles in the same order; if only marble 5 differs, changed is
        // {5}.
        val before = choice?.board ?: game.board
        shown.marbles.indices.filter { shown.marbles[it] != before.marbles[it] }.toSet()
    }

    // the armed marble is highlighted until an action is pending
    val selectedSpot = if (pending != null) null else
        (selectedMarble ?: trickFirst)?.let { spotOf(shown, it) }

    // The keys cover every selection input; choice and shown are derived from these plus the game,
    // and the game is already folded into selectionKey.
    val targets = remember(selectionKey, selectedCard, selectedMarble, trickFirst, sevenPicks, pending) {
        // No targets while an action awaits confirmation or no playable card is chosen.
        when {
            pending != null || choice == null -> emptySet()
            // A seven with no effects fails this test and the trickster test, so it reaches the
            // generic else branch.
            choice.kind == CardKind.SEVEN && choice.effects.isNotEmpty() -> {
                // with a marble chosen, the cells it can still reach with the steps
                // left; otherwise every marble that can still move
                val budget = 7 - sevenPicks.size
                // Budget is the steps still free; after planning 3 steps, budget is 4.
                val carrier = selectedMarble
                if (carrier != null) {
                    // Each result pairs a position with the steps that reach it, the same pairs
                    // tap appends to sevenPicks; positions for which Spot.of returns null are
                    // dropped.
                    Board.sevenTargets(shown, choice.actor, carrier, budget).mapNotNull {
                        Spot.of(it.first, shown.marbles[carrier].owner)
                    }.toSet()
                } else {
                    // Every marble on the board is checked, not only the viewer's, and a marble
                    // counts when it can reach anything within the budget.
                    shown.marbles.indices
                        .filter { Board.sevenTargets(shown, choice.actor, it, budget).isNotEmpty() }
                        .map { spotOf(shown, it) }.toSet()
                }
            }
            // Trickster: highlight swap partners once a first marble is stored, otherwise every
            // marble that has any swap.
            choice.kind == CardKind.TRICKSTER -> {
                // swap partners of the first marble, or every marble that can swap
                val first = trickFirst
                if (first != null) {
                    // A swap may list the first marble as a or b, so the target is whichever side
                    // is not the first marble.
                    choice.effectsOf(first).filterIsInstance<Effect.Swap>()
                        .map { swap -> spotOf(shown, if (swap.a != first) swap.a else swap.b) }
                        .toSet()
                } else {
                    shown.marbles.indices.filter { choice.effectsOf(it).isNotEmpty() }
                        .map { spotOf(shown, it) }.toSet()
                }
            }
            else -> {
                // Generic cards: with a marble armed, only its Move destinations are targets.
                val carrier = selectedMarble
                if (carrier != null) {
                    // cells the armed marble can move to
                    choice.effectsOf(carrier).filterIsInstance<Effect.Move>()
                        .mapNotNull { effect -> Spot.of(effect.to, shown.marbles[carrier].owner) }
                        .toSet()
                } else {
                    // every marble with a move, plus the first marble in base that could exit
                    val spots = shown.marbles.indices
                        .filter { choice.effectsOf(it).isNotEmpty() }
                        .map { spotOf(shown, it) }
                        .toMutableSet()
                    // exitOwner is set when the card allows bringing a marble out of that owner's
                    // base. Only the first base marble is highlighted, but tap accepts any of that
                    // owner's base marbles.
                    choice.exitOwner?.let { owner ->
                        shown.inBase(owner).firstOrNull()?.let { spots.add(spotOf(shown, it)) }
                    }
                    spots
                }
            }
        }
    }

    /** Selects a playable card, or deselects it when tapped again. */
    fun select(card: Card) {
        // Taps on cards do nothing while the viewer is not being waited for.
        if (me !in freshState.value.waitingFor) return
        // Cards that no legal action uses are ignored, which matches the dimming in CardRow.
        if (freshState.value.legalActions(me).none { it.cardId == card.id }) return
        // Read before the reset, so tapping the selected card again clears everything and returns.
        val wasSelected = selectedCard == card.id
        selectedCard = null; selectedMarble = null; trickFirst = null
        sevenPicks = emptyList(); pending = null
        if (wasSelected) return
        selectedCard = card.id
        // exchange has no board prompts — the card itself is the whole input
        if (freshState.value.phase == Phase.Exchange) {
            pending = Action.Exchange(card.id)
        }
    }

    // Turns a tap on a board spot into selection changes or a pending action, depending on the
    // card kind. Taps are ignored without a choice or while an action is already pending. The
    // board is re-derived here, so taps see the seven's planned steps.
    fun tap(spot: Spot) {
        val choice = choiceNow() ?: return
        if (pending != null) return
        val shown = shownNow(choice)
        val marble = shown.marbleAt(spot)

        // Seven: a tap either extends the armed marble's plan to the tapped cell or arms a marble
        // that can still move.
        if (choice.kind == CardKind.SEVEN && choice.effects.isNotEmpty()) {
            // a seven accumulates `Step`s: an armed marble extends its plan to the
            // tapped cell; otherwise a tap arms a marble that can still move
            val budget = 7 - sevenPicks.size
            val carrier = selectedMarble
            // Finds the first reachable position of the armed marble whose spot equals the tapped
            // one.
            val through = carrier?.let { Board.sevenTargets(shown, choice.actor, it, budget) }
                ?.firstOrNull { Spot.of(it.first, shown.marbles[carrier].owner) == spot }
            when {
                through != null -> {
                    // The steps of that path are appended and the marble disarmed; e.g. 3 steps
                    // then 4 steps gives size 7 and makes the Seven effect pending. The action is
                    // set only at exactly seven steps.
                    sevenPicks = sevenPicks + through.second
                    selectedMarble = null
                    if (sevenPicks.size == 7) {
                        pending = choice.wrap(Effect.Seven(sevenPicks))
                    }
                }
                // A tap that neither completes a path nor hits a movable marble leaves the state
                // unchanged.
                marble != null && Board.sevenTargets(shown, choice.actor, marble, budget).isNotEmpty() -> {
                    selectedMarble = marble
                }
            }
            return
        }

        // Trickster: the first tap on a swappable marble stores it, a tap on one of its partners
        // makes that swap pending, and a tap on another swappable marble replaces the stored one.
        if (choice.kind == CardKind.TRICKSTER) {
            if (marble == null) return
            val first = trickFirst
            val swap = first?.let { f ->
                choice.effects.find { it == Effect.Swap(f, marble) || it == Effect.Swap(marble, f) }
            }
            if (swap != null) { pending = choice.wrap(swap) }
            else if (choice.effectsOf(marble).isNotEmpty()) { trickFirst = marble }
            return
        }

        // The armed marble's destinations are checked first, so tapping a destination that also
        // holds a marble moves there rather than re-arming.
        val carrier = selectedMarble
        if (carrier != null) {
            val step = choice.effectsOf(carrier).filterIsInstance<Effect.Move>()
                .find { Spot.of(it.to, shown.marbles[carrier].owner) == spot }
            if (step != null) {
                pending = choice.wrap(step)
                return
            }
        }
        if (marble == null) return
        // Effects of the tapped marble decide the outcome: one effect becomes pending at once,
        // several arm the marble for a destination tap.
        val ways = choice.effectsOf(marble)
        when {
            ways.size == 1 -> { pending = choice.wrap(ways[0]); selectedMarble = marble }
            ways.isNotEmpty() -> selectedMarble = marble
            // With no effects, a tap on any base marble of exitOwner makes an Exit pending.
            choice.exitOwner != null -> {
                val owner = choice.exitOwner!!
                if (shown.marbles[marble].owner == owner && shown.marbles[marble].pos == Pos.Base) {
                    pending = choice.wrap(Effect.Exit(owner))
                }
            }
        }
    }

    // a buzz only when the turn passes to the human or a new deal starts, not on every update
    val haptic = LocalHapticFeedback.current
    // Keys are the turn flag and deal number, so the buzz fires only when one of them changes, not
    // on every state update.
    LaunchedEffect(isMyTurn, game.dealNumber) {
        if (isMyTurn && game.phase !is Phase.Finished) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }

    // The content column is drawn first and the result overlay is stacked on top once the phase is
    // Finished.
    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.backgroundBrush),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // seat chips, own seat last, plus the game menu
            Row(
                Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Seats are numbered modulo 4 and the viewer's own seat comes last; for me = 2 the
                // order is 3, 0, 1, 2.
                listOf((me + 1) % 4, (me + 2) % 4, (me + 3) % 4, me).forEach { seat ->
                    SeatChip(vm, game, seat, me, Modifier.weight(1f))
                }
                // The menu sits at the end of the chip row.
                GameMenu(vm, onRules)
            }

            // banner of the chosen card's effect
            choice?.banner?.let { text ->
                Text(
                    text,
                    color = Color(0xFF8C26A6),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }

            // top card of the discard pile
            val kind = game.discardPile.lastOrNull()?.kind

            // The board receives the shown board, tappable spots, highlighted spot, changed
            // marbles and top discard kind, and reports taps back to tap.
            BoardView(
                shown, me, targets, selectedSpot, changed, kind,
                ::tap,
                modifier = Modifier.padding(horizontal = 4.dp),
            )

            // status line — explicit per phase first, then the active player's turn
            val status = when {
                // Branch order sets priority: finished game, other players' turn, exchange, devil
                // pick, eight skip, discard-only hand, then the selection stage.
                game.phase is Phase.Finished -> "Партия окончена"
                // If waitingFor is empty, seat 0's name is shown.
                !isMyTurn -> {
                    if (game.phase == Phase.Exchange) "Ждём обмена картами…"
                    else "Ходит ${vm.playerName(game.waitingFor.firstOrNull() ?: 0)}…"
                }
                game.phase == Phase.Exchange -> "Выбери карту для напарника"
                game.phase is Phase.DevilPick -> {
                    val target = (game.phase as Phase.DevilPick).target
                    "Дьявол: выбери карту ${vm.playerName(target)} и сыграй её за него"
                }
                game.skips[me] == SkipReason.EIGHT ->
                    "Восьмёрка: ты пропускаешь ход — сбрось карту (или сыграй TAC)"
                options.all { it is Action.Discard } ->
                    "Ходить нечем — сбрось карту"
                // With no card chosen, the prompt warns when pendingWin is set.
                selectedCard == null ->
                    if (game.pendingWin != null) "Соперник завёл последний шарик — отмени это TAC-ом!"
                    else "Твой ход: выбери карту"
                // With 3 steps planned, this shows 4 remaining.
                choice?.kind == CardKind.SEVEN && pending == null ->
                    "Семёрка: осталось ${7 - sevenPicks.size} шаг(ов) — нажми шарик, потом клетку"
                pending == null -> "Нажми шарик, потом клетку"
                else -> ""
            }
            // While a message is sending the text is replaced and the pill is inactive; the empty
            // status after confirming hides the pill, since StatusPill returns on empty text.
            StatusPill(
                if (vm.sending) "Отправляю…" else status,
                isMyTurn && !vm.sending,
                me,
            )

            // effect log — ellipsized, latest most prominent
            game.log.takeLast(3).forEachIndexed { i, event ->
                Text(
                    vm.render(event.text),
                    color = Color.Gray.copy(alpha = 0.5f + i * 0.25f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // confirm / discard controls
            Row(
                Modifier.heightIn(min = 40.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While sending, a spinner replaces every button in this row.
                when {
                    vm.sending -> CircularProgressIndicator(
                        Modifier.size(24.dp), strokeWidth = 3.dp,
                    )
                    pending != null -> {
                        // Captured as a plain value, so the confirm lambda sends the action shown
                        // at composition time.
                        val p = pending!!
                        // Going back clears the whole selection, including the chosen card.
                        OutlinedButton(onClick = {
                            selectedCard = null; selectedMarble = null
                            trickFirst = null; sevenPicks = emptyList(); pending = null
                        }) { Text("Назад") }
                        // The selection is kept after sending; it is cleared when the server's
                        // update changes the selection key.
                        Button(
                            onClick = { vm.act(p) },
                            colors = ButtonDefaults.buttonColors(containerColor = Palette.seats[me]),
                        ) {
                            Text(
                                when (p) {
                                    is Action.Exchange -> "Отдать напарнику"
                                    is Action.Discard -> "Сбросить"
                                    else -> "Сыграть"
                                },
                            )
                        }
                    }
                    // Effects that need no board tap are offered as labelled buttons, each making
                    // its effect pending.
                    choice != null -> {
                        // buttons for effects chosen without a board tap
                        choice.buttonEffects.forEach { (label, effect) ->
                            OutlinedButton(onClick = { pending = choice.wrap(effect) }) {
                                Text(label, fontSize = 12.sp)
                            }
                        }
                        // clears the seven's planned steps
                        if (sevenPicks.isNotEmpty()) {
                            // Clears only the seven's plan and armed marble; the card stays
                            // selected.
                            OutlinedButton(onClick = { sevenPicks = emptyList(); selectedMarble = null }) {
                                Text("Стереть ход")
                            }
                        }
                    }
                }
                val card = selectedCard
                // Discard is offered only for a selected card with nothing pending, and only when
                // an equal Discard action is among the legal options.
                if (card != null && pending == null && !vm.sending && Action.Discard(card) in options) {
                    OutlinedButton(onClick = { pending = Action.Discard(card) }) { Text("Сбросить") }
                }
            }

            // devil: the target player's hand to pick from
            val phase = game.phase
            // During the viewer's devil pick, the target's hand is shown; select matches cards by
            // id against legal actions, so the playable ones can be chosen.
            if (phase is Phase.DevilPick && phase.actor == me) {
                Text(
                    "Карты ${vm.playerName(phase.target)}", color = Color.Gray, fontSize = 12.sp,
                )
                val hand = game.hands[phase.target]
                CardRow(
                    hand, selectedCard, isMyTurn, options.map { it.cardId }.toSet(),
                    onSelect = { card -> select(card) },
                )
            }

            // own hand
            val myHand = game.hands[me]
            // The viewer's own hand; cards that no legal action uses are dimmed only during the
            // viewer's turn.
            CardRow(
                myHand, selectedCard, isMyTurn, options.map { it.cardId }.toSet(),
                onSelect = ::select,
            )
        }

        // result overlay once the game is finished
        game.phase.let { phase ->
            if (phase is Phase.Finished) {
                // Full-screen translucent scrim behind the result card.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                Column(
                    Modifier
                        .align(Alignment.Center)
                        .shadow(16.dp, RoundedCornerShape(20.dp))
                        .background(Color.White, RoundedCornerShape(20.dp))
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The viewer wins when the finishing team equals Board.team(me).
                    Text(
                        if (phase.team == Board.team(me)) "Победа! 🎉" else "Поражение",
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The winners are named as seats phase.team and phase.team + 2.
                    Text("Выиграли ${vm.playerName(phase.team)} и ${vm.playerName(phase.team + 2)}")
                    // Only the host gets the rematch button; everyone can return to the lobby.
                    if (vm.room?.isHost == true) {
                        Button(onClick = { vm.send(ClientMessage.Start) }) { Text("Сыграть ещё") }
                    }
                    OutlinedButton(onClick = { vm.send(ClientMessage.Leave) }) { Text("В лобби") }
                }
            }
        }
    }
}

/** In-game menu: rules, restart (host only) and leave; restart and leave ask for confirmation. */
@Composable
private fun GameMenu(vm: AppViewModel, onRules: () -> Unit) {
    // confirm holds "restart" or "leave" while a confirmation dialog is open, and null otherwise.
    var open by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<String?>(null) }
    Box {
        TextButton(onClick = { open = true }, contentPadding = PaddingValues(4.dp)) { Text("⋯") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text("📖 Правила") },
                onClick = { open = false; onRules() },
            )
            if (vm.room?.isHost == true) {
                DropdownMenuItem(
                    text = { Text("🔄 Начать заново") },
                    onClick = { open = false; confirm = "restart" },
                )
            }
            DropdownMenuItem(
                text = { Text("🚪 Выйти из комнаты") },
                onClick = { open = false; confirm = "leave" },
            )
        }
    }
    // The dialog appears whenever confirm is non-null; any value other than "restart" is handled
    // as leave.
    confirm?.let { action ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.send(if (action == "restart") ClientMessage.Start else ClientMessage.Leave)
                    confirm = null
                }) {
                    Text(if (action == "restart") "Начать заново" else "Выйти")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("Отмена") }
            },
            title = {
                Text(if (action == "restart") "Начать заново?" else "Выйти из комнаты?")
            },
            text = {
                Text(
                    if (action == "restart") "Текущая партия пропадёт для всех."
                    else "Партия продолжится; вернуться можно по коду комнаты."
                )
            },
        )
    }
}

/**
 * Rounded status label, filled with the seat's color when active and pale otherwise.
 */
@Composable
private fun StatusPill(text: String, active: Boolean, seat: Int) {
    // Empty text draws nothing.
    if (text.isEmpty()) return
    Text(
        text,
        color = if (active) Color.White else Color(0xFF5A4630),
        fontSize = 15.sp,
        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .background(
                if (active) Palette.seats[seat] else Color.White.copy(alpha = 0.7f),
                RoundedCornerShape(50),
            )
            .padding(horizontal = 16.dp, vertical = 7.dp),
    )
}

/**
 * Lays out a hand as a fan: each card is rotated and lowered by its distance from the middle, and
 * only the ids in playable stay undimmed on the viewer's turn.
 */
@Composable
private fun CardRow(
    hand: List<Card>,
    selectedId: Int?,
    myTurn: Boolean,
    playable: Set<Int>,
    onSelect: (Card) -> Unit,
) {
    // Negative spacing overlaps neighbouring cards by 2 dp.
    Row(
        Modifier.padding(top = 12.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy((-2).dp),
        verticalAlignment = Alignment.Top,
    ) {
        // mid is the center index: for 5 cards mid is 2, so t runs from -2 to 2, giving rotations
        // from -8 to 8 degrees and a drop of t squared times 3 dp, 12 dp at the ends. An empty
        // hand draws nothing.
        val mid = (hand.size - 1) / 2f
        hand.forEachIndexed { index, card ->
            val t = index - mid
            Box(
                Modifier.graphicsLayer {
                    rotationZ = 4f * t
                    translationY = t * t * 3f * density
                },
            ) {
                CardView(
                    card.kind,
                    selected = selectedId == card.id,
                    dimmed = myTurn && card.id !in playable,
                    onClick = { onSelect(card) },
                )
            }
        }
    }
}

/**
 * Chip for one seat with an avatar, a name and badges; the border pulses while the seat is being
 * waited for.
 */
@Composable
private fun SeatChip(vm: AppViewModel, state: GameState, seat: Int, me: Int, modifier: Modifier) {
    val active = seat in state.waitingFor
    // occupant is null when there is no room or the seat index is outside the room's seat list.
    val occupant = vm.room?.seats?.getOrNull(seat)
    val name = if (seat == me) "Ты" else vm.playerName(seat)
    // pulsing ring alpha marks the active seat; the label stays solid
    val tick by rememberInfiniteTransition(label = "glow").animateFloat(
        0.4f, 1.0f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "glow",
    )
    // One shape is shared by the shadow, background and border so they line up.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier
            .shadow(if (active) 6.dp else 1.dp, shape)
            .background(Color.White, shape)
            .border(
                if (active) 2.5.dp else 1.dp,
                Palette.seats[seat].copy(alpha = if (active) tick else 0.35f),
                shape,
            )
            .padding(horizontal = 2.dp, vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(26.dp)
                .background(
                    Brush.radialGradient(listOf(Palette.seats[seat], Palette.seatsDark[seat])),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Bots show a robot face, humans the first letter of their name in uppercase.
            val bot = occupant?.isBot == true
            Text(
                if (bot) "🤖" else vm.playerName(seat).take(1).uppercase(),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            name,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // cards in hand, whether the seat can exit, plus skip and offline marks
        val badges = buildString {
            // Badges give the hand size and whether the seat can exit, with a pause mark when a
            // skip is recorded.
            append("🃏${state.hands[seat].size}  ")
            append(if (state.canExit[seat]) "👍" else "👎")
            if (state.skips[seat] != null) append(" ⏸")
            // The offline mark appears only for human occupants.
            if (occupant != null && !occupant.isBot && !occupant.online) append(" ⚠")
        }
        Text(badges, color = Color.Gray, fontSize = 10.sp)
    }
}
