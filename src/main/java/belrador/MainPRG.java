/*
 * Runs a chess game as a MIDlet: splash screens, a language picker, nested menus, a 2D or
 * projected 3D board, saving to a record store, and computer moves from a search engine. The
 * constructor builds the display, canvas, sprite renderer and sound objects and starts a thread
 * whose run method calls initApp, which keeps control until the menus end and then calls
 * destroyApp. Menus run as blocking loops in runSubMenu, which pass each activation to
 * handleMenuKey. Starting a game creates a ChessGame and a SearchEngine and runs startMatch, which
 * alternates human input through handleGameInput with computer moves through searchBestMove. The
 * state field, the dialog size fields and the sprite slot indices are shared by the draw methods,
 * and images are freed and reloaded around each mode change. Text resources pass through the
 * shared txtBuf, and 3D positions pass through the pointIn and pointOut scratch arrays.
 */
package belrador;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ChessGame;
import unnamed.GameCanvas;
import unnamed.MenuLoader;
import unnamed.MoveListener;
import unnamed.SearchEngine;
import unnamed.SpriteRenderer;

/**
 * This instance is handed to GameCanvas at construction and to alphaBeta during a search.
 */
public class MainPRG extends MIDlet implements Runnable {

	public Display display; // this MIDlet's display manager
	public GameCanvas canvas; // this MIDlet's canvas
	public SpriteRenderer spriteRenderer; // image and text drawing
	public MenuLoader sound; // sound player
	public ChessGame game; // game controller
	/**
	 * Recomputed at every computer move in searchBestMove from halfMoveClock and the mover's
	 * level, so this starting value is overwritten before that method reads it.
	 */
	public boolean useOpeningBook = true;
	public SearchEngine searchEngine;
	/**
	 * Filled by searchBestMove. Element 0 holds the number of legal root moves and elements 1 to
	 * that count hold the moves, which is why the search loop starts at 1 and scores has count + 1
	 * entries.
	 */
	public int[] rootMoves;

	public int AuxX = 0;

	public int AuxY = 0;

	public int MainYBoard = 0;

	public int BasePiece = 20;
	public int BaseAcc = 40;
	public int BaseBoard = 50;

	// stores who has to move
	public int sideToMove = 0;

	/**
	 * Last root move index at which the progress position was advanced. startMatch resets it to 0
	 * before each computer move.
	 */
	public int lastProgressMove = 0;

	/**
	 * drawProgress draws currentMove * 256 / moveCount. Setting both to 256, as startGame and the
	 * opening book branch do, shows a full bar.
	 */
	public int currentMove = 0;

	/**
	 * Number of root moves in the current search. drawProgress divides by it, so it must be
	 * nonzero whenever phase 3 is drawn; searchBestMove sets it before its first refresh.
	 */
	public int moveCount = 0;

	public Thread thread = null;

	/**
	 * Set on the first startApp call and not cleared by any method here.
	 */
	public boolean started = false;

	/**
	 * Loading progress in the range 0 to 256. addProgress clamps it and restoreState sets it to
	 * 256.
	 */
	public int progress;

	// all menus and their items
	public int menuCount = 7;
	/**
	 * One entry for each menu index 0 to 6, giving how many rows of menuItemIds and menuItemY that
	 * menu uses.
	 */
	public int[] menuItemCounts = new int[] { 5, 6, 2, 2, 2, 3, 1 };
	/**
	 * Each entry is an index into strings for a text item, or -1 for a value row drawn by
	 * drawMenuItemAt. runSubMenu jumps over -1 rows when moving up or down in every menu except 1
	 * and 2. handleMenuKey rewrites menuItemIds[6][0] before it shows the confirmation menu.
	 */
	public int[][] menuItemIds = new int[][] { { 0, 1, 2, 3, 4 },
		{ -1, -1, -1, -1, -1, -1 }, { 2, -1 }, { -1, -1 }, { 27, -1 },
		{ 16, 3, 17 }, { -1 } };
	/**
	 * Top y of every menu item, rebuilt by layoutItems each time it is called.
	 */
	public int[][] menuItemY = new int[menuCount][];

	// index of the current menu
	public int menuIndex;

	// selected item for all menus
	public int[] cursorPos = new int[menuCount];

	// menu texts filled by loadLines
	public String[] strings;

	/**
	 * Chosen by initApp as the largest spacing, starting at 2 * border + 1, for which layoutItems
	 * fits every menu on the screen.
	 */
	public int itemSpacing; // spacing between menu items

	/**
	 * Set by layoutItems to the height of font 0 plus 2 pixels. drawTextCentered also uses it as
	 * the panel height.
	 */
	public int cellSize; // height of a menu cell

	public int menuMusic = 0; // sound slot of the menu music

	/**
	 * advanceFrame cycles frameIndex modulo this count. With one frame the index stays 0 and
	 * frameWidth is the full icon width.
	 */
	public int frameCount = 1; // number of frames of the animated icon

	public int frameWidth; // frame width

	public int frameHalfHeight; // half frame height

	public int frameIndex; // current frame of the animated icon

	public long lastFrameTime; // timestamp of last frame change

	/**
	 * drawLoadingBar uses it to choose its label. startGame2D and startGame3D change is3D only
	 * after loading, so the label names the mode being switched to.
	 */
	public boolean busy = false; // true while the piece set is being switched

	/**
	 * True only inside the view rotation steps of handleKeys.
	 */
	public boolean rotating = false;

	// constants used for save data
	public String recordName = "karpov";
	/**
	 * Size of the single save record. saveGame fills 155 four-byte ints and 32 single bytes, 652
	 * bytes in all, and leaves the rest zero.
	 */
	public int saveSize = 2048;
	/**
	 * Id of the record written by saveGame or read by loadGame.
	 */
	public int recordId;
	/**
	 * Read cursor shared by readInt and readByte. loadGame resets it to 0 before reading.
	 */
	public int readOffset = 0;

	// wrapped lines filled by wrapText()
	public String[] wrappedLines;

	// lines of the credits or help screen
	public String[] textLines = null;

	/**
	 * Keeps the loop in showTextScreen running until a closing key is pressed.
	 */
	public boolean scrolling = false;

	/**
	 * y of the first text line. It starts at scrollTop and falls as the text scrolls up. It grows
	 * back in equal steps only while it is below scrollTop, so it ends at scrollTop at most.
	 */
	public int scrollY;
	/**
	 * Top margin of the text area: the height of the vertical arrow sprite plus 5 pixels.
	 */
	public int scrollTop;
	/**
	 * y just past the last line, recomputed by every drawTextScreen call.
	 */
	public int textEndY;

	public int acc_cnt = 4;
	/**
	 * Pixels scrolled per poll of showTextScreen, which runs about every 100 ms.
	 */
	public int scrollStep = acc_cnt;

	// image slots
	public int backgroundSlot = 0;
	/**
	 * Slot indices into spriteRenderer.sprites. Each loader and each clear method must use the
	 * same slot for a given image.
	 */
	public int corniceSlot = 2;
	public int selectionIconSlot = 3;
	public int arrowSlot = 4;
	public int menuLogoSlot = 5;
	public int arrowVSlot = 6;
	/**
	 * Four board slots, boardSlot to boardSlot + 3, chosen through boardImageIndex.
	 * loadBoardImages fills only the one the current angle needs.
	 */
	public int boardSlot = 10;
	/**
	 * Piece sprites use whitePieceSlot + type and blackPieceSlot + type for types 1 to 6, so the
	 * two bases must stay at least 7 apart.
	 */
	public int whitePieceSlot = 20;
	public int blackPieceSlot = 30;
	public int cacheSlot = 40;
	/**
	 * Colour set previews: the light version of set k goes to colorSetSlot + k and the dark one to
	 * colorSetSlot + colorCount + k, so 3 sets use slots 50 to 55.
	 */
	public int colorSetSlot = 50;
	/**
	 * Option icons use menuIconSlot + selectedOption, which is slots 60 to 63 for optionCount 4.
	 */
	public int menuIconSlot = 60;

	// view angle index (steps of 30 degrees)
	public int boardStyle;
	// board image and transform flag for each view angle
	public int[] boardImageIndex = new int[] { 0, 1, 1, 2, 3, 3, 0, 1, 1, 2, 3, 3 };
	/**
	 * The flag is OR'd into the drawSprite anchor. Angles 2, 5, 8 and 11 reuse images 1 and 3 with
	 * the flag set.
	 */
	public int[] boardFlipFlags = new int[] { 0, 0, 256, 0, 0, 256, 0, 0, 256, 0, 0,
		256 };

	public boolean boardDrawn = false;
	public boolean animating;

	/**
	 * In 3D and in the captured panel, drawPieceAt anchors a sprite's bottom this many pixels
	 * below y.
	 */
	public int shadowOffset = 3;

	// offset of the 3D board image for each view angle
	public int[] boardImageOffsetX = new int[] { 0, 2, -2, 0, 2, -2, 0, 2, -2, 0, 2, -2 };
	/**
	 * drawBoardBackground subtracts these values. At angle 0 the board image centre is at centerY
	 * - 6 + 7, one pixel below the canvas centre.
	 */
	public int[] boardImageOffsetY = new int[] { -7, -8, -8, -7, -8, -8, -7, -8, -8, -7, -8,
		-8 };

	/**
	 * Also added to the projected y in projectPoint, so the board image and the projected pieces
	 * shift together.
	 */
	public int boardYOffset = -6;

	// recolor palettes for the board and the pieces
	public byte[] boardPalette = new byte[768];
	/**
	 * 768 bytes hold 256 RGB triples. setPaletteFor writes only the first five triples, bytes 0 to
	 * 14, before each recoloured load.
	 */
	public byte[] colorTable = new byte[768];

	/**
	 * World units per board square in the 3D scene. The board spans -2400 to 2400 on x and z, and
	 * halfUnit moves a point to the centre of a square.
	 */
	public int unitScale = 600;
	public int halfUnit = unitScale >> 1;

	/**
	 * Camera values set by setCamera before each match and read by projectPoint.
	 */
	public int focal;
	public int camX;
	public int camY;
	public int camZ;
	public int cosA;
	public int sinA;

	// row and column steps towards the viewer for each view angle
	public int[][] directionOffsets = new int[][] { { -1, 0 }, { -1, 1 }, { -1, 1 }, { 0, 1 },
		{ 1, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 }, { 1, -1 }, { 0, -1 }, { -1, -1 },
		{ -1, -1 } };

	/**
	 * Square size in pixels of the 2D board, which is therefore 96 pixels wide plus a 3 pixel
	 * frame on each side.
	 */
	public int squareSize = 12;
	public int halfSquare = squareSize / 2;

	// piece type and side filled by decodeSquareInfo
	public int[] pieceInfo = new int[2];

	/**
	 * Scratch point in world units. rotatePoint overwrites it in place and projectPoint reads it,
	 * so each position must be set, rotated and projected before the next one is written.
	 */
	public int[] pointIn = new int[3];

	/**
	 * projectPoint writes screen x and y into elements 0 and 1. Element 2 is not written by the
	 * code here.
	 */
	public int[] pointOut = new int[3];

	public int cursorFrom; // source square for a move (-1 if none specified)
	public int cursorTo; // target square (-1 if none specified)
	public boolean cursorOnFrom; // editing the source (or target) square field

	// promotion selection variables
	public int promoteChoice = 1;
	/**
	 * Copied from sideToMove by PromotePieceTo, so the dialog shows the promoting side's pieces.
	 */
	public int promoteSide;

	// view frame position
	public int viewX;
	public int viewY;
	public int viewZ;
	/**
	 * Set when the in-game menu confirms quitting. startMatch and searchBestMove stop as soon as
	 * they see it.
	 */
	public boolean gameOver;

	/**
	 * Size of the current panel for drawListPanel. Every caller sets both just before drawing, and
	 * drawMenuItemAt reads the width that drawOptionsMenu left.
	 */
	public int dialogWidth;
	public int dialogHeight;

	/**
	 * Computed by loadCornice as 2 to the power tileShift and 2 to the power borderShift: 16 and 4
	 * pixels with the default shifts.
	 */
	public int tileWidth;
	public int border;
	public int tileShift = 4;
	public int borderShift = 2;
	public boolean showingMessage;

	// captured pieces per side
	public byte[][] capturedPieces = new byte[2][16];

	/**
	 * Largest width and height over the white piece sprites, measured by loadPieceSet.
	 */
	public int pieceHeight;
	public int pieceWidth;

	// piece colour sets, board styles and player levels
	public int colorCount = 3;
	public int whiteColorSet = 0;
	public int blackColorSet = 0;
	/**
	 * Number of option icons and texts that selectedOption steps through in menu 3.
	 */
	public int optionCount = 4;
	public int selectedOption = 0;
	/**
	 * Level 0 marks a human player and levels 1 to 3 a computer searching to that depth. With
	 * these starting values white is human and black is the computer.
	 */
	public int levelWhite = 0;
	public int levelBlack = 1;

	public boolean is3D;
	/**
	 * drawMenuHint shows its hint for 2.5 s after this time. Setting it to 0 hides the hint at
	 * once.
	 */
	public long messageStart;
	/**
	 * Set by drawTextCentered to five eighths of the canvas width, for example 80 pixels on a 128
	 * pixel canvas.
	 */
	public int minDialogWidth;

	// application states
	public int splashState = 0;
	public int menuState = 1;
	public int loadingState = 2;
	public int textState = 3;
	public int playState = 4;
	public int capturedState = 5;

	public int state;

	public int defaultVolume = 90;
	public boolean fromMenu;
	public boolean hasSave;
	/**
	 * 0 to 3, set by chooseScreenTier from the shortest screen side. It picks the text font, the
	 * size of the language circle and whether the menu logo is loaded.
	 */
	public int screenTier;
	public boolean loaded = false;

	// text resource loading buffer
	public int txtLen = 6000;
	/**
	 * Holds one text resource at a time. loadTextFile fills unread bytes with line feeds, and a
	 * resource must fit in txtLen bytes.
	 */
	public byte[] txtBuf = new byte[txtLen];

	/**
	 * Language codes used to build resource names such as /menu_ + code + .txt. langIndex selects
	 * one, counting from 1.
	 */
	public String[] languages = new String[] { "E", "I", "F", "D", "S", "P" };
	public String[] longLangNames = new String[] { "English", "Italiano", "Francais",
		"Deutsch", "Espanol", "Portugues" };
	public boolean[] langAvailable = new boolean[] { true, true, true, true, true, true };
	/**
	 * 0 until chooseLanguage returns a value from 1 to 6. Resource lookups subtract 1 from it.
	 */
	public int langIndex = 0;
	/**
	 * Degrees the language circle turns per frame. 60 divided by this value gives the number of
	 * frames per step.
	 */
	public int langStep = 6;
	public int highlightIndex = 0;

	// highlight colours of the language selector
	public int[] highlightColors = new int[] { 0xFE3A0F, 0xFB8E9A, 0xFBE407, 0x7FD331, 0x7230D2 };

	// ---------------------------------------------------------------------
	// MIDlet entry points
	// ---------------------------------------------------------------------

