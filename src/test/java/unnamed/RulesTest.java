/*
 * Checks the chess rules behind the game's moves by setting up small positions on a fresh
 * ChessGame and asserting on the board's pieces, legal moves, turn and state. Helpers turn square
 * names into board indices, clear the board, place pieces and pack a move as from, target and kind
 * in one integer. The board is then driven either through the game's two-click selection or
 * directly with applyMove, or with makeMove then unmakeMove to test undo.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The chess rules that the game's moves rest on, on ChessGame's board.
 */
public class RulesTest {

    private ChessGame game;

    /**
     * Each test starts from a new game that is set up and then reset, so no board or turn state
     * carries over.
     */
    @Before
    public void newGame() {
        game = new ChessGame();
        game.setupBoard();
        game.resetGame();
    }

    private int at(String square) {
        // Rank times eight plus file gives a plain 0..63 number that squareIndex maps onto the
        // board array, e.g. "e2" gives 1*8+4 = 12.
        return game.squareIndex((square.charAt(1) - '1') * 8 + square.charAt(0) - 'a');
    }

    private void empty() {
        // -1 marks an empty square, as the asserts on vacated squares show.
        for (int i = 0; i < 64; i++)
            game.board.pieces[game.squareIndex(i)] = -1;
    }

    private void put(String square, int piece) {
        game.board.pieces[at(square)] = piece;
    }

    private int move(String from, String to, int kind) {
        // Packs the move in base 144, e.g. a kind of 3 adds 3*144*144 to the from and target
        // indices.
        return at(from) + 144 * at(to) + 144 * 144 * kind;
    }

    private boolean isLegal(int move) {
        // The list holds its count at index 0 and the moves from index 1, so the scan stops at
        // moves[0].
        int moves[] = game.board.legalMoves();

        for (int i = 1; i <= moves[0]; i++)
            if (moves[i] == move)
                return true;

        return false;
    }

    @Test
    public void aClickTakesAMovablePieceOfTheSideToMoveThenALegalTarget() {
        // e4 is empty, e7 holds a black pawn while white is to move, and a1's rook is blocked, so
        // none of these can be picked.
        assertFalse(game.selectSquare(at("e4")));
        assertFalse(game.selectSquare(at("e7")));
        assertFalse(game.selectSquare(at("a1")));
        assertTrue(game.selectSquare(at("e2")));
        // A refused target keeps e2 picked, so the next click on e4 still makes the move.
        assertFalse(game.selectSquare(at("e5")));
        assertTrue(game.selectSquare(at("e4")));
        assertEquals(2, game.board.pieces[at("e4")]);
        assertEquals(-1, game.board.pieces[at("e2")]);
        assertEquals(1, game.board.turn());
    }

    // the black king on a8 against the white king on b6 and the queen on c1, which then moves to "to"
    private int queenTo(String to) {
        // The reset comes before the board is cleared so that the turn and state are fresh for
        // each call.
        game.resetGame();
        empty();
        put("a8", 15);
        put("b6", 14);
        put("c1", 12);
        game.board.applyMove(move("c1", to, 0));
        return game.board.gameState;
    }

    @Test
    public void checkMateAndStalemateSetTheGameState() {
        // Qc6 checks but Kb8 escapes, Qc8 is mate, and Qc7 leaves Black no move while not in
        // check.
        assertEquals(1, queenTo("c6"));
        assertTrue(game.board.isInCheck(1));
        assertEquals(0, queenTo("c8"));
        assertEquals(2, queenTo("c7"));
        assertFalse(game.board.isInCheck(1));
    }

    // the white king and rooks unmoved, the black king on e8
    private void castlingPosition() {
        game.resetGame();
        empty();
        put("e1", 114);
        put("a1", 106);
        put("h1", 106);
        put("e8", 15);
    }

    @Test
    public void bothCastlingsMoveTheRookAndNoneGoesThroughCheck() {
        castlingPosition();
        assertTrue(isLegal(move("e1", "c1", 7)));
        game.board.applyMove(move("e1", "g1", 5));
        assertEquals(14, game.board.pieces[at("g1")]);
        assertEquals(6, game.board.pieces[at("f1")]);
        assertEquals(-1, game.board.pieces[at("h1")]);

        castlingPosition();
        // The black piece on f8 guards f1, which blocks castling on the king's side but not on the
        // queen's side.
        put("f8", 7);
        assertFalse(isLegal(move("e1", "g1", 5)));
        game.board.makeMove(move("e1", "c1", 7));
        assertEquals(6, game.board.pieces[at("d1")]);
        game.board.unmakeMove();
        // Undo brings back the original codes of the unmoved king and rook.
        assertEquals(114, game.board.pieces[at("e1")]);
        assertEquals(106, game.board.pieces[at("a1")]);
        assertEquals(-1, game.board.pieces[at("d1")]);
    }

    @Test
    public void enPassantTakesThePawnThatJustPassedAndUndoBringsItBackAndOnlyItsPlayIsFlagged() {
        empty();
        put("e1", 14);
        put("e8", 15);
        put("e5", 2);
        put("d7", 3);
        // The white king moves first so that Black's double step is the move just before the
        // capture.
        game.board.applyMove(move("e1", "f1", 0));
        game.board.applyMove(move("d7", "d5", 0));
        assertTrue(isLegal(move("e5", "d6", 3)));
        // Generating legal moves and then undoing the capture do not raise the flag; only applying
        // the capture does.
        assertFalse(game.board.enPassantTaken);
        game.board.makeMove(move("e5", "d6", 3));
        assertEquals(2, game.board.pieces[at("d6")]);
        assertEquals(-1, game.board.pieces[at("d5")]);
        game.board.unmakeMove();
        assertEquals(3, game.board.pieces[at("d5")]);
        assertEquals(2, game.board.pieces[at("e5")]);
        assertEquals(-1, game.board.pieces[at("d6")]);
        game.board.applyMove(move("e5", "d6", 3));
        assertTrue(game.board.enPassantTaken);
    }

    @Test
    public void aPawnOnTheLastRowWaitsForItsPiece() {
        empty();
        put("e1", 14);
        put("e8", 15);
        put("a7", 2);
        assertTrue(isLegal(move("a7", "a8", 8)));
        assertTrue(isLegal(move("a7", "a8", 6)));
        assertTrue(game.selectSquare(at("a7")));
        assertTrue(game.selectSquare(at("a8")));
        assertEquals(2, game.phase);
        assertEquals(at("a7"), game.promoFrom);
        assertEquals(at("a8"), game.promoTo);
        assertEquals(12, game.board.pieces[at("a8")]);
        // The chosen piece is written onto a8 before the stored move is applied.
        game.board.pieces[at("a8")] = 6;
        game.board.applyMove(game.board.lastMove);
        assertEquals(6, game.board.pieces[at("a8")]);
        assertEquals(1, game.board.gameState);
        assertEquals(1, game.board.turn());
    }
}
