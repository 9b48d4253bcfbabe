import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * The data generator: writes every resource the game loads, in the formats its loaders read,
 * from the readable sources in data/ (strings, maps, runner segments). Art is plain
 * single-colour shapes, glyphs are drawn with a JDK font and music is silent MIDI.
 * Run: java tools/DataGen.java data target/res
 */
public class DataGen {
    /** The glyph order of GameCanvas.FONT_CHARS. */
    static final String FONT_CHARS = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%abcdefghijklmnopqrstuvwxyz/_\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00dc\u00c4\u00d6\u00fc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef\u00cd#~$\u00c1";
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    static Path in;
    static Path out;

    public static void main(String[] args) throws Exception {
        in = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        write("t", chunks(table("strings0.txt"), table("strings1.txt"), table("strings2.txt")));
        write("font.gli", font());
        write("splash.gli", splash());
        sprites();
        levels();
        byte[] silence = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0,
                (byte) 0xff, 0x2f, 0};
        // Tracks 0..5 are music (2 level start, 5 menu), 6 the select effect.
        write("sou", chunks(silence, silence, silence, silence, silence, silence, silence));
        pictures();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    /** A chunk table: a short count, an int end offset per chunk, then the chunks. */
    static byte[] chunks(byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(parts.length);
        int end = 0;
        for (byte[] part : parts) {
            data.writeInt(end += part.length);
        }
        for (byte[] part : parts) {
            data.write(part);
        }
        return bytes.toByteArray();
    }

    static List<String> lines(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(in.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") || file.startsWith("level0") && line.indexOf(' ') < 0) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** A string table: the count, then each string in modified UTF-8; missing ids are empty. */
    static byte[] table(String file) throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : lines(file)) {
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            while (texts.size() <= id) {
                texts.add("");
            }
            texts.set(id, space < 0 ? "" : line.substring(space + 1).trim());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(texts.size());
        for (String text : texts) {
            data.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    /** Palettes 1 to 3 of every image: power mode (warm and bright), alternate (grey), inverted. */
    static int[][] variants(int... base) {
        int[][] palettes = new int[4][base.length];
        for (int i = 0; i < base.length; i++) {
            int r = base[i] >> 16 & 255;
            int g = base[i] >> 8 & 255;
            int b = base[i] & 255;
            int grey = (r + g + b) / 3;
            palettes[0][i] = base[i];
            palettes[1][i] = 255 - (255 - r) / 4 << 16 | 255 - (255 - g) / 2 << 8 | b / 2;
            palettes[2][i] = grey << 16 | grey << 8 | grey;
            palettes[3][i] = 0xffffff ^ base[i];
        }
        return palettes;
    }

    /**
     * The packed image of GameCanvas.buildPng: header (alpha, bit depth 8, width, height, palette
     * entries less one), the palette, the rows each behind filter byte 0, the Adler-32 of the rows,
     * the CRC of the IDAT chunk, 8 zero bytes, then palettes 1 to 3. Index 0 is transparent.
     */
    static byte[] pack(int width, int height, byte[] pixels, int[][] palettes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(1 << 30 | 8 << 26 | width << 17 | height << 8 | palettes[0].length - 1);
        writePalette(data, palettes[0]);
        byte[] rows = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, rows, y * (width + 1) + 1, width);
        }
        data.write(rows);
        Adler32 adler = new Adler32();
        adler.update(rows);
        int sum = (int) adler.getValue();
        CRC32 crc = new CRC32();
        int length = rows.length;
        crc.update(new byte[] {'I', 'D', 'A', 'T', 0x78, (byte) 0x9c, 1, (byte) length, (byte) (length >> 8),
                (byte) ~length, (byte) (~length >> 8)});
        crc.update(rows);
        crc.update(new byte[] {(byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum});
        data.writeInt(sum);
        data.writeInt((int) crc.getValue());
        data.write(new byte[8]);
        for (int i = 1; i < 4; i++) {
            writePalette(data, palettes[Math.min(i, palettes.length - 1)]);
        }
        return bytes.toByteArray();
    }

    static void writePalette(DataOutputStream data, int[] palette) throws IOException {
        for (int color : palette) {
            data.write(color >> 16);
            data.write(color >> 8);
            data.write(color);
        }
    }

    /** Draws text into an index buffer with colour index. */
    static void text(byte[] pixels, int width, String text, Font font, int x, int y, int index) {
        BufferedImage image = new BufferedImage(width, pixels.length / width, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(text, x, y);
        for (int i = 0; i < pixels.length; i++) {
            if ((image.getRGB(i % width, i / width) >>> 24) > 127) {
                pixels[i] = (byte) index;
            }
        }
    }

    /** The glyph drawn for a character: the menu markers ~ and $ are arrows. */
    static String glyph(char c) {
        return c == '~' ? ">" : c == '$' ? "<" : String.valueOf(c);
    }

    /**
     * /font.gli: the frame count, x and y as shorts and width and height as bytes per frame, the
     * palette count, then the packed glyph sheet. Glyphs are 8 pixels high with the baseline at
     * the bottom; the letters that GameCanvas draws one pixel lower sit one pixel higher.
     */
    static byte[] font() throws IOException {
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);
        int count = FONT_CHARS.length();
        int width = 16 * 10;
        int height = (count + 15) / 16 * 8;
        byte[] pixels = new byte[width * height];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(count);
        for (int i = 0; i < count; i++) {
            char c = FONT_CHARS.charAt(i);
            int x = i % 16 * 10;
            int y = i / 16 * 8;
            int w = Math.max(1, Math.min(10, metrics.stringWidth(glyph(c)) - 1));
            byte[] cell = new byte[10 * 8];
            text(cell, 10, glyph(c), FONT, 0, "ypqgj,".indexOf(c) >= 0 ? 7 : 8, 1);
            for (int j = 0; j < cell.length; j++) {
                pixels[(y + j / 10) * width + x + j % 10] = cell[j];
            }
            data.writeShort(x);
            data.writeShort(y);
            data.write(w);
            data.write(8);
        }
        data.write(2);
        byte[] packed = pack(width, height, pixels, new int[][] {{0, 0xffffff}, {0, 0xffe040}});
        data.writeInt(packed.length);
        data.write(packed);
        return bytes.toByteArray();
    }

    /** /splash.gli: the title with palette 0, the menu background with palette 1. */
    static byte[] splash() throws IOException {
        byte[] pixels = new byte[128 * 128];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) (i / 128 >= 24 && i / 128 < 56 ? 2 : 1);
        }
        text(pixels, 128, "PROGRAM", new Font(Font.SANS_SERIF, Font.BOLD, 18), 20, 47, 3);
        byte[] packed = pack(128, 128, pixels, new int[][] {{0, 0x203060, 0xe0a020, 0xffffff},
                {0, 0x101828, 0x302818, 0x404040}});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(1);
        data.writeInt(packed.length);
        data.write(packed);
        return bytes.toByteArray();
    }

