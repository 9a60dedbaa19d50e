package belrador;

import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainPRG in MicroEmulator's headless mode on the handset of device/handset.xml and presses
 * its keys through the canvas. Every wait is bounded and ends as soon as its condition holds.
 */
final class Handset {

    // the key codes of device/handset.xml
    static final int OK = 21;
    static final int CANCEL = 22;
    static final int UP = 1;
    static final int DOWN = 6;
    static final int LEFT = 2;
    static final int RIGHT = 5;
    static final int SELECT = 20;

    interface Condition {
        boolean holds();
    }

    final MainPRG game;

    /**
     * Starts the MIDlet, takes English on the language wheel and waits for the first screen.
     */
    Handset() {
        this(0, null);
    }

    /**
     * Starts the MIDlet; puts the record save, where there is one, in its store before it looks for
     * a save; turns the language wheel by turns (negative: left), takes that language and waits for
     * the first screen.
     */
    Handset(int turns, byte[] save) {
        // With the memory record store nothing survives a restart, so a save must be handed in.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--device", "device/handset.xml",
                "belrador.MainPRG", "--propertiesjad", "target/chess.jad" });
        game = (MainPRG) MIDletBridge.getCurrentMIDlet();
        // the logo, then the menu background frees slot 0, which the wheel loads again before its frames
        await(() -> game.spriteRenderer.sprites[0] != null, "the logo");
        await(() -> game.spriteRenderer.sprites[0] == null, "the menu background");
        await(() -> game.spriteRenderer.sprites[0] != null, "the wheel");
        // Waits for a new frame so the wheel is running before keys are pressed.
        long frame = game.canvas.lastFrameTime;
        await(() -> game.canvas.lastFrameTime != frame, "a frame of the wheel");

        if (save != null)
            try {
                // true creates the store when it does not exist yet.
                RecordStore store = RecordStore.openRecordStore(game.recordName, true);
                store.addRecord(save, 0, save.length);
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                fail(e.toString());
            }

        for (int i = 0; i < Math.abs(turns); i++)
            press(turns < 0 ? LEFT : RIGHT);

        // a select while the wheel still turns is not taken
        do
            press(SELECT);
        while (!holdsWithin(() -> game.langIndex != 0, 2000));

        await(() -> game.state == game.menuState && game.menuIndex == 2, "the first screen");
    }

    boolean holdsWithin(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;

        // Polls every 5 ms until the condition holds or the time is up.
        while (!condition.holds())
            if (System.currentTimeMillis() > end)
                return false;
            else
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // the emulator interrupts the thread that started it; the wait goes on
                }

        return true;
    }

    void await(Condition condition, String what) {
        if (!holdsWithin(condition, 30000))
            fail("waited in vain for " + what + " (state " + game.state + ", menu " + game.menuIndex + ", cursor "
                    + game.cursorPos[game.menuIndex] + ")");
    }

    /**
     * Holds the key down until the game has taken it, then lets it go.
     */
    void press(int code) {
        int action = game.canvas.getGameAction(code);
        game.canvas.keyPressed(code);
        // A key with no game action (action 0) counts only as no longer pressed. A game key also
        // counts once the game has cleared its keys flag.
        await(() -> !game.canvas.isPressed(code) || action != 0 && !game.canvas.keys[action], "key " + code + " to be taken");
        game.canvas.keyReleased(code);
    }

    void select(int menu, int item) {
        await(() -> game.state == game.menuState && game.menuIndex == menu, "menu " + menu);

        // Six presses at most, so an item that the cursor skips fails the test instead of looping
        // forever.
        for (int i = 0; game.cursorPos[menu] != item; i++)
            if (i < 6)
                press(game.cursorPos[menu] < item ? DOWN : UP);
            else
                fail("item " + item + " of menu " + menu + " cannot be reached");

        press(SELECT);
    }

    /**
     * From the first screen or the main menu, sets up a new game with the levels of both sides (0
     * human) and starts it.
     */
    void newGame(int white, int black) {
        // Menu 2 is the first screen, and OK leads on from it to the main menu.
        if (game.menuIndex == 2)
            press(OK);

        select(0, 0);
        await(() -> game.menuIndex == 1, "the game set-up");
        // Row 1 of the set-up holds white's level, row 4 black's.
        setLevel(1, white);
        setLevel(4, black);
        press(OK);
        await(() -> game.state == game.playState, "the board");
    }

    /**
     * Quits the game from the board or the in-game menu and waits for the main menu.
     */
    void leaveGame() {
        if (game.state != game.menuState)
            press(CANCEL);

        // Item 2 of the in-game menu is quit, and OK answers its question.
        select(5, 2);
        press(OK);
        await(() -> game.state == game.menuState && game.menuIndex == 0, "the main menu");
    }

    private void setLevel(int row, int level) {
        while (game.cursorPos[1] != row)
            press(game.cursorPos[1] < row ? DOWN : UP);

        while ((row == 1 ? game.levelWhite : game.levelBlack) != level)
            press((row == 1 ? game.levelWhite : game.levelBlack) < level ? RIGHT : LEFT);
    }

    /**
     * Plays a human move with the cursor, squares given as "e2"; waits until the board has taken it.
     */
    void move(String from, String to) {
        // The clock changes only once the board has taken the move.
        int clock = game.game.board.halfMoveClock;
        click(square(from));
        click(square(to));
        await(() -> game.game.board.halfMoveClock != clock, "the move " + from + to);
    }

    /**
     * Waits until the frame that played the last move has ended and a human side is to move: keys
     * pressed before the computer's move has ended are dropped by the game.
     */
    void awaitHumansTurn(String what) {
        await(() -> game.state == game.playState && game.sideToMove == game.game.board.turn()
                && (game.sideToMove == 0 ? game.levelWhite : game.levelBlack) == 0, what);
    }

    void click(int square) {
        awaitHumansTurn("the human's turn");

        while (cursor() != square) {
            int c = cursor();
            // Rows first, then columns. For example, from e2 (12) to e4 (28) this presses UP
            // twice.
            press(square / 8 > c / 8 ? UP : square / 8 < c / 8 ? DOWN : square % 8 > c % 8 ? RIGHT : LEFT);
        }

        press(SELECT);
    }

    int cursor() {
        return game.cursorOnFrom ? game.cursorFrom : game.cursorTo;
    }

    static int square(String name) {
        // For example, "e2" gives 1 * 8 + 4 = 12.
        return (name.charAt(1) - '1') * 8 + name.charAt(0) - 'a';
    }

    /**
     * The piece code on a square given as "e2".
     */
    int piece(String name) {
        // The raw code, colour bit and 100 mark included.
        return game.game.board.pieces[game.game.squareIndex(square(name))];
    }

    /**
     * Leaves whatever shows the way a player would, then waits for the MIDlet to end.
     */
    void quit() {
        if (game.thread.isAlive() && game.canvas.paused)
            press('*');

        if (game.game != null)
            leaveGame();

        // Each CANCEL must change the state or the menu, or the wait fails.
        while (game.thread.isAlive() && game.state != game.splashState) {
            int state = game.state;
            int menu = game.menuIndex;
            press(CANCEL);
            await(() -> !game.thread.isAlive() || game.state != state || game.menuIndex != menu, "the way out");
        }

        await(() -> !game.thread.isAlive(), "the MIDlet to end");
    }
}
