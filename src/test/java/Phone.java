import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts Rally once in MicroEmulator without a window and presses keys on the screen shown.
final class Phone
{
    /**
     * The codes the canvases compare keys against. BACK is the one RaceCanvas treats as giving up.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6;

    static Rally start() throws Exception {
        // One emulated MIDlet serves every test, so its fields carry over from one test to the
        // next.
        if (Rally.getInstance() != null) {
            return Rally.getInstance();
        }
        Headless.main(new String[] {"--usesystemclassloader", "Rally"});
        // Waits for both the constructor and the menu that startApp shows.
        while (Rally.getInstance() == null || !(current() instanceof MenuCanvas)) {
            Thread.sleep(20);
        }
        return Rally.getInstance();
    }

    static Displayable current() {
        return Display.getDisplay(Rally.getInstance()).getCurrent();
    }

    // A new menu, as Rally shows it after a race; skipLanguageMenu opens it on the main menu.
    static MenuCanvas menu(boolean skipLanguageMenu) throws Exception {
        // Set before the menu is built, as endRace sets its flags before new MenuCanvas().
        Rally.getInstance().skipLanguageMenu = skipLanguageMenu;
        MenuCanvas menu = new MenuCanvas();
        Display.getDisplay(Rally.getInstance()).setCurrent(menu);
        waitFor(menu);
        return menu;
    }

    // Display.setCurrent takes effect on the emulator's event thread.
    static void waitFor(Object screen) throws Exception {
        // Gives up after 500 × 10 ms without failing. The caller's asserts catch a screen that
        // never came.
        for (int i = 0; i < 500 && current() != screen; i++) {
            Thread.sleep(10);
        }
    }

    // Presses each key on the screen shown at that moment, then draws it.
    static void press(int... keys) {
        for (int k : keys) {
            // Read again for each key, since a key can switch to another screen.
            Displayable screen = current();
            if (screen instanceof MenuCanvas) {
                ((MenuCanvas) screen).keyPressed(k);
            } else {
                ((RaceCanvas) screen).keyPressed(k);
            }
            draw(current());
        }
    }

    static Image draw(Displayable screen) {
        // 176 × 220 pixels, the size pixels() reads back.
        Image image = Image.createImage(176, 220);
        if (screen instanceof MenuCanvas) {
            ((MenuCanvas) screen).paint(image.getGraphics());
        } else if (screen instanceof RaceCanvas) {
            ((RaceCanvas) screen).paint(image.getGraphics());
        }
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
