import javax.microedition.lcdui.Image;

public final class Sprite {
    static int maxY = Integer.MAX_VALUE;
    static int minX = Integer.MIN_VALUE;
    static int maxX = Integer.MAX_VALUE;
    static int minY = Integer.MIN_VALUE;
    static boolean clipDirty;
    public int imageId = -1;
    public byte[] colors;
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

        byte[] data;
        int start;
        int count;
        int idx;
        data = this.frameParts;
        // Start and size count parts, and each part is 4 bytes. For example, start 3 and size 2
        // cover bytes 12 to 19.
        idx = (start = (this.frameStarts[frame] & 0xffff) << 2) + ((this.frameSizes[frame] & 255) << 2);
        for (count = start; count < idx; count += 4) {
            int x;
            // The first byte of a part selects a 4-byte x, y, w, h rectangle in colors.
            start = (data[count] & 255) << 2;
            int flags = data[count + 1];
            x = this.colors[start] & 255;
            int y = this.colors[start + 1] & 255;
            int w = this.colors[start + 2] & 255;
            int h = this.colors[start + 3] & 255;
            clipRight = baseX;
            int j = baseY;
            if (mirror) {
                clipRight -= data[count + 2];
                // Mirroring negates the x offset and toggles bit 2 of the drawRegion transform.
                flags ^= 2;
            } else {
                clipRight += data[count + 2];
            }

            clipBottom = clipRight;
            clipRight = j + data[count + 3];
            // A flipped part is anchored at its far edge, so step back by its size.
            if ((flags & 2) != 0) {
                clipBottom -= w;
            }

            if ((flags & 1) != 0) {
                clipRight -= h;
            }

            // Parts lying wholly off screen are skipped. Anchor 20 is TOP|LEFT.
            if (clipBottom + w > 0 && clipBottom < 128 && clipRight + h > 0 && clipRight < 128 - (GameCanvas.runnerLevel ? -24 : 0) && this.image != null) {
                GameCanvas.screenGfx.drawRegion(this.image, x, y, w, h, flags, clipBottom, clipRight, 20);
            }
        }
    }

    public final void load() throws Exception {
        this.imageId = GameCanvas.readShort();
        this.image = GameCanvas.frameImages[this.imageId][0];
        this.animation = GameCanvas.animations[this.imageId];
        new StringBuffer().append("( m_image == null ) == ( m_gli == null ) !! m_imageId = ").append(this.imageId).toString();
        this.colors = new byte[GameCanvas.readShort() * 4];
        GameCanvas.readFully(this.colors);
        short nColors = GameCanvas.readShort();
        this.pieceIndices = new byte[nColors * 2];
        GameCanvas.readFully(this.pieceIndices);
        // This part count is read unsigned, up to 65535.
        this.frameParts = new byte[(GameCanvas.readShort() & '\uffff') << 2];
        this.frameSizes = new byte[nColors];
        this.frameStarts = new short[nColors];
        GameCanvas.readFully(this.frameParts);
        GameCanvas.readFully(this.frameSizes);
        this.frameStarts[0] = 0;

        int i;
        // Prefix sum: sizes 3, 2 give starts 0, 3, 5. Starts past 32767 wrap negative, and
        // drawFrame reads them back unsigned.
        for (i = 0; i < nColors - 1; ++i) {
            this.frameStarts[i + 1] = this.frameStarts[i];
            short[] starts = this.frameStarts;
            starts[i + 1] = (short) (starts[i + 1] + (this.frameSizes[i] & 255));
        }

        this.sourceRects = new byte[GameCanvas.readShort() * 4];
        GameCanvas.readFully(this.sourceRects);
        this.sourceOffsets = new byte[GameCanvas.readShort() * 4];
        GameCanvas.readFully(this.sourceOffsets);
        nColors = GameCanvas.readShort();
        this.groupSizes = new byte[nColors];
        this.groupEntries = new short[nColors][];
        this.groupFlags = new byte[nColors];

        for (i = 0; i < nColors; ++i) {
            int nEntries = GameCanvas.readByteValue() & 255;
            this.groupSizes[i] = (byte) nEntries;
            this.groupEntries[i] = new short[nEntries];

            for (int k = 0; k < nEntries; ++k) {
                this.groupEntries[i][k] = GameCanvas.readShort();
            }

            this.groupFlags[i] = GameCanvas.readByteValue();
        }

        // This count is a signed byte.
        nColors = GameCanvas.readByteValue();
        this.extraValues = new short[nColors * 4];

        for (i = 0; i < nColors * 4; ++i) {
            this.extraValues[i] = GameCanvas.readShort();
        }

        // The next drawFrame uses the full-screen clip.
        clipDirty = false;
    }
}
