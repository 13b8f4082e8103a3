/*
 * Holds the single instance whose fields the screens read and write, shows a MenuCanvas at start
 * and repaints whatever canvas is current from its own thread. startCareer turns the saved career
 * bytes into a track index and startRace shows a new RaceCanvas for it. endRace records the
 * result, moves the career on or back in SaveData, saves it and shows a fresh MenuCanvas, leaving
 * flags for it to read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// The MIDlet: settings shared by the screens, the music, and the hand-over between menu and race.
public final class Rally extends MIDlet implements Runnable
{
    static Rally instance;
    String languageCodes[] = {"en", "ru", "it", "de", "fr", "cs", "es"};
    int language;
    boolean soundEnabled;
    int volume = 60;
    Player player;
    VolumeControl volumeControl;
    int vibrationSetting;
    boolean detailBasic = true;
    boolean detailMedium = true;
    boolean detailHigh = true;
    int raceMode = 1;
    boolean alternateMode;
    boolean bonusMode;
    boolean quickRace;
    int trackIndex;
    int place;
    boolean gameOver;
    boolean showResults;
    boolean openGameMenu;
    boolean skipLanguageMenu;
    boolean showHelp;
    boolean running;

    public Rally()
    {
        // getInstance returns null until the platform has built the MIDlet.
        instance = this;
    }

    public static Rally getInstance() {
        return instance;
    }

    protected void startApp() {
        // startApp may be called again after a pause; the flag stops a second menu and repaint
        // thread being made.
        if (!running) {
            running = true;
            Display.getDisplay(this).setCurrent(new MenuCanvas());
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing running ends the repaint loop; saving here means quitting keeps the career.
        running = false;
        stopMusic();
        SaveData.getInstance().save();
    }

    // The screens draw only when asked: repaint the one shown, 20 times a second.
    public void run() {
        while (running) {
            Displayable current = Display.getDisplay(this).getCurrent();
            if (current instanceof Canvas) {
                ((Canvas) current).repaint();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public void enableSound() {
        soundEnabled = true;
    }

    public void disableSound() {
        soundEnabled = false;
    }

    public void startMusic() {
        try {
            // The player is built once and set to loop for ever (count -1); later calls only
            // reapply the volume and restart it. Any failure is printed and the music stays
            // silent.
            if (player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/res/music.mid"), "audio/midi");
                player.setLoopCount(-1);
                player.realize();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
            }
            volumeControl.setLevel(volume);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRace() {
        // Only a quick race in bonus mode goes to track 9; otherwise trackIndex stays as last set.
        if (quickRace && bonusMode) {
            trackIndex = 9;
        }
        Display.getDisplay(this).setCurrent(new RaceCanvas());
    }

    public void startCareer() {
        quickRace = false;
        gameOver = false;
        // Three races make a championship: championship 2, race 1 gives track 4, so careers use
        // tracks 0 to 8.
        trackIndex = (SaveData.getInstance().data[26] - 1) * 3 + SaveData.getInstance().data[2];
        startRace();
    }

    // The race is over: finishPlace is 0..2, or -1 when it was given up. Moves the career on and shows the menu.
    public void endRace(int finishPlace) {
        byte data[] = SaveData.getInstance().data;
        // A race given up keeps the previous place.
        if (finishPlace >= 0) {
            place = finishPlace;
        }
        if (quickRace) {
            // A quick race goes back to the main menu; the career bookkeeping below is for career
            // races only.
            skipLanguageMenu = true;
        } else {
            openGameMenu = true;
            showResults = true;
            showHelp = finishPlace < 0;
            // First or second moves to the next race. After a third win the race wraps to 0 and
            // the championship rises, stopping at 3, while data[28] keeps the highest championship
            // opened. For example, race 2 won in championship 1 gives race 0 of championship 2.
            if (finishPlace == 0 || finishPlace == 1) {
                data[2]++;
                if (data[2] == 3) {
                    data[2] = 0;
                    if (data[26] < 3) {
                        data[26]++;
                    }
                    if (data[28] < data[26]) {
                        data[28] = data[26];
                    }
                }
            }
            // Last place ends the run and restarts the same championship from its first race.
            if (finishPlace == 2) {
                gameOver = true;
                data[2] = 0;
            }
            SaveData.getInstance().save();
        }
        Display.getDisplay(this).setCurrent(new MenuCanvas());
    }

    public static void quit() {
        // Saves and stops the music before telling the platform the MIDlet is done.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