	public MainPRG() {
		this.display = Display.getDisplay(this);
		this.canvas = new GameCanvas(this);
		this.spriteRenderer = new SpriteRenderer(canvas);
		this.sound = new MenuLoader(spriteRenderer);
		// The canvas starts at 128 by 128. initApp calls setSize(500, 500) before choosing the
		// screen tier.
		canvas.setSize(128, 128);
		// The thread runs run, and so initApp, while the constructor returns. The menus and the
		// game all run on this thread.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Runs for the application's whole life. initApp returns only after its menus have ended and
	 * destroyApp has been called.
	 */
	public void run() {
		canvas.setFullScreenMode(true);
		initApp();
	}

	// ---------------------------------------------------------------------
	// Status line drawn during lengthy operations
	// ---------------------------------------------------------------------

	public final void drawLoadingBar(Graphics g) {
		// The bar is 16 * 6 = 96 pixels wide, so starting 48 pixels left of centre centres it, and
		// progress 256 fills it exactly.
		int x0 = canvas.centerX - 48;
		drawGradientBar(g, 6, x0, canvas.centerY + 1, progress);
		g.setColor(0xffffff);
		// While busy, the label is strings[24] plus the target mode. Otherwise it is strings[18].
		if (busy) {
			if (is3D) {
				spriteRenderer.drawText(
						(new StringBuffer()).append(strings[24])
								.append(" 2D...").toString(), x0, (canvas.centerY - 1),
						(Graphics.BOTTOM | Graphics.LEFT));
				return;
			}
			spriteRenderer.drawText(
					(new StringBuffer()).append(strings[24])
							.append(" 3D...").toString(), x0, (canvas.centerY - 1),
					(Graphics.BOTTOM | Graphics.LEFT));
			return;
		}
		spriteRenderer.drawText(strings[18], x0, (canvas.centerY - 1),
				(Graphics.BOTTOM | Graphics.LEFT));
	}

	// ---------------------------------------------------------------------
	// Dialog and modal panels
	// ---------------------------------------------------------------------

	public final boolean runGameMenu() {
		// Board and piece sprites are freed before the menu background and menu images load. They
		// are reloaded only if play continues.
		clearBoardSlots();
		clearPieceSlots();
		loadBackground();
		// runSubMenu sets state to menuState, so the caller's state is saved here and put back
		// afterwards.
		int prev = state;
		canvas.resetFrameTimer();
		boolean finished = runSubMenu(5);
		state = prev;
		// false means the player left the menu without confirming a quit, so the menu images are
		// dropped and the board is reloaded and redrawn.
		if (!finished) {
			clearSlots();
			reloadBoard();
			redrawBoard();
			canvas.refresh();
		}
		// Restarts the 2.5 s notice that drawMenuHint shows.
		messageStart = System.currentTimeMillis();
		// true only when the quit confirmation was accepted. handleKeys ORs it into gameOver.
		return finished;
	}

	/**
	 * Blocks, sleeping 100 ms at a time, until the * key is pressed. The menu music is
	 * released while waiting and loaded again afterwards.
	 */
	public final void waitWhilePaused() {
		stopMenuMusic();
		releaseMenuMusic();
		canvas.refresh();
		boolean done = false;
		while (done == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			done = canvas.isPressed(Canvas.KEY_STAR);
		}
		canvas.resetKeys();
		loadMenuMusic();
		canvas.paused = false;
		canvas.refresh();
	}

	// ---------------------------------------------------------------------
	// In-game overlay
	// ---------------------------------------------------------------------

	public final void drawGameOverlay(Graphics g) {
		// Draws on top of the board: the side-to-move piece in the top left corner, then either
		// the rotation notice alone, or the promotion dialog, the search progress bar, the status
		// line and the menu hint.
		spriteRenderer.graphics = g;
		g.setClip(0, 0, canvas.width, canvas.height);
		int halfW = spriteRenderer.spriteWidth(whitePieceSlot + 1) >> 1;
		int textY = spriteRenderer.spriteHeight(whitePieceSlot + 1) - 2;
		// Piece type 1 in the colour of the side to move, placed at half its width plus 4 pixels
		// so it clears the left edge.
		drawPieceAt(g, (sideToMove == 0), 1, (4 + halfW), textY);
		// While rotating, only the notice is shown, in a panel sized to strings[34] plus borders
		// and two font lines high.
		if (rotating) {
			dialogWidth = (spriteRenderer.stringWidth(strings[34]) + 2 * border);
			dialogHeight = (spriteRenderer.fontHeights[0] * 2);
			drawListPanel(g, canvas.centerY);
			g.setColor(0xffffff);
			spriteRenderer.drawText(strings[34], canvas.centerX, canvas.centerY,
					(Graphics.HCENTER | Graphics.VCENTER));
			return;
		}
		// Phase 2 shows the promotion dialog. Phase 3, set by playComputerMove during a search,
		// shows the progress bar.
		if (game.phase == 2) {
			drawPromotionDialog(g);
		}
		if (game.phase == 3) {
			drawProgress(g);
		}
		g.setColor(0xffffff);
		// The status text is centred horizontally, 4 pixels plus half a border above the bottom
		// edge.
		spriteRenderer.drawText(game.statusText, canvas.centerX, (canvas.height - 4 - (border >> 1)),
				(Graphics.HCENTER | Graphics.VCENTER));
		drawMenuHint(g);
	}

	// ---------------------------------------------------------------------
	// Splash, menu background and resource management
	// ---------------------------------------------------------------------

	public final void showLogo(boolean purgeAfter) {
		// Shows the splash image in sprite slot 0 for 2 s. With purgeAfter false the image stays
		// in slot 0, where showMenuBackground draws it again in the top right corner before
		// freeing it.
		state = splashState;
		spriteRenderer.loadSprite(0, "/micrologo.png");
		canvas.resetFrameTimer();
		spriteRenderer.graphics = canvas.backBuffer;
		spriteRenderer.drawSprite(0, canvas.centerX, canvas.centerY,
				(Graphics.HCENTER | Graphics.VCENTER));
		canvas.refresh();
		if (purgeAfter) {
			spriteRenderer.sprites[0] = null;
			System.gc();
		}
		canvas.pause(2000);
		canvas.transition(0, 0, 0, 0, true);
	}

	public final void showMenuBackground() {
		// Draws the menu background image in the four corners (the right pair with flag 256), the
		// slot 0 image at the top right and a second image in the middle, then holds the screen
		// for 3 s.
		state = splashState;
		canvas.backBuffer.setClip(0, 0, canvas.width, canvas.height);
		spriteRenderer.graphics = canvas.backBuffer;
		spriteRenderer.loadSprite(1, "/bkg/menu.png");
		spriteRenderer.loadSprite(2, "/logokarpov.png");
		canvas.backBuffer.setColor(0xA79273);
		canvas.backBuffer.fillRect(0, 0, canvas.width, canvas.height);
		spriteRenderer.drawSprite(1, 5, 5, (Graphics.TOP | Graphics.LEFT));
		spriteRenderer.drawSprite(1, 5, (canvas.height - 6),
				(Graphics.BOTTOM | Graphics.LEFT));
		spriteRenderer.drawSprite(1, (canvas.width - 6), 5,
				(256 | Graphics.TOP | Graphics.RIGHT));
		spriteRenderer.drawSprite(1, (canvas.width - 6), (canvas.height - 6),
				(256 | Graphics.BOTTOM | Graphics.RIGHT));
		spriteRenderer.drawSprite(0, (canvas.width - 1), 1,
				(Graphics.TOP | Graphics.RIGHT));
		spriteRenderer.drawSprite(2, canvas.centerX, canvas.centerY,
				(Graphics.HCENTER | Graphics.VCENTER));
		canvas.refresh();
		// The 3 s hold is timed from here, after drawing, and the three sprites are freed before
		// the wait starts.
		long ts = System.currentTimeMillis();
		spriteRenderer.sprites[0] = null;
		spriteRenderer.sprites[1] = null;
		spriteRenderer.sprites[2] = null;
		System.gc();
		while ((System.currentTimeMillis() - ts) < 3000) {
			canvas.delay(50);
		}
		canvas.transition(0, 0, 0, 0, true);
	}

	public final void addProgress(int amt) {
		// Adds amt and clamps at 256, so 250 + 10 gives 256. Each call refreshes the canvas.
		progress = Math.min(256, (progress + amt));
		canvas.refresh();
	}

	public final int switchToLoadingState() {
		// Returns the state it replaces, so the caller can pass it to restoreState when loading is
		// done.
		int prev = state;
		state = loadingState;
		progress = 0;
		clearScreen(canvas.backBuffer);
		canvas.refresh();
		return prev;
	}

	public final void restoreState(int prev) {
		// Shows a full bar with one last refresh before switching to prev, so the loading screen
		// ends full even if the loads added less than 256.
		progress = 256;
		canvas.refresh();
		state = prev;
	}

	// ---------------------------------------------------------------------
	// Menu music
	// ---------------------------------------------------------------------

	public final void loadMenuMusic() {
		sound.loadSound(menuMusic, "/menu", 1);
	}

	public final void releaseMenuMusic() {
		sound.releasePlayer(menuMusic);
	}

	public final void stopMenuMusic() {
		sound.stopSound(menuMusic);
	}

	// ---------------------------------------------------------------------
	// Screen and sprite cleanup helpers
	// ---------------------------------------------------------------------

	public final void clearScreen(Graphics g) {
		// Fills the whole screen with the menu colour. In the loading state the renderer's drawing
		// target is left unchanged.
		g.setClip(0, 0, canvas.width, canvas.height);
		g.setColor(0xA79273);
		g.fillRect(0, 0, canvas.width, canvas.height);
		if (state == loadingState) {
			return;
		}
		spriteRenderer.graphics = g;
	}

	public final void clearMenuSlots() {
		// Frees the sprites loaded by loadMenuImages. The menu logo is freed only when screenTier
		// > 0, the only case in which it was loaded.
		spriteRenderer.sprites[corniceSlot] = null;
		spriteRenderer.sprites[arrowSlot] = null;
		spriteRenderer.sprites[arrowVSlot] = null;
		if (screenTier > 0) {
			spriteRenderer.sprites[menuLogoSlot] = null;
		}
		spriteRenderer.sprites[selectionIconSlot] = null;
	}

	public final void clearIconSlots() {
		// Frees the 2 * colorCount preview icons loaded by loadPieceImages.
		for (int k = 0; k < colorCount; ++k) {
			spriteRenderer.sprites[colorSetSlot + k] = null;
			spriteRenderer.sprites[colorSetSlot + colorCount + k] = null;
		}
	}

	// ---------------------------------------------------------------------
	// Menu and board image loading
	// ---------------------------------------------------------------------

	// fills the recolor table with one of the piece colour sets
	public final void setPaletteFor(int set, boolean light) {
		// Triples 2 and 4 (bytes 6 to 14) are fixed to black and white for every set. Sets 0 to 2
		// fill triples 0, 1 and 3 with a light or a dark variant. Any other set value leaves those
		// triples as the last call set them.
		colorTable[6] = (byte) 0;
		colorTable[7] = (byte) 0;
		colorTable[8] = (byte) 0;
		colorTable[12] = (byte) 255;
		colorTable[13] = (byte) 255;
		colorTable[14] = (byte) 255;
		if (set == 0) {
			if (light) {
				colorTable[0] = (byte) 175;
				colorTable[1] = (byte) 175;
				colorTable[2] = (byte) 175;
				colorTable[3] = (byte) 205;
				colorTable[4] = (byte) 204;
				colorTable[5] = (byte) 204;
				colorTable[9] = (byte) 253;
				colorTable[10] = (byte) 253;
				colorTable[11] = (byte) 253;
			} else {
				colorTable[0] = (byte) 48;
				colorTable[1] = (byte) 48;
				colorTable[2] = (byte) 48;
				colorTable[3] = (byte) 70;
				colorTable[4] = (byte) 70;
				colorTable[5] = (byte) 70;
				colorTable[9] = (byte) 100;
				colorTable[10] = (byte) 100;
				colorTable[11] = (byte) 100;
			}
		} else if (set == 1) {
			if (light) {
				colorTable[0] = (byte) 67;
				colorTable[1] = (byte) 107;
				colorTable[2] = (byte) 110;
				colorTable[3] = (byte) 107;
				colorTable[4] = (byte) 162;
				colorTable[5] = (byte) 166;
				colorTable[9] = (byte) 151;
				colorTable[10] = (byte) 189;
				colorTable[11] = (byte) 192;
			} else {
				colorTable[0] = (byte) 131;
				colorTable[1] = (byte) 46;
				colorTable[2] = (byte) 46;
				colorTable[3] = (byte) 194;
				colorTable[4] = (byte) 78;
				colorTable[5] = (byte) 78;
				colorTable[9] = (byte) 212;
				colorTable[10] = (byte) 130;
				colorTable[11] = (byte) 130;
			}
		} else if (set == 2) {
			if (light) {
				colorTable[0] = (byte) 146;
				colorTable[1] = (byte) 115;
				colorTable[2] = (byte) 30;
				colorTable[3] = (byte) 215;
				colorTable[4] = (byte) 173;
				colorTable[5] = (byte) 58;
				colorTable[9] = (byte) 227;
				colorTable[10] = (byte) 197;
				colorTable[11] = (byte) 116;
			} else {
				colorTable[0] = (byte) 49;
				colorTable[1] = (byte) 65;
				colorTable[2] = (byte) 127;
				colorTable[3] = (byte) 83;
				colorTable[4] = (byte) 105;
				colorTable[5] = (byte) 189;
				colorTable[9] = (byte) 134;
				colorTable[10] = (byte) 150;
				colorTable[11] = (byte) 209;
			}
		}
	}

	public final void loadPieceImages() {
		// Loads a light and a dark preview icon for each colour set for menu 1, adding 128 / 3 =
		// 42 per image. The six images reach 252, and restoreState tops the bar up to 256.
		int prev = switchToLoadingState();
		for (int k = 0; k < colorCount; ++k) {
			setPaletteFor(k, true);
			spriteRenderer.loadRecoloredSprite((colorSetSlot + k), "/pieces/tri/k.png",
					colorTable, 1);
			addProgress((128 / colorCount));
			setPaletteFor(k, false);
			spriteRenderer.loadRecoloredSprite((colorSetSlot + colorCount + k),
					"/pieces/tri/k.png", colorTable, 1);
			addProgress((128 / colorCount));
		}
		restoreState(prev);
	}

	public final void loadMenuImages() {
		// Loads the cornice, the arrows, the menu logo on larger screens and the animated
		// selection icon, which is recoloured with set 1's light palette.
		int prev = switchToLoadingState();
		loadCornice();
		addProgress(30);
		spriteRenderer.loadSprite(arrowSlot, "/arrow.png");
		addProgress(30);
		spriteRenderer.loadSprite(arrowVSlot, "/arrow_v.png");
		addProgress(30);
		if (screenTier > 0) {
			spriteRenderer.loadSprite(menuLogoSlot, "/logomenu.png");
			addProgress(30);
		}
		setPaletteFor(1, true);
		spriteRenderer.loadRecoloredSprite(selectionIconSlot, "/pieces/tri/b.png",
				colorTable, 1);
		// frameWidth and frameHalfHeight come from the icon strip, which holds frameCount frames
		// side by side.
		frameWidth = (spriteRenderer.spriteWidth(selectionIconSlot) / frameCount);
		frameHalfHeight = (spriteRenderer.spriteHeight(selectionIconSlot) >> 1);
		restoreState(prev);
	}

	// ---------------------------------------------------------------------
	// Menu layout and icon animation
	// ---------------------------------------------------------------------

	public final boolean layoutItems(int spacing) {
		// Computes the item y positions of every menu for one spacing. It returns false as soon as
		// one menu, with a border above and below, is taller than the canvas. Example: font height
		// 10 gives cellSize 12. Menu 1 with 6 items and spacing 9 needs 6 * 12 + 5 * 9 = 117
		// pixels, plus 8 for borders of 4 gives 125, which fits 128. Its top is (128 - 117) >> 1 =
		// 5, halved to 2.
		cellSize = (spriteRenderer.fontHeights[0] + 2);
		for (int s = 0; s < menuCount; ++s) {
			menuItemY[s] = new int[menuItemCounts[s]];
			int totalHeight = (menuItemCounts[s] * cellSize + (menuItemCounts[s] - 1)
					* spacing);
			// initApp calls again with a smaller spacing whenever this returns false.
			if ((totalHeight + 2 * border) > canvas.height) {
				return false;
			}
			int top = ((canvas.height - totalHeight) >> 1);
			// Menu 1 has its top margin halved, so its rows start higher than the centred
			// position.
			if (s == 1) {
				top /= 2;
			}
			for (int i = 0; i < menuItemCounts[s]; ++i) {
				menuItemY[s][i] = (top + i * (cellSize + spacing));
			}
		}
		return true;
	}

	public final void advanceFrame(long t) {
		// Changes frame at most once per call, and only after more than 100 ms since the last
		// change.
		if ((t - lastFrameTime) > 100) {
			frameIndex = (frameIndex + 1) % frameCount;
			lastFrameTime = t;
		}
	}

	// ---------------------------------------------------------------------
	// Menu item rendering
	// ---------------------------------------------------------------------

	// draws the animated icons on both sides of the selected item
	public final void drawSelectionIcons(Graphics g, String txt, int y) {
		// The panel width is computed as drawTextCentered does, so the icons sit just outside the
		// panel's outer frame. The left icon is clamped to x 0 and the right one to the last
		// position that fits on screen.
		int textWidth = Math.max(minDialogWidth,
				spriteRenderer.stringWidth(txt) + 2 * border);
		int yPos = (y + (spriteRenderer.fontHeights[0] >> 1) - frameHalfHeight);
		int minX = Math.max(
				canvas.centerX - (textWidth >> 1) - border - (border >> 1) - frameWidth + 2,
				0);
		// The clip shows one frame. The strip is drawn shifted left by frameIndex frames, so only
		// that frame falls inside the clip rectangle.
		g.setClip(minX, yPos, frameWidth, (2 * frameHalfHeight));
		spriteRenderer.graphics = g;
		spriteRenderer.drawSprite(selectionIconSlot, (minX - frameIndex
				* frameWidth), yPos, (Graphics.TOP | Graphics.LEFT));
		int maxX = Math.min(
				canvas.centerX + (textWidth >> 1) + border + (border >> 1) - 2,
				(canvas.width - frameWidth));
		g.setClip(maxX, yPos, frameWidth, (2 * frameHalfHeight));
		// The right icon counts frames from the other end, so the two icons animate in opposite
		// order.
		spriteRenderer.drawSprite(
				selectionIconSlot,
				(maxX - ((frameCount - 1) - frameIndex) * frameWidth),
				yPos,
				(Graphics.TOP | Graphics.LEFT));
		g.setClip(0, 0, canvas.width, canvas.height);
	}

	// ---------------------------------------------------------------------
	// Menu navigation
	// ---------------------------------------------------------------------

	public final void setMenu(int index, boolean redraw) {
		// Redraws only when asked. Callers whose menu loop is ending pass false.
		menuIndex = index;
		state = menuState;
		if (redraw) {
			clearScreen(canvas.backBuffer);
			drawMenu(canvas.backBuffer);
		}
	}

	public final void adjustLeft(int item) {
		// Steps a value down. In menu 1, items 1 and 4 are the white and black levels and items 2
		// and 5 their colour sets, all with floor 0. Menu 2 item 1 turns the music off, menu 3
		// steps the option, and menu 4 item 1 lowers the volume by 10, down to 10.
		if (menuIndex == 1 && (item == 1)) {
			if (levelWhite > 0) {
				--levelWhite;
			}
			drawMenu(canvas.backBuffer);
		} else if (menuIndex == 1 && (item == 2)) {
			if (whiteColorSet > 0) {
				--whiteColorSet;
			}
			drawMenu(canvas.backBuffer);
		} else if (menuIndex == 1 && (item == 4)) {
			if (levelBlack > 0) {
				--levelBlack;
			}
			drawMenu(canvas.backBuffer);
		} else if (menuIndex == 1 && (item == 5)) {
			if (blackColorSet > 0) {
				--blackColorSet;
			}
			drawMenu(canvas.backBuffer);
		} else if (menuIndex == 2 && (item == 1)) {
			// Turning the music off stops it. Turning it on in adjustRight restarts it at
			// defaultVolume.
			if (sound.volume > 0) {
				sound.volume = 0;
				sound.stopSound(sound.playingIndex);
				clearScreen(canvas.backBuffer);
				drawMenu(canvas.backBuffer);
			}
		} else if (menuIndex == 3) {
			// Menu 3 redraws only when the option actually changes.
			if (selectedOption > 0) {
				--selectedOption;
				drawMenu(canvas.backBuffer);
				return;
			}
		} else if (menuIndex == 4 && (item == 1)) {
			// The volume stays at 10 or above here. Only the music switch in menu 2 sets it to 0.
			if (sound.volume > 10) {
				sound.volume -= 10;
				sound.setVolume(sound.playingIndex, sound.volume);
				clearScreen(canvas.backBuffer);
				drawMenu(canvas.backBuffer);
			}
		}
	}

	public final void adjustRight(int item) {
		// Mirror of adjustLeft: levels rise to 3, colour sets to colorCount - 1, the option to
		// optionCount - 1, and the volume by 10 up to 100.
		if (menuIndex == 1 && (item == 1)) {
			if (levelWhite < 3) {
				++levelWhite;
			}
			drawMenu(canvas.backBuffer);
		} else if (menuIndex == 1 && (item == 2)) {
			if (whiteColorSet < (colorCount - 1)) {
				++whiteColorSet;
			}
			drawMenu(canvas.backBuffer);
		} else if (menuIndex == 1 && (item == 4)) {
			if (levelBlack < 3) {
				++levelBlack;
			}
			drawMenu(canvas.backBuffer);
		}
		if (menuIndex == 1 && (item == 5)) {
			if (blackColorSet < (colorCount - 1)) {
				++blackColorSet;
			}
			drawMenu(canvas.backBuffer);
		} else if (menuIndex == 2 && (item == 1)) {
			// Acts only when the music is off. The -1 count matches the call that runSubMenu uses
			// to restart the menu music.
			if (sound.volume == 0) {
				sound.volume = defaultVolume;
				sound.playSound(menuMusic, sound.volume, (-1));
				clearScreen(canvas.backBuffer);
				drawMenu(canvas.backBuffer);
			}
		} else if (menuIndex == 3) {
			if (selectedOption < (optionCount - 1)) {
				++selectedOption;
				drawMenu(canvas.backBuffer);
				return;
			}
		} else if (menuIndex == 4 && (item == 1)) {
			if (sound.volume < 100) {
				sound.volume += 10;
				sound.setVolume(sound.playingIndex, sound.volume);
				clearScreen(canvas.backBuffer);
				drawMenu(canvas.backBuffer);
			}
		}
	}

	// ---------------------------------------------------------------------
	// Slot and resource release helpers
	// ---------------------------------------------------------------------

	public final void clearSlots() {
		// Frees all menu images, the background and the preview icons, then asks for garbage
		// collection before game images are loaded.
		spriteRenderer.sprites[arrowSlot] = null;
		spriteRenderer.sprites[arrowVSlot] = null;
		spriteRenderer.sprites[menuLogoSlot] = null;
		spriteRenderer.sprites[selectionIconSlot] = null;
		spriteRenderer.sprites[backgroundSlot] = null;
		clearIconSlots();
		System.gc();
	}

	public final void loadBackground() {
		// Loads the menu background into slot 0, then loads the other menu images with their
		// loading bar.
		spriteRenderer.loadSprite(backgroundSlot, "/bkg/menu.png");
		loadMenuImages();
	}

	public final void reloadBoard() {
		// Reloads the images for the current mode: the 3D board image only when is3D, then the
		// matching piece set.
		int prev = switchToLoadingState();
		if (is3D) {
			loadBoardImages();
		}
		loadPieceSet(is3D);
		restoreState(prev);
	}

	// ---------------------------------------------------------------------
	// Menu item activation
	// ---------------------------------------------------------------------

	public final boolean handleMenuKey(int item) {
		// Acts on the activated item of the current menu and returns true when the runSubMenu loop
		// showing this menu should close. Main menu items 0 to 4 open the player setup menu, load
		// the saved game, open the sound menu, show help and show credits. Each item redraws the
		// main menu afterwards.
		boolean end = false;
		System.out.println((new StringBuffer()).append("currentMenuIndex = ").append(menuIndex).toString());
		if (menuIndex == 0) {
			if (item == 0) {
				loadPieceImages();
				runSubMenu(1);
				clearIconSlots();
				setMenu(0, true);
			} else if (item == 1) {
				clearSlots();
				startGame(true);
				setMenu(0, true);
			} else if (item == 2) {
				runSubMenu(2);
				setMenu(0, true);
			} else if (item == 3) {
				showTextScreen(1);
				setMenu(0, true);
			} else if (item == 4) {
				showTextScreen(0);
				setMenu(0, true);
			}
		} else if (menuIndex == 1) {
			// Any activation in menu 1 resets the option, frees the menu images and starts a new
			// game with the chosen levels and colour sets. true closes menu 1.
			selectedOption = 0;
			clearSlots();
			startGame(false);
			end = true;
			setMenu(1, false);
		} else if (menuIndex == 2) {
			// During start-up (fromMenu set), confirming the sound menu closes it and returns
			// true, so initApp opens the main menu. Later, it opens the volume menu only while
			// sound is enabled and on.
			if (fromMenu) {
				end = true;
			} else if (sound.enabled && sound.volume > 0) {
				runSubMenu(4);
				setMenu(2, true);
			}
		} else if (menuIndex == 3) {
			// Menu 3 frees its option icons and starts a new game.
			clearOptionSlots();
			startGame(false);
			setMenu(3, false);
			end = true;
		} else if (menuIndex == 5) {
			// In-game menu. Item 0 saves, first asking for confirmation through menu 6 with text
			// 29 when a save already exists. Item 1 shows help. Item 2 asks through menu 6 with
			// text 17 and returns the answer.
			if (item == 0) {
				boolean save = true;
				if (hasSave) {
					menuItemIds[6][0] = 29;
					save = runSubMenu(6);
				}
				if (save) {
					saveWithNotice();
				}
				setMenu(5, true);
			} else if (item == 1) {
				showTextScreen(1);
				setMenu(5, true);
			} else if (item == 2) {
				menuItemIds[6][0] = 17;
				end = runSubMenu(6);
				// Redraws menu 5 only if the game continues.
				setMenu(5, !end);
			}
		} else if (menuIndex == 6) {
			// The confirmation menu closes with true on activation. runSubMenu lets only the OK
			// keys activate it.
			end = true;
		}
		return end;
	}

	public final void startGame(boolean loadGame) {
		// The menu music is stopped and released for the whole match and loaded again after it.
		stopMenuMusic();
		releaseMenuMusic();
		switchToLoadingState();
		// The engine is built on the new game. Both game and searchEngine are dropped when the
		// match ends.
		game = new ChessGame();
		searchEngine = new SearchEngine(game);
		addProgress(10);
		// initGame must come before loadGame, which writes into the board that initGame sets up.
		initGame();
		if (loadGame) {
			loadGame();
			// A game saved after a computer move comes back in phase 3, with the bar full.
			moveCount = 256;
			currentMove = moveCount;
		}
		addProgress(10);
		// Blocks until the match ends.
		startMatch(loadGame);
		searchEngine = null;
		game = null;
		loadMenuMusic();
	}

	public final void startGame2D() {
		// Switches the running game to 2D. It frees board and piece sprites, loads the 2D pieces,
		// then sets is3D and resets the view. Angle 6 (180 degrees) is used when only black is
		// played by a human, and angle 0 otherwise.
		busy = true;
		clearBoardSlots();
		clearPieceSlots();
		int prev = switchToLoadingState();
		loadPieceSet(false);
		restoreState(prev);
		is3D = false;
		if (levelWhite > 0 && levelBlack == 0) {
			boardStyle = 6;
		} else {
			boardStyle = 0;
		}
		busy = false;
	}

	public final void startGame3D() {
		// Switches to 3D. It loads the board image for the current angle and the 3D piece set
		// before setting is3D, then resets the angle as startGame2D does.
		busy = true;
		clearBoardSlots();
		clearPieceSlots();
		int prev = switchToLoadingState();
		loadBoardImages();
		loadPieceSet(true);
		restoreState(prev);
		is3D = true;
		if (levelWhite > 0 && levelBlack == 0) {
			boardStyle = 6;
		} else {
			boardStyle = 0;
		}
		busy = false;
	}

	// ---------------------------------------------------------------------
	// Stream and record I/O primitives
	// ---------------------------------------------------------------------

	public final int readInt(byte[] data) {
		// Reads four bytes at readOffset as a little-endian int and advances readOffset by 4. Each
		// byte is treated as 0 to 255 by adding 256 to negative values. Example: bytes 44, 1, 0, 0
		// give 1 * 256 + 44 = 300.
		int value;
		if (data[readOffset + 3] < 0) {
			value = (data[readOffset + 3] + 256);
		} else {
			value = data[readOffset + 3];
		}
		value <<= 8;
		if (data[readOffset + 2] < 0) {
			value += (data[readOffset + 2] + 256);
		} else {
			value += data[readOffset + 2];
		}
		value <<= 8;
		if (data[readOffset + 1] < 0) {
			value += (data[readOffset + 1] + 256);
		} else {
			value += data[readOffset + 1];
		}
		value <<= 8;
		if (data[readOffset + 0] < 0) {
			value += (data[readOffset + 0] + 256);
		} else {
			value += data[readOffset + 0];
		}
		readOffset += 4;
		return value;
	}

	public final int writeByte(byte value, byte[] data, int index) {
		// Stores one byte and returns the next write index, in the same style as writeInt.
		data[index] = value;
		index++;
		return index;
	}

	public final byte readByte(byte[] data) {
		// Returns the byte at readOffset and advances the cursor by one.
		readOffset++;
		return data[readOffset - 1];
	}

	public final int writeInt(int value, byte[] data, int index) {
		// Writes value in little-endian order, lowest byte first, mirroring readInt. Returns the
		// index just past the four bytes.
		data[index] = (byte) value;
		data[index + 1] = (byte) (value >> 8);
		data[index + 2] = (byte) (value >> 16);
		data[index + 3] = (byte) (value >> 24);
		index += 4;
		return index;
	}

	public final boolean recordExists() {
		// Opens the store without creating it and reports whether it holds at least one record. A
		// failed open leaves count at 0, and the store is closed only when records were found.
		RecordStore store = null;
		int count = 0;
		try {
			store = RecordStore.openRecordStore(recordName, false);
			count = store.getNumRecords();
		} catch (Exception exception) {
		}
		if (count > 0) {
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
		}
		if (count > 0) {
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------
	// Save / restore
	// ---------------------------------------------------------------------

	public final void saveGame() {
		// Deletes any existing store first, so the fresh store holds the one new record that
		// loadGame reads back.
		try {
			if (recordExists()) {
				RecordStore.deleteRecordStore(recordName);
			}
		} catch (Exception exception) {
		}
		RecordStore store = null;
		byte[] data = new byte[saveSize];
		try {
			store = RecordStore.openRecordStore(recordName, true);
		} catch (Exception exception) {
		}
		// Layout, in this order: nine ints of settings and game state, 144 ints of the 12 by 12
		// board, two material ints, then 16 pairs of captured bytes with white's and black's
		// entries interleaved. loadGame must read in the same order.
		int pos = 0;
		pos = writeInt(selectedOption, data, pos);
		pos = writeInt(levelWhite, data, pos);
		pos = writeInt(levelBlack, data, pos);
		pos = writeInt(whiteColorSet, data, pos);
		pos = writeInt(blackColorSet, data, pos);
		pos = writeInt(sideToMove, data, pos);
		pos = writeInt(game.phase, data, pos);
		pos = writeInt(game.board.gameState, data, pos);
		pos = writeInt(game.board.halfMoveClock, data, pos);
		int i;
		for (i = 0; i < 144; i++) {
			pos = writeInt(game.board.pieces[i], data, pos);
		}
		pos = writeInt(game.board.materials[0], data, pos);
		pos = writeInt(game.board.materials[1], data, pos);
		for (i = 0; i < 16; i++) {
			pos = writeByte(capturedPieces[0][i], data, pos);
			pos = writeByte(capturedPieces[1][i], data, pos);
		}
		// addRecord stores the data and setRecord writes the same bytes again. Any failure is
		// swallowed, and saveWithNotice rechecks hasSave afterwards.
		try {
			recordId = store.addRecord(data, 0, saveSize);
			store.setRecord(recordId, data, 0, saveSize);
		} catch (Exception exception) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	public final void loadGame() {
		// Needs game and game.board to exist, which startGame arranges through initGame. Any
		// failure stops reading and keeps the values read so far.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, false);
		} catch (Exception exception) {
		}
		byte[] data = null;
		try {
			// The newest record id is one less than the next id. saveGame leaves a single record
			// in a new store.
			recordId = store.getNextRecordID() - 1;
			data = store.getRecord(recordId);
			readOffset = 0;
			selectedOption = readInt(data);
			levelWhite = readInt(data);
			levelBlack = readInt(data);
			whiteColorSet = readInt(data);
			blackColorSet = readInt(data);
			sideToMove = readInt(data);
			game.phase = readInt(data);
			game.board.gameState = readInt(data);
			game.board.halfMoveClock = readInt(data);
			for (int i = 0; i < 144; i++) {
				game.board.pieces[i] = readInt(data);
			}
			game.board.materials[0] = readInt(data);
			game.board.materials[1] = readInt(data);
			for (int i = 0; i < 16; i++) {
				capturedPieces[0][i] = readByte(data);
				capturedPieces[1][i] = readByte(data);
			}
		} catch (Exception exception) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	// ---------------------------------------------------------------------
	// Credits and text screens
	// ---------------------------------------------------------------------

	// splits a paragraph into wrappedLines, returns the number of lines
	public final int wrapText(String text, int width) {
		// Splits text into wrappedLines, each narrower than width - 6 pixels. The caller must size
		// wrappedLines to at least the text length plus one. Each pass grows a prefix one
		// character at a time until it reaches the limit, backs up to the last space and emits the
		// part before it. If the prefix has no space, the line is extended to the next space, so a
		// long word gets a line of its own. loadLines passes canvas.width - 6, so a 128 pixel
		// canvas allows lines under 116 pixels.
		int stopC = 0;
		int count = 0;
		boolean stop = false;
		while (!stop) {
			while (stopC < text.length() && spriteRenderer.stringWidth(text.substring(0, stopC)) < width - 6) {
				stopC++;
			}
			// Reached when the rest does not fit on one line. Otherwise the else branch emits the
			// rest and ends.
			if (stopC < text.length()) {
				int wrapAt = stopC;
				for (; stopC > 0 && text.charAt(stopC) != ' '; stopC--) {
				}
				// No space before the limit, so the search goes forward from the limit instead,
				// and the loop stops after this line if no space is left.
				if (stopC == 0) {
					for (stopC = wrapAt; stopC < text.length() && text.charAt(stopC) != ' '; stopC++) {
					}
					if (stopC == text.length()) {
						stop = true;
					}
				}
				// The space at stopC is dropped because the rest starts one character after it.
				wrappedLines[count++] = text.substring(0, stopC);
				if ((stopC + 1) < text.length()) {
					text = text.substring(stopC + 1, text.length());
				} else {
					text = "";
				}
				stopC = 0;
			} else {
				wrappedLines[count++] = text;
				stop = true;
			}
			if (text.length() <= 0) {
				stop = true;
			}
		}
		return count;
	}

	public final void drawTextScreen(Graphics g) {
		// Text uses font 1 + screenTier, and font 0 is restored for the soft keys.
		spriteRenderer.setFont(1 + screenTier);
		textEndY = scrollY;
		for (int i = 0; i < textLines.length; i++) {
			spriteRenderer.graphics = g;
			g.setColor(0xFFFFFF);
			// A line is drawn only between the arrow area at the top and an equal margin above the
			// bottom. textEndY ends past the last line, which is how the down arrow and scrolling
			// decide whether more text is below.
			if (textEndY >= scrollTop && textEndY < canvas.height - spriteRenderer.fontHeights[spriteRenderer.fontIndex] - scrollTop + 5) {
				spriteRenderer.drawText(textLines[i], canvas.centerX,
						textEndY, (Graphics.TOP | Graphics.HCENTER));
			}
			textEndY += spriteRenderer.fontHeights[spriteRenderer.fontIndex];
		}
		// scrollY above its start means text has scrolled off the top, so the up arrow is shown.
		// 512 is passed to drawSprite as a flag with it.
		if (scrollY < scrollTop) {
			spriteRenderer.drawSprite(arrowVSlot, canvas.centerX, 1,
					(512 | Graphics.TOP | Graphics.HCENTER));
		}
		if (textEndY > canvas.height - spriteRenderer.fontHeights[spriteRenderer.fontIndex] - scrollTop + 5) {
			spriteRenderer.drawSprite(arrowVSlot, canvas.centerX,
					(canvas.height - 1), (Graphics.BOTTOM | Graphics.HCENTER));
		}
		spriteRenderer.setFont(0);
		drawSoftKeys(g);
	}

	public final void showTextScreen(int screen) {
		// A loading bar is shown while the text is read and wrapped. restoreState then enters
		// textState rather than the earlier state, and the caller redraws its menu afterwards.
		switchToLoadingState();
		addProgress(10);
		// Screen 0 is the credits, with the MIDlet-Version property appended to paragraph 2.
		// Screen 1 is help, with nothing appended.
		if (screen == 0) {
			textLines = loadLines(loadTextFile((new StringBuffer()).append("/credits_")
					.append(languages[langIndex - 1]).append(".txt").toString(), (-1L), (-1L)), false, 2,
					getAppProperty("MIDlet-Version"));
		} else if (screen == 1) {
			textLines = loadLines(loadTextFile((new StringBuffer()).append("/help_")
					.append(languages[langIndex - 1]).append(".txt").toString(), (-1L), (-1L)), false, (-1),
					null);
		}
		restoreState(textState);
		scrollTop = (spriteRenderer.spriteHeight(arrowVSlot) + 5);
		scrollY = scrollTop;
		scrolling = true;
		// Polls every 100 ms. 5, FIRE or a cancel key closes the screen, UP scrolls back towards
		// the start, and DOWN scrolls on while text remains below.
		while (scrolling) {
			canvas.poll();
			Thread.yield();
			if (canvas.isPressed(Canvas.KEY_NUM5) || canvas.keys[Canvas.FIRE] || isCancelPressed()) {
				canvas.resetKeys();
				scrolling = false;
			} else if (canvas.keys[Canvas.UP]) {
				if (scrollY < scrollTop) {
					scrollY += scrollStep;
				}
			} else if (canvas.keys[Canvas.DOWN] && textEndY > canvas.height - spriteRenderer.fontHeights[spriteRenderer.fontIndex] - scrollTop + 5) {
				scrollY -= scrollStep;
			}
			canvas.refresh();
			canvas.delay(100);
		}
		// The lines are dropped once the screen closes.
		textLines = null;
		System.gc();
	}

	// ---------------------------------------------------------------------
	// Dialog rendering
	// ---------------------------------------------------------------------

	// promotion choice dialog
	public final void drawPromotionDialog(Graphics g) {
		// The panel is half the canvas width wide and 8 pixels taller than a piece. The four cells
		// show piece types 4, 2, 3 and 5, the same order in which PromotePieceTo maps choices 1 to
		// 4 through codes 6, 8, 10 and 12.
		int halfW = canvas.centerX >> 1;
		int halfH = (pieceHeight + 8) >> 1;
		g.setClip(0, 0, canvas.width, canvas.height);
		g.setColor(0xA79273);
		g.fillRect((canvas.centerX - halfW), (canvas.centerY - halfH), (2 * halfW),
				(2 * halfH));
		g.setColor(0x5E412C);
		g.drawRect((canvas.centerX - halfW + 2), (canvas.centerY - halfH + 2),
				(2 * (halfW - 2)), (2 * (halfH - 2)));
		int piece = 1;
		int cellWidth = ((halfW - 2) >> 1);
		for (int j = 0; j < 4; j++) {
			int x = canvas.centerX - (2 - j) * cellWidth + (cellWidth >> 1);
			if (j == 0) {
				piece = 4;
			} else if (j == 1) {
				piece = 2;
			} else if (j == 2) {
				piece = 3;
			} else if (j == 3) {
				piece = 5;
			}
			drawPieceAt(g, (promoteSide == 0), piece, x, (canvas.centerY
					+ halfH - 10));
		}
		g.setColor(0xff0000);
		// The frame for choice c starts at centerX - (3 - c) * cellWidth. With centerX 64, halfW
		// is 32 and cellWidth is 15, so choice 1 frames x 34 to 49 around the first piece, drawn
		// at x 41.
		int x = canvas.centerX - (3 - promoteChoice) * cellWidth;
		// In 3D the frame starts 6 pixels below the panel top and is pieceHeight - 2 high. In 2D
		// it starts 4 pixels down and is pieceHeight high.
		if (is3D) {
			g.drawRect(x, (canvas.centerY - halfH + 6), cellWidth, (pieceHeight - 2));
			return;
		}
		g.drawRect(x, (canvas.centerY - halfH + 4), cellWidth, pieceHeight);
	}

	public final void drawGradientBar(Graphics g, int scale, int left, int top,
			int outOfMax) {
		// Draws eight 1 pixel rows in red, with green and blue rising in steps of 63 and falling
		// back (0, 63, 126, 189, 252, 189, 126, 63). Each row is outOfMax * scale / 16 pixels long
		// inside a box 16 * scale wide, so outOfMax 256 fills the box.
		g.setClip(0, 0, canvas.width, canvas.height);
		spriteRenderer.graphics = g;
		int gWave = 0;
		int bWave = 0;
		for (int wIdx = 0; wIdx < 8; wIdx++) {
			g.setColor(255, gWave, bWave);
			g.drawLine(left, top + wIdx, left + (outOfMax * scale >> 4), top + wIdx);
			if (wIdx < 4) {
				gWave += 63;
				bWave += 63;
			} else {
				gWave -= 63;
				bWave -= 63;
			}
		}
		g.setColor(0x6F5634);
		g.drawRect(left, top, 16 * scale, 8);
	}

	public final void drawProgress(Graphics g) {
		// Progress bar 80 pixels wide at the top of the screen, filled by the share of root moves
		// searched so far.
		int left = canvas.centerX - 3 - 40;
		drawGradientBar(g, 5, left, 2, currentMove * 256 / moveCount);
	}

	// ---------------------------------------------------------------------
	// Board rendering
	// ---------------------------------------------------------------------

	public final void drawBoardScene(Graphics g) {
		// Nothing is drawn while the view rotates. During an animation only the view frame is
		// redrawn; otherwise the cursor highlights are drawn.
		if (rotating) {
			return;
		}
		boardDrawn = true;
		if (animating) {
			drawViewFrame(g);
			return;
		}
		if (boardDrawn) {
			drawSelection(g);
		}
	}

	public final void drawPieceAt(Graphics g, boolean white, int piece, int x, int y) {
		// The slot is base plus piece type. Flat 2D pieces are centred on x, y. 3D pieces, and
		// every piece in the captured panel, stand with their bottom at y + shadowOffset.
		int base = whitePieceSlot;
		if (!white) {
			base = blackPieceSlot;
		}
		spriteRenderer.graphics = g;
		if (!is3D && state != capturedState) {
			spriteRenderer.drawSprite((base + piece), x, y,
					(Graphics.HCENTER | Graphics.VCENTER));
			return;
		}
		spriteRenderer.drawSprite((base + piece), x, (y + shadowOffset),
				(Graphics.BOTTOM | Graphics.HCENTER));
	}

	// draws the pieces from back to front for the current view angle
	public final void drawSquares(Graphics g) {
		g.setClip(0, 0, canvas.width, canvas.height);
		// Display index i runs 0 to 63 and is mapped to a square by angle group. Angles 0, 1 and
		// 11 use 63 - i, 2 to 4 the transpose col * 8 + row, 5 to 7 use i itself, and 8 to 10 use
		// 63 minus the transpose. Example: at angle 3, i 1 is row 0, column 1, so square 8.
		int rotY = boardStyle * 30;
		for (int i = 0; i < 64; i++) {
			int square = 63 - i;
			if (boardStyle >= 2 && boardStyle < 5) {
				int row = i >> 3;
				int col = i - row * 8;
				square = col * 8 + row;
			} else if (boardStyle >= 5 && boardStyle < 8) {
				square = i;
			} else if (boardStyle >= 8 && boardStyle <= 10) {
				int row = i >> 3;
				square = 63 - ((i - row * 8) * 8 + row);
			}
			drawSquarePiece(g, square, rotY);
		}
	}

	public final void drawBoardBackground(Graphics g) {
		spriteRenderer.graphics = g;
		g.setClip(0, 0, canvas.width, canvas.height);
		// 3D uses one prerendered board image per angle, shifted by the per-angle offsets. 2D
		// draws 64 squares, light where column + row is even, and a 3 pixel frame.
		if (is3D) {
			int slot = boardSlot + boardImageIndex[boardStyle];
			spriteRenderer.drawSprite(
					slot,
					(canvas.centerX - boardImageOffsetX[boardStyle]),
					(canvas.centerY + boardYOffset - boardImageOffsetY[boardStyle]),
					(Graphics.HCENTER | Graphics.VCENTER)
							| boardFlipFlags[boardStyle]);
			return;
		}
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				if ((col + row) % 2 == 0) {
					g.setColor(0xB1AA9C);
				} else {
					g.setColor(90, 96, 127);
				}
				g.fillRect(
						(canvas.centerX + (col - 4) * squareSize),
						(canvas.centerY + (row - 4) * squareSize),
						squareSize, squareSize);
			}
		}
		g.setColor(0x7A5439);
		g.fillRect(canvas.centerX - (4 * squareSize) - 3,
				(canvas.centerY - (4 * squareSize) - 3), (8 * squareSize) + 6, 3);
		g.fillRect(canvas.centerX - (4 * squareSize) - 3,
				(canvas.centerY + (4 * squareSize)), (8 * squareSize) + 6, 3);
		g.fillRect(canvas.centerX - (4 * squareSize) - 3,
				(canvas.centerY - (4 * squareSize)), 3, (8 * squareSize));
		g.fillRect(canvas.centerX + (4 * squareSize),
				(canvas.centerY - (4 * squareSize)), 3, (8 * squareSize));
		g.setColor(0x5E412C);
		g.drawRect(canvas.centerX - (4 * squareSize) - 3,
				(canvas.centerY - (4 * squareSize) - 3), (8 * squareSize) + 6,
				(8 * squareSize) + 6);
		g.drawRect((canvas.centerX - (4 * squareSize)),
				(canvas.centerY - (4 * squareSize)), (8 * squareSize), (8 * squareSize));
	}

	public final void redrawBoard() {
		// Repaints the whole back buffer: background, board, pieces, then the top and bottom bands
		// 3 * border high.
		canvas.backBuffer.setClip(0, 0, canvas.width, canvas.height);
		spriteRenderer.graphics = canvas.backBuffer;
		if (is3D) {
			// vertical background gradient
			int step1 = 9088 / canvas.height;
			int step2 = 9728 / canvas.height;
			int step3 = 10240 / canvas.height;
			for (int j = 0; j < canvas.height; j++) {
				canvas.backBuffer.setColor(
						(21120 - j * step1) >> 7,
						(21248 - j * step2) >> 7,
						(14464 - j * step3) >> 7);
				canvas.backBuffer.drawLine(0, j, canvas.width,
						j);
			}
		} else {
			canvas.backBuffer.setClip(0, 0, canvas.width, canvas.height);
			canvas.backBuffer.setColor(0xA79273);
			canvas.backBuffer.fillRect(0, 0, canvas.width, canvas.height);
		}
		drawBoardBackground(canvas.backBuffer);
		drawSquares(canvas.backBuffer);
		// The bands are painted after the pieces, so they cover any piece drawn into them.
		canvas.backBuffer.setColor(0xA79273);
		canvas.backBuffer.fillRect(0, 0, canvas.width, (3 * border));
		canvas.backBuffer.fillRect(0, canvas.height - (3 * border),
				canvas.width, (3 * border));
		canvas.backBuffer.setColor(0x5E412C);
		canvas.backBuffer.drawRect(0, 0, canvas.width, (3 * border + 1));
		canvas.backBuffer.drawRect(0, canvas.height - 3 * border - 1,
				canvas.width, (3 * border + 1));
	}

	public final void drawSelection(Graphics g) {
		// -1 means no human cursor, which resetCursor sets when both players are computers. While
		// the source is being chosen it is green. Once chosen it turns red and the target is
		// green.
		if (cursorFrom == -1) {
			return;
		}
		int fromColor = 0xff00;
		if (!cursorOnFrom) {
			drawHighlight(g, cursorTo, 0xff00);
			fromColor = 0xff0000;
		}
		drawHighlight(g, cursorFrom, fromColor);
	}

	public final void drawHighlight(Graphics g, int i, int color) {
		int r, c;
		g.setClip(0, 0, canvas.width, canvas.height);
		g.setColor(color);
		// In 3D the four corners of square i are rotated and projected at ground height, and an
		// ellipse fills their bounding box. The pieces on and in front of the square are then
		// redrawn inside a clip reaching pieceHeight above it, so they cover the highlight.
		if (is3D) {
			r = (63 - i) >> 3;
			c = 63 - i - r * 8;
			int rotY = boardStyle * 30;
			pointIn[0] = (c - 4) * unitScale;
			pointIn[1] = 0;
			pointIn[2] = (r - 4) * unitScale;
			rotatePoint(rotY);
			projectPoint();
			int x1 = pointOut[0];
			int y1 = pointOut[1];
			pointIn[0] = (c - 4) * unitScale;
			pointIn[1] = 0;
			pointIn[2] = (r - 3) * unitScale;
			rotatePoint(rotY);
			projectPoint();
			int x2 = pointOut[0];
			int y2 = pointOut[1];
			pointIn[0] = (c - 3) * unitScale;
			pointIn[1] = 0;
			pointIn[2] = (r - 3) * unitScale;
			rotatePoint(rotY);
			projectPoint();
			int x3 = pointOut[0];
			int y3 = pointOut[1];
			pointIn[0] = (c - 3) * unitScale;
			pointIn[1] = 0;
			pointIn[2] = (r - 4) * unitScale;
			rotatePoint(rotY);
			projectPoint();
			int x4 = pointOut[0];
			int y4 = pointOut[1];
			int minX = Math.min(Math.min(Math.min(x1, x2), x3), x4);
			int minY = Math.min(Math.min(Math.min(y1, y2), y3), y4);
			int maxX = Math.max(Math.max(Math.max(x1, x2), x3), x4);
			int maxY = Math.max(Math.max(Math.max(y1, y2), y3), y4);
			g.fillArc(minX + 1, minY + 1, maxX - minX,
					maxY - minY, 0, 360);
			int top = minY - pieceHeight;
			g.setClip(minX, top, maxX - minX, maxY + 1 - top);
			redrawPiecesInFront(g, i, 2);
			return;
		}
		// In 2D, angle 0 flips the index and any other angle uses it directly. The 2D switch sets
		// the angle to 0 or 6.
		if (boardStyle == 0) {
			r = (63 - i) >> 3;
			c = 63 - i - r * 8;
		} else {
			r = i >> 3;
			c = i - r * 8;
		}
		// A filled circle one square in size is drawn under the piece, and the piece is then
		// redrawn on top.
		g.fillArc(canvas.centerX + (3 - c) * squareSize,
				canvas.centerY - (4 - r) * squareSize, squareSize, squareSize, 0, 360);
		drawSquarePiece(g, i, 0);
	}

	// redraws the pieces in front of a square so that they cover its highlight
	public final void redrawPiecesInFront(Graphics g, int index, int reach) {
		// Redraws up to reach squares toward the viewer in both directions, using directionOffsets
		// for the current angle. Squares off the board are skipped.
		int r = index >> 3;
		int c = index - r * 8;
		int rotY = boardStyle * 30;
		int rowStep = directionOffsets[boardStyle][0];
		int colStep = directionOffsets[boardStyle][1];
		// Covers (reach + 1) squared squares, including the square itself; reach 2 gives 9.
		for (int i = 0; i <= reach; i++) {
			for (int j = 0; j <= reach; j++) {
				int row = r + rowStep * i;
				int col = c + colStep * j;
				if (row >= 0 && row < 8 && col >= 0 && col < 8) {
					drawSquarePiece(g, 8 * row + col, rotY);
				}
			}
		}
	}

	// maps a board code to piece type and side
	public final void decodePiece(int code, int[] info) {
		// Even codes belong to side 0 and odd codes to side 1, so info[1] is the code minus the
		// pair's even value. Types run 1 to 6. The pairs 106/107 and 114/115 give types 4 and 6,
		// like 6/7 and 14/15. Any other code leaves info unchanged.
		if (code == 2 || code == 3) {
			info[0] = 1;
			info[1] = code - 2;
		} else if (code == 6 || code == 7) {
			info[0] = 4;
			info[1] = code - 6;
		} else if (code == 8 || code == 9) {
			info[0] = 2;
			info[1] = code - 8;
		} else if (code == 10 || code == 11) {
			info[0] = 3;
			info[1] = code - 10;
		} else if (code == 12 || code == 13) {
			info[0] = 5;
			info[1] = code - 12;
		} else if (code == 14 || code == 15) {
			info[0] = 6;
			info[1] = code - 14;
		} else if (code == 106 || code == 107) {
			info[0] = 4;
			info[1] = code - 106;
		} else if (code == 114 || code == 115) {
			info[0] = 6;
			info[1] = code - 114;
		}
	}

	public final void decodeSquareInfo(int index, int[] info, boolean saved) {
		// Starts from type 0 and side -1, so an empty or unknown code decodes to no piece. saved
		// reads the copy that startMatch takes at the start of each pass, before any move made in
		// that pass.
		info[0] = 0;
		info[1] = -1;
		int code = game.board.pieces[index];
		if (saved) {
			code = game.board.savedPieces[index];
		}
		decodePiece(code, info);
	}

	public final void drawSquarePiece(Graphics g, int i, int rotY) {
		// i is a 0 to 63 display square. game.squareIndex turns it into an index into the 144-cell
		// board, where -1 marks an empty square.
		int index = game.squareIndex(i);
		if (game.board.pieces[index] == -1) {
			return;
		}
		decodeSquareInfo(index, pieceInfo, false);
		int r, c;
		if (is3D) {
			// 3D centre of the square in world units: x = -2400 + (2c + 1) * 300, and z likewise
			// from the row. So i 63 (row 0, column 0) sits at -2100, -2100 before rotation.
			r = (63 - i) >> 3;
			pointIn[0] = -4 * unitScale + (2 * (63 - i - r * 8) + 1) * halfUnit;
			pointIn[1] = 0;
			pointIn[2] = -4 * unitScale + (2 * r + 1) * halfUnit;
			rotatePoint(rotY);
			projectPoint();
			drawPieceAt(g, (pieceInfo[1] == 0), pieceInfo[0],
					pointOut[0], pointOut[1]);
			return;
		}
		if (boardStyle == 0) {
			r = (63 - i) >> 3;
			c = 63 - i - r * 8;
		} else {
			r = i >> 3;
			c = i - r * 8;
		}
		// 2D centre: column 0 is at the right edge and row 0 at the top, so c 0 and r 0 give x =
		// centerX + 48 - 6 and y = centerY - 48 + 6.
		int x = canvas.centerX + 4 * squareSize - (2 * c + 1) * halfSquare;
		int y = canvas.centerY - 4 * squareSize + (2 * r + 1) * halfSquare;
		drawPieceAt(g, (pieceInfo[1] == 0), pieceInfo[0], x, y);
	}

	public final void rotatePoint(int angle) {
		// Rotates pointIn about the vertical axis by 360 - angle using the canvas tables, dividing
		// the products by 128 with shiftSigned; y is left unchanged. Angle 0 reads table entry
		// 360, so the tables must cover 0 to 360.
		angle = 360 - angle;
		int x = shiftSigned(canvas.cosTable[angle] * pointIn[0] - canvas.sinTable[angle]
				* pointIn[2], 7);
		int y = pointIn[1];
		int z = shiftSigned(canvas.sinTable[angle] * pointIn[0] + canvas.cosTable[angle]
				* pointIn[2], 7);
		pointIn[0] = x;
		pointIn[1] = y;
		pointIn[2] = z;
	}

	public final void setCamera() {
		// Fixed camera for every match. 96 squared plus 84 squared is 16272, close to 128 squared,
		// so sinA and cosA act as a sine and a cosine scaled by 128.
		camX = 0;
		camY = 22660;
		camZ = 25962;
		sinA = 96;
		cosA = 84;
		focal = -612;
	}

	public final void projectPoint() {
		// x is scaled by 128 to match y1 and z1, which carry that factor from sinA and cosA.
		// Worked example: the board centre gives y1 = 96 * 22660 - 84 * 25962 = -5448 and depth =
		// 4395792. It lands at centerX, centerY - 6, because 612 * 5448 / 4395792 truncates to 0.
		int x = 128 * (pointIn[0] + camX);
		int y1 = sinA * (pointIn[1] + camY) - cosA * (pointIn[2] + camZ);
		int z1 = cosA * (pointIn[1] + camY) + sinA * (pointIn[2] + camZ);
		int depth = 2 * (cosA * camY + sinA * camZ) - z1;
		pointOut[0] = canvas.centerX + focal * x / depth;
		pointOut[1] = canvas.centerY + boardYOffset + focal * y1 / depth;
	}

	public final void resetCursor() {
		// The cursor starts on square 0 when white is human, on 63 when only black is human, and
		// stays -1 when both are computers.
		cursorFrom = -1;
		if (levelWhite == 0) {
			cursorFrom = 0;
		} else if (levelBlack == 0) {
			cursorFrom = 63;
		}
		cursorTo = -1;
		cursorOnFrom = true;
		animating = false;
	}

	public final void moveCursorUp() {
		int t = cursorFrom;
		if (!cursorOnFrom) {
			t = cursorTo;
		}
		// Moves the cursor in the board direction that appears as up for the current angle group,
		// and leaves it in place at the board edge. Example: at angle 0, up adds 8 unless the
		// cursor is on the last row.
		if (boardStyle == 0 || boardStyle == 1 || boardStyle == 11) {
			if (t / 8 < 7) {
				t += 8;
			}
		} else if (boardStyle == 2 || boardStyle == 3 || boardStyle == 4) {
			if (t % 8 > 0) {
				--t;
			}
		} else if (boardStyle == 5 || boardStyle == 6 || boardStyle == 7) {
			if (t / 8 > 0) {
				t -= 8;
			}
		} else if (boardStyle == 8 || boardStyle == 9 || boardStyle == 10) {
			if (t % 8 < 7) {
				++t;
			}
		}
		if (cursorOnFrom) {
			cursorFrom = t;
		} else {
			cursorTo = t;
		}
	}

	public final void moveCursorDown() {
		int t = cursorFrom;
		if (!cursorOnFrom) {
			t = cursorTo;
		}
		// Opposite of moveCursorUp for each angle group, with the matching edge checks.
		if (boardStyle == 0 || boardStyle == 1 || boardStyle == 11) {
			if (t / 8 > 0) {
				t -= 8;
			}
		} else if (boardStyle == 2 || boardStyle == 3 || boardStyle == 4) {
			if (t % 8 < 7) {
				++t;
			}
		} else if (boardStyle == 5 || boardStyle == 6 || boardStyle == 7) {
			if (t / 8 < 7) {
				t += 8;
			}
		} else if (boardStyle == 8 || boardStyle == 9 || boardStyle == 10) {
			if (t % 8 > 0) {
				--t;
			}
		}
		if (cursorOnFrom) {
			cursorFrom = t;
		} else {
			cursorTo = t;
		}
	}

	public final void moveCursorLeft() {
		int t = cursorFrom;
		if (!cursorOnFrom) {
			t = cursorTo;
		}
		// Moves along the other board axis from up and down, again chosen by angle group so the
		// key follows the screen direction, and stops at the edge.
		if (boardStyle == 0 || boardStyle == 1 || boardStyle == 11) {
			if (t % 8 > 0) {
				--t;
			}
		} else if (boardStyle == 2 || boardStyle == 3 || boardStyle == 4) {
			if (t / 8 > 0) {
				t -= 8;
			}
		} else if (boardStyle == 5 || boardStyle == 6 || boardStyle == 7) {
			if (t % 8 < 7) {
				++t;
			}
		} else if (boardStyle == 8 || boardStyle == 9 || boardStyle == 10) {
			if (t / 8 < 7) {
				t += 8;
			}
		}
		if (cursorOnFrom) {
			cursorFrom = t;
		} else {
			cursorTo = t;
		}
	}

	public final void moveCursorRight() {
		int t = cursorFrom;
		if (!cursorOnFrom) {
			t = cursorTo;
		}
		// Opposite of moveCursorLeft for each angle group, with the matching edge checks.
		if (boardStyle == 0 || boardStyle == 1 || boardStyle == 11) {
			if (t % 8 < 7) {
				++t;
			}
		} else if (boardStyle == 2 || boardStyle == 3 || boardStyle == 4) {
			if (t / 8 < 7) {
				t += 8;
			}
		} else if (boardStyle == 5 || boardStyle == 6 || boardStyle == 7) {
			if (t % 8 > 0) {
				--t;
			}
		} else if (boardStyle == 8 || boardStyle == 9 || boardStyle == 10) {
			if (t / 8 > 0) {
				t -= 8;
			}
		}
		if (cursorOnFrom) {
			cursorFrom = t;
		} else {
			cursorTo = t;
		}
	}

	// lets the player pick the promotion piece, returns its board code
	public int PromotePieceTo() {
		// Blocks until FIRE, moving promoteChoice between 1 and 4 with LEFT and RIGHT. Code 2
		// marks a piece not yet chosen, because the result is always 6, 8, 10 or 12 plus the side.
		int piece = 2;
		promoteChoice = 1;
		promoteSide = sideToMove;
		while (piece == 2) {
			if (canvas.keys[Canvas.LEFT]) {
				canvas.keys[Canvas.LEFT] = false;
				promoteChoice--;
			} else if (canvas.keys[Canvas.RIGHT]) {
				canvas.keys[Canvas.RIGHT] = false;
				promoteChoice++;
			}
			if (promoteChoice < 1) {
				promoteChoice = 1;
			}
			if (promoteChoice > 4) {
				promoteChoice = 4;
			}
			if (canvas.keys[Canvas.FIRE]) {
				canvas.keys[Canvas.FIRE] = false;
				if (promoteChoice == 1) {
					piece = 6 + sideToMove;
				}
				if (promoteChoice == 2) {
					piece = 8 + sideToMove;
				}
				if (promoteChoice == 3) {
					piece = 10 + sideToMove;
				}
				if (promoteChoice == 4) {
					piece = 12 + sideToMove;
				}
			}
			canvas.refresh();
			canvas.delay(100);
		}
		return piece;
	}

	// ---------------------------------------------------------------------
	// Input and event handling during a game
	// ---------------------------------------------------------------------

	public final void handleKeys() {
		// Handles one game key per call. 1 and 3 turn the 3D view by 30 degrees, 7 shows the
		// captured pieces, 9 switches between 2D and 3D, and a cancel key opens the in-game menu.
		if (canvas.isPressed(Canvas.KEY_NUM1)) {
			canvas.consume(Canvas.KEY_NUM1);
			if (is3D) {
				// Adding 11 modulo 12 steps back one angle without going negative, so 0 becomes
				// 11.
				boardStyle = (boardStyle + 11) % 12;
				// While rotating is set, drawGameOverlay shows only the notice and drawBoardScene
				// draws nothing, because the board images are being swapped.
				rotating = true;
				canvas.refresh();
				clearBoardSlots();
				loadBoardImages();
				redrawBoard();
				rotating = false;
			}
		} else if (canvas.isPressed(Canvas.KEY_NUM3)) {
			canvas.consume(Canvas.KEY_NUM3);
			if (is3D) {
				boardStyle = (boardStyle + 1) % 12;
				rotating = true;
				canvas.refresh();
				clearBoardSlots();
				loadBoardImages();
				redrawBoard();
				rotating = false;
			}
		} else if (canvas.isPressed(Canvas.KEY_NUM7)) {
			canvas.resetKeys();
			showCapturedPieces();
		} else if (canvas.isPressed(Canvas.KEY_NUM9)) {
			canvas.resetKeys();
			if (is3D) {
				startGame2D();
			} else {
				startGame3D();
			}
			redrawBoard();
			canvas.refresh();
		} else if (isCancelPressed()) {
			consumeCancelKeys();
			// OR-assigning keeps gameOver true once a quit has been confirmed.
			gameOver |= runGameMenu();
		}
	}

	// saves the game while showing a notice
	public final void saveWithNotice() {
		// The notice stays up for at least 2.5 s counted from before the save, so time spent
		// saving shortens the wait that follows.
		long start = System.currentTimeMillis();
		showingMessage = true;
		spriteRenderer.graphics = canvas.backBuffer;
		dialogWidth = (spriteRenderer.stringWidth(strings[28]) + 2 * border);
		dialogWidth = Math.max(dialogWidth, minDialogWidth);
		dialogHeight = (spriteRenderer.fontHeights[0] * 4);
		drawListPanel(canvas.backBuffer, canvas.centerY);
		canvas.backBuffer.setColor(0xffffff);
		spriteRenderer.drawText(strings[28], canvas.centerX,
				canvas.centerY, (Graphics.HCENTER | Graphics.VCENTER));
		canvas.refresh();
		saveGame();
		// hasSave is refreshed from the store, so it is false if no record remains after saveGame.
		hasSave = recordExists();
		while ((System.currentTimeMillis() - start) < 2500) {
			canvas.delay(100);
		}
		clearScreen(canvas.backBuffer);
		drawMenu(canvas.backBuffer);
		showingMessage = false;
		canvas.refresh();
	}

	// shows the captured pieces until a key is pressed
	public final void showCapturedPieces() {
		// Hides the hint and switches to capturedState, so pieces are bottom-anchored even in 2D.
		// It draws a black shadow offset by 4 pixels, the panel, a cornice bar across the middle
		// and both sides' captured pieces, then waits for a key and redraws the board.
		messageStart = 0;
		int savedState = state;
		state = capturedState;
		dialogWidth = 8 * (pieceWidth + 1);
		dialogHeight = 4 * (pieceHeight + 1) + border;
		canvas.backBuffer.setColor(0);
		canvas.backBuffer.setClip(0, 0, canvas.width, canvas.height);
		canvas.backBuffer.fillRect((canvas.centerX - (dialogWidth >> 1) - border + 4),
				(canvas.centerY - (dialogHeight >> 1) - border + 4),
				dialogWidth + 2 * border, dialogHeight + 2 * border);
		drawListPanel(canvas.backBuffer, canvas.centerY);
		drawCorniceBar(canvas.backBuffer, dialogWidth, (canvas.centerY - (border >> 1)),
				true, true);
		drawCaptured(canvas.backBuffer);
		String prev = game.statusText;
		game.statusText = game.messages[15];
		canvas.refresh();
		canvas.waitForKey();
		game.statusText = prev;
		state = savedState;
		redrawBoard();
		canvas.refresh();
	}

	public final void drawCorniceBar(Graphics g, int width, int y, boolean top,
			boolean bottom) {
		// Example: width 100 with tileShift 4 gives tiles 6, and x starts 50 pixels left of the
		// centre.
		int tiles = width >> tileShift;
		int x = canvas.centerX - (width >> 1);
		g.setClip(x, 0, width, canvas.height);
		// tiles + 1 tiles cover the bar width. The last tile is trimmed by the clip.
		for (int i = 0; i <= tiles; i++) {
			spriteRenderer.drawTiled(corniceSlot, 1, x + i * tileWidth, y,
					(Graphics.TOP | Graphics.LEFT));
		}
		g.setClip(0, 0, canvas.width, canvas.height);
		g.setColor(0x333333);
		if (top) {
			g.drawLine(x, y, x + width, y);
		}
		if (bottom) {
			g.drawLine(x, y + border, x + width, y + border);
		}
	}

	public final void drawListPanel(Graphics g, int centerY) {
		// Draws two outlines centred on centerX and the given y: the outer one border pixels
		// outside the panel and the inner one on its edge. It uses dialogWidth and dialogHeight as
		// the caller left them.
		int x = canvas.centerX - (dialogWidth >> 1);
		int y = centerY - (dialogHeight >> 1);
		spriteRenderer.graphics = g;
		g.setClip(x, y, dialogWidth, dialogHeight);
		g.setClip(0, 0, canvas.width, canvas.height);
		g.setColor(0x333333);
		g.drawRect(x - border, y - border,
				dialogWidth + 2 * border - 1, dialogHeight + 2
						* border - 1);
		g.drawRect(x, y, dialogWidth - 1, dialogHeight - 1);
	}

	public final void drawCaptured(Graphics g) {
		spriteRenderer.graphics = g;
		// An 8 by 4 grid. Rows 0 and 1 show white's 16 entries and rows 2 and 3 black's; zero
		// entries leave their cells empty. White's rows are lifted by 2 * shadowOffset + 2 pixels
		// and black's by shadowOffset.
		int cellWidth = dialogWidth >> 3;
		int cellHeight = (dialogHeight >> 2) - 1;
		int whiteSlot = 0;
		int blackSlot = 0;
		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < 8; i++) {
				int x = canvas.centerX + (i - 4) * cellWidth
						+ (cellWidth >> 1);
				if (j < 2) {
					int y = canvas.centerY + (j - 1) * cellHeight
							- 2 * shadowOffset - 2;
					if (capturedPieces[0][whiteSlot] > 0) {
						drawPieceAt(g, true, capturedPieces[0][whiteSlot], x, y);
					}
					whiteSlot++;
				} else {
					int y = canvas.centerY + (j - 1) * cellHeight - shadowOffset;
					if (capturedPieces[1][blackSlot] > 0) {
						drawPieceAt(g, false, capturedPieces[1][blackSlot], x,
								y);
					}
					blackSlot++;
				}
			}
		}
	}

