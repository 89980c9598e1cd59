/*
 * Drives every non-gameplay screen of the game as a state machine keyed on screenState, which
 * paint renders and keyPressed changes. The constructor starts at the loading state 111. States
 * 111 and 112 animate progress bars, 113 asks about sound, and 99 shows a splash screen. Menu
 * states 0 to 5 follow, then the versus screen 201, level select 21, and loader 20, which builds
 * the GameLoop and enters play state 10. While inGame is true, keys go to the GameLoop and its
 * game paints the screen; showPauseMenu and showResult bring control back here through pause
 * state 116 and game over 14, then summary 15 and tips 200. The progress counter and screenImage
 * are reused across states, and menu images are dropped before play and reloaded by
 * loadMenuAssets.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Third value on the summary screen (state 15); showResult replaces it with its third
     * argument.
     */
    String score = "323";
    /**
     * Six-line window shown by the help screen; drawScrollingText shifts it up by one line and
     * fills the freed last slot.
     */
    private String[] scrollLines;
    /**
     * Set true by showPauseMenu and cleared by leaveGame, resetGame and pause-menu resume.
     */
    public boolean suspended = false;
    /**
     * First and second values on the summary screen, replaced by showResult's first two arguments.
     */
    private String raceTime = "12.2";
    private String rank = "32";
    /**
     * When true, key presses, releases and repeats are forwarded to gameScene, and state 10 paints
     * gameScene.game instead of drawing nothing.
     */
    public boolean inGame = false;
    /**
     * Layout size; init and every paint call force it to 176 by 208, whatever the device reports.
     */
    public int height;
    public int width;
    /**
     * Five scores for the score screen; an entry of zero is drawn as dashes.
     */
    public int[] highScores;
    private boolean soundOn = true;
    private Image normalButtonImage;
    private Image selectedButtonImage;
    private Image[] levelImages = null;
    /**
     * Highlighted pause-menu item, kept in 0..3 and wrapped by the up and down keys; reset to 0
     * after every pause-menu choice.
     */
    private int menuSelection = 0;
    private Image arrowRightImage;
    private Image arrowLeftImage;
    /**
     * Incremented once per help-screen paint; its value modulo 20 sets both when lines shift and
     * their pixel offset.
     */
    private int scrollFrame;
    private Image screenImage;
    private Image menuBackgroundImage;
    private Image enemyImage;
    /**
     * Counts finished progress-bar cycles in state 111; it is incremented before the switch, so
     * the values 1, 2 and 3 select the next image or the move to state 112.
     */
    private int loadStage = 0;
    /**
     * Next index into the help lines; runs three past their end to push blank lines, then restarts
     * at 0.
     */
    private int scrollIndex = 0;
    private boolean started = false;
    private Image playerImage;
    /**
     * Step counter shared by the loaders in states 20, 111 and 112; each resets it to 0 when its
     * bar finishes so the next loader starts empty.
     */
    private int progress = 0;
    private Image gameOverImage;
    private GameLoop gameScene = null;
    private int centerY;
    private Image versusImage;
    /**
     * The initial value 20 is replaced by 111 in the constructor before any paint.
     */
    private int screenState = 20;
    /**
     * Frame counter incremented on every paint, counting 0 to 2000 then wrapping; its parity lets
     * states 111 and 112 advance progress only every second frame.
     */
    private int frameCounter = 0;
    private int centerX;
    private GMIDlet midlet = null;
    /**
     * Set only when hideNotify stops the player, so showNotify restarts music just in that case.
     */
    private boolean musicInterrupted = false;
    /**
     * Difficulty index 0..2, used both for the label and for levelImages[level]; leaveGame and
     * resetGame put it back to 0.
     */
    public int level = 0;
    /**
     * Which of the two tip pages state 200 shows; up selects 0 and down selects 1.
     */
    private int tipIndex = 0;

    public GameCanvas(GMIDlet owner) {
        
        // Fresh int array is all zeros, so every score shows as dashes until entries are set.
        highScores = new int[5];
        
        setFullScreenMode(true);
        // Six empty strings so the help screen starts blank and its text scrolls in from the
        // bottom.
        this.scrollLines = new String[]{"", "", "", "", "", ""};
        this.midlet = owner;
        Display.getDisplay(owner);
        // Begins at the first loading screen; paint then advances through the startup states on
        // its own.
        this.screenState = 111;
    }

    /**
     * A failed load is swallowed and leaves menuBackgroundImage null. Center is (88,104) from the
     * fixed 176 by 208 size.
     */
    public final void init() {
        try {
            this.menuBackgroundImage = Image.createImage("/menu.png");
        } catch (Exception e) {
        }
        this.height = 208;
        this.width = 176;
        this.centerY = this.height >> 1;
        this.centerX = this.width >> 1;
    }

    public final void run() {
        // Any failed image aborts the rest of the block, so later arrows, buttons or level
        // thumbnails stay null. Because levelImages is allocated before the loop, a failure there
        // leaves null entries that state 21 would draw.
        try {
            this.arrowLeftImage = Image.createImage("/arrL.png");
            this.arrowRightImage = Image.createImage("/arrR.png");
            this.selectedButtonImage = Image.createImage("/btn0.png");
            this.normalButtonImage = Image.createImage("/btn1.png");
            Image pointerImage = Image.createImage("/pointer.png");
            this.levelImages = new Image[3];
            for (int index = 0; index < 3; index++) {
                this.levelImages[index] = Image.createImage("/l" + (index + 1) + ".png");
            }
        } catch (IOException ex) {
            System.out.println(new StringBuffer("Unable to locate or read the png file").append(ex).toString());
        }
    }

    public final void paint(Graphics g) {
    	
    	 System.out.println("frameInt=" + screenState);
        // Wraps the frame counter so it stays within 0..2000; only its parity is read.
        if (frameCounter < 2000) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        // Size and center are reset every frame so layout never follows the real canvas size.
        this.height = 208;
        this.width = 176;
        this.centerY = this.height >> 1;
        this.centerX = this.width >> 1;
        
        switch (screenState) {
        
            // On the main menu the state number is the highlighted item index, so moving the
            // highlight means changing screenState itself.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            	System.out.println("--------------menu---------------");
            	System.out.println("--------------frameInt----------" + screenState);
                clearScreen(g);
                g.drawImage(menuBackgroundImage, 0, 0, 20);
                for (int counter = 0; counter < GameText.mainMenuItems.length; counter++) {
                    int offsetY = 20;
                    // The sound label is rewritten only while item 2 is highlighted, so keyPressed
                    // also sets it directly when sound is chosen at startup.
                    if (screenState == 2) {
                        if (!this.soundOn) {
                            GameText.mainMenuItems[2] = "Sound Off";
                        } else {
                            GameText.mainMenuItems[2] = "Sound On";
                        }
                    }
                    if (screenState == counter) {
                        // Item n's button top is 113 + 26n - 20 - 30, so item 0 sits at y=63 and
                        // item 1 at y=89. Its label starts 4 px lower at 67 and 93.
                        g.drawImage(this.selectedButtonImage, centerX, (113 + (counter * 26)) - offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                        GameCanvas.drawStyledText(1, g, GameText.mainMenuItems[counter], centerX, ((113 + (counter * 26)) + 8) - offsetY - 4 - 30, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawImage(this.normalButtonImage, centerX, (113 + (counter * 26)) - offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                        GameCanvas.drawStyledText(2, g, GameText.mainMenuItems[counter], centerX, ((113 + (counter * 26)) + 8) - offsetY - 4 - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                return;
                
            case 10:
            	//game play
                if (this.gameScene != null && this.inGame) {
                    this.gameScene.game.paint(g);
                    return;
                }
                break;
                
            case 14:
            	//game over
            	System.out.println("------------------gameover----------------");
                // Loaded lazily on first display; fire on this screen nulls it again to free
                // memory.
                if (this.gameOverImage == null) {
                    try {
                        this.gameOverImage = Image.createImage("/gameover.png");
                    } catch (Exception e2) {
                    }
                }
                g.setClip(0, 0, this.width, this.height);
                g.drawImage(this.gameOverImage, this.centerX, this.centerY, 3);
                g.setColor(0x000000);
                // Black strip across the bottom 20 px so the prompt text stays readable over the
                // image.
                g.fillRect(0, this.height - 20, this.width, 20);
                GMIDlet.fontLarge.drawString(g, "Press 5 or joystick", this.centerX, this.height - 18, Graphics.HCENTER | Graphics.TOP);
                return;
                
            case 15:
            	
            	System.out.println("------------Constants.GAMESAMARY-----------------");
                clearScreen(g);
                // Reloaded here because the loader in state 20 nulls the background before play.
                if (this.menuBackgroundImage == null) {
                    try {
                        this.menuBackgroundImage = Image.createImage("/menu.png");
                    } catch (IOException e) {
                    	e.printStackTrace();
                    }
                }
                g.drawImage(this.menuBackgroundImage, this.width >> 1, this.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.drawStyledText(1, g, GameText.scorecardTitle, this.width / 2, 53, Graphics.HCENTER | Graphics.TOP);
                g.setColor(72, 72, 72);
                // Grey panel behind the three label/value rows, which sit 25 px apart at y=78, 103
                // and 128.
                g.fillRect(25, 78, 100, 77);
                GameCanvas.drawStyledText(1, g, GameText.raceTimeLabel, 35, 78, Graphics.LEFT | Graphics.TOP);
                GameCanvas.drawStyledText(1, g, this.raceTime, 115, 78, Graphics.LEFT | Graphics.TOP);
                GameCanvas.drawStyledText(1, g, GameText.rankLabel, 35, 103, Graphics.LEFT | Graphics.TOP);
                GameCanvas.drawStyledText(1, g, this.rank, 115, 103, Graphics.LEFT | Graphics.TOP);
                GameCanvas.drawStyledText(1, g, GameText.scoreLabel, 35, 128, Graphics.LEFT | Graphics.TOP);
                GameCanvas.drawStyledText(1, g, this.score, 115, 128, Graphics.LEFT | Graphics.TOP);
                GMIDlet.fontLarge.drawString(g, "Press 5 or joystick", this.centerX, this.height - 23, Graphics.HCENTER | Graphics.TOP);
                // Requests another frame right away, so this screen redraws continuously until
                // fire moves to the tips.
                repaint();
                return;
                
            case 20:
            	//loading and transition to the game
                int progressBarWidth = (GMIDlet.canvas.width / 2);
                int progressBarX = ((GMIDlet.canvas.width - progressBarWidth) / 2);
                int areaHeight = ((GMIDlet.canvas.height << 1) / 3) - 20;
                int yPos = (((this.height * 3) / 5) - 20) + 5;
                // Progress steps 0..10 draw the bar, one step per frame, driven by the repaint
                // below.
                if (progress < 11) {
                    g.setColor(0);
                    g.drawRect(progressBarX + 5, (yPos + (areaHeight / 2)) + 10, progressBarWidth - 10, 8);
                    g.setColor(0xff0000);
                    g.fillRect(progressBarX + 6, ((yPos + (areaHeight / 2)) + 1) + 10, ((progressBarWidth - 11) * progress) / 10, 7);
                    // At step 6 the menu images are dropped and the scene is built, so the scene
                    // already exists when the bar fills.
                    if (progress == 6) {
                        releaseMenuImages();
                        if (this.gameScene == null) {
                            this.gameScene = new GameLoop(midlet, this);
                        }
                    }
                    progress++;
                    repaint();
                    return;
                } else {
                    // Creates the scene here too in case it is still null when the bar fills.
                    if (this.gameScene == null) {
                        this.gameScene = new GameLoop(this.midlet, this);
                    }
                    this.gameScene.start();
                    // Music follows the choice made at the sound prompt or from the menu toggle.
                    if (!this.soundOn) {
                        GMIDlet.stopMusic();
                    } else {
                        GMIDlet.playMusic();
                    }
                    // Switching to play state and zeroing progress means the next visit to state
                    // 20 starts a new bar.
                    screenState = 10;
                    progress = 0;
                    repaint();
                    return;
                }
            case 21:
                clearScreen(g);
                g.drawImage(this.menuBackgroundImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
                GMIDlet.fontLarge.drawString(g, GameText.whereToRaceLine1, 50, 48, Graphics.LEFT | Graphics.TOP);
                GMIDlet.fontLarge.drawString(g, GameText.whereToRaceLine2, 52, 68, Graphics.LEFT | Graphics.TOP);
                // Any level other than 0 or 1 is labelled as the hardest.
                if (level == 0) {
                    GMIDlet.fontLarge.drawString(g, "LEVEL: EASY", this.centerX, 160, Graphics.HCENTER | Graphics.TOP);
                } else if (level == 1) {
                    GMIDlet.fontLarge.drawString(g, "LEVEL: MEDIUM", this.centerX, 160, Graphics.HCENTER | Graphics.TOP);
                } else {
                    GMIDlet.fontLarge.drawString(g, "LEVEL: DIFFICULT", this.centerX, 160, Graphics.HCENTER | Graphics.TOP);
                }
                g.drawImage(this.arrowLeftImage, 10, 107, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.arrowRightImage, this.width - 10, 107, Graphics.TOP | Graphics.RIGHT);
                // Needs level in 0..2 and levelImages loaded; loadMenuAssets, called on pause and
                // on game over, reloads them after the loader clears them.
                g.drawImage(this.levelImages[level], this.centerX, 75, Graphics.TOP | Graphics.HCENTER);
                GMIDlet.fontLarge.drawString(g, "Press 5 or joystick", this.centerX, this.height - 25, Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, GMIDlet.canvas.width, GMIDlet.canvas.height);
                return;
            case 22:
            	System.out.println("------------------Constants.SCOREFRAME------------------------");
                clearScreen(g);
                g.drawImage(this.menuBackgroundImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
                g.setColor(0xcc66);
                g.drawRect((this.centerX - 68) + 15, 59, 106, 120);
                g.fillRect((this.centerX - 68) + 15, 87, 106, 1);
                GMIDlet.fontLarge.drawString(g, "TOP SCORE", this.width / 2, 65, Graphics.HCENTER | Graphics.TOP);
                // Row i is drawn at y = 150 + 15i - 55, so the five scores fall at 95, 110, 125,
                // 140 and 155.
                for (int counter2 = 0; counter2 < 5; counter2++) {
                    String s1;
                    if (this.highScores[counter2] == 0) {
                        s1 = "-----";
                    } else {
                        s1 = String.valueOf(this.highScores[counter2]);
                    }
                    GMIDlet.fontLarge.drawString(g, s1, this.width / 2, (150 + (counter2 * 15)) - 15 - 40, Graphics.HCENTER | Graphics.TOP);
                }
                GMIDlet.fontLarge.drawString(g, "BACK(*)", 5, this.height - 20, Graphics.LEFT | Graphics.TOP);
                repaint();
                return;
            case 23:
            	System.out.println("---------------Constants.HELPFRAME------------------------");
            	
                clearScreen(g);
                // Advancing before drawing means the first help frame uses offset 1, and a shift
                // happens whenever the count reaches a multiple of 20.
                scrollFrame++;
                g.drawImage(this.menuBackgroundImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
                drawScrollingText(g, GameText.instructionLines, 90, Graphics.LEFT | Graphics.TOP);
                GMIDlet.fontLarge.drawString(g, GameText.backLabel, 5, this.height - 20, Graphics.LEFT | Graphics.TOP);
                // Continuous repaint keeps the help text scrolling until the back key is pressed.
                repaint();
                return;
            case 25:
            	System.out.println("------------Constants.EXITFRAME------------------");
                return;
            case 99:
            	clearScreen(g);
                try {
                    // keyPressed clears screenImage when entering this state, so the splash image
                    // is loaded instead of the previous prompt image.
                    if (this.screenImage == null) {
                        this.screenImage = Image.createImage("/splash.png");
                    }
                    g.setClip(0, 0, this.width, this.height);
                    g.drawImage(this.screenImage, this.centerX, this.centerY, 3);
                } catch (Exception e4) {
                }
                return;
            case 111:
                g.setColor(0xffffff);
                g.fillRect(0, 0, this.width, this.height);
                try {
                    if (this.screenImage == null) {
                        // On the first cycle screenImage is null, so this loads the first loading
                        // image; later cycles load whatever the stage switch chose.
                        this.screenImage = Image.createImage("/loading3.png");
                    }
                    g.drawImage(this.screenImage, this.centerX, this.centerY, 3);
                } catch (Exception e) {
                }
                // Progress advances every second frame, so the 20 steps of the bar take about 40
                // frames; at step 20 the fill is 100 px inside the 106 px frame.
                if (frameCounter % 2 == 0) {
                    progress++;
                }
                if (progress <= 20) {
                    g.setColor(0);
                    g.drawRect(this.centerX - 53, this.height - 30, 106, 8);
                    g.setColor(0xff0000);
                    g.fillRect((this.centerX - 53) + 1, this.height - 29, this.progress * 5, 7);
                } else {
                    try {
                        // Stage 1 shows the logo, stage 2 the second loading image, and stage 3
                        // moves on to state 112.
                        loadStage++;
                        // Nulling first also leaves screenImage null on stage 3, so state 112
                        // lazily loads its own image.
                        this.screenImage = null;
                        switch (this.loadStage) {
                            case 0:
                                this.screenImage = Image.createImage("/loading3.png");
                                break;
                            case 1:
                                this.screenImage = Image.createImage("/logo.png");
                                break;
                            case 2:
                                this.screenImage = Image.createImage("/loading.png");
                                break;
                            case 3:
                                this.screenState = 112;
                                break;
                        }
                    } catch (IOException e8) {
                        e8.printStackTrace();
                    }
                    // Restarts the bar for the next image or for state 112.
                    this.progress = 0;
                }
                repaint();
                return;
            case 112:
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
                try {
                    if (this.screenImage == null) {
                        this.screenImage = Image.createImage("/loading1.png");
                    }
                    g.drawImage(this.screenImage, this.centerX, this.centerY, 3);
                } catch (Exception e) {
                }
                if (frameCounter % 2 == 0) {
                    progress++;
                }
                if (progress <= 20) {
                    g.setColor(0);
                    g.drawRect(this.centerX - 53, this.height - 30, 106, 8);
                    g.setColor(0xff0000);
                    g.fillRect((this.centerX - 53) + 1, this.height - 29, this.progress * 5, 7);
                } else {
                    // The image is dropped so the sound prompt in state 113 loads its own.
                    this.screenState = 113;
                    this.screenImage = null;
                }
                repaint();
                return;
            case 113:
                g.setColor(0xffffff);
                g.fillRect(0, 0, this.width, this.height);
                try {
                    if (this.screenImage == null) {
                        this.screenImage = Image.createImage("/sound.png");
                    }
                    g.drawImage(this.screenImage, this.centerX, this.centerY, 3);
                } catch (Exception e) {
                }
                g.setColor(0);
                g.fillRect(0, this.height - 20, this.width, 20);
                GameCanvas.drawStyledText(1, g, "Yes(*)", 5, this.height - 5, 36);
                GameCanvas.drawStyledText(1, g, "No(#)", this.width - 5, this.height - 5, 40);
                // No repaint here: this screen stays put until keyPressed receives a yes or no
                // key.
                return;
            case 116:
            	//pause menu
                clearScreen(g);
                g.drawImage(this.menuBackgroundImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
                int yOffset = 20;
                for (int counter3 = 0; counter3 < GameText.pauseMenuItems.length; counter3++) {
                    // Unlike the main menu, the highlight comes from menuSelection, because
                    // screenState stays 116 while paused.
                    if (menuSelection == counter3) {
                        g.drawImage(this.selectedButtonImage, this.centerX, (113 + (counter3 * 26)) - yOffset - 30, Graphics.TOP | Graphics.HCENTER);
                        GameCanvas.drawStyledText(1, g, GameText.pauseMenuItems[counter3], this.centerX, ((113 + (counter3 * 26)) + 8) - yOffset - 4 - 30, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawImage(this.normalButtonImage, this.centerX, (113 + (counter3 * 26)) - yOffset - 30, Graphics.TOP | Graphics.HCENTER);
                        GameCanvas.drawStyledText(2, g, GameText.pauseMenuItems[counter3], this.centerX, ((113 + (counter3 * 26)) + 8) - yOffset - 4 - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                return;
            case 200:
            	//tips
                clearScreen(g);
                int currentX = this.centerX;
                if (this.menuBackgroundImage == null) {
                    try {
                        this.menuBackgroundImage = Image.createImage("/menu.png");
                    } catch (IOException e) {
                    	e.printStackTrace();
                    }
                }
                g.drawImage(this.menuBackgroundImage, this.width >> 1, this.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                // Each page draws an arrow toward the other page: page 0 points down and page 1
                // points up, matching the keys that switch pages.
                if (this.tipIndex == 0) {
                    GameCanvas.drawStyledText(1, g, "Don't forget to  ", currentX, 63, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawStyledText(1, g, "participate in the ", currentX, 83, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawStyledText(1, g, "Race to Britain  ", currentX, 103, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawStyledText(1, g, "challenge, Sms CHEW ", currentX, 123, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawStyledText(1, g, "to 12345. T&C ", currentX, 143, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawArrow(g, 0, this.centerX, this.height - 35);
                } else if (this.tipIndex == 1) {
                    GameCanvas.drawStyledText(1, g, "Apply SMS charges ", currentX, 63, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawStyledText(1, g, "applicable as per ", currentX, 83, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawStyledText(1, g, "your rate plan.", currentX, 103, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawStyledText(1, g, "Contest ends 31st.", currentX, 123, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawStyledText(1, g, "July '10.", currentX, 143, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas.drawArrow(g, 1, this.centerX, this.height - 35);
                }
                repaint();
                GMIDlet.fontLarge.drawString(g, "Press 5 or joystick", this.centerX, this.height - 28, Graphics.HCENTER | Graphics.TOP);
                return;
            case 201:
                try {
                    // Versus images are loaded lazily and released when fire leaves this screen;
                    // any load failure is only printed.
                    if (this.playerImage == null) {
                        this.playerImage = Image.createImage("/Boiboboy.png");
                    }
                    if (this.enemyImage == null) {
                        this.enemyImage = Image.createImage("/Adudu.png");
                    }
                    if (this.versusImage == null) {
                        this.versusImage = Image.createImage("/txt_vs.png");
                    }
                } catch (IOException e) {
                	e.printStackTrace();
                }
                clearScreen(g);
                g.drawImage(this.menuBackgroundImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.versusImage, this.centerX, 108, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.playerImage, this.centerX - 12, 108, Graphics.RIGHT | Graphics.VCENTER);
                g.drawImage(this.enemyImage, this.centerX + 12, 108, Graphics.LEFT | Graphics.VCENTER);
                GMIDlet.fontLarge.drawString(g, "Press 5 or joystick", this.centerX, this.height - 18, Graphics.HCENTER | Graphics.TOP);
                return;
                

            default:
        }
    }

    protected final void keyPressed(int keyCode) {
        // The sound prompt and the splash screen are handled by raw key code before game actions,
        // since they react to specific keys.
        if (this.screenState == 113) {
            // Accepting sound sets the label directly and starts music before the splash screen.
            if (keyCode == -21 || keyCode == 21 || keyCode == Canvas.KEY_STAR) {
                this.screenState = 99;
                progress = 0;
                this.screenImage = null;
                GameText.mainMenuItems[2] = "Sound On";
                this.soundOn = true;
                GMIDlet.playMusic();
                repaint();
            } else if (keyCode == -22 || keyCode == 22 || keyCode == Canvas.KEY_POUND) {
                // Declining sound only records the choice; no music call is made.
                this.screenState = 99;
                if (this.screenState == 99) {
                    this.soundOn = false;
                    GameText.mainMenuItems[2] = "Sound Off";
                    progress = 0;
                    this.screenImage = null;
                    repaint();
                }
            }
        } else if (this.screenState == 99) {
        	System.out.println("------------------press--------------" );
            this.screenImage = null;
            this.screenState = 0;
            System.gc();
            repaint();
            return;
        }
        // While a game runs, every key goes to the scene and nothing below is checked.
        if (inGame && gameScene != null) {
            gameScene.handleKey(keyCode);
            return;
        }
        // Up moves the highlight on the main menu by decrementing the state, wrapping from item 0
        // to the last item; on the pause menu it wraps 0 to 3, and on the tips screen it selects
        // page 0.
        if (keyCode == Canvas.KEY_NUM2 || getGameAction(keyCode) == Canvas.UP) {
            if (!inGame) {
                if (screenState == 23) {
                    repaint();
                } else if (screenState >= 0 && screenState <= GameText.mainMenuItems.length - 1) {
                    if (menuSelection != -1) {
                        screenState--;
                    }
                    if (screenState == -1) {
                        screenState = GameText.mainMenuItems.length - 1;
                    }
                } else if (screenState == 116) {
                    if (menuSelection >= 0 && menuSelection <= 3) {
                        if (menuSelection != -1) {
                            menuSelection--;
                        }
                        if (menuSelection == -1) {
                            menuSelection = 3;
                        }
                    }
                } else if (screenState == 200) {
                    tipIndex = 0;
                }
            }
            repaint();
        } else if (keyCode == Canvas.KEY_NUM4 || getGameAction(keyCode) == Canvas.LEFT) {
            if (!inGame) {
                if (screenState >= 0 && screenState <= GameText.mainMenuItems.length - 1) {
                    if (screenState != -1) {
                        screenState--;
                    }
                    if (screenState == -1) {
                        screenState = GameText.mainMenuItems.length - 1;
                    }
                } 
                else if (screenState == 21) {
                    if (level != -1) {
                        level--;
                    }
                    if (level == -1) {
                        level = 2;
                    }
                }
            }
            repaint();
        } 
        else if (keyCode == Canvas.KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN) {
            if (!inGame) {
                if (screenState >= 0 && screenState <= GameText.mainMenuItems.length - 1) {
                    if (screenState != GameText.mainMenuItems.length) {
                        screenState++;
                    }
                    if (screenState == GameText.mainMenuItems.length) {
                        screenState = 0;
                    }
                } 
                else if (screenState == 116) {
                    if (menuSelection >= 0 && menuSelection <= 3) {
                        if (menuSelection != -4) {
                            menuSelection++;
                        }
                        if (menuSelection == 4) {
                            menuSelection = 0;
                        }
                    }
                } else if (screenState == 200) {
                    tipIndex = 1;
                }
            }
            repaint();
        } else if (keyCode == Canvas.KEY_NUM6 || getGameAction(keyCode) == Canvas.RIGHT) {
            if (!inGame) {
                if (screenState >= 0 && screenState <= GameText.mainMenuItems.length - 1) {
                    if (screenState != GameText.mainMenuItems.length) {
                        screenState++;
                    }
                    if (screenState == GameText.mainMenuItems.length) {
                        screenState = 0;
                    }
                } else if (screenState == 21) {
                    if (level != 3) {
                        level++;
                    }
                    if (level == 3) {
                        level = 0;
                    }
                }
            }
            repaint();
        } else if (keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE) {
        	//fire
            if (screenState == 0) {
                screenState = 201;
                repaint();
            } else if (screenState == 201) {
                // Moving from versus to level select releases the three versus images and asks for
                // collection.
                screenState = 21;
                playerImage = null;
                enemyImage = null;
                versusImage = null;
                System.gc();
                repaint();
            } else if (screenState == 1) {
                screenState = 23;
                repaint();
            } else if (screenState == 2) {
                // Only the flag and music change here; the menu label follows on the next paint
                // because item 2 is still highlighted.
                if (soundOn) {
                    soundOn = false;
                    GMIDlet.stopMusic();
                } else {
                    soundOn = true;
                    GMIDlet.playMusic();
                }
                repaint();
            } else if (screenState == 3) {
                screenState = 22;
                repaint();
            } else if (screenState == 4) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            } else {
                // Game over leads to the summary, and fire on the play state itself does nothing.
                if (screenState == 14) {
                    gameOverImage = null;
                    screenState = 15;
                    repaint();
                } else if (screenState == 10) {//game scene
                } else if (screenState == 25) {
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                } else if (screenState == 21) {
                    screenState = 20;
                    repaint();
                } else if (screenState == 12) {
                    // Releases any scene and resets the flags; the state itself is not changed
                    // here.
                    resetGame();
                    inGame = false;
                    repaint();
                } else if (screenState == 22) {
                    screenState = 3;
                    repaint();
                } else if (screenState == 23) {
                    screenState = 1;
                    repaint();
                } else if (screenState == 15) {
                    // The summary leads to the tips after saving scores, always starting on the
                    // first tip page.
                    screenState = 200;
                    GMIDlet.scores.saveScores();
                    tipIndex = 0;
                    repaint();
                } else if (screenState == 200) {
                    screenState = 0;
                    inGame = false;
                    repaint();
                } else if (screenState == 116) {
                    // Resume adds the time spent paused to the race's startTimeMillis and then clears
                    // pauseStart. For example, pauseStart 10000 ms resumed at 13500 ms adds 3500 ms,
                    // so the difference must be read before pauseStart is zeroed.
                    if (menuSelection == 0) {
                        releaseMenuImages();
                        if (soundOn) {
                            GMIDlet.playMusic();
                        }
                        suspended = false;
                        inGame = true;
                        gameScene.game.startTimeMillis += System.currentTimeMillis() - gameScene.pauseStart;
                        gameScene.pauseStart = 0;
                        screenState = 10;//resume
                    } else if (menuSelection == 1) {
                        leaveGame();
                        if (soundOn) {
                            GMIDlet.playMusic();
                        }
                        screenState = 201;
                    } else if (menuSelection == 2) {
                        leaveGame();
                        if (soundOn) {
                            GMIDlet.playMusic();
                        }
                        screenState = 0;
                    } else if (menuSelection == 3) {
                        leaveGame();
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                    }
                    // The next pause always opens with the first item highlighted.
                    menuSelection = 0;
                    repaint();
                }
            }
        } else {
            // Keys that match no game action are checked by raw code; this set returns from help
            // or scores to the main menu.
            if (keyCode == -21 || keyCode == 21 || keyCode == Canvas.KEY_STAR) {
                if (screenState == 23 || screenState == 22) {
                    screenState = 0;
                    repaint();
                    return;
                }
            } else if (keyCode == -22 || keyCode == 22 || keyCode == Canvas.KEY_POUND) {
                if (screenState == 10) {
                    showPauseMenu();
                } else if (screenState == 12) {
                    screenState = 0;
                    repaint();
                } else if (screenState == 21) {
                    screenState = 0;
                    repaint();
                } else if (screenState == 25) {
                    screenState = 0;
                    repaint();
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releases are needed only by the scene; outside a game they are ignored.
        if(inGame&&gameScene!=null){
            gameScene.releaseKey( keyCode );
            return;
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Auto-repeat is likewise ignored outside a game.
        if(inGame&&gameScene!=null){
        	gameScene.holdKey( keyCode );
            return;
        }
    }

    public final void hideNotify() {
        // Music is stopped only when sound is on and the player is STARTED, and the flag
        // records that this method stopped it. A stop failure is printed and the flag is still
        // set.
        if (soundOn && GMIDlet.music != null && GMIDlet.music.getState() == Player.STARTED) {
            try {
                GMIDlet.music.stop();
            } catch (MediaException e) {
            	e.printStackTrace();
            }
            musicInterrupted = true;
        }
        // Records when the canvas was hidden so the scene can account for the paused time.
        if (gameScene != null) {
            gameScene.canvas.suspended = true;
            gameScene.pauseStart = System.currentTimeMillis();
        }
    }

    public final void showNotify() {
        // The flag is cleared before start, so a failing restart is only printed and not retried
        // on the next show.
        if (musicInterrupted && GMIDlet.music != null) {
            musicInterrupted = false;
            try {
                GMIDlet.music.start();
            } catch (MediaException e) {
            	e.printStackTrace();
            }
        }
        if (gameScene != null) {
            gameScene.canvas.suspended = false;
            gameScene.resume();
        }
        repaint();
    }

    /**
     * Any exception during release is swallowed, so the flags are cleared even if the scene fails
     * to release.
     */
    private void resetGame() {
        try {
            suspended = false;
            inGame = false;
            if (gameScene != null) {
                gameScene.stop();
                gameScene = null;
            }
            level = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Styles 1 through 6 all draw with GMIDlet.fontLarge in the same way, and style 0 draws nothing.
     * Selected and unselected menu items therefore differ only by their button image.
     */
    public static void drawStyledText(int style, Graphics g, String text, int x, int y, int anchor) {
        switch (style) {
            case 0:
                return;
            case 1:
                GMIDlet.fontLarge.drawString(g, text, x, y, anchor);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            	GMIDlet.fontLarge.drawString(g, text, x, y, anchor);
                return;
            case 6:
            	GMIDlet.fontLarge.drawString(g, text, x, y, anchor);
                break;
        }
    }

    private void clearScreen(Graphics g) {
        // Uses super's size, which is the real canvas size, because this class's getWidth and
        // getHeight report the layout width and height instead.
        g.setClip(0, 0, super.getWidth(), super.getHeight());
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, super.getWidth(), super.getHeight());
    }

    public final void showPauseMenu() {
        // Menu images were nulled by the loader, so they are reloaded before the pause screen
        // draws them.
        loadMenuAssets();
        if (soundOn) {
            GMIDlet.stopMusic();
        }
        screenState = 116;
        // Clearing inGame sends later keys to the pause-menu handling instead of the scene.
        inGame = false;
        suspended = true;
        repaint();
    }

    public final void showResult(String raceTime, String rank, String score) {
        // Must run before leaveGame, which releases and nulls gameScene; the three strings are
        // kept for the summary screen.
        gameScene.stopped = true;
        this.raceTime = raceTime;
        this.rank = rank;
        this.score = score;
        try {
            // The parsed value is discarded and a non-numeric score is ignored, so any string is
            // shown as given.
            Integer.parseInt(this.score);
        } catch (Exception e) {
        }
        leaveGame();
        loadMenuAssets();
        // Reloads menu images for the screens after game over and zeroes progress so a later
        // loader starts empty.
        screenState = 14;
        progress = 0;
        inGame = false;
        repaint();
    }

    /**
     * Called from the pause menu and from showResult; leaves the canvas out of game with level
     * reset to 0, and exceptions from release are swallowed.
     */
    private void leaveGame() {
        try {
            suspended = false;
            inGame = false;
            if (gameScene != null) {
                gameScene.stop();
            }
            gameScene = null;
            level = 0;
        } catch (Exception e) {
            
        }
    }

    public final int getWidth() {
        // Overrides Canvas sizing so callers get the layout size rather than the device's;
        // only clearScreen reaches the real size, through super.
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Static forms return the same layout size for code without a canvas reference.
     */
    public static int getScreenWidth() {
        return GMIDlet.canvas.width;
    }

    public static int getScreenHeight() {
        return GMIDlet.canvas.height;
    }

    public static int getDisplayWidth() {
        return GMIDlet.canvas.width;
    }

    public static int getDisplayHeight() {
        return GMIDlet.canvas.height;
    }

    // Scrolls the given lines upwards, shifting in a new line every 20 frames
    private void drawScrollingText(Graphics g, String[] newInfo, int y, int anchor) {
        if (scrollFrame % 20 == 0) {
            int i = 0;
            while (i < scrollLines.length - 1) {
                scrollLines[i] = scrollLines[i + 1];
                i++;
            }
            if (scrollIndex < newInfo.length) {
                scrollLines[scrollLines.length - 1] = newInfo[scrollIndex];
            } else {
                scrollLines[scrollLines.length - 1] = "";
            }
            scrollIndex++;
            if (scrollIndex == newInfo.length + 3) {
                scrollIndex = 0;
            }
        }
        for (int j = 0; j < scrollLines.length; j++) {
            GMIDlet.fontLarge.drawString(g, scrollLines[j], width / 2, (y + ((scrollFrame % 20) * -1)) + (j * 20), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Draws a small triangle: 0 points down, 1 points up
    private static void drawArrow(Graphics g, int direction, int centerX, int centerY) {
        int numLines;
        g.setColor(0xffffff);
        switch (direction) {
            case 0:
                numLines = 0;
                int counter = 0;
                // Nine lines at half-width i/2 over y offsets counter/2, so each pixel row is
                // drawn twice. Widths go from centerX±4 at centerY down to a single point at
                // centerY+4, giving the downward tip.
                for (int i = 8; i >= 0; i--) {
                    g.drawLine(centerX - (i / 2), centerY + (counter / 2), centerX + (i / 2), centerY + (counter / 2));
                    counter++;
                }
                return;
            case 1:
                numLines = 0;
                // The same rows with widths growing from a point at centerY to ±4 at centerY+4, so
                // the tip is at the top.
                for (int j = 0; j < 9; j++) {
                    g.drawLine(centerX - (j / 2), centerY + (numLines / 2), centerX + (j / 2), centerY + (numLines / 2));
                    numLines++;
                }
            default:
                break;
        }
    }

    private void releaseMenuImages() {
        // Frees the level thumbnails and menu background before play. The screens that need them
        // call loadMenuAssets or reload the background lazily.
        levelImages = null;
        menuBackgroundImage = null;
        System.gc();
        repaint();
    }

    private boolean loadMenuAssets() {
        try {
            // An exception at any load stops the rest, leaving later level entries null and
            // menuBackgroundImage unchanged; the result is true in every case.
            Image pointerImage = Image.createImage("/pointer.png");
            levelImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                levelImages[i] = Image.createImage("/l" + (i + 1) + ".png");
            }
            menuBackgroundImage = Image.createImage("/menu.png");
        } catch (Exception e) {
            System.out.println(new StringBuffer("--------createBGImage()-------").append(e).toString());
        }
        return true;
    }
}