    /** A sprite group: coloured rectangles on one sheet, frames made of them, and animations. */
    static class Group {
        int[] palette;
        List<int[]> rects = new ArrayList<>();
        List<byte[]> cells = new ArrayList<>();
        List<int[][]> frames = new ArrayList<>();
        List<int[]> animations = new ArrayList<>();
        int[] box = {0, 0, 0, 0};

        Group(int... palette) {
            this.palette = palette;
        }

        /** A w x h rectangle of colour index; returns its number. */
        int rect(int w, int h, int index) {
            byte[] cell = new byte[w * h];
            java.util.Arrays.fill(cell, (byte) index);
            return add(w, h, cell);
        }

        /** A glyph of the font in colour index. */
        int glyph(char c, int index) {
            byte[] cell = new byte[5 * 8];
            text(cell, 5, String.valueOf(c), FONT, 0, 8, index);
            return add(5, 8, cell);
        }

        int add(int w, int h, byte[] cell) {
            rects.add(new int[] {0, 0, w, h});
            cells.add(cell);
            return rects.size() - 1;
        }

        /** A frame of parts, each {rect, dx, dy}; returns its number. */
        int frame(int[]... parts) {
            frames.add(parts);
            return frames.size() - 1;
        }

        /** Animation number n shows the frames in turn; a looping one starts over. */
        void animation(int n, boolean loop, int... frameList) {
            while (animations.size() <= n) {
                animations.add(null);
            }
            int[] entry = new int[frameList.length + 1];
            entry[0] = loop ? 1 : 0;
            System.arraycopy(frameList, 0, entry, 1, frameList.length);
            animations.set(n, entry);
        }

