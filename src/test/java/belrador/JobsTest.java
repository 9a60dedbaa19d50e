/*
 * Each test starts MainPRG in the emulator through a new Handset, drives it with key presses as a
 * player would, waits for the screen or state it expects, then asserts on the game's public
 * fields, its SearchEngine board or its record store. Waits end as soon as their condition holds,
 * or fail the test after Handset's time limit. After every test, quit backs out of whatever shows
 * and waits for the MIDlet's thread to end, so each test begins from a fresh start.
 */
package belrador;

import static belrador.Handset.CANCEL;
import static belrador.Handset.DOWN;
import static belrador.Handset.LEFT;
import static belrador.Handset.OK;
import static belrador.Handset.RIGHT;
import static belrador.Handset.SELECT;
import static belrador.Handset.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * One test for each job of the game, played on MainPRG as MicroEmulator runs it.
 */
public class JobsTest {

    /**
     * Stays null when no Handset was made, and then quit has nothing to end.
     */
    private Handset phone;

    /**
     * Runs after every test, whether it passed or failed, so a failing test still leaves no MIDlet
     * running for the next one.
     */
    @After
    public void quit() {
        if (phone != null)
            phone.quit();
    }

    @Test
    public void theLanguageWheelTurnsAndTakesALanguage() {
        // One turn to the left from English lands on language index 2, whose first string is
        // checked against that language's wording.
        phone = new Handset(-1, null);
        assertEquals(2, phone.game.langIndex);
        assertEquals("Nuova partita", phone.game.strings[0]);
    }

    @Test
    public void theFirstScreenTurnsMusicOnAndOffAndGoesOnToTheMainMenu() {
        phone = new Handset();
        // key codes that the handset has not, such as a letter key's 120, are let go by
        phone.game.canvas.keyPressed(120);
        phone.game.canvas.keyReleased(120);
        phone.game.canvas.keyPressed(-120);
        phone.game.canvas.keyReleased(-120);
        // On the first screen RIGHT turns music on at volume 90 and LEFT turns it off again to 0.
        phone.press(RIGHT);
        assertEquals(90, phone.game.sound.volume);
        phone.press(LEFT);
        assertEquals(0, phone.game.sound.volume);
        phone.press(OK);
        phone.await(() -> phone.game.menuIndex == 0, "the main menu");
    }

    @Test
    public void theMainMenuSkipsContinueWithoutASave() {
        phone = new Handset();
        phone.press(OK);
        phone.await(() -> phone.game.menuIndex == 0, "the main menu");
        // Without a save, DOWN from item 0 jumps over item 1 to item 2, and UP jumps back over it
        // to 0.
        phone.press(DOWN);
        assertEquals(2, phone.game.cursorPos[0]);
        phone.press(UP);
        assertEquals(0, phone.game.cursorPos[0]);
    }

    @Test
    public void theSetUpChoosesLevelsAndColourSetsAndStartsTheGame() {
        phone = new Handset();
        phone.press(OK);
        phone.select(0, 0);
        phone.await(() -> phone.game.menuIndex == 1, "the game set-up");
        // The cursor starts on the white level row: RIGHT raises it to 1, DOWN reaches the
        // colour-set row, and UP then LEFT bring white back to 0; black is never touched, so its
        // level of 1 is the set-up's default.
        phone.press(RIGHT);
        assertEquals(1, phone.game.levelWhite);
        phone.press(DOWN);
        phone.press(RIGHT);
        assertEquals(1, phone.game.whiteColorSet);
        phone.press(UP);
        phone.press(LEFT);
        phone.press(OK);
        phone.await(() -> phone.game.state == phone.game.playState, "the board");
        assertEquals(0, phone.game.levelWhite);
        assertEquals(1, phone.game.levelBlack);
        // Kings that have not moved carry the extra 100: 114 for white, plus 1 for black.
        assertEquals(114, phone.piece("e1"));
        assertEquals(115, phone.piece("e8"));
    }

