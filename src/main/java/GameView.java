/*
 * Base view driven by repeated tick calls. While not paused, each tick measures the time since the
 * previous one and passes the running total to update. It then repaints and waits for that paint
 * to finish. Subclasses override paint, update, the key hooks and isFinished.
 */
import javax.microedition.lcdui.Graphics;

public class GameView {

	private boolean paused;
  	
	private long lastTime;

	
	private int accumulatedTime;

	protected GameLoop loop;

	
	private int frameCounter;

	/**
	 * Read when the view is constructed, so it is null for any view built before GMIDlet.canvas is
	 * assigned.
	 */
	public GameCanvas canvas = GMIDlet.canvas;

   public static int screenHeight() {
	  return GameCanvas.getScreenHeight();
   }

  public static int screenWidth() {
	 return GameCanvas.getScreenWidth();
  }

private int gameActionFor(int keyCode) {
        return canvas.getGameAction(keyCode);
    }
    
	public final void requestRepaint() {
        canvas.repaint();
    }

    public GameView() {
        paused = true;
        frameTimes = new int[5];
        averageTime = 20;
        maxFrameTime = 500;
    }

	public void paint(Graphics g) {
	}

	public void onKeyPress(int keyCode) {
	}

	public void onKeyRelease(int keyCode) {
	}

	/**
	 * Resetting lastTime keeps the time spent paused out of the next tick.
	 */
	public void resume() {
		paused = false;
		lastTime = System.currentTimeMillis();
	}
	public void update(int timeMs) {
	}
	
	public boolean isFinished() {
		return true;
	}

	public final void render(Graphics g) {


		if (frameCounter < 2000) {
			frameCounter++;
		}
		else {
			frameCounter = 0;
		}
		paint(g);

	}

	protected final void pressKey(int keyCode) {
		gameActionFor(keyCode);
		onKeyPress(keyCode);

	}

	protected final void releaseKey(int keyCode) {

		gameActionFor(keyCode);
		onKeyRelease(keyCode);

	}

	protected final void checkKey(int keyCode) {
		gameActionFor(keyCode);

	}

	
    private int[] frameTimes;

    
    private int averageTime;

    
    private int frameIndex;

    
    private int maxFrameTime;

	public final void tick() {
try{
			if (!paused) {

				long currentTime = System.currentTimeMillis();
				int elapsedTime = (int) (currentTime - lastTime);
		
				// Steps longer than 500 ms are cut to 500, so a stall cannot push the total far
				// ahead.
				if (elapsedTime > maxFrameTime) {
					elapsedTime = maxFrameTime;
				}
				accumulatedTime += elapsedTime;

				for (int i = 0; i < frameTimes.length; i++) {
					frameTimes[i] += elapsedTime;
				}

			
				// Each slot collects every step since it was last cleared, so the current slot
				// holds the last five. Five 20 ms steps give 100 / 5 = 20; the first four ticks
				// give lower values.
				int currentStepTime = frameTimes[frameIndex]
						/ frameTimes.length;

			
				frameTimes[frameIndex] = 0;

				frameIndex = ++frameIndex % frameTimes.length;

				averageTime = currentStepTime;
				lastTime = currentTime;
				
				// update receives the clamped total of all unpaused steps, not this step's length.
				update(accumulatedTime);


				requestRepaint();
				canvas.serviceRepaints();
			}
			Thread.yield();
	
		}
	catch(Exception e)
	{
		e.printStackTrace();
	}

	}

}
