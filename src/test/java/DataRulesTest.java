/*
 * Checks two reading rules on the game's data classes. An Animation taken from animation.bin must
 * decode the same whatever number of bytes each read returns. A hand-built ContractionMLG must
 * find a palette's colours from the palette index times the palette size of the image it currently
 * shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * How Animation and ContractionMLG read and decode the game's data.
 */
@RunWith(EmulatorRunner.class)
public class DataRulesTest {

    /** The player's animation, read from animation.bin through the given stream. */
    private static Animation firstAnimation(InputStream input) throws Exception {
        DataInputStream stream = new DataInputStream(input);
        // The leading count is followed by count + 1 ints that are skipped, leaving the stream at
        // the first animation.
        int count = stream.readShort();
        for (int index = 0; index <= count; index++) {
            stream.readInt();
        }
        return Animation.read(stream);
    }

    @Test
    public void anAnimationReadsTheSameWhenTheStreamDeliversAFewBytesAtATime() throws Exception {
        InputStream resource = "".getClass().getResourceAsStream("/bin/animation.bin");
        // The resource is copied into memory once so that both decodes read identical bytes from
        // fresh streams.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int next = resource.read(); next >= 0; next = resource.read()) {
            bytes.write(next);
        }
        Animation whole = firstAnimation(new ByteArrayInputStream(bytes.toByteArray()));
        // Each bulk read hands back at most 3 bytes, so any reader that expects one read to fill
        // its buffer would decode differently from the whole-stream run.
        Animation chunked = firstAnimation(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] buffer, int offset, int length) throws java.io.IOException {
                return super.read(buffer, offset, Math.min(length, 3));
            }
        });
        assertArrayEquals(whole.actionFlags, chunked.actionFlags);
        assertArrayEquals(whole.steps, chunked.steps);
        assertArrayEquals(whole.events, chunked.events);
    }

    @Test
    public void switchingImagesKeepsThePaletteIndexButTakesTheNewPaletteSize() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(1);
        out.writeByte(2);
        // Two palettes per image, of two colours in image 0 and three in image 1; each frame is
        // two pixels of index 0.
        for (int size = 2; size <= 3; size++) {
            out.writeByte(2);
            out.writeShort(size);
            out.writeByte(2);
            for (int colour = 0; colour < 2 * size; colour++) {
                out.writeShort(size * 16 + colour);
            }
            out.writeInt(0);
            out.writeInt(1);
            out.writeByte(4);
        }
        ContractionMLG image = ContractionMLG.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        image.setImage(0, 1);
        // Image 0 has two-colour palettes holding 32 to 35, so palette 1 starts at 32 + 1 * 2 =
        // 34, the colour of pixel index 0.
        assertEquals(32 + 2, image.decodeFrame(0, 2)[0]);
        // Image 1 holds 48 to 53 in three-colour palettes, so palette 1 starts at 48 + 3 = 51,
        // where a leftover size of 2 would give 50.
        image.setImage(1, 1);
        assertEquals("palette 1 of image 1 starts at its fourth colour", 48 + 3, image.decodeFrame(0, 2)[1]);
    }
}
