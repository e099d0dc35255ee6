/*
 * Builds the game's binary data files and four PNG logos, writing them into the directory named by
 * the first argument or the default resource path. main calls each builder (animations, scenes,
 * config, maps, helpAbout), each of which serializes into memory through bytes() before write()
 * stores the result. scenes() must run before config(), because config stores byte offsets
 * computed from the scene data's length. Anim objects gather each animation's step lists and
 * serialize themselves, and image() writes the run-length pixel block that both animations and the
 * tile set use. Every multi-byte value is big-endian, as DataOutputStream writes it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game data under src/main/resources/bin in the formats that GameScreen, Animation and
 * ContractionMLG read: five levels, six animations, help and about text and four logos. The art is
 * a placeholder: every image is a flat colour, one colour per kind of object.
 *
 * Run from the project root after a build: java -cp target/classes tools/DataGen.java
 */
public class DataGen {
    // Kinds of object: index = type, and each type's animation has the same index.
    static final int PLAYER = 0, ENEMY = 1, SHOT = 2, PICKUP = 3, EFFECT = 4, EXIT = 5;
    // Action flags: 1 the steps set the forward speed, 2 no gravity, 4 no terrain collision, 8 the
    // steps stop vertical motion.
    static final int MOVES = 1, FLOATS = 2, PASSES = 4, HALTS = 8;
    /**
     * Mode byte written once per action; the Anim constructor fills every slot with HOLD, so LOOP
     * appears only where set() asks for it.
     */
    static final int LOOP = 0, HOLD = 1;
    // Animation frames: the body, the body with its weapon (and attack box), nothing.
    static final int BODY = 0, STRIKE = 1, BLANK = 2;
    /**
     * Codes for the collision layer: SOLID marks floor, wall and ledge cells, and LADDER marks the
     * ladder column.
     */
    static final int SOLID = 10, LADDER = 7;
    /**
     * A level is 48 x 16 = 768 pixels wide. Rows 10 and up are solid floor starting at y = 10 x 16
     * = 160, so FLOOR_Y = 159 is the last pixel row above the floor.
     */
    static final int COLUMNS = 48, ROWS = 12, TILE = 16, FLOOR_Y = 159;

