/*
 * Chooses chess moves by searching ahead. board's legalMoves gives a move list, scoreMoves ranks
 * each move by capture value and simple opening rules, and a descending quicksort puts the
 * best-looking moves first. alphaBeta then runs a negamax search with alpha-beta cutoffs to depth
 * maxDepth. It calls p.handleKeys at every node and abandons the search once p.gameOver is set.
 * Move and score arrays keep their count in element 0 and their entries at 1 to count.
 */
package unnamed;

import belrador.MainPRG;

public final class MoveListener {

    public SearchEngine rootBoard;
    /**
     * The search makes and unmakes moves on this board, so each node returns it to the position it
     * was given. The constructor only sets rootBoard.
     */
    public SearchEngine board;
    public int moveNumber;
    public int maxDepth;
    public ChessGame game;
    /**
     * Static and built once by the first constructor call, then shared by all instances.
     */
    public static int squareBonus[];
    public int nodeCount;
    private static final int PAWN = 2;
    private static final int KNIGHT = 8;
    private static final int ROOK = 6;
    private static final int QUEEN = 12;
    private static final int BISHOP = 10;
    private static final int KING = 14;

    public MoveListener(SearchEngine b, ChessGame g) {
        initTables();
        rootBoard = b;
        game = g;
    }

    /**
     * The base value is 100 + 5 per 12-square row, for example square 50 gives row (50 - 2) / 12 =
     * 4 and 120. Rows starting at 84 and 96 are then overwritten with 160 and 240, and four
     * squares are set to 180.
     */
    public static final void initTables() {
        if (squareBonus != null)
            return;

        squareBonus = new int[144];
        int l = 0;

        for (l = 0; l < 144; l++) {
            int r = (l - 2) / 12;
            squareBonus[l] = 100 + 5 * r;
        }

        for (l = 0; l < 12; l++) {
            squareBonus[96 + l] = 240;
            squareBonus[84 + l] = 160;
        }

        squareBonus[65] = squareBonus[66] = squareBonus[77] = squareBonus[78] = 180;
    }

    public final void swapEntries(int moves[], int scores[], int first, int second) {
        int k = moves[first];
        moves[first] = moves[second];
        moves[second] = k;

        k = scores[first];
        scores[first] = scores[second];
        scores[second] = k;
    }

    public final void sortByScore(int moves[], int scores[]) {
        // Sorts only positions 1 to moves[0], leaving the count in place; an empty list does
        // nothing.
        quickSort(moves, scores, 1, moves[0]);
    }

    public final void quickSort(int moves[], int scores[], int low, int high) {
        if (low < high) {
            int k = partition(moves, scores, low, high);
            // With a Hoare split the left part keeps index k itself, so these ranges cover
            // everything without repeating a position.
            quickSort(moves, scores, low, k);
            quickSort(moves, scores, k + 1, high);
        }
    }

    // Hoare partition, ordering the scores from highest to lowest
    public final int partition(int moves[], int scores[], int low, int high) {
        int pivot = scores[low];
        int left = low - 1;
        int right = high + 1;

        while (true) {
            right--;

            if (scores[right] >= pivot) {
                do {
                    left++;
                } while (scores[left] > pivot);

                if (left < right) {
                    swapEntries(moves, scores, left, right);
                    continue;
                }

                return right;
            }
        }
    }

    /**
     * A plain move (kind 0) scores the value of the piece it captures. With no capture, it gets
     * small bonuses by piece: before move 20, knights and bishops get 2, pawns 1, and a queen
     * -1800. If the destination is attacked, the mover's value is subtracted. Example: a knight
     * taking a pawn on a defended square scores 105 - 300 = -195. Kinds 3, 5 and 7 get fixed
     * scores, and other kinds get pieceValue(kind).
     */
    public final int[] scoreMoves(int moves[]) {
        int scores[] = new int[moves[0] + 1];

        scores[0] = moves[0];
        for (int l = 1; l <= moves[0]; l++) {
            if (moves[l] == 0)
                scores[l] = 0;
            else {
                int kind;

                if ((kind = SearchEngine.pieceKind(moves[l])) == 0) {
                    int square = SearchEngine.fromSquare(moves[l]);
                    int fromPiece = board.pieceAt(square);
                    square = SearchEngine.toSquare(moves[l]);
                    int destPiece = board.pieceAt(square);

                    scores[l] = pieceValue(destPiece);

                    if (scores[l] == 0) {
                        if (moveNumber < 20) {
                            if (fromPiece == KNIGHT || fromPiece == BISHOP)
                                scores[l] = 2;
                            else if (fromPiece == PAWN)
                                scores[l] = 1;
                            else if (fromPiece == QUEEN)
                                scores[l] = -2 * pieceValue(fromPiece);
                        } else if (fromPiece == PAWN || fromPiece == ROOK || fromPiece == 106 || fromPiece == QUEEN)
                            scores[l] = 2;
                    }

                    // Tested on the board before the move is made, against the side not to move.
                    if (board.isAttacked(square, 1 - board.turn()))
                        scores[l] -= pieceValue(fromPiece);
                } else if (kind == 3)
                    scores[l] = 110;
                else if (kind == 5)
                    scores[l] = 20;
                else if (kind == 7)
                    scores[l] = 16;
                else
                    scores[l] = pieceValue(kind);
            }
        }

        return scores;
    }

    public final int[] generateMoves() {
        int moves[] = board.legalMoves();
        int scores[] = scoreMoves(moves);
        sortByScore(moves, scores);

        return moves;
    }

    public final int leafScore(MainPRG p, int move) {
        return board.evaluate();
    }

    /**
     * parentScore is the best score found so far and cutoff the bound at which this node stops.
     * Both are negated and swapped for the child, and depth counts up toward maxDepth.
     */
    public final int alphaBeta(MainPRG p, int move, int parentScore, int cutoff, int depth) {
        p.handleKeys();

        if (p.gameOver)
            return 0;

        if (depth > maxDepth) {
            return leafScore(p, move);
        }

        nodeCount++;
        int moves[] = generateMoves();

        // With no legal moves, being in check scores as a loss of -65534; otherwise the node
        // scores 0.
        if (moves[0] == 0) {
            if (board.isInCheck(board.turn()))
                return -65534;
            else
                return 0;
        }

        for (int m = 1; m <= moves[0]; m++) {
            board.makeMove(moves[m]);
            int score = -alphaBeta(p, moves[m], -cutoff, -parentScore, depth + 1);

            if (p.gameOver)
                return -1;

            // The move is undone before the cutoff test, so returning early still leaves the board
            // as it was.
            board.unmakeMove();

            // Returns the score that broke the bound: with a cutoff of 50, a child score of 70
            // returns 70.
            if (score >= cutoff)
                return score;

            if (score > parentScore)
                parentScore = score;
        }

        return parentScore;
    }

    /**
     * Any other code, including an empty square, is worth 0, which is why a non-capturing move
     * starts at 0 in scoreMoves.
     */
    public final int pieceValue(int piece) {
        if (piece == PAWN)
            return 105;
        if (piece == KNIGHT)
            return 300;
        if (piece == ROOK)
            return 500;
        if (piece == QUEEN)
            return 900;
        if (piece == BISHOP)
            return 320;
        if (piece == KING)
            return 3200;

        return 0;
    }
}
