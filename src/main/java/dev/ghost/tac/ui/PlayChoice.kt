package dev.ghost.tac.ui

import dev.ghost.tac.engine.Action
import dev.ghost.tac.engine.Board
import dev.ghost.tac.engine.CardKind
import dev.ghost.tac.engine.Effect
import dev.ghost.tac.engine.GameState
import dev.ghost.tac.engine.Phase

/** The effects a chosen card offers, the board they apply to and who plays them, with the wrapper
 *  that turns a picked effect back into an engine action and an optional banner. */
class PlayChoice(
    val board: Board,
    val actor: Int,
    val kind: CardKind,
    val effects: List<Effect>,
    val wrap: (Effect) -> Action,
    val banner: String?,
) {
    /** The effects that involve marble [m]: moves, backsteps, warrior strikes and swaps. */
    fun effectsOf(m: Int) = effects.filter {
        // A swap involves two marbles, so it is listed under either one.
        when (it) {
            is Effect.Move -> it.marble == m
            is Effect.Back -> it.marble == m
            is Effect.Warrior -> it.marble == m
            is Effect.Swap -> it.a == m || it.b == m
            else -> false
        }
    }

    /** Owner of the first exit effect, or null if there is none. */
    val exitOwner get() = effects.filterIsInstance<Effect.Exit>().firstOrNull()?.owner

    /** The effects shown as labelled buttons rather than picked on the board. */
    val buttonEffects: List<Pair<String, Effect>>
        get() = buildList {
            for (e in effects) {
                // Move, Back, Warrior and Swap get no button because they are picked on the board
                // through effectsOf.
                val t = when (e) {
                    is Effect.Exit -> "Вывести шарик" to e
                    Effect.Skip -> "Пропуск хода соседа" to e
                    Effect.Jester -> "Сыграть Шута" to e
                    Effect.Devil -> "Сыграть Дьявола" to e
                    Effect.None -> "Сыграть без эффекта" to e
                    else -> null
                } ?: continue
                add(t)
            }
        }

    companion object {
        /** The choice for [card]: during a Devil pick it is looked up in the target's hand and played
         *  for the target; otherwise in [me]'s hand, and a TAC with a previous move replays that move's
         *  card on the board before it. Null when the card is not in that hand. */
        fun make(
            game: GameState, me: Int, card: Int, legal: List<Action>,
            names: (Int) -> String,
        ): PlayChoice? {
            game.phase.let { phase ->
                if (phase is Phase.DevilPick) {
                    // During a Devil pick the card is looked up in the target's hand, not in
                    // [me]'s, and the target becomes the actor.
                    val kind = game.hands[phase.target].find { it.id == card }?.kind ?: return null
                    // Only DevilPick actions for this card count; Play actions in [legal] are
                    // ignored here.
                    val devil = legal.filterIsInstance<Action.DevilPick>().filter { it.card == card }
                    return PlayChoice(
                        game.board, phase.target, kind, devil.map { it.effect }, { act -> Action.DevilPick(card, act) },
                        banner = "Дьявол: ходишь за ${names(phase.target)}",
                    )
                }
            }
            // Returns null when the card is not in the hand, so a stale selection yields no
            // choice.
            val kind = game.hands[me].find { it.id == card }?.kind ?: return null
            val plays = legal.filterIsInstance<Action.Play>().filter { it.card == card }
            val tac = game.history.lastOrNull()
            // A TAC with an empty history falls through to an ordinary play of its own kind below.
            if (kind == CardKind.TAC && tac != null) {
                // Only TAC plays are kept, unwrapped to their inner effect so they can be shown on
                // the board the replayed move started from; the wrapper puts them back inside
                // Effect.Tac.
                val denies = plays.filter { it.effect is Effect.Tac }.map { (it.effect as Effect.Tac).inner }
                return PlayChoice(
                    tac.boardBefore, me, tac.kind, denies, { act -> Action.Play(card, Effect.Tac(act)) },
                    banner = "TAC: ход ${names(tac.actor)} отменён, играешь его картой ${tac.kind.title}",
                )
            }
            return PlayChoice(game.board, me, kind, plays.map { it.effect }, { act -> Action.Play(card, act) }, banner = null)
        }
    }
}
