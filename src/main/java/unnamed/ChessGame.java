package unnamed;

import java.util.Random;

/**
 * One game: its board and search, the board clicks of a human move, the status line and messages,
 * and the opening book.
 */
public final class ChessGame {

    /**
     * The opening book: lines of moves written from << 8 | to on squares row * 8 + col (a1 is 0,
     * h8 63), each line ended by 0 and the book by -1.
     */
    private static final short BOOK[] = {
        // e2e4 e7e5 g1f3 b8c6 f1b5 a7a6
        12 << 8 | 28, 52 << 8 | 36, 6 << 8 | 21, 57 << 8 | 42, 5 << 8 | 33, 48 << 8 | 40, 0,
        // e2e4 e7e5 g1f3 b8c6 f1c4 f8c5
        12 << 8 | 28, 52 << 8 | 36, 6 << 8 | 21, 57 << 8 | 42, 5 << 8 | 26, 61 << 8 | 34, 0,
        // e2e4 c7c5 g1f3 d7d6 d2d4 c5d4
        12 << 8 | 28, 50 << 8 | 34, 6 << 8 | 21, 51 << 8 | 43, 11 << 8 | 27, 34 << 8 | 27, 0,
        // d2d4 d7d5 c2c4 e7e6 b1c3 g8f6
        11 << 8 | 27, 51 << 8 | 35, 10 << 8 | 26, 52 << 8 | 44, 1 << 8 | 18, 62 << 8 | 45, 0,
        // d2d4 g8f6 c2c4 e7e6 b1c3 f8b4
        11 << 8 | 27, 62 << 8 | 45, 10 << 8 | 26, 52 << 8 | 44, 1 << 8 | 18, 61 << 8 | 25, 0,
        // c2c4 e7e5 b1c3 g8f6
        10 << 8 | 26, 52 << 8 | 36, 1 << 8 | 18, 62 << 8 | 45, 0,
        -1
    };

    public SearchEngine board;
    public MoveListener analyzer;
    /**
     * 0 picking a source, 1 picking a target, 2 a promotion waiting for its piece, 3 the computer
     * thinking, 5 over.
     */
    public int phase;
    public String statusText = "";
    public String messages[];
    public int otherSide[] = { 1, 0 };
    public short moveHistory[] = new short[30];
    /**
     * Milliseconds that a book move is shown; 0 when no book move was found.
     */
    public int bookMoveTime;
    public int promoFrom;
    public int promoTo;
    public Integer pendingMove;
    public short bookMoves[] = new short[BOOK.length];
    public int bookOffsets[] = new int[BOOK.length];
    public int bookSize;
    public int bookCount;
    public int bookIndexCount;
    public int bookMoveValue;
    public int lastBookMove;
    private int source;
    private Random random = new Random();

    public final void setupBoard() {
        board = new SearchEngine(this);
        analyzer = new MoveListener(board, this);
    }

    public final void resetGame() {
        board.setup();
        phase = 0;
    }

    /**
     * Maps square i (row * 8 + col, 0..63) to its index on the 12x12 board. For example, e2 is 12,
     * which maps to (1 + 2) * 12 + 4 + 2 = 42.
     */
    public final int squareIndex(int i) {
        return ((i >> 3) + 2) * 12 + (i & 7) + 2;
    }

    /**
     * The inverse of squareIndex. For example, 42 gives (3 - 2) * 8 + 6 - 2 = 12. Only indices
     * inside the margin give a square 0..63.
     */
    public final int squareNumber(int index) {
        return (index / 12 - 2) * 8 + index % 12 - 2;
    }

    /**
     * The board click on index. In phase 0 it takes a source that has a legal move and goes to
     * phase 1; then it takes a target that makes a legal move from that source. A promotion is
     * made with a queen and left in phase 2 until its piece is chosen.
     */
    public final boolean selectSquare(int index) {
        // The list is built anew on each click, so it always belongs to the side to move now.
        int moves[] = board.legalMoves();

        for (int i = 1; i <= moves[0]; i++) {
            int move = moves[i];

            // Phase 0 takes the first move whose source matches. A click on a square with no legal
            // move returns false and leaves the phase as it was.
            if (phase == 0) {
                if (SearchEngine.fromSquare(move) == index) {
                    source = index;
                    phase = 1;
                    return true;
                }
            } else if (SearchEngine.fromSquare(move) == source && SearchEngine.toSquare(move) == index) {
                int kind = SearchEngine.pieceKind(move);

                // Kinds 3, 5 and 7 are odd, so an even kind above 0 is a promotion. addPawnMove
                // lists the queen (12) first, so the first match, and the one taken here, is the
                // queen promotion.
                if (kind > 0 && (kind & 1) == 0) {
                    // makeMove rather than applyMove: gameState is not set yet. applyMove later
                    // sees this move as lastMove and does not play it a second time.
                    board.makeMove(move);
                    promoFrom = source;
                    promoTo = index;
                    pendingMove = new Integer(move);
                    phase = 2;
                } else
                    board.applyMove(move);

                return true;
            }
        }

        return false;
    }

    public final int materialOf(int side) {
        int material = 0;

        // Squares 26..117 span board rows 2..9. Margin squares in between have colour -1 and are
        // skipped.
        for (int sq = 26; sq < 118; sq++)
            if (board.colorAt(sq) == side)
                material += analyzer.pieceValue(board.pieceAt(sq, false));

        return material;
    }

    /**
     * Reads the next entry of the book for the side node: 1 a move, left in bookMoveValue; 0 the
     * end of a line; 2 the end of the book.
     */
    public final int bookKind(int node) {
        // bookCount only moves forward. The caller must reset it before reading the book again.
        bookMoveValue = BOOK[bookCount++];

        // A move is from << 8 | to with from and to never both 0, so a move is always above 0.
        if (bookMoveValue > 0)
            return 1;

        return bookMoveValue == 0 ? 0 : 2;
    }

    /**
     * The next move (from << 8 | to) of a book line that the game has followed so far, keeping to
     * the line of the last book move and starting from a random one; 0 and a bookMoveTime of 0
     * when no line fits.
     */
    public final short pickBookMove() {
        // The number of half moves played is also the position in a book line of the move to play
        // next.
        int played = board.halfMoveClock;
        // random.nextInt throws when bookIndexCount is 0. So when no line has been followed yet
        // (lastBookMove negative), the book must hold at least one line.
        int first = lastBookMove >= 0 ? lastBookMove : random.nextInt(bookIndexCount);

        for (int i = 0; i < bookIndexCount; i++) {
            // Starting at first and wrapping round tries each line exactly once.
            int line = (first + i) % bookIndexCount;
            int offset = bookOffsets[line];
            // The last line has no following offset and ends at bookSize.
            int end = line + 1 < bookIndexCount ? bookOffsets[line + 1] : bookSize;
            // The line must hold a move beyond those played. For example, a 6-move line cannot
            // answer after 6 half moves.
            boolean same = end - offset > played;

            for (int k = 0; same && k < played; k++)
                same = bookMoves[offset + k] == moveHistory[k + 1];

            if (same) {
                lastBookMove = line;
                bookMoveTime = 500;
                return bookMoves[offset + played];
            }
        }

        bookMoveTime = 0;
        return 0;
    }
}
