/*
 * Menu screen that, on begin, sets the loop's restart flag and starts the game; painting and keys
 * do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameScreen {

	private int phase;
	
	public final void paint (Graphics graphics) {
		
	}
	
	
	public final void begin() {
		phase = 1;
		// Always passes true, since phase was just set to 1.
		loop.setRestart(phase == 1);
		phase = 0;
		 

		loop.game.startGame();
	}

	 
	public final void resume() {
		phase = 0;
		super.resume();
	}

	public final void onKeyPressed(int keyCode,int gameAction) {
		
	}
}