    @Test
    public void aHumanMoveIsCheckedWrittenAndItsCaptureRecorded() {
        phone = new Handset();
        phone.newGame(0, 0);
        MainPRG game = phone.game;
        phone.click(Handset.square("a1"));
        // Compared by identity: the status line holds the message string itself. The rook on a1
        // has no legal move at the start, and e5 is not reachable from e2.
        phone.await(() -> game.game.statusText == game.game.messages[13], "the wrong source message");
        phone.click(Handset.square("e2"));
        phone.click(Handset.square("e5"));
        phone.await(() -> game.game.statusText == game.game.messages[14], "the illegal target message");
        phone.move("e2", "e4");
        phone.await(() -> "e2.e4".equals(game.game.statusText), "the move on the status line");
        assertEquals(2, phone.piece("e4"));
        phone.move("d7", "d5");
        phone.move("e4", "d5");
        // The first index is the colour of the captured piece (1 black) and the second its kind, 0
        // for pawns, as both capture tests read it.
        phone.await(() -> game.capturedPieces[1][0] == 1, "the captured pawn");
    }

    @Test
    public void theComputerAnswersFromTheBookThenSearchesAtEachLevel() {
        phone = new Handset();
        // After e2e4 black can only answer from a book line that begins with e2e4, so its pawn
        // ends on e5 or c5, and a node count of 0 shows that no search ran.
        phone.newGame(0, 3);
        phone.move("e2", "e4");
        phone.awaitHumansTurn("the book move");
        assertEquals(0, phone.game.game.analyzer.nodeCount);
        assertTrue(phone.piece("e5") == 3 || phone.piece("c5") == 3);

        // a2a3 starts no book line, so the computer must search: its depth must equal the level,
        // and the move counters must agree afterwards.
        for (int level = 1; level <= 3; level++) {
            phone.leaveGame();
            phone.newGame(0, level);
            phone.move("a2", "a3");
            phone.awaitHumansTurn("the searched move");
            assertEquals(level, phone.game.game.analyzer.maxDepth);
            assertTrue(phone.game.game.analyzer.nodeCount > 0);
            assertEquals(phone.game.moveCount, phone.game.currentMove);
        }
    }

    @Test
    public void checkAndCheckmateShowAndMateStopsPlay() {
        phone = new Handset();
        phone.newGame(0, 0);
        MainPRG game = phone.game;
        phone.move("e2", "e4");
        phone.move("f7", "f5");
        // e4, f5, Qh5 gives check; gameState 1 is check for the side to move.
        phone.move("d1", "h5");
        phone.await(() -> game.game.statusText == game.game.messages[3], "the check message");
        assertEquals(1, game.game.board.gameState);
        phone.leaveGame();
        phone.newGame(0, 0);
        // f3, e5, g4, Qh4 is mate, so gameState is 0 and the cursor of the in-game menu then rests
        // on item 1 rather than 0.
        phone.move("f2", "f3");
        phone.move("e7", "e5");
        phone.move("g2", "g4");
        phone.move("d8", "h4");
        phone.await(() -> game.game.statusText == game.game.messages[4], "the checkmate message");
        assertEquals(0, game.game.board.gameState);
        phone.press(CANCEL);
        phone.await(() -> game.menuIndex == 5, "the in-game menu");
        assertEquals(1, game.cursorPos[5]);
    }

    @Test
    public void aPawnPromotesToThePieceChosenInTheDialog() {
        phone = new Handset();
        phone.newGame(0, 0);
        // The white a-pawn captures its way up to b7 and then takes the rook on a8, which is a
        // promotion, so the game waits in phase 2 for the piece.
        phone.move("a2", "a4");
        phone.move("b7", "b5");
        phone.move("a4", "b5");
        phone.move("a7", "a6");
        phone.move("b5", "a6");
        phone.move("c8", "b7");
        phone.move("a6", "b7");
        phone.move("b8", "c6");
        phone.move("b7", "a8");
        phone.await(() -> phone.game.game.phase == 2, "the promotion dialog");
        // One RIGHT in the dialog picks the knight, code 8, which then stands on a8 with black to
        // move.
        phone.press(RIGHT);
        phone.press(SELECT);
        phone.await(() -> phone.game.game.phase == 1, "the promotion");
        assertEquals(8, phone.piece("a8"));
        assertEquals(-1, phone.piece("b7"));
        assertEquals(1, phone.game.game.board.turn());
    }

