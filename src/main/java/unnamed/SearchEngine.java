package unnamed;

/**
 * The chess rules on a 12x12 board with a two-square margin: 8888 is off the board, -1 empty, and
 * the pieces are 2 pawn, 6 rook, 8 knight, 10 bishop, 12 queen and 14 king, plus 1 for black and
 * plus 100 on a rook or king that has not moved. Index (row + 2) * 12 + col + 2 holds row 0..7
 * (white's first rank is row 0) and col 0..7.
 *
 * A move is from + 144 * to + 144 * 144 * kind. Kind 0 is a plain move, 3 en passant, 5 castling
 * on the king's side, 7 on the queen's side, and 6, 8, 10 or 12 the piece that a pawn becomes.
 */
public final class SearchEngine {

    public int pieces[] = new int[144];
    public int savedPieces[] = new int[144];
    public int materials[] = new int[2];
    /**
     * 0 checkmate, 1 check, 2 stalemate, 3 play goes on; set by applyMove for the side to move.
     */
    public int gameState;
    /**
     * Half moves played; its low bit is the side to move.
     */
    public int halfMoveClock;
    /**
     * Set when the move that applyMove played took a pawn en passant.
     */
    public boolean enPassantTaken;
    public int capturedPiece;
    public int lastMove;
    public ChessGame game;
    // captured piece, moved piece and the lastMove before it, for each move that makeMove made
    private int undo[] = new int[96];
    private int depth;
    /**
     * The first four steps run along rows and columns, the last four diagonally. isAttacked and
     * addPieceMoves rely on that split for rooks and bishops.
     */
    private static final int STEPS[] = { 12, -12, 1, -1, 13, 11, -11, -13 };
    /**
     * A knight step moves at most two rows and two columns, so from any board square it lands
     * inside the two-square margin and never leaves the array.
     */
    private static final int KNIGHT_STEPS[] = { 25, 23, 14, 10, -10, -14, -23, -25 };

    public SearchEngine(ChessGame g) {
        game = g;
    }

    /**
     * The undo stack and depth are not copied, so the copy cannot unmake moves made on s.
     */
    public SearchEngine(SearchEngine s) {
        game = s.game;
        System.arraycopy(s.pieces, 0, pieces, 0, 144);
        halfMoveClock = s.halfMoveClock;
        lastMove = s.lastMove;
        gameState = s.gameState;
    }

    public final void setup() {
        // 106 and 114 are a rook and a king not yet moved, which is what castling checks for.
        int back[] = { 106, 8, 10, 12, 114, 10, 8, 106 };

        for (int i = 0; i < 144; i++)
            pieces[i] = (i / 12 < 2 || i / 12 > 9 || i % 12 < 2 || i % 12 > 9) ? 8888 : -1;

        for (int col = 0; col < 8; col++) {
            // Row 0 starts at 26, which is (0 + 2) * 12 + 2. Row 1 holds white's pawns, row 6
            // black's (code 3), and row 7 black's pieces (+1).
            pieces[26 + col] = back[col];
            pieces[38 + col] = 2;
            pieces[98 + col] = 3;
            pieces[110 + col] = back[col] + 1;
        }

        halfMoveClock = 0;
        lastMove = 0;
        depth = 0;
        gameState = 3;
    }

    public static final int fromSquare(int move) {
        // For example, e2e4 is 42 + 144 * 66 = 9546. The largest move, kind 12, is below 270000
        // and fits an int.
        return move % 144;
    }

    public static final int toSquare(int move) {
        return move / 144 % 144;
    }

    public static final int pieceKind(int move) {
        return move / (144 * 144);
    }

    public final int turn() {
        return halfMoveClock & 1;
    }

    /**
     * The piece on sq without its colour, -1 when empty; marked false also drops the 100 of an
     * unmoved rook or king.
     */
    public final int pieceAt(int sq, boolean marked) {
        int p = pieces[sq];

        if (p == -1 || p == 8888)
            return p;

        // Clears the colour bit, so 114 and 115 both give 114.
        p &= ~1;
        return (marked || p < 100) ? p : p - 100;
    }

    public final int pieceAt(int sq) {
        return pieceAt(sq, true);
    }

    /**
     * 0 white, 1 black, -1 empty or off the board.
     */
    public final int colorAt(int sq) {
        return (pieces[sq] == -1 || pieces[sq] == 8888) ? -1 : pieces[sq] & 1;
    }