        /** The image chunk: a nonzero flag, 8 bytes, then the packed sheet. */
        byte[] image() throws IOException {
            // Rectangles are laid out left to right in rows of at most 128 pixels.
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (int[] r : rects) {
                if (x + r[2] > 128) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                r[0] = x;
                r[1] = y;
                x += r[2];
                rowHeight = Math.max(rowHeight, r[3]);
            }
            int height = Math.max(1, y + rowHeight);
            byte[] pixels = new byte[128 * height];
            for (int i = 0; i < rects.size(); i++) {
                int[] r = rects.get(i);
                for (int j = 0; j < r[2] * r[3]; j++) {
                    pixels[(r[1] + j / r[2]) * 128 + r[0] + j % r[2]] = cells.get(i)[j];
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(1);
            bytes.write(new byte[8]);
            bytes.write(pack(128, height, pixels, variants(palette)));
            return bytes.toByteArray();
        }

        /** The sprite chunk that Sprite.load reads; image() must come first. */
        byte[] sprite(int imageId) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeShort(imageId);
            data.writeShort(rects.size());
            for (int[] r : rects) {
                for (int v : r) {
                    data.write(v);
                }
            }
            data.writeShort(frames.size());
            data.write(new byte[frames.size() * 2]);
            int parts = 0;
            for (int[][] f : frames) {
                parts += f.length;
            }
            data.writeShort(parts);
            for (int[][] f : frames) {
                for (int[] p : f) {
                    data.write(new byte[] {(byte) p[0], 0, (byte) p[1], (byte) p[2]});
                }
            }
            for (int[][] f : frames) {
                data.write(f.length);
            }
            data.writeShort(0);
            data.writeShort(0);
            data.writeShort(animations.size());
            for (int[] a : animations) {
                // Unused animation numbers show frame 0.
                int[] entry = a == null ? new int[] {0, 0} : a;
                data.write(entry.length - 1);
                for (int i = 1; i < entry.length; i++) {
                    data.writeShort(entry[i]);
                }
                data.write(entry[0]);
            }
            data.write(1);
            for (int v : box) {
                data.writeShort(v);
            }
            return bytes.toByteArray();
        }
    }

    /** A group of one w x h block standing on its feet, bobbing a pixel in animation 1. */
    static Group block(int w, int h, int color, int... loopAnimations) {
        Group group = new Group(0, color);
        int r = group.rect(w, h, 1);
        int still = group.frame(new int[] {r, -w / 2, -h});
        int bob = group.frame(new int[] {r, -w / 2, 1 - h});
        group.animation(0, false, still);
        group.animation(1, true, still, bob);
        for (int n : loopAnimations) {
            group.animation(n, true, still, bob);
        }
        group.box = new int[] {-w / 2, -h, w / 2, 0};
        return group;
    }