    @Test
    public void keysOneAndThreeTurnTheBoardAndNineSwitchesTwoAndThreeD() {
        phone = new Handset();
        phone.newGame(0, 0);
        // A new game opens on the 3D board. Key 3 turns the style from 0 to 1; key 1 twice goes 1,
        // 0, then wraps round to 11.
        assertTrue(phone.game.is3D);
        phone.press('3');
        assertEquals(1, phone.game.boardStyle);
        phone.press('1');
        phone.press('1');
        assertEquals(11, phone.game.boardStyle);
        phone.press('9');
        phone.await(() -> !phone.game.is3D, "the 2D board");
        phone.press('9');
        phone.await(() -> phone.game.is3D, "the 3D board");
    }

    @Test
    public void keySevenShowsTheCapturedPiecesAnEnPassantCaptureToo() {
        phone = new Handset();
        phone.newGame(0, 0);
        // e5 stands beside the d-pawn just after d7d5, so e5d6 takes it en passant: d5 is emptied,
        // one black pawn is recorded, and no other capture is.
        phone.move("e2", "e4");
        phone.move("a7", "a6");
        phone.move("e4", "e5");
        phone.move("d7", "d5");
        phone.move("e5", "d6");
        assertEquals(-1, phone.piece("d5"));
        phone.await(() -> phone.game.capturedPieces[1][0] == 1, "the pawn taken en passant");
        assertEquals(0, phone.game.capturedPieces[1][1]);
        assertEquals(0, phone.game.capturedPieces[0][0]);
        phone.press('7');
        phone.await(() -> phone.game.state == phone.game.capturedState, "the captured pieces");
        assertEquals(phone.game.game.messages[15], phone.game.game.statusText);
        phone.press(SELECT);
        phone.await(() -> phone.game.state == phone.game.playState, "the board");
    }

    @Test
    public void theInGameMenuSavesAsksBeforeOverwritingAndAsksBeforeQuitting() {
        phone = new Handset();
        phone.newGame(0, 0);
        // CANCEL opens the in-game menu, where item 0 saves and item 2 quits.
        phone.press(CANCEL);
        phone.select(5, 0);
        phone.await(() -> phone.game.hasSave, "the save");
        assertTrue(phone.game.recordExists());
        phone.select(5, 0);
        // A second save finds the record and asks first; the dialog's item id tells this question
        // (29) from the quit question (17).
        phone.await(() -> phone.game.menuIndex == 6, "the overwrite question");
        assertEquals(29, phone.game.menuItemIds[6][0]);
        phone.press(OK);
        phone.select(5, 2);
        phone.await(() -> phone.game.menuIndex == 6, "the quit question");
        assertEquals(17, phone.game.menuItemIds[6][0]);
        phone.press(OK);
        phone.await(() -> phone.game.menuIndex == 0, "the main menu");
    }

