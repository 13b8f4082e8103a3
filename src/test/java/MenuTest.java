/*
 * Each test builds a new menu with Phone.menu, presses keys with Phone.press, and checks the
 * menu's flags and Rally's settings. Phone.start reuses one running Rally, so tests share its
 * fields and the SaveData singleton and set what they rely on. Besides the Phone codes, the
 * characters '1' and '3' are sent; they equal the number-key codes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

// The menu's jobs, driven by key codes on the real MenuCanvas in MicroEmulator.
public class MenuTest
{
    Rally rally;

    @Before
    public void startPhone() throws Exception {
        rally = Phone.start();
    }

    @Test
    public void eachLanguageShowsTheMenusInIt() throws Exception {
        // Expected header and last entry for each language, in the order of Rally.languageCodes;
        // texts[8] and texts[113] are those two lines.
        String headers[] = {"Main menu", "Главное меню", "Menu principale", "Hauptmenü", "Menu principal", "Hlavní menu", "Menú principal"};
        String lastEntries[] = {"Summit", "Вершина", "Vetta", "Gipfel", "Sommet", "Vrchol", "Cumbre"};
        for (int language = 0; language < 7; language++) {
            MenuCanvas menu = Phone.menu(false);
            assertTrue(menu.inLanguageMenu);
            // Languages are listed in that order, so DOWN pressed language times then FIRE picks
            // it and opens the sound menu.
            for (int i = 0; i < language; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertTrue(menu.inSoundMenu);
            assertEquals(language, rally.language);
            assertEquals(headers[language], menu.texts[8]);
            assertEquals(lastEntries[language], menu.texts[113]);
        }
        // The parser skips the byte-order mark and keeps empty entries empty.
        MenuCanvas menu = Phone.menu(false);
        // FIRE alone picks the first language, English.
        Phone.press(Phone.FIRE);
        assertEquals("Career", menu.texts[0]);
        assertEquals("", menu.texts[12]);
    }

    @Test
    public void soundIsChosenAndSwitchedByKeysOneAndThree() throws Exception {
        Phone.menu(false);
        // '1' on the language menu, then English, then the second sound line. Sound stays off and
        // the music never starts, so the player may not even exist.
        Phone.press('1', Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(rally.soundEnabled);
        assertTrue(rally.player == null || rally.player.getState() != Player.STARTED);

        MenuCanvas menu = Phone.menu(false);
        // English then the first sound line turns sound on, starts the music and lands on the main
        // menu.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(menu.inMainMenu);
        assertTrue(rally.soundEnabled);
        assertEquals(Player.STARTED, rally.player.getState());

        // On the main menu '1' switches sound and music off and '3' back on.
        Phone.press('1');
        assertFalse(rally.soundEnabled);
        assertTrue(rally.player.getState() != Player.STARTED);
        Phone.press('3');
        assertTrue(rally.soundEnabled);
        assertEquals(Player.STARTED, rally.player.getState());
    }

    @Test
    public void mainMenuWrapsOpensEachPageAndComesBack() throws Exception {
        MenuCanvas menu = Phone.menu(true);
        assertTrue(menu.inMainMenu);
        // UP from the first entry wraps to index 4, so the main menu has five entries; DOWN wraps
        // back to 0, the new-game page.
        Phone.press(Phone.UP);
        assertEquals(4, menu.mainCursor);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(menu.inGameMenu && menu.inNewGameMenu);
        // The cursor keeps its place across BACK, so two DOWNs from 0 reach settings and one more
        // from there reaches race mode.
        Phone.press(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(menu.inSettingsMenu);
        Phone.press(Phone.BACK, Phone.DOWN, Phone.FIRE);
        assertTrue(menu.inRaceModeMenu);
        Phone.press(Phone.BACK);
        assertTrue(menu.inMainMenu);
        assertFalse(menu.inGameMenu || menu.inSettingsMenu || menu.inRaceModeMenu);
    }

    @Test
    public void careerNewGameNameAndChampionships() throws Exception {
        byte data[] = SaveData.getInstance().data;
        // Mid-career values that starting a new game must reset to race 0 of championship 1.
        data[2] = 2;
        data[26] = 3;
        MenuCanvas menu = Phone.menu(true);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(menu.isEditingName);
        assertEquals(0, data[2]);
        assertEquals(1, data[26]);
        // Rally repaints the menu by itself; painting the name page fills nameBuffer.
        menu.nameBuffer = null;
        Thread.sleep(300);
        assertNotNull(menu.nameBuffer);

        // RIGHT steps to the next letter and UP and DOWN change the one in hand; FIRE keeps the
        // three-letter name.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals("oln", menu.playerName);
        // Dropping the singleton makes getInstance reread the record, proving the name reached
        // RMS.
        SaveData.instance = null;
        data = SaveData.getInstance().data;
        assertEquals("oln", new String(new byte[] {data[29], data[30], data[31]}));

        // The championship page: one lock for each championship past data[28].
        assertTrue(menu.firstRun);
        // Rows are 25 pixels apart. With data[28] at 1 the row at y 95 is open and the row at 120
        // shows the lock. Raising it to 2 opens the row at 120 and moves the lock to 145.
        int lock = Phone.pixel(menu.imgLock, 5, 5);
        Image page = Phone.draw(menu);
        assertTrue(Phone.pixel(page, 25, 95) != lock);
        assertEquals(lock, Phone.pixel(page, 25, 120));
        data[28] = 2;
        page = Phone.draw(menu);
        assertTrue(Phone.pixel(page, 25, 120) != lock);
        assertEquals(lock, Phone.pixel(page, 25, 145));

        // Choosing a championship clears the first-run state.
        Phone.press(Phone.FIRE);
        assertFalse(menu.firstRun);
        Phone.press(Phone.BACK, Phone.BACK, Phone.BACK);
        assertTrue(menu.inMainMenu);

        // Continue goes straight to the championship's tracks.
        data[26] = 2;
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(menu.inNewGameMenu || menu.isEditingName || menu.firstRun || menu.showResults);
    }

    @Test
    public void settingsSetDetailVolumeVibrationAndScrollAbout() throws Exception {
        MenuCanvas menu = Phone.menu(true);
        // The first settings line is detail: RIGHT moves the level, and leaving by FIRE or BACK
        // keeps it. The three passes go to basic only, then none, then all three.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertTrue(rally.detailBasic && !rally.detailMedium && !rally.detailHigh);
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.BACK);
        assertFalse(rally.detailBasic || rally.detailMedium || rally.detailHigh);
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertTrue(rally.detailBasic && rally.detailMedium && rally.detailHigh);

        // '3' turns sound on so a volume control exists. Volume is read after one LEFT, so three
        // RIGHTs of 20 each give +60, held at 100.
        Phone.press(Phone.FIRE, '3', Phone.DOWN, Phone.LEFT);
        int volume = rally.volume;
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(Math.min(100, volume + 60), rally.volume);
        assertNotNull(rally.volumeControl);

        // vibrationSetting 1 is the value under which RaceCanvas does not vibrate.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(1, rally.vibrationSetting);
        Phone.press(Phone.LEFT);
        assertEquals(0, rally.vibrationSetting);

        // Two DOWNs and an UP on the about page leave the text scrolled by one line.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.UP);
        assertTrue(menu.showAbout);
        assertEquals(1, menu.scrollOffset);
        Phone.press(Phone.BACK);
        assertTrue(menu.inSettingsMenu && !menu.showAbout);
        Phone.press(Phone.BACK);
        assertTrue(menu.inMainMenu);
    }

    @Test
    public void eachRaceModeLineSetsTheRace() throws Exception {
        for (int line = 0; line < 9; line++) {
            rally.bonusMode = false;
            Phone.menu(true);
            // Two UPs from the first main entry wrap to index 3, the race-mode page.
            Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
            for (int i = 0; i < line; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertEquals(line % 3 + 1, rally.raceMode);
            assertEquals(line / 3 == 1, rally.alternateMode);
            assertEquals(line / 3 == 2, rally.bonusMode);
        }
    }
}