	// ---------------------------------------------------------------------
	// Menu frame and panel rendering
	// ---------------------------------------------------------------------

	public final void drawOptionsMenu(Graphics g) {
		// Option picker: a panel half the canvas width plus room for two arrows, the icon for
		// selectedOption in a frame, strings[19] as the title and strings[20 + selectedOption]
		// beneath it. So strings 20 to 23 must exist for optionCount 4.
		spriteRenderer.graphics = g;
		spriteRenderer.setFont(0);
		int arrowSpace = 2 * spriteRenderer.spriteWidth(arrowSlot) + 8;
		dialogWidth = (canvas.centerX + arrowSpace);
		dialogHeight = (canvas.centerX + 2 * border + spriteRenderer.fontHeights[0] + 4);
		int panelY = menuItemY[3][0] + border + (spriteRenderer.fontHeights[0] >> 1) + 2;
		drawListPanel(g, panelY);
		spriteRenderer.drawSprite((menuIconSlot + selectedOption),
				canvas.centerX, (panelY - border),
				(Graphics.HCENTER | Graphics.VCENTER));
		g.setClip(0, 0, canvas.width, canvas.height);
		g.setColor(0x333333);
		g.drawRect((canvas.centerX - (dialogWidth - arrowSpace >> 1)),
				(panelY - border - (canvas.centerX >> 1)),
				(dialogWidth - arrowSpace), (canvas.centerX));
		g.setColor(0xffffff);
		spriteRenderer.drawText(strings[19], canvas.centerX,
				(panelY - (canvas.centerX >> 1)) >> 1,
				(Graphics.BOTTOM | Graphics.HCENTER));
		spriteRenderer.drawText(strings[20 + selectedOption], canvas.centerX,
				(panelY + (canvas.centerX >> 1) + 2),
				(Graphics.TOP | Graphics.HCENTER));
	}

