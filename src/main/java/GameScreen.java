/*
 * Game view whose advance resets the inherited loop with true and whose resume zeroes its state;
 * key presses and painting do nothing.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameView {
    private int state;

    public final void advance() {
        state = 1;
        // The state was just set to 1, so this call always passes true.
        loop.reset(state == 1);
        state = 0;
    }

    @Override
    public void resume() {
        state = 0;        
        super.resume();
    }

    @Override
    public final void onKeyPress(int i) {
    }

    @Override
    public void paint(Graphics g) {
    }
    
}
