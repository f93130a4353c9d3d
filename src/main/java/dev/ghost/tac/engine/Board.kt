package dev.ghost.tac.engine

/**
 * Immutable board state. The board is a ring of [RING] cells; each seat starts
 * at `seat * 16`, where its home lane of [HOME] cells branches off.
 */
data class Board(val marbles: List<Marble>) {

    companion object {
        const val RING = 64
        const val HOME = 4

        /**
         * Sixteen marbles, four per seat. Integer division gives indices 0..3 to seat 0, 4..7 to
         * seat 1, and so on. All start in base and not fresh.
         */
        fun initial() = Board(List(16) { Marble(it / 4, Pos.Base, false) })

        /** Ring cell where [seat] starts. */
        fun start(seat: Int) = seat * 16

        /** The partner of a seat: the one across. */
        fun partner(seat: Int) = (seat + 2) % 4

        /** Team id — 0 for seats {0,2}, 1 for seats {1,3}. */
        fun team(seat: Int) = seat % 2

        /**
         * Marble indices owned by a seat. For example, seat 2 owns 8..11.
         */
        fun marblesOf(seat: Int): IntRange = (seat * 4 until seat * 4 + 4)

        /**
         * Single steps available to [actor] when splitting a 7: one step forward
         * for each marble of the controlled seat that is off its base, or one
         * home cell back for a marble already in home.
         */
        fun sevenSteps(b: Board, actor: Int): List<Step> {
            // Once the actor's own marbles are all home, the partner's marbles are the ones
            // stepped.
            val seat = b.controlled(actor)
            val out = mutableListOf<Step>()
            for (m in marblesOf(seat)) {
                val mp = b.marbles[m]
                if (mp.pos == Pos.Base) continue
                for (to in b.nextSteps(m, mp.pos, mp.fresh)) {
                    // Home cells belong to one seat, so only that seat's lane is checked. Ring
                    // cells are not checked here because landing on an occupied ring cell knocks
                    // that marble.
                    if (to is Pos.Home && !b.isFree(to, seat)) continue
                    out.add(Step(m, to))
                }
                // A marble in home may also step back one home cell.
                if (mp.pos is Pos.Home &&
                    mp.pos.index > 0 &&
                    b.isFree(Pos.Home(mp.pos.index - 1), seat)
                ) {
                    out.add(Step(m, Pos.Home(mp.pos.index - 1)))
                }
            }
            return out
        }

        /** Apply a claim only if it is exact and legal. */
        fun simulateSeven(board: Board, steps: List<Step>, actor: Int): Board? {
            // A seven must be spent exactly: seven single steps, no more and no fewer.
            if (steps.size != 7) return null
            var b = board
            for (s in steps) {
                // Steps are checked against the board after the earlier steps. Occupancy can
                // change mid-seven, and so can the controlled seat once a seat's last marble
                // reaches home.
                if (s !in sevenSteps(b, actor)) return null
                b = b.move(s.marble, s.to)
            }
            return b
        }

        /** Can [left] more single steps still be made from [board]? */
        fun sevenCanComplete(board: Board, actor: Int, left: Int): Boolean {
            // The dead set remembers (board, steps left) pairs already shown to fail. This relies
            // on Board being a data class with structural equality over its marble list.
            fun dfs(b: Board, n: Int, dead: HashSet<Pair<Board, Int>>): Boolean {
                if (n == 0) return true
                val key = b to n
                if (key in dead) return false
                for (s in sevenSteps(b, actor)) {
                    if (dfs(b.move(s.marble, s.to), n - 1, dead)) return true
                }
                dead.add(key)
                return false
            }
            return dfs(board, left, hashSetOf())
        }

        /**
         * Where [marble] can stand, as `(target, moves for this marble in order)`
         * pairs, given [left] steps to spend.
         */
        fun sevenTargets(board: Board, actor: Int, marble: Int, left: Int): List<Pair<Pos, List<Step>>> {
            val out = mutableListOf<Pair<Pos, List<Step>>>()

            // Stop once the path has used all [left] steps.
            fun walk(b: Board, path: List<Step>) {
                // A path of left steps has spent the whole seven, so it cannot be extended.
                if (path.size >= left) return
                for (s in sevenSteps(b, actor)) {
                    if (s.marble != marble) continue
                    val after = b.move(s.marble, s.to)
                    val next = path + s
                    // A target is offered only if the remaining steps can still be spent by some
                    // marble. The walk still goes deeper either way.
                    if (sevenCanComplete(after, actor, left - next.size)) {
                        out.add(s.to to next)
                    }
                    // A target reachable by several paths is added once per path.
                    walk(after, next)
                }
            }
            walk(board, emptyList())
            return out
        }
    }

    /** Index of the marble standing on cell [cell], if any. */
    fun occupantRing(cell: Int): Int? = marbles.indexOfFirst { it.pos == Pos.Ring(cell) }
        .takeIf { it >= 0 }

    /** Index of [seat]'s marble standing on home cell [i], if any. */
    fun occupantHome(i: Int, seat: Int): Int? =
        marblesOf(seat).firstOrNull { marbles[it].pos == Pos.Home(i) }

    /** Is [pos] a legal landing spot for [owner]? */
    fun isFree(pos: Pos, owner: Int): Boolean = when (pos) {
        is Pos.Ring -> occupantRing(pos.cell) == null
        is Pos.Home -> occupantHome(pos.index, owner) == null
        Pos.Base -> true
    }

    /** All of [seat]'s marbles sit in home cells. */
    fun allHome(seat: Int): Boolean = marblesOf(seat).all { marbles[it].pos.isHome }