	public final void drawLevelMenu(Graphics g) {
		// Player settings screen. It repaints the background, writes strings[9] with 1 and 2
		// beside items 0 and 3, and draws one panel around items 1 and 2 and another around items
		// 4 and 5. The panel width fits the level label built from strings[11] and strings[13],
		// plus two arrows.
		spriteRenderer.graphics = g;
		spriteRenderer.setFont(0);
		String label = (new StringBuffer()).append(strings[11]).append(": ").append(strings[13]).toString();
		dialogWidth = (spriteRenderer.stringWidth(label) + 2 * spriteRenderer.spriteWidth(arrowSlot) + 2);
		dialogHeight = itemSpacing + cellSize + Math.max(spriteRenderer.spriteHeight(colorSetSlot), cellSize) + 4;
		canvas.backBuffer.setClip(0, 0, canvas.width, canvas.height);
		canvas.backBuffer.setColor(0xA79273);
		canvas.backBuffer.fillRect(0, 0, canvas.width, canvas.height);
		g.setColor(0xffffff);
		spriteRenderer.drawText((new StringBuffer()).append(strings[9])
				.append(" 1").toString(), 4, menuItemY[1][0], (Graphics.TOP | Graphics.LEFT));
		drawListPanel(g, (menuItemY[1][1] + menuItemY[1][2] + cellSize) >> 1);
		g.setColor(0xffffff);
		spriteRenderer.drawText((new StringBuffer()).append(strings[9])
				.append(" 2").toString(), 4, menuItemY[1][3], (Graphics.TOP | Graphics.LEFT));
		drawListPanel(g, (menuItemY[1][4] + menuItemY[1][5] + cellSize) >> 1);
	}

