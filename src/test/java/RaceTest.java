/*
 * Some tests drive the real screens through the menu and poll the emulator's display. Others build
 * a RaceCanvas and call step or paint directly; no game thread runs there, so each step is exact.
 * The @Before resets the shared Rally settings and puts the career at race 0 of championship 1
 * with one championship open, because Phone.start keeps one Rally for all tests.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// The race as the menu starts it, its hand-back to the menu, and the race and career rules.
public class RaceTest
{
    Rally rally;
    byte data[];

    @Before
    public void startPhone() throws Exception {
        rally = Phone.start();
        rally.raceMode = 1;
        rally.alternateMode = false;
        rally.bonusMode = false;
        rally.openGameMenu = false;
        data = SaveData.getInstance().data;
        data[2] = 0;
        data[26] = 1;
        data[27] = 1;
        data[28] = 1;
    }

    RaceCanvas waitForRace() throws Exception {
        // Display changes land on the emulator's event thread, so the race screen is polled for up
        // to 5 seconds.
        for (int i = 0; i < 500 && !(Phone.current() instanceof RaceCanvas); i++) {
            Thread.sleep(10);
        }
        return (RaceCanvas) Phone.current();
    }

    void waitForMenu() throws Exception {
        // Up to 10 seconds, since a finished race waits 50 game steps before handing back.
        for (int i = 0; i < 1000 && !(Phone.current() instanceof MenuCanvas); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void quickRaceRunsOnTheKeysAndEndsOnTheMainMenu() throws Exception {
        Phone.menu(true);
        // The main menu's second entry starts a quick race.
        Phone.press(Phone.DOWN, Phone.FIRE);
        RaceCanvas race = waitForRace();
        assertTrue(rally.quickRace);
        assertEquals(0, rally.trackIndex);
        // With accelerate held, each pass clears steering (any steering key's release does) and
        // steers toward the road centre outside a 4-pixel band. Reaching 200 proves the car kept
        // to the road, where the limit is 60. The 60-second cap leaves room for the race and the
        // 50 steps after it.
        race.keyPressed(Phone.UP);
        int topSpeed = 0;
        for (int i = 0; i < 6000 && Phone.current() == race; i++) {
            int centre = race.roadCentre(race.position / 16);
            race.keyReleased(Phone.LEFT);
            if (race.carX < centre - 4) {
                race.keyPressed(Phone.RIGHT);
            } else if (race.carX > centre + 4) {
                race.keyPressed(Phone.LEFT);
            }
            topSpeed = Math.max(topSpeed, race.speed);
            Thread.sleep(10);
        }
        assertEquals(200, topSpeed);
        assertTrue(race.finished);
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertTrue(menu.inMainMenu);
        // The quick race returns to the main menu, yet endRace still records the place.
        assertEquals(race.place, rally.place);
    }

    @Test
    public void careerRaceOpensTheResultsThenTheTracks() throws Exception {
        MenuCanvas menu = Phone.menu(true);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        RaceCanvas race = waitForRace();
        assertFalse(rally.quickRace);
        // One sixteenth short at speed 100, the next step coasts to 98 and crosses far ahead of
        // both rivals. Place is 0 and the race counter goes from 0 to 1.
        race.position = RaceCanvas.LENGTH - 1;
        race.speed = 100;
        waitForMenu();
        menu = (MenuCanvas) Phone.current();
        assertTrue(menu.inGameMenu && menu.showResults && !menu.showHelp);
        assertEquals(0, rally.place);
        assertEquals(1, data[2]);
        // Leaving the results page and then BACK reach the main menu, and openGameMenu has been
        // cleared on the way.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(menu.showResults);
        Phone.press(Phone.BACK);
        assertTrue(menu.inMainMenu);
        assertFalse(rally.openGameMenu);
    }

    @Test
    public void givingUpACareerRaceShowsTheHelpPage() throws Exception {
        // Race 1 of championship 1 is track 1; place 1 is what giving up must leave unchanged.
        data[2] = 1;
        rally.place = 1;
        Phone.menu(true);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        waitForRace();
        assertEquals(1, rally.trackIndex);
        // BACK is code -6, the race's give-up key.
        Phone.press(Phone.BACK);
        waitForMenu();
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertTrue(menu.inGameMenu && menu.showResults && menu.showHelp);
        assertEquals(1, data[2]);
        assertEquals(1, rally.place);
    }

    @Test
    public void bonusModeQuickRaceRunsOnTheBonusTrackAndGivesUpToTheMainMenu() throws Exception {
        Phone.menu(true);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        waitForRace();
        assertEquals(9, rally.trackIndex);
        Phone.press(Phone.BACK);
        waitForMenu();
        assertTrue(((MenuCanvas) Phone.current()).inMainMenu);
    }

    @Test
    public void firstOrSecondPlaceMovesTheCareerOnAndIsSaved() {
        rally.quickRace = false;
        // Two top-two finishes move race 0 to 2 without wrapping; the second one's place is kept.
        rally.endRace(0);
        rally.endRace(1);
        assertEquals(2, data[2]);
        assertEquals(1, rally.place);
        assertFalse(rally.gameOver);
        assertTrue(rally.openGameMenu);
        // Rereading the record shows endRace saved the progress.
        SaveData.instance = null;
        assertEquals(2, SaveData.getInstance().data[2]);
    }

    @Test
    public void lastPlaceIsGameOverAndTheChampionshipAgain() {
        rally.quickRace = false;
        data[2] = 2;
        // Last place at race 2 restarts championship 1 at race 0; startCareer then clears
        // gameOver.
        rally.endRace(2);
        assertTrue(rally.gameOver);
        assertEquals(0, data[2]);
        assertEquals(1, data[26]);
        rally.startCareer();
        assertFalse(rally.gameOver);
    }

    @Test
    public void thirdWinOpensTheNextChampionshipUpToTheLast() {
        rally.quickRace = false;
        data[2] = 2;
        // Winning race 2 wraps to race 0 of championship 2 and opens it; in championship 3 a third
        // win leaves both at 3.
        rally.endRace(1);
        assertEquals(0, data[2]);
        assertEquals(2, data[26]);
        assertEquals(2, data[28]);
        data[2] = 2;
        data[26] = 3;
        rally.endRace(0);
        assertEquals(3, data[26]);
        assertEquals(3, data[28]);
    }

    @Test
    public void placeIsTheRivalsAlreadyAcross() {
        RaceCanvas race = new RaceCanvas();
        // Speed 100 coasts to 98 and carries position past LENGTH. Rival 0 is already across and
        // rival 1 has moved only 140, so exactly one rival is ahead: place 1.
        race.position = RaceCanvas.LENGTH - 1;
        race.speed = 100;
        race.rivalPosition[0] = RaceCanvas.LENGTH;
        race.step();
        assertTrue(race.finished);
        assertEquals(1, race.place);
    }

    @Test
    public void offRoadIsSlowerAndVibratesWhenVibrationIsOn() {
        final int vibrations[] = new int[1];
        final Device device = DeviceFactory.getDevice();
        // A proxy over the emulator's device counts vibrate calls and passes every call on; the
        // finally puts the real device back.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                vibrations[0]++;
            }
            return method.invoke(device, args);
        }));
        try {
            int speeds[] = new int[2];
            for (int vibration = 0; vibration < 2; vibration++) {
                rally.vibrationSetting = vibration;
                RaceCanvas race = new RaceCanvas();
                race.keyPressed(Phone.UP);
                // Setting 0 starts at x 88, where every road begins, and reaches the top of 200
                // after 50 steps. Setting 1 starts at -12, clamped to 0 once the car moves, which
                // is more than ROAD from any centre the ±50 bends allow. Speed stops at 60 and,
                // vibration being off, nothing vibrates.
                race.carX = 88 - 100 * vibration;
                for (int i = 0; i < 100; i++) {
                    race.step();
                }
                speeds[vibration] = race.speed;
            }
            assertEquals(200, speeds[0]);
            assertEquals(60, speeds[1]);
            assertEquals(0, vibrations[0]);

            rally.vibrationSetting = 0;
            RaceCanvas race = new RaceCanvas();
            // With vibration on, the first step finds the stopped car off the road and vibrates;
            // the second, still off, does not.
            race.carX = 0;
            race.step();
            race.step();
            assertEquals(1, vibrations[0]);
        } finally {
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void harderRaceModeMakesRivalsFaster() {
        // Mode 1 gives the faster rival 140; mode 3 gives even the slower one 160.
        int easy = new RaceCanvas().rivalSpeed[1];
        rally.raceMode = 3;
        assertTrue(new RaceCanvas().rivalSpeed[0] > easy);
    }

    @Test
    public void alternateModeMirrorsTheTrack() {
        // The same track index seeds both, so the mirrored road's offsets from 88 are the
        // negatives of the plain one's. Summing the bends checks the track is not straight, which
        // would make the comparison pass trivially.
        RaceCanvas race = new RaceCanvas();
        rally.alternateMode = true;
        RaceCanvas mirrored = new RaceCanvas();
        int bends = 0;
        for (int distance = 0; distance < RaceCanvas.LENGTH / 16; distance += 50) {
            assertEquals(88 - race.roadCentre(distance), mirrored.roadCentre(distance) - 88);
            bends += Math.abs(race.roadCentre(distance) - 88);
        }
        assertTrue(bends > 0);
    }

    @Test
    public void detailFlagsEachAddToTheRoad() {
        // Drawn at the start, each flag alone must change some pixel of the all-off picture; the
        // flags are set back on afterwards for the other tests.
        rally.detailBasic = rally.detailMedium = rally.detailHigh = false;
        RaceCanvas race = new RaceCanvas();
        int plain[] = pixels(Phone.draw(race));
        for (int flag = 0; flag < 3; flag++) {
            rally.detailBasic = flag == 0;
            rally.detailMedium = flag == 1;
            rally.detailHigh = flag == 2;
            assertFalse(java.util.Arrays.equals(plain, pixels(Phone.draw(race))));
        }
        rally.detailBasic = rally.detailMedium = rally.detailHigh = true;
    }

    int[] pixels(Image image) {
        // 176 by 220 matches the image Phone.draw paints into.
        int rgb[] = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }
}
