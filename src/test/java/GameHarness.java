import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game the way MicroEmulator's headless host does and lets a test play it: keys go to
 * the canvas with the codes of the game's phone, and frames are painted one by one off screen.
 */
public abstract class GameHarness {
    /**
     * Key codes as the game's phone reports them. Digit keys go in as their characters, as in
     * tap('5').
     */
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, SELECT = 20, LEFT_SOFT = 21, RIGHT_SOFT = 22;

    /** The emulator's default device, counting the vibrations that the game asks for. */
    public static class VibrationCountingDevice extends J2SEDevice {
        int vibrations;

        public boolean vibrate(int duration) {
            vibrations++;
            return super.vibrate(duration);
        }
    }

    gameMidlet midlet;
    BattleCanvas canvas;
    Image screen;

    @Before
    public void startGame() throws Exception {
        // The system class loader puts the game's classes in the test's loader, so the casts to
        // gameMidlet and BattleCanvas below can succeed.
        Headless.main(new String[] {"--usesystemclassloader", "--device", VibrationCountingDevice.class.getName(), "gameMidlet"});
        midlet = (gameMidlet) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        // Waits at most 200 × 10 ms = 2 s for the MIDlet to show its canvas.
        for (int i = 0; i < 200 && display.getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        canvas = (BattleCanvas) display.getCurrent();
        // Frames are painted into this image, and pixel() reads them from it.
        screen = Image.createImage(176, 204);
    }

    @After
    public void stopGame() {
        canvas.onIdle();
    }

    /**
     * The host pauses the MIDlet, which ends the game thread; from then on the test paints the frames,
     * with the game's dice seeded so that a run can be repeated.
     */
    void takeOver() throws Exception {
        // Read before pausing, so the join waits on the thread that was running even if the field
        // changes afterwards.
        Thread gameThread = canvas.gameThread;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        if (gameThread != null) {
            // Bounded, so that a thread that does not end cannot hang the test.
            gameThread.join(2000);
        }
        // Flushes any repaint the host queued before the test starts painting frames itself.
        canvas.serviceRepaints();
        // A fixed seed makes every decision that draws from rndGen repeat from run to run.
        canvas.rndGen = new Random(1);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(screen.getGraphics());
        }
    }

    void tap(int key) {
        canvas.keyPressed(key);
        // Two frames with the key down before the release, then one frame for the release to take
        // effect.
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    int vibrations() {
        return ((VibrationCountingDevice) DeviceFactory.getDevice()).vibrations;
    }

    Player player(String name) throws Exception {
        // The player fields are reached through reflection, and the result is null while the field
        // holds no player.
        Field field = DeviceEffects.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Player) field.get(midlet.effects);
    }

    BattleCanvas.Actor hero() {
        return canvas.plr[canvas.plrno];
    }

    BattleCanvas.Actor firstOfKind(int kind) {
        // Actors are numbered from 1 through plrc inclusive. Only actors whose state is above zero
        // count, and the result is null when none matches.
        for (int a = 1; a <= canvas.plrc; a++) {
            if (canvas.plr[a].kind == kind && canvas.plr[a].state > 0) {
                return canvas.plr[a];
            }
        }
        return null;
    }

    /** Paints until the story screen of the intro shows and its fade-in is over. */
    void toIntro() throws Exception {
        takeOver();
        // Waits at most 100 frames for the story screen (cin 81); the 20 frames after that cover
        // the fade-in.
        for (int i = 0; i < 100 && canvas.cin != 81; i++) {
            frames(1);
        }
        frames(20);
    }

    void toMenu() throws Exception {
        toIntro();
        // The first 5 leaves the story for the title, and the second opens the main menu.
        tap('5');
        tap('5');
    }

    /** New Game from the main menu, then waits out the area's banner and fade-in. */
    void toArea() throws Exception {
        toMenu();
        tap(SELECT);
        frames(55);
    }
}