	public final void drawLogo(Graphics g) {
		spriteRenderer.graphics = g;
		g.setClip(0, 0, canvas.width, canvas.height);
		spriteRenderer.drawSprite(menuLogoSlot, canvas.centerX, 2,
				(Graphics.TOP | Graphics.HCENTER));
	}

	public final void drawMenu(Graphics g) {
		// Items with a string id are drawn as centred panels, and -1 items are drawn by
		// drawMenuItemAt. Menu 6 adds a question mark to its text, and menus 0 and 5 show the logo
		// on larger screens.
		String txt;
		if (screenTier > 0
				&& (menuIndex == 0 || menuIndex == 5)) {
			drawLogo(g);
		}
		if (menuIndex == 1) {
			drawLevelMenu(g);
		} else if (menuIndex == 3) {
			drawOptionsMenu(g);
		}
		for (int i = 0; i < menuItemCounts[menuIndex]; ++i) {
			if (menuItemIds[menuIndex][i] > (-1)) {
				txt = strings[menuItemIds[menuIndex][i]];
				if (menuIndex == 6) {
					txt = (new StringBuffer()).append(txt).append("?").toString();
				}
				drawTextCentered(g, txt, canvas.centerX, menuItemY[menuIndex][i],
						(i == cursorPos[menuIndex]));
			} else {
				drawMenuItemAt(g, menuIndex, i);
			}
		}
		drawSoftKeys(g);
	}

