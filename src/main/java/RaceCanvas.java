/*
 * Runs one race on a road whose bends come from a Random seeded by the track index. showNotify
 * starts a game thread that calls step every 40 ms. step moves the player by speed and each rival
 * by a fixed speed. paint draws rows of road around the player's distance whenever Rally's repaint
 * loop asks. Key presses only set the accelerating, braking and steering flags that step reads.
 * Once the player reaches LENGTH, step fixes place from the rivals already across, and 50 steps
 * later hands it to Rally.endRace.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Race screen: a top-down road of Rally.trackIndex, the player's car and two rivals, run to the finish line.
public final class RaceCanvas extends Canvas implements Runnable
{
    static final int SEGMENT = 200;        // track length of one curve, in pixels
    static final int SEGMENTS = 30;
    /**
     * That is 96000 sixteenths, so the finish sits at distance 6000 pixels; at the top speed of
     * 200 the race takes 480 steps.
     */
    static final int LENGTH = SEGMENT * SEGMENTS * 16; // distances are kept in 1/16 pixel
    static final int ROAD = 32;            // half the road's width
    static final int CAR_Y = 180;          // where the player's car is drawn

    /**
     * The two entries past SEGMENTS let roadCentre read curves[segment + 1] at the clamped last
     * segment. Entries 0, 1 and the last two stay 0, so the road starts and finishes on x 88.
     */
    int curves[] = new int[SEGMENTS + 2];  // the road's centre offset at the start of each segment
    int position;                          // the player's distance, 1/16 pixel
    /**
     * One number serves both units: speed 200 adds 200 sixteenths, 12.5 pixels, to position each
     * step.
     */
    int speed;                             // km/h, and 1/16 pixel a step
    int carX = 88;
    int rivalPosition[] = new int[2];
    int rivalSpeed[] = new int[2];
    boolean offRoad;
    boolean accelerating;
    boolean braking;
    int steering;
    boolean finished;
    int place;
    int finishSteps;
    boolean running;

    public RaceCanvas()
    {
        setFullScreenMode(true);
        // Seeding with trackIndex gives a track the same bends every race. Each segment's bend
        // drifts by -30..30 from the one before and is held within ±50; alternate mode negates it,
        // mirroring the road about x 88.
        Random random = new Random(Rally.getInstance().trackIndex);
        int bend = 0;
        for (int i = 2; i < SEGMENTS; i++) {
            bend = Math.max(-50, Math.min(50, bend + random.nextInt(61) - 30));
            curves[i] = Rally.getInstance().alternateMode ? -bend : bend;
        }
        // Mode 1 gives the rivals 120 and 140, mode 3 gives 160 and 180, against the player's top
        // of 200.
        rivalSpeed[0] = 100 + 20 * Rally.getInstance().raceMode;
        rivalSpeed[1] = 120 + 20 * Rally.getInstance().raceMode;
    }

    // Screen x of the road's centre at a distance in pixels.
    int roadCentre(int distance) {
        // Both clamps keep distances past the finish or below 0, which paint asks for, on the end
        // segments. Inside them the centre is interpolated; distance 250 gives segment 1, along
        // 50, a quarter of the way from curves[1] to curves[2].
        int segment = Math.max(0, Math.min(SEGMENTS, distance / SEGMENT));
        int along = Math.max(0, Math.min(SEGMENT, distance - segment * SEGMENT));
        return 88 + curves[segment] + (curves[segment + 1] - curves[segment]) * along / SEGMENT;
    }

    /**
     * Each showing starts a new game thread; hideNotify clears running so the current one leaves
     * its loop.
     */
    protected void showNotify() {
        running = true;
        new Thread(this).start();
    }

    protected void hideNotify() {
        running = false;
    }

    public void run() {
        while (running) {
            step();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    void step() {
        // After the finish, step only counts ticks, calling endRace at exactly the 50th so it
        // happens once.
        if (finished) {
            finishSteps++;
            if (finishSteps == 50) {
                Rally.getInstance().endRace(place);
            }
            return;
        }
        boolean off = Math.abs(carX - roadCentre(position / 16)) > ROAD;
        // The vibration fires only on the step the car first leaves the road, and only while
        // vibrationSetting is 0.
        if (off && !offRoad && Rally.getInstance().vibrationSetting == 0) {
            Display.getDisplay(Rally.getInstance()).vibrate(300);
        }
        offRoad = off;
        // Above the limit, as on leaving the road at 200, speed falls 10 a step, so 200 comes down
        // to 60 in 14 steps. Accelerating adds 4 up to the limit, coasting loses 2, and braking
        // takes a further 10.
        int top = offRoad ? 60 : 200;
        if (speed > top) {
            speed -= 10;
        } else if (accelerating) {
            speed = Math.min(top, speed + 4);
        } else {
            speed -= 2;
        }
        if (braking) {
            speed -= 10;
        }
        speed = Math.max(0, speed);
        // A stopped car cannot steer; carX moves 3 pixels a step and stays within the screen
        // width.
        if (speed > 0) {
            carX = Math.max(0, Math.min(getWidth(), carX + 3 * steering));
        }
        position += speed;
        for (int i = 0; i < 2; i++) {
            rivalPosition[i] += rivalSpeed[i];
        }
        // Rivals have already moved this step, so one reaching LENGTH on the same step counts as
        // ahead; place 0 is first.
        if (position >= LENGTH) {
            finished = true;
            place = 0;
            for (int i = 0; i < 2; i++) {
                if (rivalPosition[i] >= LENGTH) {
                    place++;
                }
            }
        }
    }

    protected void paint(Graphics g) {
        // Row y shows distance top - y, so the player's distance sits at CAR_Y and greater
        // distances are drawn higher up.
        int top = position / 16 + CAR_Y;   // the distance drawn at y 0
        g.setColor(40, 140, 40);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int y = 0; y < getHeight(); y += 4) {
            int distance = top - y;
            int centre = roadCentre(distance);
            g.setColor(110, 110, 110);
            g.fillRect(centre - ROAD, y, 2 * ROAD, 4);
            if (Rally.getInstance().detailBasic) {
                // Kerbs alternate red and white every 16 pixels of distance; the centre line below
                // is dashed every 24.
                if (distance / 16 % 2 == 0) {
                    g.setColor(220, 0, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.fillRect(centre - ROAD - 4, y, 4, 4);
                g.fillRect(centre + ROAD, y, 4, 4);
            }
            if (Rally.getInstance().detailMedium && distance / 24 % 2 == 0) {
                g.setColor(255, 255, 255);
                g.fillRect(centre - 1, y, 2, 4);
            }
            // The finish line is the one 4-pixel row whose distance falls in the 4 pixels from
            // LENGTH / 16 on.
            if (distance >= LENGTH / 16 && distance < LENGTH / 16 + 4) {
                g.setColor(255, 255, 255);
                g.fillRect(centre - ROAD, y, 2 * ROAD, 4);
            }
        }
        if (Rally.getInstance().detailHigh) {
            // Trees stand at each multiple of 60 in distance, from the top row to one spacing
            // below the screen. They alternate sides, 24 pixels outside the road.
            for (int tree = top - top % 60; tree > top - getHeight() - 60; tree -= 60) {
                int x = roadCentre(tree) + (tree / 60 % 2 == 0 ? -ROAD - 24 : ROAD + 24);
                g.setColor(0, 80, 0);
                g.fillArc(x - 10, top - tree - 10, 20, 20, 0, 360);
            }
        }
        for (int i = 0; i < 2; i++) {
            // Each rival is drawn by its lead over the player in pixels, rival 0 left of the road
            // centre and rival 1 right of it.
            int y = CAR_Y - (rivalPosition[i] - position) / 16;
            g.setColor(i == 0 ? 0 : 240, i == 0 ? 0 : 200, i == 0 ? 220 : 0);
            g.fillRect(roadCentre(rivalPosition[i] / 16) - 18 + 24 * i, y - 9, 12, 18);
        }
        g.setColor(220, 0, 0);
        g.fillRect(carX - 6, CAR_Y - 9, 12, 18);

        // Only rivals strictly ahead count, so a tie shows the player in front.
        int ahead = 0;
        for (int i = 0; i < 2; i++) {
            if (rivalPosition[i] > position) {
                ahead++;
            }
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), 16);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT; 17 below is TOP|HCENTER.
        g.drawString((ahead + 1) + "/3", 4, 2, 20);
        g.drawString(speed + " km/h", getWidth() - 4, 2, 24);
        if (finished) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString((place + 1) + "/3", getWidth() / 2, 90, 17);
        }
    }

    public void keyPressed(int k) {
        // Each action answers to a number key or to the negative codes the tests send as UP, DOWN,
        // LEFT and RIGHT.
        if (k == KEY_NUM2 || k == -1) {
            accelerating = true;
        }
        if (k == KEY_NUM8 || k == -2) {
            braking = true;
        }
        if (k == KEY_NUM4 || k == -3) {
            steering = -1;
        }
        if (k == KEY_NUM6 || k == -4) {
            steering = 1;
        }
        // Code -6 gives up, passing -1 to endRace, but it is ignored once the finish has fixed a
        // place.
        if (k == -6 && !finished) {
            Rally.getInstance().endRace(-1);
        }
    }

    public void keyReleased(int k) {
        if (k == KEY_NUM2 || k == -1) {
            accelerating = false;
        }
        if (k == KEY_NUM8 || k == -2) {
            braking = false;
        }
        // Releasing either steering key stops steering, even while the other is still held.
        if (k == KEY_NUM4 || k == -3 || k == KEY_NUM6 || k == -4) {
            steering = 0;
        }
    }
}
