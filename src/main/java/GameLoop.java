/*
 * Runs the menu and race views on a background thread, switching from the menu stage to the race
 * stage once the menu reports it is finished. Canvas key events come here and either toggle pause,
 * open the pause menu, or go to the race view. Pause state is the canvas's suspended flag plus
 * pauseStart, which resume uses to keep paused time out of the race clock.
 */
import javax.microedition.lcdui.Canvas;

public final class GameLoop implements Runnable{
	
	public volatile boolean stopped;

	private GameScreen menu;

	public RoadRaceCanvas game;

	public long pauseStart=0;

	/**
	 * -1 until reset is called, 0 for the menu, 1 for the race. At -1 the loop ticks nothing.
	 */
	private int stage;

	private boolean updateScreen;

	private Thread thread;
	
	GameCanvas canvas=null;

	private boolean skipAFrame;

    public final void stop(){
    	stopped=true;
    	thread=null;
    	game.resume();
    }
    public final void resume(){
    	// Add the elapsed time we were on pause
    	game.startTimeMillis+=System.currentTimeMillis()-pauseStart;
            pauseStart=0;
    }
    
    
	public final void handleKey(int keyCode) {
			// toggle the pause menu
			if(keyCode==22 || 
				keyCode==-22 || keyCode==Canvas.KEY_POUND){
				// The same keys suspend and resume. Only resuming corrects the race clock.
				if(canvas.suspended==false){
					canvas.suspended=true;
					pauseStart=System.currentTimeMillis();
					canvas.repaint();
				}
				else{
					canvas.suspended=false;
					resume();
					}
			}
		
		
		else if(keyCode==21 || 
				keyCode==-21 ||
				keyCode==Canvas.KEY_STAR)
		{
			canvas.showPauseMenu();
			pauseStart=System.currentTimeMillis();
		}
		else {
			game.pressKey(keyCode);
		}
	}
	
	public final void releaseKey(int keyCode) {
		game.releaseKey(keyCode);
	}
	
	protected final void holdKey(int keyCode){
		game.checkKey(keyCode);
	}
	
	
	public GameLoop(GMIDlet main,GameCanvas c) {
		canvas=c;
		
		skipAFrame = true;
		stage = -1;
		stopped=false;
		try {
			
			menu = new GameScreen();
			menu.loop=this;
			game = new RoadRaceCanvas();
			game.loop=this;
			game.initScreenSize();
			game.selectCar(canvas.level);
			game.loadResources();
			
		} 
		catch (Exception e){
			System.out.println("====GameMIDlet==="+"exception=="+e);
			e.printStackTrace();
		   
		}
	}	
	
	public final void start(){
		try {
			menu.advance();
			thread=new Thread(this);
			thread.start();
		}
		
		catch (Exception e) {
			System.out.println("====startApp1==="+"exception=="+e);
			e.printStackTrace();
			
		}
	}
	
	public final void reset(boolean repaint) {
		updateScreen = repaint;
		stage = 0;
	}
	
	public final void run(){
	
		boolean gameRunning = game.isRunning();
		while (!stopped) {
		
			try {
				// While suspended, the thread sleeps in 10 ms steps instead of ticking.
				if(canvas.suspended)
				{
					Thread.sleep(10);
					continue;
				}
				boolean passToGame = false;
//Start screen--------------------------------------
				if (stage == 0) {
					menu.tick();
					passToGame = menu.isFinished();
				}
//Game screen---------------------------------------				
				else if (stage == 1) {
					game.tick();
					passToGame = game.isFinished();
				}
				if (passToGame) {
					switch ( stage ) {
					
						// Menu
						case 0:
							if(stage != 1){
								stage = 1;
								// After reset(true), the race view is repainted before resuming
								// unless it has finished or this is the first switch, which
								// skipAFrame suppresses. Without it, the race resumes only if it
								// reports finished.
								if(updateScreen) {
									if( !game.isFinished() && !skipAFrame ) {
										game.requestRepaint();
									}
									game.resume();
								}
								else if( game.isFinished() ){
									game.resume();
								}
								skipAFrame = false;
							}
							continue;
							
						default:
							continue;	
					}
				}						
				if( gameRunning != game.isRunning() ) {
					gameRunning = game.isRunning();
				}
			}
			catch (Exception e){
				System.out.println("=======run()========="+e+"=="+stage);
			}
		}
		System.out.println("=======run()===="+"End====="+stopped);
	}

}
