package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the game's images and text into graphics. Images stand in 64 slots; a recoloured image
 * has each pixel of the n-th key colour of the image table (/png.res) replaced by the n-th colour
 * of a palette. Font 0 is the menu font, fonts 1 to 4 the text fonts of the screen tiers.
 */
public final class SpriteRenderer {

    public Graphics graphics;
    public Graphics bufferGraphics;
    public Image sprites[] = new Image[64];
    public int fontHeights[] = new int[5];
    public int fontIndex;
    private Font fonts[] = new Font[5];
    private int keyColors[] = new int[0];
    private GameCanvas canvas;

    public SpriteRenderer(GameCanvas c) {
        int sizes[] = { Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
        canvas = c;

        for (int i = 0; i < 5; i++) {
            // Only font 0 is bold.
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, i == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, sizes[i]);
            fontHeights[i] = fonts[i].getHeight();
        }
    }

    /**
     * Reads the key colours, three bytes (red, green, blue) each.
     */
    public final void loadImageTable(String path) {
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            // 768 bytes hold at most 256 key colours. A short read leaves fewer, and length / 3
            // drops a trailing partial colour.
            byte table[] = new byte[768];
            int length = stream.read(table);
            stream.close();
            // On an empty stream read gives -1, and -1 / 3 is 0, so no key colours. A missing
            // resource throws, which leaves the previous keyColors.
            keyColors = new int[length / 3];

            for (int k = 0; k < keyColors.length; k++)
                keyColors[k] = (table[3 * k] & 0xff) << 16 | (table[3 * k + 1] & 0xff) << 8 | table[3 * k + 2] & 0xff;
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("No image table ").append(path).toString());
        }
    }

    public final void clearImages() {
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = null;
    }

    public final void loadSprite(int slot, String path) {
        try {
            sprites[slot] = Image.createImage(path);
        } catch (Exception e) {
            // An empty slot is drawn as nothing and measured as 0 wide.
            sprites[slot] = null;
            System.out.println((new StringBuffer()).append("No image ").append(path).toString());
        }
    }

    /**
     * The palette holds red, green and blue bytes for each key colour; alpha 1 keeps the image's
     * transparency.
     */
    public final void loadRecoloredSprite(int slot, String path, byte palette[], int alpha) {
        loadSprite(slot, path);

        if (sprites[slot] == null)
            return;

        int w = sprites[slot].getWidth();
        int h = sprites[slot].getHeight();
        int rgb[] = new int[w * h];
        sprites[slot].getRGB(rgb, 0, w, 0, 0, w, h);

        // The first matching key colour wins; pixels matching none are kept. The palette needs
        // three bytes for every key colour.
        for (int i = 0; i < rgb.length; i++)
            for (int k = 0; k < keyColors.length; k++)
                if ((rgb[i] & 0xffffff) == keyColors[k]) {
                    // The pixel's own alpha byte is kept.
                    rgb[i] = rgb[i] & 0xff000000 | (palette[3 * k] & 0xff) << 16 | (palette[3 * k + 1] & 0xff) << 8 | palette[3 * k + 2] & 0xff;
                    break;
                }

        // With any alpha other than 1, the alpha bytes are ignored and the image is opaque.
        sprites[slot] = Image.createRGBImage(rgb, w, h, alpha == 1);
    }

    public final int spriteWidth(int slot) {
        return sprites[slot] == null ? 0 : sprites[slot].getWidth();
    }

    public final int spriteHeight(int slot) {
        return sprites[slot] == null ? 0 : sprites[slot].getHeight();
    }

    /**
     * Anchor 256 mirrors the image left to right, 512 top to bottom.
     */
    public final void drawSprite(int slot, int x, int y, int anchor) {
        if (sprites[slot] == null)
            return;

        int transform = Sprite.TRANS_NONE;

        // When both 256 and 512 are set, the mirror wins.
        if ((anchor & 256) != 0)
            transform = Sprite.TRANS_MIRROR;
        else if ((anchor & 512) != 0)
            transform = Sprite.TRANS_MIRROR_ROT180;

        // anchor & 255 strips the flag bits, which drawRegion would reject as an anchor.
        graphics.drawRegion(sprites[slot], 0, 0, sprites[slot].getWidth(), sprites[slot].getHeight(), transform, x, y, anchor & 255);
    }

    /**
     * Draws tile number tile of a strip of tiles that are MainPRG.tileWidth wide.
     */
    public final void drawTiled(int slot, int tile, int x, int y, int anchor) {
        int w = canvas.game.tileWidth;

        // A tile that would reach past the strip's width is not drawn.
        if (sprites[slot] != null && (tile + 1) * w <= sprites[slot].getWidth())
            graphics.drawRegion(sprites[slot], tile * w, 0, w, sprites[slot].getHeight(), Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * Text takes the anchors of images too: VCENTER centres the font's height on y.
     */
    public final void drawText(String s, int x, int y, int anchor) {
        graphics.setFont(fonts[fontIndex]);

        // drawString does not accept VCENTER, so it is turned into TOP half a font height higher.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeights[fontIndex] >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }

        graphics.drawString(s, x, y, anchor);
    }

    public final int stringWidth(String s) {
        return fonts[fontIndex].stringWidth(s);
    }

    public final void setFont(int i) {
        fontIndex = i;
    }

    /**
     * GameCanvas.paint hands in the buffer before it copies it to the screen: it stays here as
     * bufferGraphics (setSize makes a new one) and takes the current font, which the plain
     * drawString calls on the buffer (the language wheel) then use.
     */
    public final void render(Graphics buffer) {
        bufferGraphics = canvas.backBuffer;

        if (buffer != null)
            buffer.setFont(fonts[fontIndex]);
    }
}
