/*
 * Runs the game's screen: it keeps an off-screen image that drawing goes into, copies it centred
 * onto the canvas in paint, records key state from key events, and paces frames with busy-wait
 * delays. setSize must run before any drawing, because it creates bufferImage and backBuffer and
 * works out the centre and screen offsets. The helpers drawPrimitive, drawRoundShape and drawIcon
 * draw into backBuffer only while drawEnabled is true, and delay turns that flag off when frames
 * fall behind. paint lets the game's sprite renderer draw, copies the buffer, then adds either the
 * pause screen or one overlay for the current game state. The class also holds cosine and sine
 * tables in whole degrees, scaled by 128.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import belrador.MainPRG;

public final class GameCanvas extends Canvas {

    public MainPRG game;
    public int keyOk = -1;
    public int keyCancel = -4;
    public int keyOkAlt = 21;
    public int keyCancelAlt = 22;
    public boolean needsLayout = true;
    /**
     * Indexed by whole degrees from 0 to 360, with 128 standing for 1.0. Both tables stay all zero
     * until initTrigTables fills them.
     */
    public int[] cosTable;
    public int[] sinTable;
    /**
     * Gates drawPrimitive and drawRoundShape. When a frame runs late, delay clears it, so those
     * helpers skip their work until the schedule catches up.
     */
    public boolean drawEnabled;
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    /**
     * Set by setSize to half the canvas space the buffer leaves unused, so the buffer appears
     * centred on screen.
     */
    public int offsetX;
    public int offsetY;
    public Image bufferImage;
    public Graphics backBuffer;
    public boolean paused = false;
    /**
     * keyDown holds key codes 0 to 149. specialKeyDown holds negative codes by their negation,
     * from 1 to 149. keys holds flags indexed by getGameAction's result.
     */
    public boolean keyDown[] = new boolean[150];
    public boolean specialKeyDown[] = new boolean[150];
    public boolean keys[] = new boolean[100];
    /**
     * Set by keyPressed and polled by waitMillisOrKey to end a wait early.
     */
    public boolean keyEventSeen;
    /**
     * The number of milliseconds the frame schedule is ahead (positive) or behind (negative),
     * carried from one delay call to the next.
     */
    public long frameDebt;
    public long lastFrameTime;
    public Random random;

    /**
     * Only clears needsLayout; the buffer and offsets keep the size set by setSize.
     */
    public final void sizeChanged(int w, int h) {
        needsLayout = false;
        System.out.println("w=" + w + " h=" + h);
    }

    public GameCanvas(MainPRG g) {
        keyEventSeen = false;

        // Size 361 so that index 360 exists; it repeats the values at 0.
        cosTable = new int[361];
        sinTable = new int[361];

        game = g;
        random = new Random();
    }

    /**
     * Fills the buffer with colour (r, g, b) in timed passes. Direction 0 draws horizontal
     * stripes. Direction 1 draws a closing grid of horizontal and vertical lines. Any other
     * direction shows nothing but still resets the frame timer.
     */
    public final void transition(int direction, int r, int g, int b, boolean fullScreen) {
        int i;
        int j;
        drawEnabled = true;
        // Starting the clock here makes the first delay measure only the first pass.
        resetFrameTimer();

        if (direction == 0)
        {
            backBuffer.setColor(r, g, b);

            // i takes the values 0 and 2, giving two passes of 2-pixel-tall outlines spaced 4 rows
            // apart. Each pass is shown and then held for about 125 ms.
            for (i = 0; i <= 3; i += 2) {
                // Set before each pass so the following delay really waits instead of
                // skipping the delay.
                drawEnabled = true;

                // These drawRect calls write to backBuffer directly, so they draw even when
                // drawEnabled is false.
                for (j = i; j <= height; j += 4)
                    backBuffer.drawRect(0, j, width, 2);

                refresh();
                delay(125);
            }

            drawEnabled = true;

            // With fullScreen the transition ends in a solid fill; without it the striped pattern
            // stays.
            if (fullScreen)
                backBuffer.fillRect(0, 0, width, height);

            refresh();
            delay(125);
        }

        if (direction == 1) {
            backBuffer.setColor(r, g, b);

            // Four passes, at offsets 0 to 3. Each 1-pixel-tall drawRect covers two rows (j and
            // j+1), so after the last pass every row and column has been lined.
            for (i = 0; i <= 3; i++) {
                drawEnabled = true;

                for (j = i; j <= height; j += 4)
                    backBuffer.drawRect(0, j, width, 1);

                for (j = i; j <= width; j += 4)
                    backBuffer.drawRect(j, 0, 1, height);

                refresh();
                delay(125);
            }

            drawEnabled = true;

            if (fullScreen)
                backBuffer.fillRect(0, 0, width, height);

            refresh();
            delay(125);
        }

        // Resetting here keeps the time spent on the transition from counting as lateness in the
        // game's next delay.
        resetFrameTimer();
    }

    /**
     * Sets exact values at seventeen anchor angles about 22.5 degrees apart and fills the angles
     * between them by straight-line interpolation. For example, cosTable[11] = 128 + (117 - 128) *
     * 11 / 22 = 128 - 5 = 123, because Java division truncates toward zero.
     */
    public final void initTrigTables() {
        cosTable[0] = 128;
        cosTable[22] = 117;
        cosTable[45] = 89;
        cosTable[68] = 47;
        cosTable[90] = 0;
        cosTable[112] = -47;
        cosTable[135] = -89;
        cosTable[158] = -117;
        cosTable[180] = -128;
        cosTable[202] = -117;
        cosTable[225] = -89;
        cosTable[248] = -47;
        cosTable[270] = 0;
        cosTable[292] = 47;
        cosTable[315] = 89;
        cosTable[338] = 117;
        cosTable[360] = 128;

        sinTable[0] = 0;
        sinTable[22] = 47;
        sinTable[45] = 89;
        sinTable[68] = 117;
        sinTable[90] = 128;
        sinTable[112] = 117;
        sinTable[135] = 89;
        sinTable[158] = 47;
        sinTable[180] = 0;
        sinTable[202] = -47;
        sinTable[225] = -89;
        sinTable[248] = -117;
        sinTable[270] = -128;
        sinTable[292] = -117;
        sinTable[315] = -89;
        sinTable[338] = -47;
        sinTable[360] = 0;

        interpolateTrig(0, 22);
        interpolateTrig(22, 45);
        interpolateTrig(45, 68);
        interpolateTrig(68, 90);
        interpolateTrig(90, 112);
        interpolateTrig(112, 135);
        interpolateTrig(135, 158);
        interpolateTrig(158, 180);
        interpolateTrig(180, 202);
        interpolateTrig(202, 225);
        interpolateTrig(225, 248);
        interpolateTrig(248, 270);
        interpolateTrig(270, 292);
        interpolateTrig(292, 315);
        interpolateTrig(315, 338);
        interpolateTrig(338, 360);
    }

    /**
     * Fills only the indices strictly between start and end, using the two values already stored
     * at the ends. So both anchors must be set first and start must be less than end; with a range
     * of 1 nothing is written.
     */
    public final void interpolateTrig(int start, int end) {
        int i = 0;
        int cosA = cosTable[start];
        int cosB = cosTable[end];
        int sinA = sinTable[start];
        int sinB = sinTable[end];
        int range = end - start;

        for (i = start + 1; i < end; i++) {
            cosTable[i] = cosA + (cosB - cosA) * (i - start) / range;
            sinTable[i] = sinA + (sinB - sinA) * (i - start) / range;
        }
    }

    public final void drawPauseScreen(Graphics g) {
        g.setColor(0x00FFFFFF);
        // Coordinates are relative to the translation that paint applied, and the clip is reset so
        // the white fill covers the whole buffer area whatever clip was left before.
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
        g.setColor(0x00000000);
        // The two lines sit just above and below the centre.
        g.drawString(game.strings[30], centerX, centerY - 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(game.strings[31], centerX, centerY + 1, Graphics.HCENTER | Graphics.TOP);
    }

    public final void setPaused() {
        paused = true;
    }

    /**
     * Called from game loops. While paused it hands control to game.waitWhilePaused. This class
     * only ever sets paused, never clears it.
     */
    public final void poll() {
        if (paused)
            game.waitWhilePaused();
    }

    /**
     * The renderer draws into the buffer before the buffer is copied, and the state overlays are
     * drawn after it. A paused game shows only the pause screen, whatever the state.
     */
    public final void paint(Graphics g) {
        // Translating by the offsets from setSize lets everything below draw in buffer coordinates
        // while landing centred on the canvas.
        g.translate(offsetX, offsetY);
        // The renderer is given the screen graphics before it renders, and the buffer is copied
        // only afterwards.
        game.spriteRenderer.graphics = g;
        game.spriteRenderer.render(game.spriteRenderer.bufferGraphics);
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (paused) {
            drawPauseScreen(g);
            return;
        }

        // At most one overlay is drawn, chosen by comparing game.state with the game's state
        // objects. A state that matches none of them shows only the buffer image.
        if (game.state == game.loadingState) {
            game.drawLoadingBar(g);
            return;
        }

        if (game.state == game.menuState) {
            game.drawMenuSelection(g);
            return;
        }

        if (game.state == game.textState) {
            game.drawTextScreen(g);
            return;
        }

        if (game.state == game.playState) {
            game.drawBoardScene(g);
            game.drawGameOverlay(g);
            return;
        }

        // The captured state gets the game overlay but not the board scene.
        if (game.state == game.capturedState) {
            game.drawGameOverlay(g);
            return;
        }
    }

    /**
     * Clamps each requested dimension to the canvas, then allocates a new buffer of that size.
     * Example: a 240 x 320 canvas with a 176 x 208 request gives width 176, centerX 88 and offsetX
     * 32. A larger request is cut down to 240 x 320 with zero offsets.
     */
    public final void setSize(int newWidth, int newHeight) {
        if (newWidth > getWidth())
            width = getWidth();
        else
            width = newWidth;

        if (newHeight > getHeight())
            height = getHeight();
        else
            height = newHeight;

        bufferImage = null;
        bufferImage = Image.createImage(width, height);
        backBuffer = bufferImage.getGraphics();
        centerX = width >> 1;
        centerY = height >> 1;
        // Subtraction binds tighter than the shift, so this is half the unused width: (240 - 176)
        // >> 1 = 32.
        offsetX = getWidth() - width >> 1;
        offsetY = getHeight() - height >> 1;
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // A hide that arrives before the game reports loaded is ignored; after that, a hide pauses
        // the canvas and tells the game.
        if (!game.loaded)
            return;

        setPaused();
        game.notifyPaused();
    }

    public final void keyPressed(int keyCode) {
        // Set before the range check, so any key, even one whose code lies outside the arrays,
        // ends a waitMillisOrKey.
        keyEventSeen = true;

        // Codes from -149 to 149 reach the arrays.
        if (keyCode > 149 || keyCode < -149)
            return;

        if (keyCode >= 0)
            keyDown[keyCode] = true;
        else
            specialKeyDown[-keyCode] = true;

        // Code -4 updates specialKeyDown but never a game-action flag.
        if (keyCode != -4)
            keys[getGameAction(keyCode)] = true;
    }

    /**
     * Mirrors keyPressed but leaves keyEventSeen alone, so a key release never ends a wait.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode > 149 || keyCode < -149)
            return;

        if (keyCode >= 0)
            keyDown[keyCode] = false;
        else
            specialKeyDown[-keyCode] = false;

        if (keyCode != -4)
            keys[getGameAction(keyCode)] = false;
    }

    public final void pause(int waitMillis) {
        waitMillisOrKey(waitMillis, false);
    }

    /**
     * Clears keyEventSeen first, so only presses made after the call end the wait. A waitMillis of
     * 0 still spins until the clock moves past the starting time.
     */
    public final void waitMillisOrKey(int waitMillis, boolean reset) {
        keyEventSeen = false;
        long waitStart = System.currentTimeMillis();
        // busy-waits until the time is up or a key has been pressed
        for (boolean doneWaiting = false; System.currentTimeMillis() - waitStart <= waitMillis && !doneWaiting; doneWaiting = keyEventSeen) ;
    }

    public final void clearBuffer() {
        // The clip is reset so the black fill covers the whole buffer.
        backBuffer.setClip(0, 0, width, height);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, width, height);
    }

    /**
     * Codes must lie in -149 to 149 to stay inside the arrays. A negative code is looked up by its
     * negation, so -5 reads specialKeyDown[5].
     */
    public final boolean isPressed(int key) {
        if (key >= 0)
            return keyDown[key];
        else
            return specialKeyDown[-key];
    }

    /**
     * Clears only the raw key flag and leaves the game-action flag in keys set, so a held key
     * reads as released until keyPressed sets it again.
     */
    public final void consume(int key) {
        if (key >= 0)
            keyDown[key] = false;
        else
            specialKeyDown[-key] = false;
    }

    public final void resetKeys() {
        for (int i = 0; i < keyDown.length; i++)
            keyDown[i] = false;

        for (int j = 0; j < specialKeyDown.length; j++)
            specialKeyDown[j] = false;

        for (int k = 0; k < keys.length; k++)
            keys[k] = false;

    }

    // busy-waits until some key is held down, then returns its code
    public final int waitForKey() {
        // 0 doubles as "nothing found", so holding only key code 0 never ends the wait. The scan
        // runs from -149 up to 149, so when several keys are held the highest code wins.
        int keyCode = 0;
        while (keyCode == 0) {
            for (int k = -specialKeyDown.length + 1; k < keyDown.length; k++)
                if (isPressed(k))
                    keyCode = k;

        }

        // Clearing every flag keeps the same held key from being reported again by the next call.
        resetKeys();
        return keyCode;
    }

    /**
     * Starts a fresh schedule with no debt and drawing on. Call it after any long pause so delay
     * does not see the pause as lateness.
     */
    public final void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis();
        frameDebt = 0L;
        drawEnabled = true;
    }

    /**
     * Adds this frame's spare time, the target minus the time since the last call, to frameDebt.
     * Example with a target of 125: a frame that took 100 ms adds 25, and the loop spins about 25
     * ms. One that took 200 ms leaves the debt at -75 and turns drawing off until faster frames
     * bring it back above zero.
     */
    public final void delay(int targetFrameTime) {
        long waitStart = System.currentTimeMillis();
        long elapsedSinceLastFrame = waitStart - lastFrameTime;
        frameDebt += targetFrameTime - elapsedSinceLastFrame;

        if (frameDebt > 0L) {
            // If the previous frame was skipped, this call does not wait. The spare time stays in
            // frameDebt and drawing resumes.
            if (drawEnabled) {
                long waitTime;
                for (waitTime = 0L; frameDebt - waitTime > 0L; waitTime = System.currentTimeMillis() - waitStart) ;

                frameDebt -= waitTime;
            }
            drawEnabled = true;
        } else {
            // running late: skip drawing until caught up, or give up after eight frames
            drawEnabled = false;

            // Once the debt falls more than eight targets behind, for example below -1000 with a
            // target of 125, it is written off and drawing is forced back on.
            if (frameDebt < -(targetFrameTime << 3)) {
                drawEnabled = true;
                frameDebt = 0L;
            }
        }

        // Taken after any wait, so the next call measures only the work done between frames.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Scales the size of a random int by max / 0x7fffffff, giving a value from 0 to max, where max
     * comes only from the largest draws. For max 10, a draw of 0x40000000 gives 10 * 1073741824 /
     * 2147483647 = 5. The product must fit in a long, so max must stay below about 2^32.
     */
    public final long randomLong(long max) {
        long randomValue;
        long maxInt;
        // randomValue is a long, so negating even the lowest int result gives a positive value.
        if ((randomValue = random.nextInt()) < 0L)
            randomValue = -randomValue;
        maxInt = 0x7fffffffL;

        return max * randomValue / maxInt;
    }

    public final void refresh() {
        // In the play state after game over, the screen is left as it is.
        if (game.state == game.playState && game.gameOver)
            return;

        repaint(offsetX, offsetY, width, height);
        // serviceRepaints blocks until the pending paint has run, so the buffer can be drawn into
        // again as soon as refresh returns.
        serviceRepaints();
    }

    /**
     * Draws a 15 x 10 banded icon at (x, y). When shadowOffset is non-zero, a grey copy shifted
     * down and right by that amount is drawn first, underneath. An iconType outside 1 to 6 draws
     * only the shadow. Every shape goes through the drawEnabled-gated helpers, and the caller's
     * colour is restored at the end.
     */
    public final void drawIcon(int iconType, int x, int y, int shadowOffset) {
        int oldColor = backBuffer.getColor();

        if (shadowOffset != 0) {
            backBuffer.setColor(100, 100, 100);
            drawPrimitive(2, x + shadowOffset, y + shadowOffset, 15, 10);
        }

        if (iconType == 1) {
            backBuffer.setColor(0, 0, 190);
            drawPrimitive(2, x, y, 15, 10);
            backBuffer.setColor(230, 230, 230);
            // Type 0 takes two end points, so these two calls draw the diagonals across the field.
            drawPrimitive(0, x + 1, y, x + 15, y + 9);
            drawPrimitive(0, x + 14, y, x, y + 9);
            backBuffer.setColor(190, 0, 0);
            drawPrimitive(2, x + 7, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (iconType == 2) {
            backBuffer.setColor(0, 190, 0);
            drawPrimitive(2, x, y, 5, 10);
            backBuffer.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 5, 10);
            backBuffer.setColor(255, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (iconType == 3) {
            backBuffer.setColor(0, 0, 230);
            drawPrimitive(2, x, y, 5, 10);
            backBuffer.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 5, 10);
            backBuffer.setColor(190, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (iconType == 4) {
            backBuffer.setColor(0, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            backBuffer.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            backBuffer.setColor(190, 190, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (iconType == 5) {
            backBuffer.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            backBuffer.setColor(230, 230, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            backBuffer.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (iconType == 6) {
            backBuffer.setColor(0, 220, 0);
            drawPrimitive(2, x, y, 5, 10);
            backBuffer.setColor(230, 0, 0);
            drawPrimitive(2, x + 5, y, 10, 10);
            backBuffer.setColor(250, 250, 0);
            // Type 3 outlines a rounded rectangle; a 4 x 4 size with arcs of 4 makes a small
            // circle.
            drawRoundShape(3, x + 3, y + 3, 4, 4, 4, 4);
            backBuffer.setColor(230, 0, 0);
            drawRoundShape(3, x + 4, y + 4, 2, 2, 2, 2);
            backBuffer.setColor(255, 255, 255);
            drawRoundShape(3, x + 4, y + 4, 1, 1, 1, 1);
        }

        backBuffer.setColor(oldColor);
    }

    /**
     * Passes its arguments straight through, so radX and radY become drawRoundRect's width and
     * height, and w and h its arc width and height. Type 3 outlines, type 4 fills, and any other
     * type draws nothing.
     */
    public final void drawRoundShape(int shapeType, int x, int y, int radX, int radY, int w, int h) {
        if (!drawEnabled)
            return;

        if (shapeType == 3)
            backBuffer.drawRoundRect(x, y, radX, radY, w, h);

        if (shapeType == 4)
            backBuffer.fillRoundRect(x, y, radX, radY, w, h);
    }

    /**
     * Type 0 draws a line between two points, type 1 outlines a rectangle, type 2 fills one, and
     * type 5 draws a line from (p1, p2) by the offset (p3, p4). Other types, and any call while
     * drawEnabled is false, draw nothing.
     */
    public final void drawPrimitive(int shapeType, int p1, int p2, int p3, int p4) {
        if (!drawEnabled)
            return;

        if (shapeType == 0)
            backBuffer.drawLine(p1, p2, p3, p4);

        if (shapeType == 1)
            backBuffer.drawRect(p1, p2, p3, p4);

        if (shapeType == 2)
            backBuffer.fillRect(p1, p2, p3, p4);

        if (shapeType == 5)
            backBuffer.drawLine(p1, p2, p1 + p3, p2 + p4);
    }
}
