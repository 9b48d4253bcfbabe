/*
 * Loads sprite data from the GameCanvas stream and draws frames as runs of image regions on the
 * shared screen graphics. load must run before drawFrame, because drawing reads the tables that
 * load fills. The static bounds and clipDirty are shared by all sprites and form one pending dirty
 * rectangle. The next drawFrame by any sprite applies it as its clip and then resets it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * These bounds start unbounded and are clamped to the screen only when applied.
     */
    static int maxY = Integer.MAX_VALUE;
    static int minX = Integer.MIN_VALUE;
    static int maxX = Integer.MAX_VALUE;
    static int minY = Integer.MIN_VALUE;
    /**
     * When set, the next drawFrame clips to the dirty rectangle instead of the whole screen.
     */
    static boolean clipDirty;
    public int imageId = -1;
    public byte[] partRects;
    public byte[] pieceIndices;
    public short[] frameStarts;
    public byte[] frameSizes;
    public byte[] frameParts;
    public byte[] sourceRects;
    public byte[] sourceOffsets;
    public byte[] groupSizes;
    public short[][] groupEntries;
    public byte[] groupFlags;
    public short[] extraValues;
    public Animation animation;
    public Image image;

    public final void drawFrame(int frame, int baseX, int baseY, boolean mirror) {
        int clipLeft;
        int clipTop;
        int clipRight;
        int clipBottom;
        if (clipDirty) {
            // Apply the accumulated dirty rectangle once, then reset it.
            clipLeft = 0 > minX ? 0 : minX;
            clipTop = 0 > minY ? 0 : minY;
            // For example, minX -5 and maxX 200 give a clip from x 0 with width 128.
            clipRight = 128 < maxX ? 128 : maxX;
            clipBottom = 115 < maxY ? 115 : maxY;
            minX = Integer.MIN_VALUE;
            minY = Integer.MIN_VALUE;
            maxX = Integer.MAX_VALUE;
            maxY = Integer.MAX_VALUE;
            GameCanvas.screenGfx.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            GameCanvas.screenGfx.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            clipDirty = false;
        } else {
            // In runner levels the clip height is 128 - (-24) = 152.
            GameCanvas.screenGfx.setClip(0, 0, 128, 128 - (GameCanvas.runnerLevel ? -24 : 0));
        }

        byte[] data = this.frameParts;
        // Each part takes 4 bytes, so a start of 5 parts is byte offset 20.
        int start = (this.frameStarts[frame] & 0xffff) << 2;
        int end = start + ((this.frameSizes[frame] & 255) << 2);
        for (int part = start; part < end; part += 4) {
            // The first byte of a part selects a 4-byte x, y, w, h rectangle in partRects.
            int rect = (data[part] & 255) << 2;
            // flags is passed as the drawRegion transform. Bit value 2 makes the x offset mark the
            // part's right edge, and bit value 1 makes the y offset mark its bottom edge.
            int flags = data[part + 1];
            int x = this.partRects[rect] & 255;
            int y = this.partRects[rect + 1] & 255;
            int w = this.partRects[rect + 2] & 255;
            int h = this.partRects[rect + 3] & 255;
            int drawX = baseX;
            // Mirroring negates the x offset and toggles bit 2. A part at offset 10 with width 8
            // and bit 2 clear ends up at baseX-18 to baseX-10.
            if (mirror) {
                drawX -= data[part + 2];
                flags ^= 2;
            } else {
                drawX += data[part + 2];
            }

            // Offsets are signed bytes, so they range from -128 to 127.
            int drawY = baseY + data[part + 3];
            if ((flags & 2) != 0) {
                drawX -= w;
            }

            if ((flags & 1) != 0) {
                drawY -= h;
            }

            // Parts lying wholly off screen are skipped.
            if (drawX + w > 0 && drawX < 128 && drawY + h > 0 && drawY < 128 - (GameCanvas.runnerLevel ? -24 : 0) && this.image != null) {
                GameCanvas.screenGfx.drawRegion(this.image, x, y, w, h, flags, drawX, drawY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Fields are read in a fixed order. imageId must index frameImages and animations entries that
     * are already loaded.
     */
    public final void load() throws Exception {
        this.imageId = GameCanvas.readShort();
        this.image = GameCanvas.frameImages[this.imageId][0];
        this.animation = GameCanvas.animations[this.imageId];
        // The short is a rectangle count, and each rectangle takes 4 bytes.
        this.partRects = new byte[GameCanvas.readShort() * 4];
        GameCanvas.readFully(this.partRects);
        short count = GameCanvas.readShort();
        // count is the frame count here, with 2 bytes of pieceIndices per frame.
        this.pieceIndices = new byte[count * 2];
        GameCanvas.readFully(this.pieceIndices);
        // The total part count is read unsigned.
        this.frameParts = new byte[(GameCanvas.readShort() & 0xffff) << 2];
        this.frameSizes = new byte[count];
        this.frameStarts = new short[count];
        GameCanvas.readFully(this.frameParts);
        GameCanvas.readFully(this.frameSizes);
        this.frameStarts[0] = 0;

        int i;
        // Prefix sum: sizes 3, 2 give starts 0, 3, 5. Starts past 32767 wrap negative, and
        // drawFrame reads them back unsigned.
        for (i = 0; i < count - 1; ++i) {
            this.frameStarts[i + 1] = (short) (this.frameStarts[i] + (this.frameSizes[i] & 255));
        }

        this.sourceRects = new byte[GameCanvas.readShort() * 4];
        GameCanvas.readFully(this.sourceRects);
        this.sourceOffsets = new byte[GameCanvas.readShort() * 4];
        GameCanvas.readFully(this.sourceOffsets);
        count = GameCanvas.readShort();
        this.groupSizes = new byte[count];
        this.groupEntries = new short[count][];
        this.groupFlags = new byte[count];

        // Each group is stored as one count byte, that many shorts, then one flag byte.
        for (i = 0; i < count; ++i) {
            int nEntries = GameCanvas.readByteValue() & 255;
            this.groupSizes[i] = (byte) nEntries;
            this.groupEntries[i] = new short[nEntries];

            for (int k = 0; k < nEntries; ++k) {
                this.groupEntries[i][k] = GameCanvas.readShort();
            }

            this.groupFlags[i] = GameCanvas.readByteValue();
        }

        count = GameCanvas.readByteValue();
        // Each entry holds four shorts.
        this.extraValues = new short[count * 4];

        for (i = 0; i < count * 4; ++i) {
            this.extraValues[i] = GameCanvas.readShort();
        }

        // Clears any pending dirty rectangle flag, so the next draw uses the full-screen clip.
        clipDirty = false;
    }
}