	public final void drawMenuSelection(Graphics g) {
		// Draws the animated icons beside the selected item unless a notice is showing. Among -1
		// items, only menu 1's value rows get icons, sized for the level label; items 0 and 3
		// there are labels.
		if (showingMessage) {
			return;
		}
		if (menuItemIds[menuIndex][cursorPos[menuIndex]] == -1) {
			if (menuIndex == 1 && cursorPos[1] != 0 && cursorPos[1] != 3) {
				drawSelectionIcons(g, (new StringBuffer()).append(strings[11]).append(": ").append(strings[13]).toString(),
						menuItemY[1][cursorPos[1]]);
			}
			return;
		}
		drawSelectionIcons(g, strings[menuItemIds[menuIndex][cursorPos[menuIndex]]],
				menuItemY[menuIndex][cursorPos[menuIndex]]);
	}

	// ---------------------------------------------------------------------
	// In-game UI overlays
	// ---------------------------------------------------------------------

	public final void drawMenuHint(Graphics g) {
		long ms = System.currentTimeMillis();
		// The hint shows for 2.5 s after messageStart.
		if ((ms - messageStart) > 2500) {
			return;
		}
		g.setColor(0xffffff);
		spriteRenderer.drawText(strings[32], (canvas.width - 1),
				(canvas.height - 3), (Graphics.BASELINE | Graphics.RIGHT));
	}

	public final void drawSoftKeys(Graphics g) {
		// Soft key labels are string indices: left 5 and right 7 by default, with other indices
		// for menus 0, 2 and 3. The left label is hidden on text screens and in the volume menu.
		// It is also hidden on the music row of the sound menu opened from the main menu while
		// sound is off, since activating that row then does nothing.
		boolean showLeft = true;
		if (state == menuState) {
			if (menuIndex == 2 && cursorPos[2] == 1
					&& !fromMenu && (!sound.enabled || sound.volume == 0) || menuIndex == 4) {
				showLeft = false;
			}
		} else if (state == textState) {
			showLeft = false;
		}
		if (showLeft) {
			int left = 5;
			if (state == menuState && menuIndex == 3) {
				left = 8;
			} else if (state == menuState && menuIndex == 2
					&& fromMenu) {
				left = 8;
			} else if (state == menuState && menuIndex == 2
					&& !fromMenu) {
				left = 27;
			}
			g.setColor(0xffffff);
			spriteRenderer.drawText(strings[left], 2, (canvas.height - 3),
					(Graphics.BASELINE | Graphics.LEFT));
		}
		int right = 7;
		if (state == menuState && menuIndex == 0) {
			right = 6;
		} else if (state == menuState && menuIndex == 2
				&& fromMenu) {
			right = 6;
		} else if (state == menuState && menuIndex == 2
				&& !fromMenu) {
			right = 5;
		}
		g.setColor(0xffffff);
		spriteRenderer.drawText(strings[right], (canvas.width - 1),
				(canvas.height - 3), (Graphics.BASELINE | Graphics.RIGHT));
	}

	// ---------------------------------------------------------------------
	// View frame and coordinate helpers
	// ---------------------------------------------------------------------

	public final void drawViewFrame(Graphics g) {
		// In 3D, redraws the pieces near the point viewX, viewY, viewZ inside a clip one piece
		// high above its projection. In 2D it only resets the clip.
		if (is3D) {
			pointIn[0] = viewX;
			pointIn[1] = 0;
			pointIn[2] = viewZ;
			rotatePoint(boardStyle * 30);
			projectPoint();
			g.setClip(0, 0, canvas.width, canvas.height);
			pointIn[0] = viewX;
			pointIn[1] = viewY;
			pointIn[2] = viewZ;
			rotatePoint(boardStyle * 30);
			projectPoint();
			int top = pointOut[1] - pieceHeight;
			int bottom = pointOut[1] + (pieceHeight >> 1);
			g.setClip(pointOut[0] - (pieceHeight >> 1), top, pieceHeight, bottom - top);
			redrawPiecesInFront(g, squareAt(viewX, viewZ), 2);
			return;
		}
		g.setClip(0, 0, canvas.width, canvas.height);
	}

	// square under a point of the 3D board plane
	public final byte squareAt(int x, int z) {
		// Example: x 900 and z 300 give 900 / 600 + 4 = 5 and 300 / 600 + 4 = 4, so the square is
		// 63 - (4 * 8 + 5) = 26. The division truncates toward zero.
		return (byte) (63 - ((z / unitScale + 4) * 8 + (x / unitScale + 4)));
	}

	public final int handleSquareTap() {
		// The first FIRE picks the source and the second picks the target. Returns 0 when a source
		// was accepted, 1 when a move was made, and -1 when either step was rejected, after
		// showing message 13 or 14 for 2 s.
		if (cursorOnFrom) {
			game.phase = 0;
			if (game.selectSquare(game.squareIndex(cursorFrom))) {
				cursorOnFrom = false;
				// The target cursor starts on the source square.
				cursorTo = cursorFrom;
				return 0;
			}
			showMessage(game.messages[13]);
		} else {
			if (game.selectSquare(game.squareIndex(cursorTo))) {
				redrawBoard();
				byte capturedPiece = 0;
				byte capturedSide = 0;
				decodeSquareInfo(game.squareIndex(cursorTo), pieceInfo,
						true);
				// A piece on the target in the saved (pre-move) board that belongs to the side
				// given by otherSide[sideToMove] is recorded as captured.
				if (pieceInfo[1] == game.otherSide[sideToMove]) {
					capturedPiece = (byte) pieceInfo[0];
					capturedSide = (byte) pieceInfo[1];
				}
				if (capturedPiece > 0) {
					addCaptured(capturedPiece, capturedSide);
				}
				formatMove(cursorFrom, cursorTo);
				// Only the first 30 half moves are recorded. Each entry packs from << 8 | to, the
				// layout that lookupBookIndex unpacks.
				if (game.board.halfMoveClock < 30) {
					game.moveHistory[game.board.halfMoveClock] = (short) ((cursorFrom << 8) | cursorTo);
				}
				// After a move, the next source cursor starts on the destination.
				cursorOnFrom = true;
				cursorFrom = cursorTo;
				cursorTo = -1;
				return 1;
			}
			showMessage(game.messages[14]);
			cursorOnFrom = true;
			cursorFrom = cursorTo;
			cursorTo = -1;
		}
		return -1;
	}

	public final void showMessage(String msg) {
		// Shows msg in place of the status line for 2 s with the menu hint hidden, then restores
		// the previous text.
		messageStart = 0;
		String prev = game.statusText;
		game.statusText = msg;
		canvas.refresh();
		canvas.pause(2000);
		game.statusText = prev;
		canvas.refresh();
	}

	// ---------------------------------------------------------------------
	// Game input, search and match flow
	// ---------------------------------------------------------------------

	public final int handleGameInput() {
		// Handles one key per call. The OK keys are swallowed, the arrows move the cursor, and
		// only FIRE acts on a square, returning handleSquareTap's result; every other case returns
		// -1.
		int result = -1;
		if (isOkPressed()) {
			consumeOkKeys();
		} else if (canvas.keys[Canvas.LEFT]) {
			canvas.keys[Canvas.LEFT] = false;
			moveCursorLeft();
		} else if (canvas.keys[Canvas.RIGHT]) {
			canvas.keys[Canvas.RIGHT] = false;
			moveCursorRight();
		} else if (canvas.keys[Canvas.UP]) {
			canvas.keys[Canvas.UP] = false;
			moveCursorUp();
		} else if (canvas.keys[Canvas.DOWN]) {
			canvas.keys[Canvas.DOWN] = false;
			moveCursorDown();
		} else if (canvas.keys[Canvas.FIRE]) {
			canvas.keys[Canvas.FIRE] = false;
			result = handleSquareTap();
		}
		return result;
	}

	// writes the move in coordinate notation to the status line
	public final void formatMove(int i, int j) {
		// A square becomes a two-digit number: column + 1, then row + 1.
		int fromRow = i / 8;
		int from = 10 * (i - 8 * fromRow + 1) + (fromRow + 1);
		int toRow = j / 8;
		int to = 10 * (j - 8 * toRow + 1) + (toRow + 1);
		String fromText = String.valueOf(from);
		String toText = String.valueOf(to);
		String both = (new StringBuffer()).append(fromText).append(toText).toString();
		char[] chars = new char[8];
		// Adding 48 to the column digit turns '1'..'8' into 'a'..'h'. So squares 12 and 28 give
		// "52" and "54", which are shown as "e2.e4". chars[4] and later entries are never read.
		chars[0] = (char) (both.charAt(0) + 48);
		chars[1] = both.charAt(1);
		chars[2] = (char) (both.charAt(2) + 48);
		chars[3] = both.charAt(3);
		chars[4] = '\0';
		game.statusText = (new StringBuffer()).append(chars[0]).append(
				chars[1]).append(".").append(chars[2]).append(chars[3]).toString();
	}

	// converts a packed from/to book move into the engine's move index
	public final int lookupBookIndex(int bookMove) {
		// Unpacks from << 8 | to and converts each 0 to 63 square to a 12 by 12 index with two
		// border cells on each side, combined as from + to * 144. Four particular packed values
		// get an extra 720 * 144 or 1008 * 144 added.
		int from = bookMove >> 8;
		int fromRow = from >> 3;
		int fromCol = from - (fromRow << 3);
		int toRow = (bookMove - (from << 8)) >> 3;
		int toCol = bookMove - (from << 8) - (toRow << 3);
		// Worked example: bookMove = 12 * 256 + 28 = 3100. From-square 12 becomes 3 * 12 + 6 =
		// 42, to-square 28 becomes 5 * 12 + 6 = 66, and n = 42 + 66 * 144 = 9546.
		int n = (fromRow + 2) * 12 + fromCol + 2 + ((toRow + 2) * 12 + toCol + 2) * 144;
		if ((bookMove == 15422) | (bookMove == 1030)) {
			n += 720 * 144;
		}
		if ((bookMove == 15418) | (bookMove == 1026)) {
			n += 1008 * 144;
		}
		return n;
	}

	/**
	 * Returns 2^(5 - level) - 1. Level 1 gives 15, 2 gives 7 and 3 gives 3. A level of 5 or more
	 * gives 0.
	 */
	public final int shiftMask(int level) {
		int m = 1;
		for (int i = 0; i < 5 - level; i++) {
			m = m * 2;
		}
		return m - 1;
	}

	public final int searchBestMove() {
		// Plays one computer move. It builds a fresh SearchEngine from the analyzer's root board,
		// generates, scores and sorts the root moves, then either uses the opening book or
		// searches each root move, and applies the chosen move to game.board.
		game.analyzer.nodeCount = 0;
		game.analyzer.board = new SearchEngine(game.analyzer.rootBoard);
		rootMoves = game.analyzer.board.legalMoves();
		int[] order = game.analyzer.scoreMoves(rootMoves);
		game.analyzer.sortByScore(rootMoves, order);
		// scores holds one entry for each root move, at indexes 1 to the move count.
		int[] scores = new int[rootMoves[0] + 1];
		int best = -1;
		int second = -1;
		int bestScore = -65535;
		// The search depth is the level of the side to move.
		if (game.board.turn() == 0) {
			game.analyzer.maxDepth = levelWhite;
		}
		if (game.board.turn() == 1) {
			game.analyzer.maxDepth = levelBlack;
		}
		moveCount = rootMoves[0];
		int divisor = 1;
		if (levelWhite > 0 && sideToMove == 0) {
			divisor = shiftMask(levelWhite);
		} else if (levelBlack > 0 && sideToMove == 1) {
			divisor = shiftMask(levelBlack);
		}
		// The opening book is used only while halfMoveClock < 30 / divisor. Level 1 allows 30 / 15
		// = 2 half moves, level 3 allows 30 / 3 = 10, and a human side (divisor 1) allows 30.
		useOpeningBook = game.board.halfMoveClock < 30 / divisor;
		short bookMove = 0;
		if (useOpeningBook) {
			bookMove = game.pickBookMove();
		}
		int move;
		// The search runs when the book gives no wait time or is not in use. Otherwise the book
		// move is played after a pause.
		if ((game.bookMoveTime == 0) | !useOpeningBook) {
			useOpeningBook = false;
			// Repeats the sweep until some move scores above -65535.
			while (best < 0) {
				for (int k = 1; k <= rootMoves[0]; k++) {
					currentMove = k;
					// Moves lastProgressMove forward in steps of at least moveCount / 16 root moves.
					// This limits how often the progress position jumps.
					if ((16 * (currentMove - lastProgressMove)) >= moveCount) {
						lastProgressMove = currentMove;
					}
					canvas.refresh();
					game.analyzer.board.makeMove(rootMoves[k]);
					// Each root move is searched with the window -65535 to -bestScore and its
					// score is negated, so later moves only need to beat the best so far.
					int score = -game.analyzer.alphaBeta(this, rootMoves[k],
							-65535, -bestScore, 1);
					// A quit confirmed from inside the search returns -1 at once.
					if (gameOver) {
						return -1;
					}
					game.analyzer.board.unmakeMove();
					scores[k] = score;
					// second keeps the move that was best before the latest improvement, not the
					// move with the second-highest score.
					if (score > bestScore) {
						bestScore = score;
						second = best;
						best = k;
					}
				}
			}
			// When the best move's piece kind is above 3 and an earlier best exists, that earlier
			// move is played instead.
			if ((SearchEngine.pieceKind(rootMoves[best]) > 3) & (second != -1)) {
				move = rootMoves[second];
			} else {
				System.out.println((new StringBuffer()).append(
						"best move index ").append(best).append(" over ")
						.append(rootMoves[0]).toString());
				move = rootMoves[best];
			}
			game.board.applyMove(move);
		} else {
			// Book move: shows a full progress bar, waits bookMoveTime ms, converts the packed
			// move with lookupBookIndex and records it in the first 30 entries of moveHistory.
			moveCount = 256;
			currentMove = moveCount;
			canvas.refresh();
			canvas.clearBuffer();
			canvas.refresh();
			canvas.pause(game.bookMoveTime);
			int index = lookupBookIndex(bookMove);
			game.board.applyMove(index);
			move = index;
			if (game.board.halfMoveClock < 30) {
				game.moveHistory[game.board.halfMoveClock] = bookMove;
			}
		}
		// The chosen move's squares become the cursor so the move is highlighted, and its text
		// goes to the status line. startMatch puts the human cursor back afterwards.
		cursorFrom = SearchEngine.fromSquare(move);
		cursorTo = SearchEngine.toSquare(move);
		formatMove(game.squareNumber(cursorFrom), game.squareNumber(cursorTo));
		// When the destination's colour differs from the side to move, its content in the pre-move
		// copy is stored as the captured piece. startMatch adds it to capturedPieces unless it is
		// -1.
		if (game.board.turn() != game.board.colorAt(cursorTo)) {
			game.board.capturedPiece = game.board.savedPieces[cursorTo];
		}
		canvas.resetKeys();
		return 0;
	}

	public void ComputerPlay() {
	}

	// ---------------------------------------------------------------------
	// Board slot cleanup and sub menus
	// ---------------------------------------------------------------------

	public final void clearBoardSlots() {
		// Frees the four board image slots.
		spriteRenderer.sprites[boardSlot] = null;
		spriteRenderer.sprites[boardSlot + 1] = null;
		spriteRenderer.sprites[boardSlot + 2] = null;
		spriteRenderer.sprites[boardSlot + 3] = null;
	}

	public final boolean runSubMenu(int index) {
		// Runs menu index as a modal loop. It returns the result of the last handleMenuKey call,
		// or false if there was none, so a cancel returns false unless an earlier activation
		// returned true. For menu 5, finished is 1 when the game has ended (gameState 0 or 2);
		// this starts the cursor on item 1 and keeps it off item 0.
		int finished = 0;
		if (index == 5) {
			finished = (game.board.gameState != 2 && game.board.gameState != 0 ? 0 : 1);
		}
		boolean option = false;
		state = menuState;
		menuIndex = index;
		// Menus 1, 2 and 4 start on item 1, and menu 5 does too once the game has ended. Other
		// menus start on item 0.
		if (menuIndex == 1 || menuIndex == 2
				|| menuIndex == 4 || (menuIndex == 5 && finished != 0)) {
			cursorPos[menuIndex] = 1;
		} else {
			cursorPos[menuIndex] = 0;
		}
		canvas.clearBuffer();
		clearScreen(canvas.backBuffer);
		drawMenu(canvas.backBuffer);
		boolean done = false;
		while (!done) {
			canvas.poll();
			Thread.yield();
			advanceFrame(System.currentTimeMillis());
			// The menu music is restarted whenever it has stopped, except in the in-game menu.
			if (menuIndex != 5 && !sound.isPlaying(menuMusic)) {
				sound.playSound(menuMusic, sound.volume, -1);
			}
			if (canvas.keys[Canvas.DOWN]) {
				canvas.keys[Canvas.DOWN] = false;
				// Menu 1 steps over item 3, the second player's label, and never goes above item
				// 1.
				if (menuIndex == 1) {
					if (cursorPos[menuIndex] < menuItemCounts[index] - 1) {
						cursorPos[menuIndex]++;
					}
					if (cursorPos[menuIndex] == 3) {
						cursorPos[menuIndex]++;
					}
				} else if (menuIndex != 2 && cursorPos[menuIndex] < menuItemCounts[index] - 1) {
					if (menuItemIds[index][cursorPos[menuIndex] + 1] != -1) {
						cursorPos[menuIndex]++;
					} else if (cursorPos[menuIndex] < menuItemCounts[index] - 2) {
						cursorPos[menuIndex] += 2;
					}
					if (menuIndex == 0 && cursorPos[0] == 1
							&& !hasSave) {
						cursorPos[menuIndex]++;
					}
				}
			} else if (canvas.keys[Canvas.UP]) {
				canvas.keys[Canvas.UP] = false;
				if (menuIndex == 1) {
					if (cursorPos[menuIndex] > 1) {
						cursorPos[menuIndex]--;
					}
					if (cursorPos[menuIndex] == 3) {
						cursorPos[menuIndex]--;
					}
				} else if (menuIndex != 2 && cursorPos[menuIndex] > 0) {
					if (menuItemIds[index][cursorPos[menuIndex] - 1] != -1) {
						cursorPos[menuIndex]--;
					} else if (cursorPos[menuIndex] > 1) {
						cursorPos[menuIndex] -= 2;
					}
					if (menuIndex == 0 && cursorPos[0] == 1
							&& !hasSave) {
						cursorPos[menuIndex]--;
					} else if (menuIndex == 5 && cursorPos[5] == 0
							&& finished != 0) {
						cursorPos[menuIndex]++;
					}
				}
			} else if (canvas.keys[Canvas.LEFT]) {
				canvas.keys[Canvas.LEFT] = false;
				adjustLeft(cursorPos[menuIndex]);
			} else if (canvas.keys[Canvas.RIGHT]) {
				canvas.keys[Canvas.RIGHT] = false;
				adjustRight(cursorPos[menuIndex]);
			} else if (!canvas.keys[Canvas.FIRE] && !isOkPressed()) {
				if (isCancelPressed()) {
					canvas.resetKeys();
					done = true;
				}
			} else if (menuIndex == 6 && !isOkPressed()) {
				canvas.resetKeys();
			} else {
				canvas.resetKeys();
				option = handleMenuKey(cursorPos[menuIndex]);
				done |= option;
			}
			if (!done) {
				canvas.refresh();
			}
			canvas.delay(50);
		}
		return option;
	}

