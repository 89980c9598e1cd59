import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameView {
    private int state;

    @Override
    public final void advance() {
        state = 1;
        GameScreen screen = this;
        Engine.check(screen.state == 1);
        screen.state = 0;
        Engine.game.advance();
    }

    @Override
    public final void resume() {
        state = 0;        
        super.resume();
    }

    @Override
    public final void onKeyPress(int i) {
    }

    @Override
    public final void paint(Graphics g) {
    }
    
}