    public final void makeMove(int move) {
        int from = fromSquare(move);
        int to = toSquare(move);
        int kind = pieceKind(move);
        int piece = pieces[from];
        int side = piece & 1;

        // The target's old contents, the mover with its 100 mark and the previous lastMove are
        // what unmakeMove needs to put everything back.
        undo[3 * depth] = pieces[to];
        undo[3 * depth + 1] = piece;
        undo[3 * depth + 2] = lastMove;
        depth++;

        // A moving rook or king loses its 100 mark, and with it the right to castle.
        pieces[to] = piece > 100 ? piece - 100 : piece;
        pieces[from] = -1;

        if (kind == 3) {
            // The pawn taken en passant stands one row behind the target as seen by the mover.
            pieces[to + (side == 0 ? -12 : 12)] = -1;
        } else if (kind == 5) {
            // On the king's side the king goes from+2 and the rook jumps from from+3 (h file) to
            // from+1. It becomes a plain rook, 6 + side.
            pieces[from + 1] = 6 + side;
            pieces[from + 3] = -1;
        } else if (kind == 7) {
            // On the queen's side the rook jumps from from-4 (a file) to from-1.
            pieces[from - 1] = 6 + side;
            pieces[from - 4] = -1;
        } else if (kind != 0)
            pieces[to] = kind + side;

        lastMove = move;
        halfMoveClock++;
    }

    /**
     * Undoes lastMove, so calls must pair with makeMove in reverse order. Restoring the mover from
     * undo brings back its 100 mark.
     */
    public final void unmakeMove() {
        int from = fromSquare(lastMove);
        int to = toSquare(lastMove);
        int kind = pieceKind(lastMove);

        depth--;
        int side = undo[3 * depth + 1] & 1;
        pieces[to] = undo[3 * depth];
        pieces[from] = undo[3 * depth + 1];

        if (kind == 3)
            pieces[to + (side == 0 ? -12 : 12)] = 3 - side;
        else if (kind == 5) {
            // A castling rook must have been unmoved, so it goes back with its 106 mark.
            pieces[from + 3] = 106 + side;
            pieces[from + 1] = -1;
        } else if (kind == 7) {
            pieces[from - 4] = 106 + side;
            pieces[from - 1] = -1;
        }

        // Restoring lastMove keeps en passant detection and applyMove's comparison right after an
        // unmake.
        lastMove = undo[3 * depth + 2];
        halfMoveClock--;
    }

    /**
     * Plays move as a game move, unless it is already on the board (a promotion that selectSquare
     * made before its piece was chosen), and sets gameState for the side to move then.
     */
    public final void applyMove(int move) {
        if (move != lastMove)
            makeMove(move);

        enPassantTaken = pieceKind(move) == 3;
        // Game moves are never unmade, so clearing the stack keeps a long game from running past
        // its 32 entries.
        depth = 0;
        boolean check = isInCheck(turn());

        if (legalMoves()[0] > 0)
            gameState = check ? 1 : 3;
        else
            gameState = check ? 0 : 2;
    }

    /**
     * Whether a piece of side attacks sq.
     */
    public final boolean isAttacked(int sq, int side) {
        // A white pawn attacks upward, so a white attacker of sq sits a row below it, at sq - 12 ±
        // 1.
        int pawnStep = side == 0 ? -12 : 12;

        if (pieces[sq + pawnStep + 1] == 2 + side || pieces[sq + pawnStep - 1] == 2 + side)
            return true;

        for (int d = 0; d < 8; d++) {
            int p = pieces[sq + KNIGHT_STEPS[d]];

            if (p == 8 + side)
                return true;

            p = pieces[sq + STEPS[d]];

            // An adjacent king attacks whether or not it has moved.
            if (p == 14 + side || p == 114 + side)
                return true;

            int t = sq + STEPS[d];

            // The margin guarantees this slide stops.
            while (pieces[t] == -1)
                t += STEPS[d];

            p = pieces[t];

            // 8888 is even and would pass the colour test for white, so it is ruled out first.
            if (p != 8888 && (p & 1) == side) {
                p = pieceAt(t, false);

                // Orthogonal steps (d < 4) find rooks, diagonal ones bishops, and queens count on
                // both. The marked false form lets an unmoved rook (106) count as 6.
                if (p == 12 || p == (d < 4 ? 6 : 10))
                    return true;
            }
        }

        return false;
    }

    public final boolean isInCheck(int side) {
        // Returns false when the side has no king on the board.
        for (int sq = 26; sq < 118; sq++)
            if (pieces[sq] == 14 + side || pieces[sq] == 114 + side)
                return isAttacked(sq, 1 - side);

        return false;
    }