    public static void main(String[] args) throws IOException {
        // mkdirs' result is ignored; if the directory can't be made, the first FileOutputStream
        // fails with an IOException instead.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources/bin");
        dir.mkdirs();
        write(new File(dir, "animation.bin"), animations());
        // Kept in a variable because config() derives its per-level offsets from this array's
        // length.
        byte[] scenes = scenes();
        write(new File(dir, "scenes.bin"), scenes);
        write(new File(dir, "config.bin"), config(scenes));
        write(new File(dir, "map.bin"), maps());
        write(new File(dir, "help_about.bin"), helpAbout());
        int[] logoColours = {0x3060c0, 0xc06030, 0x30a060, 0x808080};
        for (int i = 0; i < 4; i++) {
            // RGB with no alpha channel, filled pixel by pixel with the one colour chosen for this
            // logo.
            BufferedImage logo = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 64; x++) {
                    logo.setRGB(x, y, logoColours[i]);
                }
            }
            // i + 1 gives the names logo_1.png to logo_4.png.
            ImageIO.write(logo, "png", new File(dir, "logo_" + (i + 1) + ".png"));
        }
    }

    /**
     * Overwrites any existing file; try-with-resources closes the stream even when the write
     * throws.
     */
    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Own functional interface, because the builder lambdas throw IOException, which the
     * java.util.function types don't allow.
     */
    interface Body {
        void to(DataOutputStream out) throws IOException;
    }

    /**
     * DataOutputStream adds no buffer of its own, so every byte is already in the array when
     * toByteArray is called, with no flush needed.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.to(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * One ContractionMLG with one image and one palette: frame i is sizes[i][0] x sizes[i][1]
     * pixels of palette colour sizes[i][2], run-length coded with 2 index bits.
     */
    static void image(DataOutputStream out, int[][] sizes, int[] palette) throws IOException {
        // Frame header: the frame count, then a width and height short for each frame.
        out.writeShort(sizes.length);
        for (int[] size : sizes) {
            out.writeShort(size[0]);
            out.writeShort(size[1]);
        }
        out.writeByte(1);
        out.writeByte(1);
        out.writeShort(palette.length);
        // This 2 matches the two low index bits in each run byte written below.
        out.writeByte(2);
        // Each palette entry is a 16-bit colour; callers pass argb4444 values.
        for (int colour : palette) {
            out.writeShort(colour);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // One extra slot holds the end, so frame i's runs span offsets[i] up to offsets[i + 1].
        int[] offsets = new int[sizes.length + 1];
        for (int i = 0; i < sizes.length; i++) {
            offsets[i] = data.size();
            // Each byte codes a run: the length minus one in its upper six bits and the colour
            // index in its low two, so a run covers 1 to 64 pixels. A 12 x 24 body (288 pixels,
            // index 0) becomes four bytes of 252 (a run of 64) and one byte of 124 (a run of 32).
            // The colour index must be 0 to 3, or it spills into the length bits.
            for (int left = sizes[i][0] * sizes[i][1]; left > 0; left -= 64) {
                data.write((Math.min(left, 64) - 1) << 2 | sizes[i][2]);
            }
        }
        offsets[sizes.length] = data.size();
        // All offsets are written before the pixel bytes and count from the start of that pixel
        // data.
        for (int offset : offsets) {
            out.writeInt(offset);
        }
        out.write(data.toByteArray());
    }

    /**
     * Keeps the top four bits of each 8-bit channel and forces alpha to 15. For 0x2060e0: red 0x2,
     * green 0x6, blue 0xe, giving 0xf26e.
     */
    static int argb4444(int rgb) {
        return 0xf000 | (rgb >> 20 & 15) << 8 | (rgb >> 12 & 15) << 4 | (rgb >> 4 & 15);
    }

    /**
     * Packs speed into bits 0-3, launch into bits 4-7 and hold from bit 8 up. Nothing is masked,
     * so a speed or launch above 15 runs into the next field. info(5, 0, 1) = 5 + 256 = 261 and
     * info(0, 8, 1) = 128 + 256 = 384.
     */
    static int info(int speed, int launch, int hold) {
        return speed | launch << 4 | hold << 8;
    }

    /** An animation: a body and a weapon image, three frames, its actions and events. */
    static class Anim {
        /**
         * Box as {left, top, right, bottom} around the anchor; the image size is right - left by
         * bottom - top.
         */
        int[] body;
        /**
         * The all-zero default has no width, so bytes() widens the weapon image to 2 x 2.
         */
        int[] attack = {0, 0, 0, 0};
        int bodyColour;
        int weaponColour;
        /**
         * Each action is {flags, mode, then frame, info pairs}; each event is a row of values
         * written as single bytes.
         */
        List<int[]> actions = new ArrayList<>();
        List<int[]> events = new ArrayList<>();

        /**
         * Every slot starts as one held BODY step with hold 3, so set() can replace any index
         * below count; a higher index throws from ArrayList.set.
         */
        Anim(int count, int[] body, int bodyColour, int weaponColour, int defaultFlags) {
            this.body = body;
            this.bodyColour = bodyColour;
            this.weaponColour = weaponColour;
            for (int i = 0; i < count; i++) {
                actions.add(new int[] {defaultFlags, HOLD, BODY, info(0, 0, 3)});
            }
        }

        /** flags, mode, then (frame, info) per step. */
        void set(int action, int flags, int mode, int... steps) {
            // Steps are expected in frame, info pairs; the serialized step count is half the total
            // of all step shorts.
            int[] a = new int[2 + steps.length];
            a[0] = flags;
            a[1] = mode;
            System.arraycopy(steps, 0, a, 2, steps.length);
            actions.set(action, a);
        }

        byte[] bytes() throws IOException {
            return DataGen.bytes(out -> {
                int width = body[2] - body[0];
                int height = body[3] - body[1];
                // Raising both sides to at least 2 keeps a zero attack box from producing an empty
                // weapon frame.
                int weaponWidth = Math.max(attack[2] - attack[0], 2);
                int weaponHeight = Math.max(attack[3] - attack[1], 2);
                out.writeByte(1);
                image(out, new int[][] {{width, height, 0}, {weaponWidth, weaponHeight, 1}},
                        new int[] {argb4444(bodyColour), argb4444(weaponColour)});
                out.writeShort(2);
                out.writeShort(0);
                out.writeShort(1);
                out.writeShort(3);
                out.write(new byte[] {0, 0, 0, 1, 0, 0});
                out.write(new byte[] {1, 2, 0});
                out.writeShort(0);
                out.writeShort(1);
                out.writeShort(3);
                out.writeShort(3);
                out.writeShort(3);
                // Parts: the body for frame 0, then body and weapon for the strike frame, with the
                // weapon (module 1) placed at the attack box's top-left corner.
                out.writeInt(part(0, body[0], body[1]));
                out.writeInt(part(0, body[0], body[1]));
                out.writeInt(part(1, attack[0], attack[1]));
                // Action table: the count, every flag byte, every mode byte, each action's start
                // index into the step shorts, the total, half that total, then all the step
                // shorts. A still action adds 4 to the start index.
                out.writeShort(actions.size());
                for (int[] a : actions) {
                    out.writeByte(a[0]);
                }
                for (int[] a : actions) {
                    out.writeByte(a[1]);
                }
                int start = 0;
                for (int[] a : actions) {
                    out.writeShort(start);
                    start += a.length - 2;
                }
                out.writeShort(start);
                out.writeShort(start / 2);
                for (int[] a : actions) {
                    for (int i = 2; i < a.length; i++) {
                        out.writeShort(a[i]);
                    }
                }
                // The body box and the attack box are written as four shorts each, with eight zero
                // bytes between them.
                out.writeShort(1);
                out.writeShort(2);
                for (int v : body) {
                    out.writeShort(v);
                }
                out.writeLong(0);
                for (int v : attack) {
                    out.writeShort(v);
                }
                // writeByte keeps only the low byte of each value, so event values must fit in a
                // byte; -16 is stored as 0xF0.
                out.writeShort(events.size());
                for (int[] e : events) {
                    for (int v : e) {
                        out.writeByte(v);
                    }
                }
            });
        }
    }

    /**
     * dx and dy are masked to 9 bits of two's complement, giving a range of -256 to 255: -6
     * becomes 506 and -24 becomes 488. The module number starts at bit 18.
     */
    static int part(int module, int dx, int dy) {
        return module << 18 | (dx & 511) << 9 | (dy & 511);
    }

    static byte[] animations() throws IOException {
        // Most of the player's slot numbers come from rows of this table, so those slots follow
        // its contents.
        int[][] t = AnimTable.TRANS_START;
        Anim player = new Anim(75, new int[] {-6, -24, 6, 0}, 0x2060e0, 0xffffff, 0);
        // The strike box sits 4 to 24 pixels along positive x and 20 to 12 pixels above the
        // anchor.
        player.attack = new int[] {4, -20, 24, -12};
        int[] still = {BODY, info(0, 0, 3), BODY, info(0, 0, 3)};
        player.set(0, MOVES, HOLD, still);
        player.set(1, MOVES, HOLD, still);
        player.set(t[0][0], MOVES, LOOP, BODY, info(0, 0, 7), BODY, info(0, 0, 7));
        player.set(t[0][1], MOVES, HOLD, BODY, info(0, 0, 3), BODY, info(0, 0, 3), BODY, info(0, 0, 3));
        // The speeds of 3 here and 5 below sit in the low info bits, which the MOVES flag applies.
        player.set(t[1][0], MOVES, LOOP, BODY, info(3, 0, 1), BODY, info(3, 0, 1), BODY, info(3, 0, 1), BODY, info(3, 0, 1));
        player.set(t[2][0], MOVES, LOOP, BODY, info(5, 0, 1), BODY, info(5, 0, 1), BODY, info(5, 0, 1), BODY, info(5, 0, 1));
        player.set(t[3][0], MOVES, HOLD, still);
        player.set(t[4][0], MOVES, HOLD, still);
        player.set(t[4][1], MOVES, HOLD, BODY, info(4, 0, 3), BODY, info(4, 0, 3));
        player.set(t[4][2], MOVES, LOOP, BODY, info(1, 0, 3), BODY, info(1, 0, 3));
        // Only the first step of a takeoff carries launch 8 (bits 4-7); the air steps carry none.
        int[] takeoff = {BODY, info(0, 8, 1), BODY, info(0, 0, 1)};
        int[] air = {BODY, info(0, 0, 3), BODY, info(0, 0, 3)};
        // All twelve slots in row 5 use flags 0. Slots 2, 4, 7 and 10 loop, and slots 0 and 5
        // begin with the takeoff step.
        for (int k = 0; k < 12; k++) {
            player.set(t[5][k], 0, k == 2 || k == 4 || k == 7 || k == 10 ? LOOP : HOLD, k == 0 || k == 5 ? takeoff : air);
        }
        player.set(t[6][0], 0, LOOP, air);
        player.set(t[7][0], MOVES, HOLD, BODY, info(0, 0, 2), BODY, info(0, 0, 2));
        player.set(t[7][1], MOVES, HOLD, BODY, info(0, 0, 2), BODY, info(0, 0, 2));
        // The weapon's STRIKE frame shows only on the third step, for hold 2.
        int[] swing = {BODY, info(0, 0, 1), BODY, info(0, 0, 1), STRIKE, info(0, 0, 2), BODY, info(0, 0, 2)};
        for (int k = 0; k < 6; k++) {
            player.set(t[8][k], MOVES, HOLD, swing);
        }
        player.set(t[9][0], MOVES, HOLD, swing);
        player.set(t[11][0], MOVES, HOLD, BODY, info(0, 0, 3), BODY, info(0, 0, 3), BODY, info(0, 0, 3));
        player.set(t[11][1], MOVES, HOLD, BODY, info(0, 0, 5), BODY, info(0, 0, 5), BODY, info(0, 0, 5), BODY, info(0, 0, 5));
        // Only slot 0 of row 28 loops; the others also set HALTS.
        for (int k = 0; k < 7; k++) {
            player.set(t[28][k], k == 0 ? MOVES | FLOATS : MOVES | FLOATS | HALTS, k == 0 ? LOOP : HOLD, BODY, info(0, 0, 2), BODY, info(0, 0, 2));
        }
        // Slots 31 and 32 are fixed numbers, not read from the table.
        player.set(31, MOVES, HOLD, BODY, info(0, 0, 2), BODY, info(0, 0, 2), BODY, info(0, 0, 2));
        player.set(32, MOVES, HOLD, BODY, info(0, 0, 2), BODY, info(0, 0, 2), BODY, info(0, 0, 2));

        // Enemy slots default to MOVES, where the player's default to 0.
        Anim enemy = new Anim(21, new int[] {-6, -24, 6, 0}, 0xe02020, 0xffa000, MOVES);
        enemy.attack = new int[] {4, -20, 20, -12};
        enemy.set(0, MOVES, HOLD, still);
        enemy.set(4, 0, HOLD, air);
        enemy.set(5, 0, LOOP, air);
        enemy.set(7, MOVES, LOOP, still);
        enemy.set(10, MOVES, LOOP, BODY, info(1, 0, 1), BODY, info(1, 0, 1), BODY, info(1, 0, 1), BODY, info(1, 0, 1));
        // Hold 0 on both steps, while speed 3 drives the motion.
        enemy.set(11, MOVES, LOOP, STRIKE, info(3, 0, 0), STRIKE, info(3, 0, 0));
        enemy.set(13, MOVES, LOOP, BODY, info(0, 0, 3), STRIKE, info(0, 0, 3), BODY, info(0, 0, 3));
        enemy.set(15, MOVES, LOOP, BODY, info(0, 0, 3), STRIKE, info(0, 0, 3), BODY, info(0, 0, 3));
        // The same three steps as 13 and 15, but held rather than looped.
        enemy.set(14, MOVES, HOLD, BODY, info(0, 0, 3), STRIKE, info(0, 0, 2), BODY, info(0, 0, 3));
        for (int action : new int[] {2, 6, 9, 12, 16, 17, 18, 19, 20}) {
            enemy.set(action, MOVES, HOLD, still);
        }
        // Both shooting actions throw a shot (type 2) from the chest on their second step.
        enemy.events.add(new int[] {13, 1, SHOT, 10, -16});
        enemy.events.add(new int[] {15, 1, SHOT, 10, -16});

        // Its attack box equals its body, so the whole shot is its hit area.
        Anim shot = new Anim(4, new int[] {-3, -4, 3, 0}, 0xffff00, 0xffff00, FLOATS | PASSES);
        shot.attack = new int[] {-3, -4, 3, 0};
        shot.set(0, MOVES | FLOATS | PASSES, LOOP, STRIKE, info(2, 0, 1), STRIKE, info(2, 0, 1));
        shot.set(2, FLOATS | PASSES, HOLD, STRIKE, info(0, 0, 2), STRIKE, info(0, 0, 2));
        shot.set(3, FLOATS | PASSES, HOLD, STRIKE, info(0, 0, 2), STRIKE, info(0, 0, 2));

        // Only action 4 is given steps; the pickup entries in scenes() use action 4.
        Anim pickup = new Anim(5, new int[] {-5, -10, 5, 0}, 0x20e040, 0x20e040, FLOATS);
        pickup.set(4, FLOATS, LOOP, BODY, info(0, 0, 5), BODY, info(0, 0, 5));

        Anim effect = new Anim(4, new int[] {-4, -8, 4, 0}, 0xffffff, 0xffffff, FLOATS | PASSES);
        // The last step uses the empty BLANK frame with info 0, so speed, launch and hold are all
        // zero.
        effect.set(3, FLOATS | PASSES, HOLD, BODY, info(0, 0, 1), BODY, info(0, 0, 1), BLANK, 0);

        Anim exit = new Anim(1, new int[] {-8, -32, 8, 0}, 0xa040e0, 0xa040e0, FLOATS);
        exit.set(0, FLOATS, LOOP, BODY, info(0, 0, 7), BODY, info(0, 0, 7));

        // The order must match the type constants, since an animation's index is its type.
        Anim[] all = {player, enemy, shot, pickup, effect, exit};
        byte[][] data = new byte[all.length][];
        for (int i = 0; i < all.length; i++) {
            data[i] = all[i].bytes();
        }
        // Layout: the count, count + 1 offsets (the last one is the total length), then the blobs
        // back to back. Blobs of lengths a and b give offsets 0, a and a + b.
        return bytes(out -> {
            out.writeShort(all.length);
            int offset = 0;
            for (byte[] d : data) {
                out.writeInt(offset);
                offset += d.length;
            }
            out.writeInt(offset);
            for (byte[] d : data) {
                out.write(d);
            }
        });
    }

    /**
     * Scene entries are 20 shorts: type, action, flags, x, y, rectangle (left, top, right,
     * bottom), five unused, hit points, then an enemy's patrol distance, reach, near range, shot
     * interval and strike interval.
     */
    static short[] entry(int type, int action, int flags, int x, int left, int right, int hp, int... figures) {
        // 20 shorts = 40 bytes, the stride scenes() uses for its offsets. y is always FLOOR_Y and
        // the rectangle spans y 96 to 160. Shorts 9 to 13 stay zero, and more than five figures
        // throw, since 15 + 5 = 20.
        short[] e = new short[20];
        int[] head = {type, action, flags, x, FLOOR_Y, left, 96, right, FLOOR_Y + 1};
        for (int i = 0; i < head.length; i++) {
            e[i] = (short) head[i];
        }
        e[14] = (short) hp;
        for (int i = 0; i < figures.length; i++) {
            e[15 + i] = (short) figures[i];
        }
        return e;
    }

    static byte[] scenes() throws IOException {
        return bytes(out -> {
            for (int level = 0; level < 5; level++) {
                // Each level moves the enemies and the pickup 16 pixels further right: on level 4
                // the first enemy stands at 360 + 64 = 424. The player and the exit don't move.
                int shift = level * 16;
                short[][] entries = {
                    entry(PLAYER, AnimTable.TRANS_START[0][0], 0, 40, 24, 56, 100),
                    entry(ENEMY, 10, 1, 360 + shift, 300 + shift, 420 + shift, 30, 50, 10, 30, 30, 25),
                    entry(PICKUP, 4, 0, 440 + shift, 430 + shift, 450 + shift, 0),
                    entry(ENEMY, 7, 1, 560 + shift, 500 + shift, 620 + shift, 30, 50, 10, 30, 30, 25),
                    entry(EXIT, 0, 0, 728, 720, 736, 0),
                };
                out.writeShort(0);
                out.writeInt(1);
                out.writeShort(0);
                // Five entries need six offsets, 0 to 200, all 40 bytes apart, before the entry
                // data.
                out.writeShort(entries.length);
                for (int i = 0; i <= entries.length; i++) {
                    out.writeInt(i * 40);
                }
                for (short[] e : entries) {
                    for (short v : e) {
                        out.writeShort(v);
                    }
                }
            }
        });
    }

    static byte[] config(byte[] scenes) throws IOException {
        // Relies on all five level blocks having the same length: 10 header bytes + 6 x 4 offset
        // bytes + 5 x 40 entry bytes = 234, of 1170 in total.
        int sceneLength = scenes.length / 5;
        return bytes(out -> {
            // Five levels, then six offsets 0, 234, ..., 1170 into the scene data.
            out.writeByte(5);
            for (int i = 0; i <= 5; i++) {
                out.writeInt(i * sceneLength);
            }
            out.writeByte(6);
            for (int i = 0; i < 5; i++) {
                // Bits 63 to 58: every level loads all six animations.
                out.writeLong(0xFC00000000000000L);
                out.writeLong(0);
            }
            // Six rows of three bytes follow the count; each row's second byte equals its row
            // index.
            int[][] kinds = {{0, 0, 0}, {1, 1, 1}, {4, 2, 0}, {3, 3, 0}, {0, 4, 0}, {5, 5, 0}};
            out.writeByte(kinds.length);
            for (int[] k : kinds) {
                out.writeByte(k[0]);
                out.writeByte(k[1]);
                out.writeByte(k[2]);
            }
        });
    }

    /**
     * A 48 x 12 map of 16-pixel tiles: a floor, a two-tile wall, a ladder up to a ledge.
     */
    static byte[] maps() throws IOException {
        byte[][] maps = new byte[5][];
        for (int level = 0; level < 5; level++) {
            byte[] back = new byte[COLUMNS * ROWS];
            byte[] fore = new byte[COLUMNS * ROWS];
            byte[] collision = new byte[COLUMNS * ROWS];
            // Background cells not set below, and the whole foreground, keep -1 (0xFF); collision
            // cells default to 0.
            java.util.Arrays.fill(back, (byte) -1);
            java.util.Arrays.fill(fore, (byte) -1);
            // The wall sits at column 10 on even levels and column 11 on odd ones.
            int wall = 10 + level % 2;
            for (int column = 0; column < COLUMNS; column++) {
                for (int row = 0; row < ROWS; row++) {
                    int cell = row * COLUMNS + column;
                    // Solid cells: rows 10 and 11 (the floor), rows 8 and 9 of the wall column,
                    // and row 4 across columns 17 to 23 (the ledge, drawn with tile 2). Cells are
                    // stored row by row, at row x 48 + column.
                    if (row >= 10 || column == wall && row >= 8 || row == 4 && column >= 17 && column <= 23) {
                        collision[cell] = SOLID;
                        back[cell] = (byte) (row == 4 ? 2 : 0);
                    } else if (column == 16 && row >= 4) {
                        collision[cell] = LADDER;
                        back[cell] = 1;
                    }
                }
            }
            // Each map is six header bytes and three 576-byte layers, 1734 bytes in all.
            maps[level] = bytes(out -> {
                out.writeByte(COLUMNS);
                out.writeByte(ROWS);
                out.writeByte(TILE);
                out.writeByte(TILE);
                out.writeByte(0);
                out.writeByte(0);
                out.write(back);
                out.write(fore);
                out.write(collision);
            });
        }
        // One image with three 16 x 16 single-colour frames, followed by two tables of three byte
        // pairs.
        byte[] backSet = bytes(out -> {
            out.writeByte(1);
            image(out, new int[][] {{TILE, TILE, 0}, {TILE, TILE, 1}, {TILE, TILE, 2}},
                    new int[] {argb4444(0x806040), argb4444(0xc0a040), argb4444(0x909090)});
            out.writeByte(3);
            out.write(new byte[] {0, 0, 0, 1, 0, 2});
            out.writeByte(3);
            out.write(new byte[] {0, 0, 1, 0, 2, 0});
        });
        // Layout: a zero byte and int, the map count, six offsets (0, 1734, ..., 8670), the maps,
        // one tile-set block given by its offset and length, then a second block of three zero
        // bytes.
        return bytes(out -> {
            out.writeByte(0);
            out.writeInt(0);
            out.writeByte(maps.length);
            int offset = 0;
            for (byte[] m : maps) {
                out.writeInt(offset);
                offset += m.length;
            }
            out.writeInt(offset);
            for (byte[] m : maps) {
                out.write(m);
            }
            out.writeByte(1);
            out.writeInt(0);
            out.writeInt(backSet.length);
            out.write(backSet);
            out.writeByte(1);
            out.writeInt(0);
            out.writeInt(3);
            out.write(new byte[] {0, 0, 0});
        });
    }

    static byte[] helpAbout() throws IOException {
        return bytes(out -> {
            // Two records, each an int 1 and one writeUTF string whose lines are split by '|'.
            // writeUTF takes at most 65535 encoded bytes, and each of these characters above
            // U+07FF takes three.
            out.writeInt(1);
            out.writeUTF("\u64cd\u4f5c\u8bf4\u660e|\u5de6\u53f3\u952e\u6216 4\u30016\uff1a\u79fb\u52a8|"
                    + "\u5feb\u901f\u8fde\u6309\u524d\u8fdb\uff1a\u51b2\u523a|"
                    + "\u4e0a\u952e\u6216 2\uff1a\u8df3\u8dc3\u3001\u4e0a\u68af\u5b50|"
                    + "\u4e0b\u952e\u6216 8\uff1a\u4e0b\u68af\u5b50|"
                    + "\u786e\u5b9a\u952e\u6216 5\uff1a\u9760\u8fd1\u654c\u4eba\u65f6\u653b\u51fb|"
                    + "\u547d\u4e2d\u540e\u518d\u6309\u653b\u51fb\uff1a\u8fde\u51fb|"
                    + "\u5de6\u8f6f\u952e\uff1a\u6682\u505c\u83dc\u5355|"
                    + "\u6253\u5012\u654c\u4eba\uff0c\u62fe\u53d6\u7eff\u8272\u8865\u7ed9\u56de\u590d\u751f\u547d\uff0c\u8d70\u5230\u7d2b\u8272\u51fa\u53e3\u8fdb\u5165\u4e0b\u4e00\u5173\u3002|"
                    + "\u5171\u4e94\u5173\uff0c\u751f\u547d\u8017\u5c3d\u53ef\u4ee5\u7ee7\u7eed\u672c\u5173\u3002");
            out.writeInt(1);
            out.writeUTF("\u5173\u4e8e|\u624b\u673a\u52a8\u4f5c\u6e38\u620f|\u5c4f\u5e55\uff1a128 x 160|"
                    + "\u5e73\u53f0\uff1aMIDP 2.0 / CLDC 1.1|\u7f8e\u672f\u4e3a\u5360\u4f4d\u56fe\u3002|"
                    + "\u7248\u672c 1.0|\u611f\u8c22\u60a8\u7684\u6e38\u73a9\uff01|"
                    + "\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01|"
                    + "\u6e38\u620f\u4e2d\u8bf7\u6ce8\u610f\u4f11\u606f\u3002|"
                    + "\u62b5\u5236\u4e0d\u826f\u6e38\u620f\uff0c\u62d2\u7edd\u76d7\u7248\u6e38\u620f\u3002");
        });
    }
}
