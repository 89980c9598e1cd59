/*
 * Starts the game once per MIDlet instance: it loads two fonts, then on the first startApp builds
 * the canvas, the score store and the display binding, keeping them in static fields that other
 * classes read. It also owns the looping background MIDI player, which destroyApp stops.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {

    private static GMIDlet self;
    private static Display display;
    public static GameCanvas canvas;
    public static ScoreStore scores;
	public static BitmapFont fontLarge;
	public static BitmapFont fontSmall;
	public static Player music;

    /**
     * A font that fails to load stays null and startup goes on.
     */
    public GMIDlet() {
    	try {
    		fontLarge = BitmapFont.load("/14_1_Fugu.fnt", 16);
			fontSmall = BitmapFont.load("/14_0_Fugu.fnt", 16);
    	}
    	catch (Exception e) {
    		System.out.println("font is not create!!");
    	}
    }

   public void startApp() {
    	try{
    	 self = this;
        // A non-null display means startup already ran, so a resume after pauseApp returns here
        // without rebuilding anything.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        canvas.setFullScreenMode(true);
        // Built after the canvas is assigned, because the score store writes saved scores into
        // GMIDlet.canvas.highScores.
        scores = new ScoreStore(this);
        canvas.init();
        canvas.run();
        display.setCurrent(canvas);
    	}
    	catch (Exception e) {
    		System.out.println("start up exception."+e);
    	}
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        stopMusic();
    }

    public static void playMusic() {
        InputStream in = null;
        try {
            // A player is built only when none exists or the current one is not playing, so calls
            // made while music plays do nothing.
            if (music == null || music.getState() != Player.STARTED) {
                stopMusic();
                String fileName = "/bg.mid";
                in = self.getClass().getResourceAsStream(fileName);
                music = Manager.createPlayer(in, "audio/midi");
                music.realize();
                music.prefetch();
                music.setLoopCount(-1); // loop forever
                VolumeControl volumeControl = (VolumeControl) music.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(100);
                }
                // start playing
                music.start();
               
                in.close();
                in = null;
            }
        } catch (Exception e) {
           
            // Any failure while creating or starting the player closes it.
            try {
                music.close();
            } catch (Exception ex) {
            }
          
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void stopMusic() {
        // Each step has its own try, so a failing stop or deallocate still lets close run.
        // Clearing the field makes the next playMusic build a fresh player.
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
            }
            try {
                music.deallocate();
            } catch (Exception e) {
            }
            try {
                music.close();
            } catch (Exception e) {
            }
            music = null;
        }
    }
}