    @Test
    public void continueBringsTheSavedGameBackAfterARestart() throws Exception {
        phone = new Handset();
        phone.newGame(0, 1);
        phone.move("e2", "e4");
        phone.awaitHumansTurn("the computer's move");
        phone.press(CANCEL);
        phone.select(5, 0);
        phone.await(() -> phone.game.hasSave, "the save");
        RecordStore store = RecordStore.openRecordStore(phone.game.recordName, false);
        // Record ids grow with each record added, so the one below the next id is the save just
        // written.
        byte[] save = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        phone.quit();
        // a new start of the game, whose store holds the save and which has not searched yet
        phone = new Handset(0, save);
        phone.press(OK);
        // Item 1 of the main menu, Continue, loads the record that the new Handset put in the
        // store.
        phone.select(0, 1);
        phone.await(() -> phone.game.state == phone.game.playState, "the saved game");
        assertEquals(2, phone.piece("e4"));
        assertEquals(-1, phone.piece("e2"));
        // After e2e4 and the computer's answer white is to move again, and the restored phase is
        // checked as saved.
        assertEquals(0, phone.game.game.board.turn());
        assertEquals(3, phone.game.game.phase);
        // Passes as long as drawing the overlay into a 176 by 220 off-screen image, right after
        // loading and before any search, throws nothing.
        phone.game.drawGameOverlay(Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void theSoundMenuTurnsMusicOnAndSetsTheVolume() {
        phone = new Handset();
        phone.press(OK);
        phone.select(0, 2);
        phone.await(() -> phone.game.menuIndex == 2, "the sound menu");
        // RIGHT turns music on at 90; one LEFT step takes it to 80, and three RIGHT steps stop at
        // 100 rather than 110.
        phone.press(RIGHT);
        phone.press(OK);
        phone.await(() -> phone.game.menuIndex == 4, "the volume menu");
        phone.press(LEFT);
        assertEquals(80, phone.game.sound.volume);

        for (int i = 0; i < 3; i++)
            phone.press(RIGHT);

        assertEquals(100, phone.game.sound.volume);
    }

    @Test
    public void helpScrollsAndCreditsEndWithTheVersion() {
        phone = new Handset();
        phone.press(OK);
        phone.select(0, 4);
        phone.await(() -> phone.game.textLines != null, "the credits");
        String last = phone.game.textLines[phone.game.textLines.length - 1];
        // The last line of the credits carries the version.
        assertTrue(last, last.endsWith("1.0.0"));
        phone.press(CANCEL);
        phone.select(0, 3);
        phone.await(() -> phone.game.textLines != null, "the help");
        int top = phone.game.scrollY;
        // The key is held without a release so that the help keeps scrolling until scrollY drops
        // below its first value.
        phone.game.canvas.keyPressed(DOWN);
        phone.await(() -> phone.game.scrollY < top, "the help to scroll");
        phone.game.canvas.keyReleased(DOWN);
        // a paragraph of more than four lines on this screen wraps into all its lines
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen"
                + " seventeen eighteen nineteen twenty twenty-one twenty-two twenty-three twenty-four twenty-five";
        // The paragraph ends with byte 10, a newline; joined with single spaces, the wrapped lines
        // must give back the text word for word.
        System.arraycopy(text.getBytes(), 0, phone.game.txtBuf, 0, text.length());
        phone.game.txtBuf[text.length()] = 10;
        String[] lines = phone.game.loadLines(1, false, -1, null);
        assertTrue(lines.length > 4);
        assertEquals(text, String.join(" ", lines));
        phone.press('5');
        // Key 5 leaves the help and clears textLines.
        phone.await(() -> phone.game.state == phone.game.menuState, "the main menu");
        assertNull(phone.game.textLines);
    }

    @Test
    public void hidingTheCanvasPausesUntilStar() {
        phone = new Handset();
        // Showing another screen hides the canvas and pauses it; making the canvas current again
        // does not end the pause.
        phone.game.display.setCurrent(new Form("host"));
        phone.await(() -> phone.game.canvas.paused, "the pause");
        phone.game.display.setCurrent(phone.game.canvas);
        assertEquals("Paused", phone.game.strings[30]);
        phone.press('*');
        phone.await(() -> !phone.game.canvas.paused, "the end of the pause");
        // Once the pause is over the first screen takes keys again, so RIGHT turns music on at 90.
        phone.press(RIGHT);
        assertEquals(90, phone.game.sound.volume);
    }

    @Test
    public void cancelOnTheFirstScreenEndsTheMidlet() {
        phone = new Handset();
        // CANCEL on the first screen ends the MIDlet itself, so the thread is dead before quit
        // runs after the test.
        phone.press(CANCEL);
        phone.await(() -> !phone.game.thread.isAlive(), "the MIDlet to end");
        assertFalse(phone.game.thread.isAlive());
    }
}
