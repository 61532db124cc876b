/*
 * Ties the MIDP lifecycle to the game: startApp shows the BattleCanvas and starts its game thread,
 * and pauseApp, destroyApp and quit each send it to onIdle.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class gameMidlet extends MIDlet implements CommandListener{

    private Display display = Display.getDisplay(this);
    private BattleCanvas screen = new BattleCanvas(this);

    /**
     * Initializers run in declaration order, so display is already set when it is passed here;
     * declaring this field above display would pass null.
     */
    public DeviceEffects effects = new DeviceEffects(display);

    protected void startApp() throws MIDletStateChangeException {
        System.out.println("In StartApp");
        display.setCurrent(screen);
        screen.startGameThread();
    }

    protected void pauseApp() {
        screen.onIdle();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        System.out.println("In destoryApp");
        screen.onIdle();
    }

    public void quit() {
        try{
            // notifyDestroyed does not call destroyApp, so the canvas is sent to onIdle here
            // first.
            destroyApp(false);
        }catch(MIDletStateChangeException e){
            //should never happen
        }
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
    }

}
