import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Wraps the Display vibrate/backlight calls and the three MIDI players, swallowing every exception
 * so a device without sound or vibration never interrupts the game.
 */
class DeviceEffects {

//  This class contains all device specific effects for better orgnisation.
    
    private Display display;
    
    private Player coverMusic;
    private Player killMusic;
    private Player stageMusic;
    
    public DeviceEffects(Display d) {
        display = d;
    }
    
    public void playKillMusic() {
        try {
            // A player kept from an earlier call is restarted instead of rebuilt; start()
            // continues from where it stopped.
            if(killMusic != null) {
                killMusic.start();
            } else {
                // The player is created lazily on first play, so a missing kill.mid only costs
                // this call.
                killMusic = Manager.createPlayer(getClass().getResourceAsStream("/kill.mid"), "audio/midi");
                killMusic.start();
            }
        } catch (Exception e) {
            // does not matter if music does not work.
        }
    }

    public void playCoverMusic() {
        try {
            if(coverMusic != null) {
                coverMusic.start();
            } else {
                coverMusic = Manager.createPlayer(getClass().getResourceAsStream("/cover.mid"), "audio/midi");
                coverMusic.start();
            }
        } catch (Exception e) {
            // does not matter if music fails start.
        }
    }
    
    public void playStageMusic() {
        try {
            if(stageMusic != null) {
                stageMusic.start();
            } else {
                stageMusic = Manager.createPlayer(getClass().getResourceAsStream("/stage.mid"), "audio/midi");
                stageMusic.start();
            }
        } catch (Exception e) {
            // does not matter if music fails start.
        }
    }

    // Stops and releases every player, so the next play call starts its music from the beginning.
    public void reset() {
        stopCoverMusic();
        stopKillMusic();
        try {
            if(stageMusic != null) {
                stageMusic.deallocate();
                stageMusic.close();
                stageMusic = null;
            }
        } catch (Exception e) {
            // does not matter if stopping fails.
        }
    }

    public void stopCoverMusic() {
        try {
            if(coverMusic != null) {
                // Releasing and closing the player means the next play call must recreate it from
                // the resource, restarting the music from the beginning.
                coverMusic.deallocate();
                coverMusic.close();
                // Cleared even on success so a later play does not start a closed player.
                coverMusic = null;
            }
        } catch (Exception e) {
            // does not matter if stopping fails.
        }
    }
    
    public void stopKillMusic() {
        try {
            if(killMusic != null) {
                killMusic.deallocate();
                killMusic.close();
                killMusic = null;
            }
        } catch (Exception e) {
            // does not matter if stopping fails.
        }
    }
    
    
    public void vibrate() {
        // 200 -- duration in milliseconds
        
        try {
            display.vibrate(200);
        } catch (Exception e) {
            // does not matter if vibration fails.
        }
    }
    
    
    public void flashBacklight() {
        // duration 10000 milliseconds - currently 10 seconds
        
        try {
            display.flashBacklight(10000);
        } catch (Exception e) {
            // does not matter if backlight flashing fails.
        }
    }
}