	public final boolean isOkPressed() {
		// Each logical key has two key codes on the canvas, and either one counts.
		return canvas.isPressed(canvas.keyOk) || canvas.isPressed(canvas.keyOkAlt);
	}

	public final boolean isCancelPressed() {
		return canvas.isPressed(canvas.keyCancel) || canvas.isPressed(canvas.keyCancelAlt);
	}

	public final void consumeOkKeys() {
		canvas.consume(canvas.keyOk);
		canvas.consume(canvas.keyOkAlt);
	}

	public final void consumeCancelKeys() {
		canvas.consume(canvas.keyCancel);
		canvas.consume(canvas.keyCancelAlt);
	}

	public final void clearOptionSlots() {
		for (int i = 0; i < optionCount; i++) {
			spriteRenderer.sprites[menuIconSlot + i] = null;
		}
	}

	public final void chooseScreenTier() {
		// Tier from the shortest screen side: under 176 pixels gives 0, under 240 gives 1, under
		// 352 gives 2, otherwise 3. Only tier 0 sets the shifts, to the values they start with.
		if (Math.min(canvas.width, canvas.height) < 176) {
			screenTier = 0;
			tileShift = 4;
			borderShift = 2;
		} else if (Math.min(canvas.width, canvas.height) < 240) {
			screenTier = 1;
		} else if (Math.min(canvas.width, canvas.height) < 352) {
			screenTier = 2;
		} else {
			screenTier = 3;
		}
	}

	// ---------------------------------------------------------------------
	// Initialization and event loop
	// ---------------------------------------------------------------------