    /** Team [team] won the board. */
    fun teamDone(team: Int): Boolean = allHome(team) && allHome(team + 2)

    /**
     * Which seat's marbles operate for [seat]: a seat whose marbles are all in
     * home moves its partner's marbles.
     */
    fun controlled(seat: Int): Int =
        if (allHome(seat)) partner(seat) else seat

    /** [seat]'s marbles still in its base pile. */
    fun inBase(seat: Int): List<Int> = marblesOf(seat).filter { marbles[it].pos == Pos.Base }

    /** [seat]'s marbles standing on the ring. */
    fun onRing(seat: Int): List<Int> = marblesOf(seat).filter { marbles[it].pos.ringCell != null }

    /** Every ring-borne marble from any seat. */
    val ringMarbles get(): List<Int> = marbles.indices.filter { marbles[it].pos.ringCell != null }

    /**
     * Copies the list, so the receiver is never changed.
     */
    private fun with(m: Int, marble: Marble): Board {
        val copy = marbles.toMutableList()
        copy[m] = marble
        return Board(copy)
    }

    /** Send marble [m] back to its base pile. */
    fun knock(m: Int): Board = with(m, marbles[m].copy(pos = Pos.Base, fresh = false))

    /**
     * Single-step landings for marble [m] standing at [pos] with freshness
     * [fresh]. A ring marble on its own start cell may also enter home unless
     * it is fresh; the home lane ends at its last cell.
     */
    fun nextSteps(m: Int, pos: Pos, fresh: Boolean): List<Pos> {
        val owner = marbles[m].owner
        return when (pos) {
            Pos.Base -> emptyList()
            is Pos.Ring -> buildList {
                // Wraps the ring, e.g. cell 63 steps to 0.
                add(Pos.Ring((pos.cell + 1) % RING))
                // A marble that has just come out of base is fresh and must go round before it can
                // enter home.
                if (pos.cell == start(owner) && !fresh) {
                    add(Pos.Home(0))
                }
            }
            is Pos.Home ->
                if (pos.index < HOME - 1) listOf(Pos.Home(pos.index + 1)) else emptyList()
        }
    }

    /**
     * The cells marble [m] can reach on an exact forward count of [n]. Any
     * occupied cell on the way blocks the walk, and an occupied home cell
     * cannot be the landing cell.
     */
    fun forwardDestinations(m: Int, n: Int): List<Pos> {
        val owner = marbles[m].owner
        val out = mutableListOf<Pos>()

        fun walk(pos: Pos, steps: Int, fresh: Boolean) {
            for (to in nextSteps(m, pos, fresh)) {
                if (steps == 1) {
                    // Only the last step may land on an occupied ring cell, which knocks that
                    // marble. An occupied home cell cannot be the landing cell.
                    if (to !is Pos.Home || isFree(to, owner)) out.add(to)
                } else if (isFree(to, owner)) {
                    // After one step the marble is no longer on its entry cell, so freshness no
                    // longer applies.
                    walk(to, steps - 1, fresh = false)
                }
            }
        }
        walk(marbles[m].pos, n, marbles[m].fresh)
        return out
    }

    /**
     * Move marble [m] to [to], knocking any other marble standing on that ring
     * cell. The moved marble is no longer fresh.
     */
    fun move(m: Int, to: Pos): Board {
        val victim = (to as? Pos.Ring)?.let { occupantRing(it.cell) }
        // The check against m keeps a marble from knocking itself when it moves to its own cell.
        val base = if (victim != null && victim != m) knock(victim) else this
        return base.with(m, base.marbles[m].copy(pos = to, fresh = false))
    }

    /** The ring cell 4 back from marble [m], unless a cell passed over is occupied. */
    fun backwardDestination(m: Int): Pos? {
        val c = marbles[m].pos.ringCell ?: return null
        // Any occupied cells strictly between the landing cell and the start make it illegal.
        for (k in 1..3) if (occupantRing((c - k + RING) % RING) != null) return null
        // For example, from cell 2 this lands on (2 + 64 - 4) % 64 = 62.
        return Pos.Ring((c + RING - HOME) % RING)
    }

    /** Bring [owner]'s next base marble to its start, knocking anyone in the way. */
    fun exit(owner: Int): Board {
        // Takes the lowest-index marble in base. With none left, the board is returned unchanged.
        val m = inBase(owner).firstOrNull() ?: return this
        val s = start(owner)
        // Whatever marble stands on the start cell is knocked, whoever owns it.
        val base = occupantRing(s)?.let { knock(it) } ?: this
        return base.with(m, base.marbles[m].copy(pos = Pos.Ring(s), fresh = true))
    }

    /** Swap the positions of marbles [a] and [c]. */
    fun swap(a: Int, c: Int): Board {
        val pa = marbles[a].pos
        val pc = marbles[c].pos
        return with(a, marbles[a].copy(pos = pc, fresh = false))
            .with(c, marbles[c].copy(pos = pa, fresh = false))
    }

    /** The first ring marble that is *not* [m], walking forward from [m]. */
    fun nextAhead(m: Int): Int? {
        val c = marbles[m].pos.ringCell ?: return null
        // k runs to 63, so every other ring cell is visited once.
        for (k in 1 until RING) {
            val other = occupantRing((c + k) % RING) ?: continue
            if (other != m) return other
        }
        return null
    }

    /**
     * Moves are replayed with knocking but without any legality check.
     */
    fun applying(steps: List<Step>): Board = steps.fold(this) { b, s -> b.move(s.marble, s.to) }
}
