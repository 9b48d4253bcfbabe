import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames in one packed image with palette variants; the font is one.
 */
public final class Animation {
    /** Clock times by clock number (0 sprites, 1 tiles, 2 font); -1 stops a clock. */
    static int[] clocks = new int[3];
    /** Images decoded for the current level; unloadLevel drops them. */
    static Image[] cache;
    /** 2 for the font, 1 for tile sheets. */
    int mode;
    /** Width then height of each frame. Example: frame 3 is frameSizes[6] wide. */
    byte[] frameSizes;
    short[] frameX;
    short[] frameY;
    byte paletteCount;
    byte[] packed;
    Image[] images;
    Image image;

    /**
     * Reads the sheet from GameCanvas.dataStream: frame count, then x and y as shorts and width
     * and height as bytes for each frame, then the palette count, the packed image length and the
     * packed image.
     */
    final void load() throws Exception {
        int count = GameCanvas.readShort();
        frameSizes = new byte[count * 2];
        frameX = new short[count];
        frameY = new short[count];
        for (int i = 0; i < count; i++) {
            frameX[i] = GameCanvas.readShort();
            frameY[i] = GameCanvas.readShort();
            frameSizes[i * 2] = GameCanvas.readByteValue();
            frameSizes[i * 2 + 1] = GameCanvas.readByteValue();
        }
        paletteCount = GameCanvas.readByteValue();
        packed = new byte[GameCanvas.readInt()];
        GameCanvas.readFully(packed);
    }

    /** Decodes palettes first..last into images; a last of -1 means every palette. */
    final void prepare(int first, int last) {
        if (last < 0) {
            last = paletteCount - 1;
        }
        images = new Image[paletteCount];
        try {
            for (int i = first; i <= last; i++) {
                images[i] = GameCanvas.decodeImageVariant(packed, 0, i);
            }
        } catch (Exception e) {}
        image = images[first];
    }

    final void setPalette(int palette) {
        image = images[palette];
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
        g.drawRegion(image, frameX[frame], frameY[frame], frameSizes[frame * 2], frameSizes[frame * 2 + 1],
                transform, x, y, anchor);
    }

    static final void setClock(int clock, int time) {
        clocks[clock] = time;
    }
}