    /**
     * /ia and /aa hold the start-up groups 0 (HUD) and 1 (hero), /ib and /ab the level groups 2
     * to 14. /c maps the 45 actor types to groups.
     */
    static void sprites() throws IOException {
        Group hud = new Group(0, 0x112233, 0xffffff, 0xf0c020, 0xe03030, 0x60a0ff, 0xf08020, 0x808080);
        int emblem = hud.rect(40, 40, 3);
        int face = hud.rect(5, 9, 6);
        int blink = hud.rect(5, 9, 7);
        int bar = hud.rect(128, 2, 5);
        int corner = hud.rect(20, 2, 5);
        int top = hud.rect(128, 2, 1);
        int left = hud.rect(6, 11, 1);
        int right = hud.rect(34, 11, 1);
        int[] digits = new int[10];
        for (int d = 0; d < 10; d++) {
            digits[d] = hud.glyph((char) ('0' + d), 2);
        }
        int endless = hud.rect(8, 8, 5);
        int dot = hud.rect(4, 4, 2);
        // HUD frames by number: 0 the level-end emblem, 1 and 2 the face, 3 and 4 the help bars,
        // 6 and 7 the story corners, 9 the HUD's frame around the health bar (drawn when the HUD
        // is repainted), 11..20 the coin digits, 21 the endless icon, 22..25 the spinner; 5, 8 and
        // 10 are empty.
        hud.frame(new int[] {emblem, -20, -20});
        hud.frame(new int[] {face, -48, 3});
        hud.frame(new int[] {blink, -48, 3});
        hud.frame(new int[] {bar, -48, 1});
        hud.frame(new int[] {bar, -48, 5});
        hud.frame();
        hud.frame(new int[] {corner, 0, 0});
        hud.frame(new int[] {corner, 0, 0});
        hud.frame();
        hud.frame(new int[] {top, -48, 0}, new int[] {left, -48, 2}, new int[] {right, 46, 2});
        hud.frame();
        for (int d = 0; d < 10; d++) {
            hud.frame(new int[] {digits[d], 48, 3});
        }
        hud.frame(new int[] {endless, 62, 3});
        hud.frame(new int[] {dot, -2, -12});
        hud.frame(new int[] {dot, 8, -2});
        hud.frame(new int[] {dot, -2, 8});
        hud.frame(new int[] {dot, -12, -2});
        hud.animation(1, false, 5);

        Group hero = new Group(0, 0x3060ff, 0xffffff);
        int body = hero.rect(10, 14, 1);
        int step = hero.rect(10, 13, 1);
        int sword = hero.rect(8, 3, 2);
        int stand = hero.frame(new int[] {body, -5, -14});
        int walk = hero.frame(new int[] {step, -5, -13});
        int strike = hero.frame(new int[] {body, -5, -14}, new int[] {sword, 5, -9});
        hero.animation(0, false, stand);
        hero.animation(1, true, stand, walk);
        hero.animation(2, false, strike);
        hero.animation(36, true, stand, walk);
        hero.box = new int[] {-3, -6, 3, 0};

        Group[] groups = {hud, hero,
                block(10, 12, 0xe03030), block(6, 6, 0xf0d020), block(8, 8, 0xe040e0), block(16, 16, 0x101010),
                block(6, 16, 0x40e0e0), block(6, 6, 0xa0ffa0), block(10, 14, 0x30c030), block(16, 16, 0xf0f0f0),
                block(2, 2, 0xffffff), block(16, 16, 0x8a5a2a), block(6, 6, 0xf0d020, 26),
                block(10, 12, 0xe03030, 31), block(12, 20, 0x208020)};
        byte[][] images = new byte[groups.length][];
        byte[][] sprites = new byte[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            images[i] = groups[i].image();
            sprites[i] = groups[i].sprite(i);
        }
        write("ia", chunks(images[0], images[1]));
        write("aa", chunks(sprites[0], sprites[1]));
        write("ib", chunks(java.util.Arrays.copyOfRange(images, 2, groups.length)));
        write("ab", chunks(java.util.Arrays.copyOfRange(sprites, 2, groups.length)));

        // Types: 0 hero, 1 enemy, 2 coin, 3 power-up, 4 pit, 5 checkpoint, 6 secret, 8 guide, 9 exit,
        // 11 spark, 12 crate, 7 runner coin, 14 runner enemy, 36 prop; 10 the HUD and 44 the emblem
        // use the HUD group, as do the types nothing spawns.
        byte[] groupOf = new byte[45];
        int[][] typeGroups = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}, {8, 8}, {9, 9}, {11, 10},
                {12, 11}, {7, 12}, {14, 13}, {36, 14}};
        for (int[] tg : typeGroups) {
            groupOf[tg[0]] = (byte) tg[1];
        }
        byte[] flagsA = new byte[45];
        java.util.Arrays.fill(flagsA, (byte) 8);
        // Flags B: 0x10 moves through resolveCollision, the low bits are what a solid actor marks.
        byte[] flagsB = new byte[45];
        flagsB[0] = 0x10;
        flagsB[1] = 0x10;
        flagsB[12] = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(groups.length);
        data.write(2);
        data.write(3);
        data.write(new byte[] {0, 1, 1});
        // Level 0 loads groups 2..11, the runner levels 12..14.
        data.writeInt(0xffc);
        data.writeInt(0x7000);
        data.writeInt(0x7000);
        data.write(45);
        data.write(groupOf);
        data.write(flagsA);
        data.write(flagsB);
        // 12-bit fixed point on a 256-step turn: arctangent ratios for steps 0..32, sine and
        // cosine for 0..64.
        for (int i = 0; i <= 32; i++) {
            data.writeShort((int) Math.round(Math.tan(i * Math.PI / 128) * 4096));
        }
        for (int i = 0; i <= 64; i++) {
            data.writeShort((int) Math.round(Math.sin(i * Math.PI / 128) * 4096));
        }
        for (int i = 0; i <= 64; i++) {
            data.writeShort((int) Math.round(Math.cos(i * Math.PI / 128) * 4096));
        }
        write("c", bytes.toByteArray());
    }

    /** /m maps, /l tile sets, /s objects, cutscenes and segments, /st the story. */
    static void levels() throws IOException {
        List<String> rows = lines("level0.txt");
        int w = rows.get(0).length();
        int h = rows.size();
        byte[] ground = new byte[w * h];
        byte[] decor = new byte[w * h];
        byte[] walls = new byte[w * h];
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        DataOutputStream obj = new DataOutputStream(objects);
        int count = 0;
        int heroObject = 0;
        int guideObject = 0;
        int dataBytes = 0;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                char c = rows.get(row).charAt(col);
                int at = row * w + col;
                ground[at] = (byte) (c == '#' ? 1 : 0);
                decor[at] = (byte) (c == ',' ? 0 : 127);
                walls[at] = (byte) (c == '#' ? 3 : -1);
                int type = "HECPOKSGXB".indexOf(c);
                if (type < 0) {
                    continue;
                }
                type = new int[] {0, 1, 2, 3, 4, 5, 6, 8, 9, 12}[type];
                // Word 1: 8 visible, 4 kept out of view (the hero), 0x10 enemies forget out of view;
                // the secret is not drawn.
                int flags = type == 6 ? 0 : type == 0 ? 12 : type == 1 ? 0x18 : 8;
                int x = col * 8 + (type == 12 ? 8 : 4);
                int y = row * 8 + (type == 12 || type == 4 ? 16 : 8);
                int extra = type == 8 ? 1 : 0;
                if (type == 0) {
                    heroObject = count;
                }
                if (type == 8) {
                    guideObject = count;
                }
                obj.write(extra);
                // Words: type, flags, action, facing, x, y, then the rectangle that brings the
                // object into view; the guide's word 10 is its camera mode, 0 (letterbox).
                for (int v : new int[] {type, flags, 0, 0, x, y, x - 10, y - 20, x + 10, y + 2}) {
                    obj.writeShort(v);
                }
                if (extra > 0) {
                    obj.writeShort(0);
                }
                dataBytes += (10 + extra) * 2;
                count++;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(0);
        data.write(3);
        layer(data, 0, w, h, false, 0, 0, 0, ground);
        layer(data, 1, w, h, false, 0, 0, 0, decor);
        layer(data, 0, w, h, false, 0, 0, 0, walls);
        byte[] map0 = bytes.toByteArray();

        // Runner layers 0..11 are the segment kinds, 136 pixels wide from row 104; 12 and 13 the
        // scrolling sky and hills. Tiles: 0 sky, 1 hill, 2 grass, 3 earth, 4 the dark of a gap.
        bytes = new ByteArrayOutputStream();
        data = new DataOutputStream(bytes);
        data.write(1);
        data.write(14);
        for (int kind = 0; kind < 12; kind++) {
            byte[] cells = new byte[17 * 6];
            for (int i = 0; i < cells.length; i++) {
                int col = i % 17;
                boolean gap = kind == 10 || kind == 9 && col >= 5 || kind == 11 && col < 13;
                cells[i] = (byte) (gap ? 4 : i < 17 ? 2 : 3);
            }
            layer(data, 2, 17, 6, false, 104, 0, 0, cells);
        }
        byte[] sky = new byte[16 * 5];
        byte[] hills = new byte[16 * 5];
        for (int i = 0; i < hills.length; i++) {
            hills[i] = (byte) (i / 16 >= 2 || (i % 16) % 7 > 1 && i / 16 == 1 ? 1 : 0);
        }
        layer(data, 2, 16, 5, true, 24, -1, 0, sky);
        layer(data, 2, 16, 5, true, 64, -2, 0, hills);
        write("m", chunks(map0, bytes.toByteArray()));

        // Tile sets 0 and 1 are the overhead ground (floor, wall) and flowers, packed with their
        // power and alternate palettes; set 2 is the runners' plain PNG.
        byte[] floor = new byte[16 * 8];
        for (int i = 0; i < floor.length; i++) {
            floor[i] = (byte) (i % 16 < 8 ? 1 : (i % 16 == 8 || i / 16 == 0) ? 3 : 2);
        }
        byte[] flower = new byte[8 * 8];
        for (int i = 0; i < flower.length; i++) {
            flower[i] = (byte) (i % 8 > 1 && i % 8 < 6 && i / 8 > 1 && i / 8 < 6 ? 1 : 0);
        }
        BufferedImage runner = new BufferedImage(40, 8, BufferedImage.TYPE_INT_RGB);
        int[] runnerColors = {0x6080e0, 0x408040, 0x40c040, 0x806040, 0x101010};
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 64; j++) {
                runner.setRGB(i * 8 + j % 8, j / 8, runnerColors[i]);
            }
        }
        write("l", chunks(tiles(16, floor, 0, 0x507050, 0x806050, 0x404040),
                tiles(8, flower, 0, 0xf06080), png(runner)));

        // Level 0: flags, best-time bounds 30..90 s, the objects, the hero, one cutscene, string
        // table 1 and story 0.
        bytes = new ByteArrayOutputStream();
        data = new DataOutputStream(bytes);
        data.writeInt(0);
        data.writeShort(30);
        data.writeShort(90);
        data.writeShort(count);
        data.writeShort(dataBytes);
        data.write(objects.toByteArray());
        data.writeShort(heroObject);
        // The guide's cutscene, 60 frames. Steps: ticks, state, action, facing, dx, dy, line,
        // flags: the guide turns to the hero, speaks, walks right, and says goodbye; the hero
        // stands.
        data.write(1);
        data.writeShort(60);
        data.write(2);
        data.writeShort(guideObject);
        data.write(4);
        data.write(new byte[] {10, 1, 0, -1, 0, 0, -1, 0, 20, 1, 0, -1, 0, 0, 0, 1, 20, 2, 1, 0, 1, 0, 1, 0,
                10, 1, 0, -1, 0, 0, 2, 0});
        data.writeShort(heroObject);
        data.write(1);
        data.write(new byte[] {60, 1, 0, 0, 0, 0, -1, 0});
        data.write(1);
        data.write(0);
        write("s", chunks(bytes.toByteArray(), runnerLevel("level1.txt", 0x40), runnerLevel("level2.txt", 0)));
        write("st", chunks(new byte[] {2, 0, 3, 0, 0, 1, 1, 2, 2}));
    }

    static void layer(DataOutputStream data, int tileSet, int w, int h, boolean scrolls, int y, int speed,
            int floor, byte[] cells) throws IOException {
        data.write(tileSet);
        data.writeShort(w);
        data.writeShort(h);
        data.write(0);
        data.write(0);
        data.write(scrolls ? 1 : 0);
        data.writeShort(0);
        data.writeShort(y);
        data.write(speed);
        data.writeShort(floor);
        data.writeShort(0);
        data.write(cells);
    }

    /** An overhead tile set: 8 bytes, then the packed sheet. */
    static byte[] tiles(int width, byte[] pixels, int... palette) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[8]);
        bytes.write(pack(width, 8, pixels, variants(palette)));
        return bytes.toByteArray();
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A runner level: one hero object, no cutscene, the segments, no strings and no story. */
    static byte[] runnerLevel(String file, int flags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(flags);
        data.writeShort(20);
        data.writeShort(60);
        data.writeShort(1);
        data.writeShort(20);
        data.write(0);
        for (int v : new int[] {0, 12, 36, 0, 0, 131, -10, 111, 10, 133}) {
            data.writeShort(v);
        }
        data.writeShort(0);
        data.write(0);
        List<String> segments = lines(file);
        data.writeShort(segments.size());
        for (String line : segments) {
            String[] v = line.trim().split(" +");
            data.write(Integer.parseInt(v[0]) | (v[1].equals("1") ? 0x80 : 0));
            data.write(new byte[3]);
            data.write(v[2].equals("-") ? -1 : Integer.parseInt(v[2]));
            data.write(v[3].equals("-") ? -1 : Integer.parseInt(v[3]));
        }
        data.write(-1);
        data.write(-1);
        return bytes.toByteArray();
    }

    /** The PNGs: the MIDlet icon, logos, the NEW badge, story pictures, ad pages and arrows, plain shapes. */
    static void pictures() throws IOException {
        Object[][] list = {{"icon.png", 16, 16, 0xe0a020}, {"logo.png", 96, 48, 0x3050c0}, {"ubi.png", 96, 48, 0xc05030}, {"new.png", 18, 8, 0xe02020},
                {"g1.png", 100, 70, 0x408060}, {"g2.png", 100, 70, 0x604080}, {"g3.png", 100, 70, 0x806040},
                {"ad_1.png", 96, 96, 0x2060a0}, {"ad_2.png", 96, 96, 0xa02060}, {"ad_3.png", 96, 96, 0x60a020},
                {"ad_leftarrow.png", 6, 11, 0xffffff}, {"ad_rightarrow.png", 6, 11, 0xffffff},
                {"ad_leftarrowpressed.png", 6, 11, 0xffe040}, {"ad_rightarrowpressed.png", 6, 11, 0xffe040}};
        for (Object[] p : list) {
            BufferedImage image = new BufferedImage((Integer) p[1], (Integer) p[2], BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < image.getWidth() * image.getHeight(); i++) {
                image.setRGB(i % image.getWidth(), i / image.getWidth(), (Integer) p[3]);
            }
            write((String) p[0], png(image));
        }
    }
}