    /**
     * The legal moves of the side to move; moves[0] is their count.
     */
    public final int[] legalMoves() {
        int side = turn();
        // moves[0] is the count, so at most 255 pseudo-legal moves fit.
        int moves[] = new int[256];

        for (int sq = 26; sq < 118; sq++)
            if (colorAt(sq) == side)
                addPieceMoves(moves, sq, side);

        int count = 0;

        // count never passes i, so the legal moves are packed in place without overwriting unread
        // entries.
        for (int i = 1; i <= moves[0]; i++) {
            makeMove(moves[i]);

            if (!isInCheck(side))
                moves[++count] = moves[i];

            unmakeMove();
        }

        int legal[] = new int[count + 1];
        System.arraycopy(moves, 0, legal, 0, count + 1);
        legal[0] = count;
        return legal;
    }

    private void addPieceMoves(int moves[], int sq, int side) {
        int piece = pieceAt(sq, false);

        if (piece == 2) {
            int step = side == 0 ? 12 : -12;

            if (pieces[sq + step] == -1) {
                addPawnMove(moves, sq, sq + step);

                // Rows 3 and 8 are the second ranks of white and black. A double step cannot
                // promote, so it uses addMove directly.
                if (sq / 12 == (side == 0 ? 3 : 8) && pieces[sq + 2 * step] == -1)
                    addMove(moves, sq, sq + 2 * step, 0);
            }

            for (int c = -1; c <= 1; c += 2) {
                int to = sq + step + c;

                // Margin squares have colour -1 and are never taken.
                if (colorAt(to) == 1 - side)
                    addPawnMove(moves, sq, to);

                // en passant: the last move took an enemy pawn two squares to the side of this one
                if (pieces[sq + c] == 3 - side && toSquare(lastMove) == sq + c
                        && fromSquare(lastMove) == sq + c + 2 * step)
                    addMove(moves, sq, to, 3);
            }

            return;
        }

        if (piece == 8) {
            for (int d = 0; d < 8; d++)
                addIfFree(moves, sq, sq + KNIGHT_STEPS[d], side);

            return;
        }

        // Bishops use the diagonal steps 4..7, rooks the straight ones 0..3, and queens and kings
        // all eight.
        int first = piece == 10 ? 4 : 0;
        int last = piece == 6 ? 4 : 8;

        for (int d = first; d < last; d++) {
            int to = sq + STEPS[d];

            if (piece == 14) {
                addIfFree(moves, sq, to, side);
                continue;
            }

            while (pieces[to] == -1) {
                addMove(moves, sq, to, 0);
                to += STEPS[d];
            }

            addIfFree(moves, sq, to, side);
        }

        // castling: king and rook unmoved, the squares between empty, and the king neither in
        // check nor passing or landing on an attacked square
        if (pieces[sq] == 114 + side && !isAttacked(sq, 1 - side)) {
            if (pieces[sq + 3] == 106 + side && pieces[sq + 1] == -1 && pieces[sq + 2] == -1
                    && !isAttacked(sq + 1, 1 - side) && !isAttacked(sq + 2, 1 - side))
                addMove(moves, sq, sq + 2, 5);

            // The queen's side needs the b file empty too, but only the d and c squares must be
            // free of attack.
            if (pieces[sq - 4] == 106 + side && pieces[sq - 1] == -1 && pieces[sq - 2] == -1
                    && pieces[sq - 3] == -1 && !isAttacked(sq - 1, 1 - side)
                    && !isAttacked(sq - 2, 1 - side))
                addMove(moves, sq, sq - 2, 7);
        }
    }

    private void addIfFree(int moves[], int from, int to, int side) {
        if (pieces[to] == -1 || colorAt(to) == 1 - side)
            addMove(moves, from, to, 0);
    }

    private void addPawnMove(int moves[], int from, int to) {
        // Rows 2 and 9 are the last ranks. The queen comes first, which selectSquare relies on.
        if (to / 12 == 2 || to / 12 == 9) {
            addMove(moves, from, to, 12);
            addMove(moves, from, to, 6);
            addMove(moves, from, to, 10);
            addMove(moves, from, to, 8);
        } else
            addMove(moves, from, to, 0);
    }

    private void addMove(int moves[], int from, int to, int kind) {
        // moves[0] counts the entries added so far.
        moves[++moves[0]] = from + 144 * to + 144 * 144 * kind;
    }

    /**
     * Material for the side to move less the other side's; a pawn is worth its
     * MoveListener.squareBonus, which grows as it advances.
     */
    public final int evaluate() {
        int score = 0;

        for (int sq = 26; sq < 118; sq++) {
            int side = colorAt(sq);

            if (side == -1)
                continue;

            int piece = pieceAt(sq, false);
            // 143 - sq reflects through the board's centre. For example, black's pawn on e7 (102)
            // reads the entry for d2 (41).
            int value = piece == 2 ? MoveListener.squareBonus[side == 0 ? sq : 143 - sq]
                    : game.analyzer.pieceValue(piece);
            // The score is seen from the side to move.
            score += side == turn() ? value : -value;
        }

        return score;
    }
}
