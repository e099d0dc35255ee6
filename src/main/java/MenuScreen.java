import javax.microedition.lcdui.Graphics;

/**
 * The splash before the logos (scene -2) and the two pages behind the main menu: exit (scene 16)
 * and more games (scene 30). The pages read raw key codes: -6 left soft, -7 right soft, -5 fire.
 */
public final class MenuScreen {
    // The lines of the page on show: the splash from construction, then whichever page load opened.
    private static String[] pageLines;

    public MenuScreen() {
        pageLines = new String[] {"\u6309\u4efb\u610f\u952e\u7ee7\u7eed"};
    }

    public static final void drawSplash(Graphics graphics) {
        GameScreen.clearScreen(graphics, 0);
        drawLines(graphics, 160);
    }

    /**
     * Any key leaves the splash for the logos.
     */
    public static final void handleKey(int keyCode) {
        GameScreen.changeScene(0);
    }

    /**
     * changeScene has already set nextScene to the page that opens.
     */
    public static final void load() {
        if (GameScreen.nextScene == 16) {
            pageLines = new String[] {"\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f"};
        } else {
            pageLines = new String[] {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u656c\u8bf7\u671f\u5f85\uff01"};
        }
    }

    public static final void unload() {
        pageLines = null;
    }

    /**
     * On the exit page the left soft key or fire ends the MIDlet; on both pages the right soft key
     * goes back to the main menu.
     */
    public static final void update(int lastKey, boolean moreGames) {
        if (!moreGames && (lastKey == -6 || lastKey == -5)) {
            GameScreen.exit();
        } else if (lastKey == -7) {
            GameScreen.changeScene(1);
        }
    }

    public static final void draw(Graphics graphics, int width, int height, boolean moreGames) {
        GameScreen.clearScreen(graphics, 0);
        drawLines(graphics, height);
        graphics.setColor(16777215);
        if (!moreGames) {
            graphics.drawString("\u786e\u5b9a", 5, height - 5, 36);
        }
        graphics.drawString("\u8fd4\u56de", width - 5, height - 5, 40);
    }

    // The lines are centred on the screen, one font line apart.
    private static void drawLines(Graphics graphics, int height) {
        graphics.setColor(16777215);
        int y = (height - pageLines.length * Resources.lineHeight) / 2;
        for (int index = 0; index < pageLines.length; index++) {
            graphics.drawString(pageLines[index], 64, y + index * Resources.lineHeight, 17);
        }
    }
}
