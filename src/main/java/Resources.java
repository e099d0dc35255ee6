import javax.microedition.lcdui.Font;

/**
 * The font that every menu and text page draws with, and the measures derived from it.
 */
public final class Resources {
    // The font GameScreen's static block asks for.
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = font.getHeight();
    // Added to a vertical centre, this gives the baseline that centres a line of text there.
    public static final int baselineOffset = font.getBaselinePosition() - (font.getHeight() >> 1);
}