	public final void initApp() {
		// Sleeps about one second, in ten 100 ms steps, before loading anything.
		for (int i = 0; i < 10; i++) {
			Thread.yield();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		spriteRenderer.loadImageTable("/png.res");
		canvas.setSize(500, 500);
		chooseScreenTier();
		canvas.initTrigTables();
		canvas.clearBuffer();
		spriteRenderer.clearImages();
		spriteRenderer.graphics = canvas.backBuffer;
		spriteRenderer.setFont(0);
		// The splash stays in slot 0 for showMenuBackground, which frees it. Slot 0 then receives
		// the menu background.
		showLogo(false);
		showMenuBackground();
		spriteRenderer.loadSprite(backgroundSlot, "/bkg/menu.png");
		// The language is chosen before any text is loaded, since every text resource name
		// includes its code.
		langIndex = chooseLanguage();
		strings = loadLines(loadTextFile((new StringBuffer()).append("/menu_").append(languages[langIndex - 1])
				.append(".txt").toString(), (-1L), (-1L)), true, (-1), null);
		loadMenuImages();
		// border is set by loadCornice inside loadMenuImages. So the first spacing tried is 2 *
		// border + 1, which is 9 with border 4, and it is lowered by one until every menu fits.
		int tmp = 2 * border + 1;
		while (!layoutItems(tmp)) {
			--tmp;
		}
		itemSpacing = tmp;
		loadMenuMusic();
		hasSave = recordExists();
		loaded = true;
		// Music starts off. The first menu is the sound menu with fromMenu set: confirming it
		// leads to the main menu, while cancelling goes straight to shutdown.
		sound.volume = 0;
		fromMenu = true;
		boolean toMainMenu = runSubMenu(2);
		fromMenu = false;
		if (toMainMenu) {
			runSubMenu(0);
		}
		// After the menus close, the menu images and music are freed, the splash shows again and
		// the MIDlet ends.
		clearMenuSlots();
		stopMenuMusic();
		releaseMenuMusic();
		spriteRenderer.sprites[backgroundSlot] = null;
		showLogo(true);
		destroyApp(false);
	}

	public void initGame() {
		// Loads the game messages for the chosen language, sets up the board and the engine, and
		// reads the opening book only the first time, while bookSize is 0.
		game.messages = loadLines(loadTextFile((new StringBuffer()).append("/chess_").append(languages[langIndex - 1])
				.append(".txt").toString(), -1L, -1L), true, -1, null);
		game.setupBoard();
		searchEngine.setup();
		if (game.bookSize == 0) {
			GetLibrary();
		}
		game.lastBookMove = -1;
	}

	// reads the opening book into bookMoves, recording where each line starts
	public void GetLibrary() {
		// Reads book entries through bookKind. Kind 1 appends bookMoveValue to bookMoves and
		// continues with node replaced by game.otherSide[node]. Kind 0 stores in bookOffsets the
		// index where the line just read began and restarts from node 0. Any other kind ends the
		// read.
		int start = 0;
		game.bookCount = 0;
		game.bookIndexCount = 0;
		int node = 0;
		while (true) {
			int kind = game.bookKind(node);
			short value = (short) game.bookMoveValue;
			if (kind == 1) {
				game.bookMoves[game.bookSize++] = value;
				node = game.otherSide[node];
				continue;
			}
			if (kind != 0) {
				return;
			}
			game.bookOffsets[game.bookIndexCount++] = start;
			start = game.bookSize;
			node = 0;
		}
	}

	public final void pauseApp() {
	}

	public void startApp() {
		try {
			// Shows the canvas. The application logic runs on the thread started by the
			// constructor, not here.
			display.setCurrent(canvas);
		} catch (Exception e) {
		}
		if (!started) {
			started = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		// Ends the MIDlet at once; nothing is released here.
		notifyDestroyed();
	}

	// ---------------------------------------------------------------------
	// Text parsing helpers
	// ---------------------------------------------------------------------

	public final String[] loadLines(int paragraphs, boolean oneLineEach, int suffixIndex, String suffix) {
		// wrappedLines is sized for each paragraph, which wraps to at most one line a character.
		// tmp starts at 4 lines a paragraph and grows when the wrapped lines need more.
		if (paragraphs <= 0) {
			return null;
		}
		String[] tmp = new String[paragraphs * 4];
		int pos = 0;
		int count = 0;
		int k = 0;
		// Each paragraph is the bytes up to the next CR or LF, mapped through mapLatinChar.
		while (k < paragraphs) {
			tmp[count] = "";
			while (txtBuf[pos] != 13 && txtBuf[pos] != 10) {
				tmp[count] = (new StringBuffer()).append(tmp[count]).append(mapLatinChar((char) txtBuf[pos++])).toString();
			}
			// Appends suffix to paragraph number suffixIndex only. Passing -1 means nothing is
			// appended.
			if (k == suffixIndex) {
				tmp[count] = (new StringBuffer()).append(tmp[count]).append(suffix)
						.toString();
			}
			// Menu and message texts keep one entry per paragraph, so string indices match
			// paragraph numbers. Help and credits are wrapped to the screen width.
			if (oneLineEach) {
				count++;
			} else {
				wrappedLines = new String[tmp[count].length() + 1];
				int lines = wrapText(tmp[count], canvas.width - 6);
				// tmp grows to fit the new lines plus room for four more per paragraph, keeping
				// the lines already stored.
				if (count + lines >= tmp.length) {
					String[] more = new String[count + lines + paragraphs * 4];
					System.arraycopy(tmp, 0, more, 0, count);
					tmp = more;
				}
				for (int i = 0; i < lines; i++) {
					tmp[count + i] = wrappedLines[i];
				}
				count += lines;
			}
			k++;
			// When the byte after the terminator is LF, both bytes are skipped, so CR LF counts as
			// one break. Otherwise one byte is skipped.
			if (txtBuf[pos + 1] == 10) {
				pos += 2;
			} else {
				pos++;
			}
		}
		// Copies out exactly count lines and clears tmp's references.
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = tmp[i];
			tmp[i] = null;
		}
		wrappedLines = null;
		return result;
	}

	public final int loadTextFile(String filename, long start, long end) {
		// Reads a resource into txtBuf and returns its line count. start and end of -1 read the
		// whole file. Otherwise reading starts at byte start and stops after end - start bytes,
		// and a range longer than txtLen returns 0 at once.
		int j = 0;
		// Prefilling with LF makes every byte past the read data act as a line end for loadLines.
		for (int i = 0; i < txtLen; i++) {
			txtBuf[i] = 10;
		}
		if (end - start > txtLen) {
			return 0;
		}
		InputStream stream = getClass().getResourceAsStream(filename);
		int i = 0;
		try {
			if (start != -1L) {
				stream.skip(start);
			}
			int b = stream.read();
			boolean eof = b == -1;
			if (start != -1L && end != -1L) {
				eof |= 0L >= (end - start);
			}
			while (!eof) {
				txtBuf[i++] = (byte) b;
				// About every 10 bytes, progress is raised toward 750 * i / txtLen, which is i / 8
				// for 6000. addProgress caps it at 256, which is reached after 2048 bytes.
				if ((i - j) > 10) {
					addProgress(Math.max(
							((750 * i) / txtLen) - progress, 0));
					j = i;
				}
				b = stream.read();
				eof = b == -1;
				if (start != -1L && end != -1L) {
					eof |= (i >= (end - start));
				}
			}
			stream.close();
		} catch (IOException exception) {
		}
		return countLines(i);
	}

	/**
	 * Counts LF bytes at indexes 1 to end - 1, so a CR LF pair counts once. Progress here aims 128
	 * higher than in loadTextFile.
	 */
	public final int countLines(int end) {
		int count = 0;
		int lastReport = 0;
		for (int i = 1; i < end; i++) {
			if ((i - lastReport) > 10) {
				addProgress(Math.max(
						((750 * i) / txtLen) - progress + 128,
						0));
				lastReport = i;
			}
			if (txtBuf[i] == 10) {
				count++;
			}
		}
		return count;
	}

	// ---------------------------------------------------------------------
	// Character mapping for text resources
	// ---------------------------------------------------------------------

	public final char mapLatinChar(char c) {
		// Bytes 1 to 127 pass through unchanged. Each listed negative byte selects a character in
		// the Latin-1 range U+00DE to U+00FD. Any other value is returned as passed.
		if (((byte) c) > 0) {
			return c;
		}
		if (((byte) c) == (-2)) {
			return '\u00DE';
		}
		if (((byte) c) == (-3)) {
			return '\u00FD';
		}
		if (((byte) c) == (-4)) {
			return '\u00FC';
		}
		if (((byte) c) == (-5)) {
			return '\u00FB';
		}
		if (((byte) c) == (-6)) {
			return '\u00FA';
		}
		if (((byte) c) == (-7)) {
			return '\u00F9';
		}
		if (((byte) c) == (-10)) {
			return '\u00F6';
		}
		if (((byte) c) == (-11)) {
			return '\u00F5';
		}
		if (((byte) c) == (-12)) {
			return '\u00F4';
		}
		if (((byte) c) == (-13)) {
			return '\u00F3';
		}
		if (((byte) c) == (-14)) {
			return '\u00F2';
		}
		if (((byte) c) == (-15)) {
			return '\u00F1';
		}
		if (((byte) c) == (-16)) {
			return '\u00F0';
		}
		if (((byte) c) == (-17)) {
			return '\u00EF';
		}
		if (((byte) c) == (-18)) {
			return '\u00EE';
		}
		if (((byte) c) == (-19)) {
			return '\u00ED';
		}
		if (((byte) c) == (-20)) {
			return '\u00EC';
		}
		if (((byte) c) == (-21)) {
			return '\u00EB';
		}
		if (((byte) c) == (-22)) {
			return '\u00EA';
		}
		if (((byte) c) == (-23)) {
			return '\u00E9';
		}
		if (((byte) c) == (-24)) {
			return '\u00E8';
		}
		if (((byte) c) == (-25)) {
			return '\u00E7';
		}
		if (((byte) c) == (-26)) {
			return '\u00E6';
		}
		if (((byte) c) == (-27)) {
			return '\u00E5';
		}
		if (((byte) c) == (-28)) {
			return '\u00E4';
		}
		if (((byte) c) == (-29)) {
			return '\u00E3';
		}
		if (((byte) c) == (-30)) {
			return '\u00E2';
		}
		if (((byte) c) == (-31)) {
			return '\u00E1';
		}
		if (((byte) c) == (-32)) {
			return '\u00E0';
		}
		if (((byte) c) == (-33)) {
			return '\u00DF';
		}
		return c;
	}

	// ---------------------------------------------------------------------
	// Language selection screen
	// ---------------------------------------------------------------------

	public final int chooseLanguage() {
		// Shows six flag icons on a circle and returns the chosen language as 1 to 6. The radius
		// is the trig table value shifted right by 2 on the smallest screens, by 1 in tiers 1 and
		// 2, and by 0 on the largest.
		int shift = 1;
		if (screenTier == 0) {
			shift = 2;
		} else if (screenTier == 3) {
			shift = 0;
		}
		canvas.resetKeys();
		int chosen = 0;
		int[] iconX = new int[6];
		int[] iconY = new int[6];
		int deg = 90;
		int turnStep = 0;
		int turnStart = 90;
		while (chosen == 0) {
			// deg turns in langStep (6-degree) steps while turnStep is set. It stops once it has
			// moved a whole multiple of 60 degrees from turnStart, which is one language position
			// after 10 frames.
			deg = (deg + 360 + turnStep) % 360;
			if (turnStep != 0 && (deg + 60 - turnStart) % 60 == 0) {
				turnStep = 0;
			}
			// Works out the language under the highlight from the angle. At the start deg is 90,
			// so (9 - 2) % 6 = 1, English, and a result of 0 is mapped to 6.
			int current = (9 - (deg / 60 + 1)) % 6;
			if (current == 0) {
				current = 6;
			}
			// A key only starts a turn when none is running. Further presses during a turn are
			// cleared and ignored.
			if (canvas.keys[Canvas.LEFT] || canvas.keys[Canvas.UP]) {
				if (turnStep == 0) {
					turnStep = -langStep;
					turnStart = deg;
				}
				canvas.keys[Canvas.LEFT] = false;
				canvas.keys[Canvas.UP] = false;
			} else if (canvas.keys[Canvas.RIGHT] || canvas.keys[Canvas.DOWN]) {
				if (turnStep == 0) {
					turnStep = langStep;
					turnStart = deg;
				}
				canvas.keys[Canvas.RIGHT] = false;
				canvas.keys[Canvas.DOWN] = false;
			} else if (canvas.keys[Canvas.FIRE] || isOkPressed()) {
				canvas.keys[Canvas.FIRE] = false;
				consumeOkKeys();
				// A selection is accepted only when the circle is still and that language is
				// available.
				if (turnStep == 0 && langAvailable[current - 1]) {
					chosen = current;
				}
			}

			canvas.backBuffer.setClip(0, 0, canvas.width, canvas.height);
			canvas.backBuffer.setColor(0xA79273);
			canvas.backBuffer.fillRect(0, 0, canvas.width, canvas.height);
			// Icon i sits at angle deg + 60 * i. The highlight frame stays fixed 128 >> shift
			// below the centre.
			for (int i = 0; i < 6; i++) {
				int a = (deg + i * 60) % 360;
				iconX[i] = canvas.centerX - 10 + (canvas.cosTable[a] >> shift);
				iconY[i] = canvas.centerY - 5 + (canvas.sinTable[a] >> shift);
				if (langAvailable[i]) {
					canvas.drawIcon(i + 1, iconX[i], iconY[i], 1);
				} else {
					canvas.backBuffer.setColor(0xffffff);
					canvas.backBuffer.drawRect(iconX[i], iconY[i], 15, 10);
				}
			}
			canvas.backBuffer.setColor(highlightColors[highlightIndex]);
			canvas.backBuffer.drawRect(canvas.centerX - 10, canvas.centerY
					- 5 + (128 >> shift), 15, 10);
			canvas.backBuffer.setColor(0xffffff);
			if (langAvailable[current - 1]) {
				canvas.backBuffer.drawString(longLangNames[current - 1],
						canvas.centerX, (canvas.centerY - 6),
						(Graphics.TOP | Graphics.HCENTER));
			}
			canvas.backBuffer.drawString("Ok", 2, (canvas.height - 3),
					(Graphics.BASELINE | Graphics.LEFT));
			canvas.refresh();
			// 125 ms per frame, so one 60 degree step takes 10 frames, 1.25 s.
			canvas.delay(125);
		}
		return chosen;
	}

	// ---------------------------------------------------------------------
	// Board and piece image loading
	// ---------------------------------------------------------------------

	public final void setPalette(boolean swapped) {
		int dark = 1;
		int light = 0;
		if (swapped) {
			dark = 0;
			light = 1;
		}
		// The first two colours swap when swapped is set, which exchanges the light and dark squares
		// between the board images loaded into slots 0-1 and 2-3.
		boardPalette[dark * 3] = 90;
		boardPalette[dark * 3 + 1] = 96;
		boardPalette[dark * 3 + 2] = 127;
		boardPalette[light * 3] = (byte) 180;
		boardPalette[light * 3 + 1] = (byte) 176;
		boardPalette[light * 3 + 2] = (byte) 163;
		boardPalette[6] = 114;
		boardPalette[7] = 76;
		boardPalette[8] = 51;
		boardPalette[9] = 47;
		boardPalette[10] = 41;
		boardPalette[11] = 33;
	}

	public final void loadBoardImages() {
		// Loads only the image the current angle needs: indexes 0 and 1 with the normal palette,
		// and 2 and 3 with the swapped one. Progress grows by 32 either way.
		setPalette(false);
		if (boardImageIndex[boardStyle] == 0) {
			spriteRenderer.loadRecoloredSprite(boardSlot, "/board/board_0.png", boardPalette, 1);
		} else if (boardImageIndex[boardStyle] == 1) {
			spriteRenderer.loadRecoloredSprite(boardSlot + 1, "/board/board_30.png", boardPalette, 1);
		}
		addProgress(16);
		setPalette(true);
		if (boardImageIndex[boardStyle] == 2) {
			spriteRenderer.loadRecoloredSprite(boardSlot + 2, "/board/board_0.png", boardPalette, 1);
		} else if (boardImageIndex[boardStyle] == 3) {
			spriteRenderer.loadRecoloredSprite(boardSlot + 3,
					"/board/board_30.png", boardPalette, 1);
		}
		addProgress(16);
	}

	public final void measurePiece(int piece) {
		// Keeps the maxima across calls; loadPieceSet resets both first.
		if (spriteRenderer.spriteWidth(whitePieceSlot + piece) > pieceWidth) {
			pieceWidth = spriteRenderer.spriteWidth(whitePieceSlot + piece);
		}
		if (spriteRenderer.spriteHeight(whitePieceSlot + piece) > pieceHeight) {
			pieceHeight = spriteRenderer.spriteHeight(whitePieceSlot + piece);
		}
	}

	public final void loadPieceSet(boolean threeD) {
		pieceWidth = 0;
		// Reset so that measurePiece finds the largest sprite of this set, not of an earlier one.
		pieceHeight = 0;
		String folder = "/bi";
		if (threeD) {
			folder = "/tri";
		}
		// White pieces use whiteColorSet and black pieces use blackColorSet. measurePiece tracks the
		// largest white piece size, which is used by the dialogs.
		setPaletteFor(whiteColorSet, true);
		spriteRenderer.loadRecoloredSprite(whitePieceSlot + 1, (new StringBuffer())
				.append("/pieces").append(folder).append("/p.png").toString(),
				colorTable, 1);
		measurePiece(1);
		spriteRenderer.loadRecoloredSprite(whitePieceSlot + 2, (new StringBuffer())
				.append("/pieces").append(folder).append("/k.png").toString(),
				colorTable, 1);
		measurePiece(2);
		spriteRenderer.loadRecoloredSprite(whitePieceSlot + 3, (new StringBuffer())
				.append("/pieces").append(folder).append("/b.png").toString(),
				colorTable, 1);
		measurePiece(3);
		// Progress rises by 45 four times, 180 in all.
		addProgress(45);
		spriteRenderer.loadRecoloredSprite(whitePieceSlot + 4, (new StringBuffer())
				.append("/pieces").append(folder).append("/r.png").toString(),
				colorTable, 1);
		measurePiece(4);
		spriteRenderer.loadRecoloredSprite(whitePieceSlot + 5, (new StringBuffer())
				.append("/pieces").append(folder).append("/q.png").toString(),
				colorTable, 1);
		measurePiece(5);
		spriteRenderer.loadRecoloredSprite(whitePieceSlot + 6, (new StringBuffer())
				.append("/pieces").append(folder).append("/king.png")
				.toString(), colorTable, 1);
		measurePiece(6);
		addProgress(45);
		setPaletteFor(blackColorSet, false);
		spriteRenderer.loadRecoloredSprite(blackPieceSlot + 1,
				(new StringBuffer()).append("/pieces").append(folder)
						.append("/p.png").toString(), colorTable, 1);
		spriteRenderer.loadRecoloredSprite(blackPieceSlot + 2,
				(new StringBuffer()).append("/pieces").append(folder)
						.append("/k.png").toString(), colorTable, 1);
		spriteRenderer.loadRecoloredSprite(blackPieceSlot + 3,
				(new StringBuffer()).append("/pieces").append(folder)
						.append("/b.png").toString(), colorTable, 1);
		addProgress(45);
		spriteRenderer.loadRecoloredSprite(blackPieceSlot + 4,
				(new StringBuffer()).append("/pieces").append(folder)
						.append("/r.png").toString(), colorTable, 1);
		spriteRenderer.loadRecoloredSprite(blackPieceSlot + 5,
				(new StringBuffer()).append("/pieces").append(folder)
						.append("/q.png").toString(), colorTable, 1);
		spriteRenderer.loadRecoloredSprite(blackPieceSlot + 6,
				(new StringBuffer()).append("/pieces").append(folder)
						.append("/king.png").toString(), colorTable, 1);
		addProgress(45);
	}

	public final void loadCornice() {
		// Frees any previous cornice before loading. The tile and border sizes follow from
		// tileShift and borderShift.
		spriteRenderer.sprites[corniceSlot] = null;
		spriteRenderer.loadSprite(corniceSlot, "/cornice.png");
		tileWidth = 1;
		for (int i = 0; i < tileShift; i++) {
			tileWidth *= 2;
		}
		border = 1;
		for (int i = 0; i < borderShift; i++) {
			border *= 2;
		}
	}

	public final void clearPieceSlots() {
		// Frees both six-piece sets and the cache slot.
		for (int i = 1; i <= 6; i++) {
			spriteRenderer.sprites[whitePieceSlot + i] = null;
			spriteRenderer.sprites[blackPieceSlot + i] = null;
		}
		spriteRenderer.sprites[cacheSlot] = null;
	}

	// ---------------------------------------------------------------------
	// In-game move and evaluation execution
	// ---------------------------------------------------------------------

	public final void nowTick() {
		System.currentTimeMillis();
	}

	public void BoardCpy(int[] from, int[] to) {
		// Copies all 144 cells of a 12 by 12 board. startMatch uses it to keep the pre-move copy
		// from which captures are read.
		for (int i = 0; i < 12 * 12; i++) {
			to[i] = from[i];
		}
	}

	public final void startMatch(boolean loadGame) {
		// Every match starts in 3D with the fixed camera, at angle 6 when only black is human and
		// at 0 otherwise. A loaded game keeps its board and captured pieces, and a new one clears
		// them.
		is3D = true;
		gameOver = false;
		setCamera();
		boardStyle = 0;
		if (levelWhite > 0 && levelBlack == 0) {
			boardStyle = 6;
		}
		loadBoardImages();
		loadPieceSet(true);
		nowTick();
		if (!loadGame) {
			clearCaptured();
			game.resetGame();
		}
		// moved and valid persist across passes. For the computer both become 1 after a move; for
		// a human they follow handleGameInput's result.
		int moved = 0;
		int valid = 0;
		sideToMove = game.board.turn();
		restoreState(playState);
		redrawBoard();
		resetCursor();
		boolean abort = false;
		messageStart = System.currentTimeMillis();
		game.analyzer.moveNumber = 0;
		while (!abort) {
			Thread.yield();
			canvas.poll();
			// The copy is taken before keys or moves are handled, so savedPieces holds the
			// position at the start of this pass.
			BoardCpy(game.board.pieces, game.board.savedPieces);
			handleKeys();
			if (abort |= gameOver) {
				break;
			}
			// Play continues only while gameState is neither 0 nor 2, the two states that get the
			// end messages below.
			if (game.board.gameState != 2 && game.board.gameState != 0) {
				int wasCheck = game.board.gameState == 1 ? 1 : 0;
				game.board.enPassantTaken = false;
				// The computer moves for whichever side has a nonzero level.
				if ((levelWhite != 0 && game.board.turn() == 0)
						| (levelBlack != 0 && game.board.turn() == 1)) {
					lastProgressMove = 0;
					game.board.capturedPiece = -1;
					// The human cursor is kept across the computer move, because searchBestMove
					// points the cursor at the move it played.
					int savedFrom = cursorFrom;
					int savedTo = cursorTo;
					playComputerMove(game.analyzer);
					if (!(abort |= gameOver)) {
						redrawBoard();
						if (game.board.capturedPiece != -1) {
							decodePiece(game.board.capturedPiece, pieceInfo);
							addCaptured((byte) pieceInfo[0], (byte) pieceInfo[1]);
						}
						moved = 1;
						valid = 1;
						cursorFrom = savedFrom;
						cursorTo = savedTo;
					}
				} else {
					boardDrawn = true;
					int result = handleGameInput();
					valid = result > -1 ? 1 : 0;
					moved = result == 1 ? 1 : 0;
				}
				if (!abort && moved != 0 && valid != 0) {
					// Promotion in phase 2: the source square is cleared, the chosen piece code is
					// put on the target, and material is adjusted by the chosen piece's value
					// minus the value of code 2. Then lastMove is applied and the pending move is
					// cleared.
					if (game.phase == 2) {
						game.board.pieces[game.promoFrom] = -1;
						game.board.pieces[game.promoTo] = PromotePieceTo();
						game.phase = 1;
						int piece = game.board.pieceAt(game.promoTo, false);
						game.board.materials[game.board.turn()] += game.analyzer.pieceValue(piece)
								- game.analyzer.pieceValue(2);
						game.board.applyMove(game.board.lastMove);
						game.pendingMove = null;
					}
					// Material is recomputed for both sides and the move is counted before
					// sideToMove is read again from the board.
					storeMaterials();
					game.analyzer.moveNumber++;
					sideToMove = game.board.turn();
				}
				// An en passant capture adds a type 1 piece to the list of the side now to move.
				if (game.board.enPassantTaken) {
					addCaptured((byte) 1, (byte) sideToMove);
				}
				// The check message appears only when the check state begins in this pass.
				if (wasCheck == 0 && game.board.gameState == 1) {
					game.statusText = game.messages[3];
					redrawBoard();
				}
			}
			if (game.board.gameState == 0) {
				game.statusText = game.messages[4];
				redrawBoard();
			} else if (game.board.gameState == 2) {
				game.statusText = game.messages[5];
				redrawBoard();
			}
			if (!abort && !gameOver) {
				canvas.refresh();
			}
			// One pass every 100 ms, with a refresh unless the match is ending.
			canvas.delay(100);
		}
		clearPieceSlots();
		clearBoardSlots();
	}

	public final void storeMaterials() {
		// Replaces both stored material totals with the values game.materialOf computes.
		for (int i = 0; i < 2; i++) {
			int m = game.materialOf(i);
			game.board.materials[i] = m;
		}
	}

	// lets the engine move unless the game has ended
	public final void playComputerMove(MoveListener eve) {
		// In a running game, sets phase 3 and searches; both results of searchBestMove end the
		// same way. An ended game sets phase 5 instead.
		if (game.board.gameState != 0 && game.board.gameState != 2) {
			game.phase = 3;
			if (searchBestMove() == -1) {
				return;
			}
			return;
		}
		game.phase = 5;
	}

	/**
	 * Counts one side's pieces on the 144-cell board. The side comes from the lowest bit of the
	 * code (even for side 0), and codes -1 and 8888 are excluded.
	 */
	public int CountPieces(int color) {
		int count = 0;
		for (int i = 0; i < 12 * 12; i++) {
			int side;
			if (game.board.pieces[i] >> 1 << 1 == game.board.pieces[i]) {
				side = 0;
			} else {
				side = 1;
			}
			if ((game.board.pieces[i] != -1) & (game.board.pieces[i] != 8888)
					& side == color) {
				count++;
			}
		}
		return count;
	}

	// ---------------------------------------------------------------------
	// Captured-piece bookkeeping
	// ---------------------------------------------------------------------

	public final void clearCaptured() {
		// 0 marks an empty entry in a captured list.
		for (int i = 0; i < 16; i++) {
			capturedPieces[0][i] = 0;
			capturedPieces[1][i] = 0;
		}
	}

	public final void addCaptured(byte piece, byte side) {
		// Puts the piece in the first empty entry of that side's 16-entry list.
		int slot = 0;
		while (capturedPieces[side][slot] != 0) {
			slot++;
		}
		capturedPieces[side][slot] = piece;
	}

	// ---------------------------------------------------------------------
	// Menu item rendering helpers
	// ---------------------------------------------------------------------

	// draws an option value with its left/right arrows
	public final void drawMenuItemAt(Graphics g, int i, int k) {
		// Draws value row k of menu i, with arrows only where the value can still change, matching
		// the limits in adjustLeft and adjustRight. Levels show strings[10] at 0, and strings[11]
		// with strings[11 + level] above 0. Colour rows show the set's preview icon, menu 2 shows
		// strings[25] for off or strings[26] for on, and menu 4 shows the volume.
		String txt = null;
		boolean leftArrow = false;
		boolean rightArrow = false;
		int leftX = canvas.centerX;
		int rightX = canvas.centerX;
		if (i == 1) {
			if (k == 1) {
				txt = strings[10];
				if (levelWhite > 0) {
					txt = (new StringBuffer()).append(strings[11]).append(": ").append(strings[11 + levelWhite]).toString();
				}
				leftArrow = levelWhite > 0;
				rightArrow = levelWhite < 3;
			} else if (k == 2) {
				spriteRenderer.drawSprite((colorSetSlot + whiteColorSet), canvas.centerX,
						(menuItemY[i][k] + spriteRenderer.fontHeights[0]),
						(Graphics.BOTTOM | Graphics.HCENTER));
				txt = null;
				leftX = canvas.centerX
						- spriteRenderer.spriteWidth(colorSetSlot) - 2;
				rightX = canvas.centerX
						+ spriteRenderer.spriteWidth(colorSetSlot) + 2;
				leftArrow = whiteColorSet > 0;
				rightArrow = whiteColorSet < colorCount - 1;
			} else if (k == 4) {
				txt = strings[10];
				if (levelBlack > 0) {
					txt = (new StringBuffer()).append(strings[11]).append(": ").append(strings[11 + levelBlack]).toString();
				}
				leftArrow = levelBlack > 0;
				rightArrow = levelBlack < 3;
			} else if (k == 5) {
				spriteRenderer.drawSprite((colorSetSlot + colorCount + blackColorSet),
						canvas.centerX, (menuItemY[i][k] + spriteRenderer.fontHeights[0]),
						(Graphics.BOTTOM | Graphics.HCENTER));
				txt = null;
				leftX = canvas.centerX
						- spriteRenderer.spriteWidth(colorSetSlot) - 2;
				rightX = canvas.centerX
						+ spriteRenderer.spriteWidth(colorSetSlot) + 2;
				leftArrow = blackColorSet > 0;
				rightArrow = blackColorSet < colorCount - 1;
			}
		} else if (i == 2 && k == 1) {
			int p = 0;
			if (sound.volume > 0) {
				p = 1;
			}
			txt = (new StringBuffer()).append(" ").append(strings[25 + p])
					.append(" ").toString();
			leftArrow = p == 1;
			rightArrow = p == 0;
		} else if (i == 3 && k == 0) {
			// Menu 3's arrows sit inside the panel edges set by drawOptionsMenu, which drawMenu
			// runs first.
			leftX = canvas.centerX - (dialogWidth >> 1)
					+ spriteRenderer.spriteWidth(arrowSlot) + 1;
			rightX = canvas.centerX + (dialogWidth >> 1)
					- spriteRenderer.spriteWidth(arrowSlot) - 1;
			leftArrow = selectedOption > 0;
			rightArrow = selectedOption < optionCount - 1;
		} else if (i == 4 && k == 1) {
			txt = (new StringBuffer()).append(" ").append(sound.volume).append(" ").toString();
			leftArrow = sound.volume > 10;
			rightArrow = sound.volume < 100;
		}
		// Text rows place the arrows 2 pixels outside the text.
		if (txt != null) {
			g.setColor(0xffffff);
			spriteRenderer.drawText(txt, canvas.centerX, menuItemY[i][k],
					(Graphics.TOP | Graphics.HCENTER));
			int half = spriteRenderer.stringWidth(txt) >> 1;
			leftX = canvas.centerX - half - 2;
			rightX = canvas.centerX + half + 2;
		}
		spriteRenderer.graphics = g;
		g.setClip(0, 0, canvas.width, canvas.height);
		if (leftArrow) {
			spriteRenderer.drawSprite(arrowSlot, leftX, menuItemY[i][k],
					(Graphics.TOP | Graphics.RIGHT));
		}
		if (rightArrow) {
			spriteRenderer.drawSprite(arrowSlot, rightX, menuItemY[i][k],
					(256 | Graphics.TOP | Graphics.LEFT));
		}
	}

	public final void drawTextCentered(Graphics g, String txt, int x,
			int y, boolean selected) {
		// Draws txt centred in a panel at least five eighths of the screen wide and cellSize high,
		// leaving dialogWidth and minDialogWidth set for drawSelectionIcons.
		minDialogWidth = (5 * (canvas.width >> 3));
		g.setClip(0, 0, canvas.width, canvas.height);
		spriteRenderer.graphics = g;
		spriteRenderer.setFont(0);
		dialogWidth = (spriteRenderer.stringWidth(txt) + 2 * border);
		dialogWidth = Math.max(dialogWidth, minDialogWidth);
		dialogHeight = cellSize;
		drawListPanel(g, y + (cellSize >> 1));
		g.setColor(0xffffff);
		spriteRenderer.drawText(txt, x, y + (cellSize >> 1),
				(Graphics.HCENTER | Graphics.VCENTER));
	}

	// arithmetic shift that rounds toward zero
	public final int shiftSigned(int value, int bits) {
		// Java's >> on a negative value rounds toward minus infinity. Here -5 with bits 1 gives -2,
		// not -3, so results are symmetric around zero.
		if (value > 0) {
			return value >> bits;
		} else if (value < 0) {
			return -((-value) >> bits);
		} else {
			return 0;
		}
	}

}
