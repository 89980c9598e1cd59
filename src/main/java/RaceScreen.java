/*
 * Runs one race of a pseudo-3D road racer on a MIDP canvas and draws each frame into an offscreen
 * image. loadImages loads the sprites and builds two road textures, and initScreen reads the
 * screen size and fills the perspective tables. resume resets the race, and update is then called
 * with a growing game time: it moves a state machine through intro ticks, the start-light
 * countdown, racing, coasting to a stop and the result, and repaints the whole scene. The key
 * handlers only set flags that update reads on its next tick, and paint only copies the finished
 * offscreen frame. Curve keyframes and roadside items pass through a 32-row ring buffer that
 * drawRoad fills one row ahead and reads back from far to near.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its frames are driven by update; paint never draws the scene itself, so update must have
 * completed a frame before anything appears.
 */
public final class RaceScreen extends GameScreen {

    private Image[] tyreImages;
    private Image[] redFlagImages;
    private Image[] yellowFlagImages;
    private Image[] cloudImages;
    private Image[] barrierImages;
    private Image[] roadSignImages;
    private Image shadeImage;
    private Image skyImage;
    private Image nightCloudImage;
    private Image[] speedDigits;
    private Image[] numberImages;
    private Image slashImage;
    private Image dotImage;
    private Image panelBottomImage;
    private Image panelImage;
    private Image[] markerImages;
    private Image[] smokeImages;
    /**
     * Copied into carType only when update sees raceState 1, so a change takes effect at the next
     * race start.
     */
    private int selectedCar = 0;
    /**
     * Horizontal shift for the finish gate, taken from the centre of the tenth road row minus 120
     * on each drawRoad pass.
     */
    private int bannerY = 0;
    /**
     * drawRoad sets this to the current clock on every frame while the start lights are shown, so
     * drawTimer counts from the moment the lights go out.
     */
    public long startTime = 0L;
    /**
     * Always five characters, "mm:ss", as written by drawTimer; it stops changing once finished is
     * set, and showResult passes it on.
     */
    private String timeText = "00:00";
    private String scoreText = "00";
    /**
     * Set by showResult; after that key presses are ignored, the time and score texts are frozen
     * and the speedometer digits are no longer drawn.
     */
    private boolean finished = false;
    /**
     * Added to eventTimer at each checkpoint; update sets it to 235 when a race starts.
     */
    private int shiftStep;
    /**
     * roadRange minus roadBase, 14000, is the depth span that buildTables spreads over its 200
     * rows.
     */
    private int roadRange;
    /**
     * Depth divisors in buildTables: depth over roadSideDivA gives the stripe band (0 to 12),
     * depth over roadSideDivB the sprite size frame (0 to 4).
     */
    private int roadSideDivA;
    private int roadSideDivB;
    /**
     * Checkpoints fall on segment starts that are multiples of 10000 / 5 = 2000, and the start
     * gate repeats every 10000 / 50 = 200 rows.
     */
    private int spacingFactor;
    /**
     * Half the road width in world units, used to project the left and right road edge of each
     * row.
     */
    private int trackHalfWidth;
    /**
     * Rivals are kept within plus or minus this lateral offset and turn back when they reach it.
     */
    private int steerLimit;
    /**
     * Fixed-point horizon constant, 500 << 8 = 128000; a row at depth d is drawn at y = 128000 / d
     * + 250.
     */
    private int horizonScale;
    /**
     * Time after a checkpoint before showEvent and showLapEvent are cleared again.
     */
    private int resetDelay;
    private int eventTime;
    /**
     * Wait in state 6 before the result is shown, and in state 7 (finishDelay) before the round
     * ends.
     */
    private int stepDelay;
    private int finishDelay;
    private int stateTime;
    /**
     * The countdown thresholds: lights 1 to 5 turn on after 500, 1000, 1500, 2000 and 2500 of race
     * time and the race starts after 3500; lap1Time also delays hiding the lights once racing.
     */
    private int lap1Time;
    private int lap2Time;
    private int lap3Time;
    private int lap4Time;
    private int lap5Time;
    private int lap6Time;
    /**
     * Fixed-point shift of 8 used in every perspective projection, x << 8 divided by depth.
     */
    private static int scaleShift = 8;
    private int roadBase;
    private int roadDiv;
    private int curveScale;
    /**
     * Minimum game-time gap between two processed ticks in update.
     */
    private int inputInterval;
    private int lastUpdateTime;
    /**
     * Distance travelled in the current curve segment, in the same units as distance; drawRoad
     * shifts it right by 2 to compare with segment lengths.
     */
    private int segmentProgress;
    private int score;
    private int carFrame;
    /**
     * False while update is working and after early returns, true only after a frame has been
     * fully drawn; paint copies the offscreen image only while it is true.
     */
    private boolean frameReady;
    /**
     * Keypad 1/3 and 7/9 each set one of these diagonal flags, which update reads both as throttle
     * or brake and as steering.
     */
    private boolean keyAccelerateLeft;
    private boolean keyUp;
    private boolean keyAccelerateRight;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyBrakeLeft;
    private boolean keyBrakeRight;
    private boolean keyDown;
    /**
     * Returned by isRunning; it goes false when the race result has been handled in state 6 or 7.
     */
    private boolean roundActive;
    private boolean showEvent;
    private boolean showLapEvent;
    private int carType;
    private int viewWidth;
    private int viewHeight;
    private int halfWidth;
    /**
     * Index of the player car sprite in fftImages, 0 to 6, derived from steerAngle.
     */
    private int steerFrame;
    /**
     * Race state: 1 sets up the grid, 0 ranks the player, 2 counts down, 3 races, 4 and 5 are also
     * race states where 5 follows the third lap, 6 waits after the stop, 7 waits after a win and 8
     * ends the round.
     */
    private int raceState;
    /**
     * Always the negation of lateralPos, so the road and rivals shift opposite to the player.
     */
    private int roadOffsetX;
    /**
     * Player's sideways position in world units, clamped by update to plus or minus viewWidth * 8.
     */
    private int lateralPos;
    /**
     * Steering position from -6 to 6, moved one step per tick.
     */
    private int steerAngle;
    /**
     * Even index of the current keyframe pair in segmentDistances.
     */
    private int segmentIndex;
    /**
     * Total distance driven; distance >> 2 is the track position that rivalPos uses, and distance
     * >> 2 / 10 the road row.
     */
    private int distance;
    /**
     * Player speed per tick; update keeps it within 0 to 35, which is also the index range of
     * steerCurve.
     */
    private int speed;
    /**
     * Curve strength interpolated by drawRoad between the two keyframes around the current
     * position.
     */
    private int curve;
    /**
     * Sums curve * speed / 25 each tick; the sky, clouds and background layers scroll by fractions
     * of it.
     */
    private int scrollX;
    /**
     * 1 while the car's steering and the curve pull oppose each other with a drift above 40, which
     * makes drawVehicles draw tyre smoke.
     */
    private int skidState;
    /**
     * Count of lit start lights, 0 to 5, while counting down; 6 means the race is under way and
     * the lights are no longer drawn.
     */
    private int markerState;
    /**
     * Road row for which drawRoad last wrote the ring buffer, so each row is written once.
     */
    private int lastRowIndex;
    /**
     * Counts down by one per racing tick and is held at zero; each checkpoint adds shiftStep to
     * it.
     */
    private int eventTimer;
    /**
     * Smoke animation counter; bit 1 picks the puff image and the low three bits lift it.
     */
    private int exhaustPhase;
    private int accelTick;
    private int decelTick;
    /**
     * Counts ticks so that carFrame rises by one every fourth racing tick, up to 8.
     */
    private int frameTick;
    /**
     * Number of times the track has wrapped to distance 0 during the race; the third wrap ends
     * racing.
     */
    private int lapIndex;
    /**
     * Race position from 1 to 9, recomputed each racing tick from how many rivals are behind.
     */
    private int position;
    /**
     * Game time at the third intro tick; later times in update are measured from it.
     */
    private int baseTime;
    /**
     * Index of the next unused item in eventTable, always a multiple of 3.
     */
    private int roadSegment;
    private int bottomY;
    /**
     * Counts the first three processed ticks after resume, which only advance it; paint waits for
     * 3.
     */
    private int introPhase;
    private Random roadRandom;
    private Image barLeftImage;
    private Image barRightImage;
    /**
     * Subtracted from most y positions to lift the scene 145 pixels.
     */
    private int horizonOffset = 145;
    /**
     * True until the first time the start gate row is reached with its right edge at 270 or
     * beyond; while true, the gate is drawn.
     */
    private boolean introPending = true;
    /**
     * Output of splitRgb, read straight after each call.
     */
    private int rgbR;
    private int rgbG;
    private int rgbB;
    private Random randomSource = new Random();
    private Image[] roadImages = null;
    private int trackIndex = 0;
    private int flickerToggle = 0;
    /**
     * Drives the one-pixel bounce of the player car in drawVehicles.
     */
    private int blinkTimer = 0;
    /**
     * Ring buffer of 32 road rows with 4 ints each (item type, lateral offset, 0 or 666 for gentle
     * or sharp curve, curve strength), using the first 128 entries.
     */
    private int[] eventQueue;
    // pairs of track distance and curve strength
    private int[] segmentDistances;
    // triples of row, item type and lateral offset
    private int[] eventTable;
    /**
     * Steering effect for each speed from 0 to 35, rising to a peak of 46 at speeds 20 and 21 and
     * falling to 24 at top speed.
     */
    private int[] steerCurve;
    /**
     * 200 road rows from far to near, 4 ints each: depth, curve bend factor, stripe band and
     * sprite size frame.
     */
    private int[] roadPointsA;
    /**
     * 200 rows from near to far, 3 ints each: depth, curve bend factor and sprite size frame;
     * indexed by a rival's distance ahead.
     */
    private int[] roadPointsB;
    /**
     * 128 random values from 20 to 83, whose second half repeats the first.
     */
    private int[] bumpTable;
    /**
     * Eight rivals, with track position, sideways speed, sideways position and base sprite index
     * at the same index in each array.
     */
    private int[] rivalPos;
    private int[] rivalVel;
    private int[] rivalLat;
    private int[] rivalFrame;
    private int idleCount;
    /**
     * Base sprite indices for rivals: a rival is drawn with fftImages[base + size frame], so base
     * 7 uses images 7 to 11 and base 72 uses 72 to 76, both within the loaded ranges.
     */
    private int frameSlotA;
    private int frameSlotB;
    private int frameSlotC;
    /**
     * Indices into backgroundImages of the far and near parallax layers.
     */
    private int roadIndexA;
    private int roadIndexB;
    /**
     * Static, so shared by every RaceScreen; only indices 0 to 11 and 72 to 81 are loaded.
     */
    private static Image[] fftImages;
    private static Image[] backgroundImages;
    /**
     * Screen-sized image that update draws into and paint copies to the display.
     */
    private Image offscreenImage;
    /**
     * backgroundImages[3] tiled across the screen width once, so a frame draws one image instead
     * of many.
     */
    private Image backdropImage;
    private Font hudFont;
    /**
     * How many times eventTable has been used up; each pass shifts the item rows by 500.
     */
    private int loopCount;

    /**
     * Fills the track and tuning tables and allocates the arrays; images, screen sizes and
     * perspective tables are set up later by loadImages and initScreen.
     */
    public RaceScreen()
    {
        // The keyframes run from 0 to 10000 in steps of 200; the pair at 10000 is only ever an end
        // point, because drawRoad wraps back to the start when it would begin there.
        segmentDistances = new int[] {
            0, 0, 200, 0, 400, 0, 600, 0, 800, 0, 1000, 0, 1200, 60, 1400, -60, 1600, 0, 1800, 0,
            2000, 70, 2200, 70, 2400, 0, 2600, 0, 2800, 0, 3000, 90, 3200, 90, 3400, 40, 3600, 0, 3800, 0,
            4000, 110, 4200, 110, 4400, 0, 4600, 0, 4800, 70, 5000, 70, 5200, 0, 5400, 0, 5600, -40, 5800, -40,
            6000, 0, 6200, 0, 6400, 0, 6600, 0, 6800, 0, 7000, 0, 7200, -60, 7400, 60, 7600, 0, 7800, 0,
            8000, 0, 8200, 0, 8400, 0, 8600, 0, 8800, 0, 9000, 90, 9200, 80, 9400, 70, 9600, 60, 9800, 0,
            10000, 0
        };
        // Item rows rise through each pass of about 500 rows; types 2 and 3 are red flags, 4 a
        // yellow flag, tyre and sign pair, and 6 a barrier, with the third value giving the
        // sideways offset.
        eventTable = new int[] {1, 1, 1500, 1, 2, 2000, 1, 2, -2000, 2, 6, -1500, 4, 1, 1500, 4, 2, 2000, 4, 6, -1500, 5, 2,
                -2000, 10, 2, 2000, 9, 6, -1500, 11, 2, -2000, 14, 1, 1500, 15, 2, 2000, 15, 2, -2000, 16, 3, -1500, 25,
                1, 1500, 26, 2, 2000, 26, 4, -1500, 28, 2, -2000, 35, 2, 2000, 36, 3, -1500, 38, 2, -2000, 45, 2, 2000,
                46, 1, 1500, 50, 2, -2000, 51, 2, 2000, 54, 2, -2000, 54, 2, 2000, 60, 3, -1500, 63, 4, -1500, 64, 2,
                2000, 67, 3, -1500, 70, 2, -2000, 75, 2, 2000, 77, 2, -2000, 80, 2, -2000, 80, 2, 2000, 84, 2, -2000,
                88, 2, 2000, 88, 2, -2000, 95, 2, -2000, 95, 2, 2000, 99, 2, -2000, 100, 2, 2000, 110, 2, 2000, 110, 3,
                -1500, 115, 3, -1500, 120, 3, -1500, 125, 3, -1500, 130, 3, -1500, 135, 4, -1500, 135, 2, 2000, 136, 2,
                -2000, 140, 2, -2000, 140, 2, 2000, 150, 2, 2000, 152, 2, 2000, 155, 3, -1500, 157, 3, -1500, 160, 4,
                1500, 162, 4, -1500, 165, 2, 2000, 167, 2, -2000, 170, 3, -1500, 175, 1, 1500, 178, 2, 2000, 185, 2,
                -2000, 190, 2, 2000, 193, 4, -1500, 193, 1, 1500, 196, 6, -1500, 197, 2, 2000, 200, 2, 2000, 200, 2,
                -2000, 206, 6, -1500, 210, 2, -2000, 210, 2, 2000, 215, 2, -2000, 215, 2, 2000, 220, 2, -2000, 220, 2,
                2000, 225, 3, -1500, 225, 1, 1500, 230, 2, -2000, 230, 2, 2000, 236, 3, -1500, 240, 2, -2000, 240, 2,
                2000, 245, 2, -2000, 250, 2, 2000, 250, 2, -2000, 255, 2, 2000, 255, 2, 2000, 260, 2, -2000, 270, 2,
                -2000, 270, 2, 2000, 275, 2, -2000, 275, 2, 2000, 280, 2, -2000, 285, 2, -2000, 285, 2, 2000, 290, 2,
                -2000, 290, 2, 2000, 295, 2, 2000, 295, 2, -2000, 300, 2, -2000, 300, 2, 2000, 305, 2, -2000, 305, 2,
                2000, 310, 2, -2000, 310, 2, 2000, 315, 2, -2000, 315, 2, 2000, 320, 3, -1500, 320, 1, 1500, 325, 2,
                -2000, 325, 2, 2000, 330, 4, -1500, 330, 1, 1500, 335, 2, -2000, 335, 2, 2000, 340, 3, -1500, 340, 1,
                1500, 345, 2, -2000, 345, 2, 2000, 350, 3, -1500, 350, 1, 1500, 355, 2, -2000, 355, 2, 2000, 360, 4,
                -1500, 360, 1, 1500, 365, 2, -2000, 365, 2, 2000, 380, 3, -1500, 380, 1, 1500, 385, 2, -2000, 385, 2,
                2000, 390, 3, -1500, 390, 1, 1500, 395, 2, -2000, 395, 2, 2000, 400, 4, -1500, 400, 1, 1500, 405, 2,
                -2000, 405, 2, 2000, 410, 3, -1500, 410, 1, 1500, 415, 6, -1500, 415, 2, 2000, 420, 6, -1500, 420, 1,
                1500, 425, 6, -1500, 425, 2, 2000, 430, 4, -1500, 430, 1, 1500, 435, 4, -1500, 435, 2, 2000, 440, 3,
                -1500, 440, 1, 1500, 445, 4, -1500, 445, 2, 2000, 450, 3, -1500, 450, 1, 1500, 455, 4, -1500, 455, 2,
                2000, 460, 4, -1500, 460, 1, 1500, 465, 4, -1500, 465, 2, 2000, 470, 3, -1500, 470, 1, 1500, 475, 2,
                -2000, 475, 2, 2000, 480, 2, -2000, 480, 2, 2000, 485, 2, 2000, 485, 2, -2000, 490, 2, -2000, 490, 2,
                2000, 495, 2, -2000, 495, 2, 2000, 500, 2, -2000, 500, 2, 2000};
        // 36 values, one per speed from 0 to 35; update multiplies the value by steerAngle and
        // divides by 4.
        steerCurve = new int[] {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 34, 36, 38, 38, 40, 40, 42, 42,
            44, 44, 46, 46, 44, 44, 42, 40, 40, 40, 38, 36, 34, 32, 30, 28, 26, 24
        };
        loopCount = 0;
        shiftStep = 230;
        roadBase = 1000;
        roadRange = 15000;
        roadSideDivA = 600;
        roadSideDivB = 2000;
        roadDiv = 2000;
        spacingFactor = 5;
        trackHalfWidth = 1300;
        steerLimit = 900;
        // 500 << 8 = 128000.
        horizonScale = 500 << scaleShift;
        curveScale = 10000;
        inputInterval = 40;
        resetDelay = 2000;
        stepDelay = 2000;
        finishDelay = 5000;
        lap1Time = 500;
        lap2Time = 1000;
        lap3Time = 1500;
        lap4Time = 2000;
        lap5Time = 2500;
        lap6Time = 3500;
        // 200 ints, of which drawRoad uses the first 128 as 32 rows of 4.
        eventQueue = new int[200];
        rivalPos = new int[8];
        rivalVel = new int[8];
        rivalLat = new int[8];
        rivalFrame = new int[8];
        idleCount = 0;
        // Base sprite indices handed out to rivals by resume.
        frameSlotA = 7;
        frameSlotB = 72;
        frameSlotC = 72;
        roadIndexA = 1;
        roadIndexB = 2;
    }

    /**
     * Must run before update draws: it creates the offscreen image, the backdrop and the road
     * textures that every frame uses.
     */
    public final void loadImages()
    {
        keyDown = true;
        try
        {
            randomSource = new Random();
            // Created at the screen size; paint centres it and aligns its bottom with the screen.
            offscreenImage = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            fftImages = new Image[82];
            int i = 0;
            try
            {
                // Car sprites 0 to 11 and 72 to 81; a failed load leaves the rest of both groups
                // null with no message.
                for (; i < 12; i++)
                    fftImages[i] = Image.createImage((new StringBuffer("/fft")).append(i).append(".png").toString());

                for (int j = 72; j < 82; j++)
                    fftImages[j] = Image.createImage((new StringBuffer("/fft")).append(j).append(".png").toString());

            }
            catch(Exception e) { }
            // The start light images, lit and unlit.
            markerImages = new Image[2];
            markerImages[0] = Image.createImage("/fft40.png");
            markerImages[1] = Image.createImage("/fft41.png");
            smokeImages = new Image[2];
            smokeImages[0] = Image.createImage("/fft38.png");
            smokeImages[1] = Image.createImage("/fft39.png");
            // canvas.level picks the background set; level 0 loads /ff0 to /ff3, level 1 a day set
            // with a sky image, level 2 a night set with a sky and a cloud image.
            if(canvas.level == 0)
                backgroundImages = loadFrames("/ff", 4);
            else if(canvas.level == 1)
            {
                backgroundImages = new Image[4];
                backgroundImages[0] = Image.createImage("/ff0.png");
                backgroundImages[1] = Image.createImage("/day_bg1.png");
                backgroundImages[2] = Image.createImage("/day_bg2.png");
                backgroundImages[3] = Image.createImage("/ff3.png");
                skyImage = Image.createImage("/day_sky.png");
            } else
            if(canvas.level == 2)
            {
                backgroundImages = new Image[4];
                backgroundImages[0] = Image.createImage("/ff0.png");
                backgroundImages[1] = Image.createImage("/night_bldg.png");
                backgroundImages[2] = Image.createImage("/ff0.png");
                backgroundImages[3] = Image.createImage("/ff3.png");
                skyImage = Image.createImage("/night_sky.png");
                nightCloudImage = Image.createImage("/night_cloud.png");
            }
            // Needs both offscreenImage and backgroundImages[3], so it has to follow both.
            createBackdrop(GameCanvas.getScreenWidth());
            try
            {
                // Any failure in this block prints a message and leaves the later images unloaded.
                numberImages = new Image[10];
                for (int k = 0; k < numberImages.length; k++)
                    numberImages[k] = Image.createImage((new StringBuffer("/")).append(k).append(".png").toString());

                panelImage = Image.createImage("/panel.png");
                panelBottomImage = Image.createImage("/panel_btm.png");                
                slashImage = Image.createImage("/0slash.png");
                dotImage = Image.createImage("/0dot.png");                
                speedDigits = new Image[10];
                tyreImages = new Image[5];
                redFlagImages = new Image[5];
                yellowFlagImages = new Image[5];
                for (int l = 0; l < speedDigits.length; l++)
                    speedDigits[l] = Image.createImage((new StringBuffer("/sp")).append(l).append(".png").toString());

                for (int i1 = 0; i1 < 5; i1++)
                    tyreImages[i1] = Image.createImage((new StringBuffer("/tyre")).append(i1 + 1).append(".png").toString());

                for (int i1 = 0; i1 < 5; i1++)
                    redFlagImages[i1] = Image.createImage((new StringBuffer("/redflag")).append(i1 + 1).append(".png").toString());

                for (int i1 = 0; i1 < 5; i1++)
                    yellowFlagImages[i1] = Image.createImage((new StringBuffer("/yellowflag")).append(i1 + 1).append(".png").toString());
                
                barrierImages = new Image[5];
                for (int j1 = 0; j1 < 5; j1++)
                    barrierImages[j1] = Image.createImage((new StringBuffer("/b")).append(j1 + 1).append(".png").toString());

                roadSignImages = new Image[5];
                for (int k1 = 0; k1 < 5; k1++)
                    roadSignImages[k1] = Image.createImage((new StringBuffer("/RoadSign")).append(k1 + 1).append(".png").toString());

                barLeftImage = Image.createImage("/bar_01.png");
                barRightImage = Image.createImage("/bar_02.png");
                // Must exist before makeRoad writes into it.
                roadImages = new Image[2];
                // Texture 1 and texture 0 use different colours; drawRoad alternates them by
                // stripe band to give the road its stripes.
                makeRoad(1, 110, 121, 93, 70, 71, 65, 220, 220, 220, 110, 110, 110);
                makeRoad(0, 136, 134, 93, 88, 89, 83, 220, 50, 50, 190, 190, 190);
                shadeImage = Image.createImage("/shade.png");
                cloudImages = new Image[3];
                for (int l1 = 0; l1 < 3; l1++)
                    cloudImages[l1] = Image.createImage((new StringBuffer("/cloud")).append(l1).append(".png").toString());

            }
            catch(Exception ioexception)
            {
                System.out.println((new StringBuffer("IO Eroor==")).append(ioexception).toString());
            }
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
    }

    /**
     * Must run before the first drawn frame, since halfWidth, bottomY and both perspective tables
     * are only set here.
     */
    public final void initScreen()
    {
        viewWidth = GameCanvas.getScreenWidth();
        viewHeight = GameCanvas.getScreenHeight();
        halfWidth = GameCanvas.getScreenWidth() / 2;
        // The player car is anchored 5 pixels above the bottom of the screen before the shifts in
        // drawVehicles.
        bottomY = GameCanvas.getScreenHeight() - 5;
        System.out.println((new StringBuffer("===============aW================")).append(viewWidth).toString());
        System.out.println((new StringBuffer("===============aF================")).append(viewHeight).toString());
        System.out.println((new StringBuffer("===============bW================")).append(halfWidth).toString());
        System.out.println((new StringBuffer("==========getCustHeight============")).append(GameCanvas.getDisplayHeight()).toString());
        System.out.println((new StringBuffer("==========getCustWidth============")).append(GameCanvas.getDisplayWidth()).toString());
        System.out.println((new StringBuffer("==========getHeight()============")).append(GMIDlet.canvas.getHeight()).toString());
        System.out.println((new StringBuffer("==========getHeight()============")).append(GMIDlet.canvas.getWidth()).toString());
        // Builds bumpTable and both perspective tables.
        buildTables();
    }

    /**
     * Tiles backgroundImages[3] across the width with TOP|LEFT anchoring and sets a large bold
     * font on a Graphics of the offscreen image.
     */
    private void createBackdrop(int width)
    {
        // Only as tall as one backdrop tile.
        backdropImage = Image.createImage(width, backgroundImages[3].getHeight());
        Graphics graphics = backdropImage.getGraphics();
        for (int x = 0; x < width; x += backgroundImages[3].getWidth())
            graphics.drawImage(backgroundImages[3], x, 0, 20);
        
        Graphics graphics1 = offscreenImage.getGraphics();
        hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics1.setFont(hudFont);
    }

    /**
     * Fills the projection tables; depth k runs over roadRange - roadBase = 14000 in 200 steps of
     * 70.
     */
    private void buildTables()
    {
        roadRandom = new Random();
        // The first 64 entries are random and the last 64 copy them.
        bumpTable = new int[128];
        for(int i = 0; i < 64; i++)
        {
            bumpTable[i] = (roadRandom.nextInt() & 63) + 20;
            bumpTable[i + 64] = bumpTable[i];
        }
        
        int i = roadRange - roadBase;
        // 200 rows of 4 values, farthest first.
        roadPointsA = new int[800];
        int i1 = 0;
        for(int j = 0; j < 200; j++)
        {
            // k falls from 199 * 14000 / 200 = 13930 for j = 0 to 0 for j = 199.
            int k = (199 - j) * i / 200;
            int l = (k + roadBase);
            int i2 = k / roadSideDivA;
            int j2 = k / roadSideDivB;
            if(i2 < 0)
                i2 = 0;
            if(i2 > 12)
                i2 = 12;
            if(j2 < 0)
                j2 = 0;
            if(j2 > 4)
                j2 = 4;
            roadPointsA[i1++] = l;
            // The bend factor grows with the square of depth, so far rows swing further on a
            // curve; for k = 13930 it is 194044900 / 10000 = 19404.
            roadPointsA[i1++] = k * k / curveScale;
            // Band runs from 12 for the nearest rows down to 0 beyond a depth of 7200; its parity
            // picks the road texture.
            roadPointsA[i1++] = 12 - i2;
            // Size frame runs from 4 for the nearest rows down to 0 beyond a depth of 8000; it
            // indexes the five sizes of each roadside sprite.
            roadPointsA[i1++] = 4 - j2;
        }

        // 200 rows of 3 values, nearest first, so a rival j units ahead reads row j.
        roadPointsB = new int[600];
        int j1 = 0;
        for(int k = 0; k < 200; k++)
        {
            // For example, j = 100 gives k1 = 7000, depth 8000 and size frame 4 - 3 = 1.
            int k1 = k * i / 200;
            int l1 = (k1 + roadBase);
            int k2 = k1 / roadDiv;
            if(k2 < 0)
                k2 = 0;
            if(k2 > 4)
                k2 = 4;
            roadPointsB[j1++] = l1;
            roadPointsB[j1++] = k1 * k1 / curveScale;
            roadPointsB[j1++] = 4 - k2;
        }

    }

    /**
     * Only the first matching key in the chain sets a flag, and nothing is set once the race
     * result has been shown.
     */
    public final void onKeyPressed(int keyCode, int gameActionCode)
    {
        if(finished)
            return;
        // Each direction is matched by key code or by game action; the diagonal keys are matched
        // by keypad code or by raw key codes.
        if(keyCode == Canvas.KEY_NUM2 || gameActionCode == Canvas.KEY_NUM2 || gameActionCode == Canvas.UP)
            keyUp = true;
        else if(keyCode == Canvas.KEY_NUM8 || gameActionCode == Canvas.KEY_NUM8 || gameActionCode == Canvas.DOWN)
            keyDown = true;
        else if(keyCode == Canvas.KEY_NUM4 || gameActionCode == Canvas.KEY_NUM4 || gameActionCode == Canvas.LEFT)
            keyLeft = true;
        else if(keyCode == Canvas.KEY_NUM6 || gameActionCode == Canvas.KEY_NUM6 || gameActionCode == Canvas.RIGHT)
            keyRight = true;
        else if(keyCode == 114 || keyCode == Canvas.KEY_NUM1 || keyCode == 82)
            keyAccelerateLeft = true;
        else if(keyCode == 121 || keyCode == Canvas.KEY_NUM3 || keyCode == 89)
            keyAccelerateRight = true;
        else if(keyCode == 118 || keyCode == Canvas.KEY_NUM7 || keyCode == 86)
            keyBrakeLeft = true;
        else if(keyCode == 110 || keyCode == Canvas.KEY_NUM9 || keyCode == 78)
            keyBrakeRight = true;
    }

    /**
     * Mirrors onKeyPressed but is not blocked by finished, so flags held when the race ends can
     * still be cleared.
     */
    public final void onKeyReleased(int keyCode, int gameActionCode)
    {
        if(keyCode == Canvas.KEY_NUM2 || gameActionCode == Canvas.KEY_NUM2 || gameActionCode == Canvas.UP)
            keyUp = false;
        else if(keyCode == Canvas.KEY_NUM8 || gameActionCode == Canvas.KEY_NUM8 || gameActionCode == Canvas.DOWN)
            keyDown = false;
        else if(keyCode == Canvas.KEY_NUM4 || gameActionCode == Canvas.KEY_NUM4 || gameActionCode == Canvas.LEFT)
            keyLeft = false;
        else if(keyCode == Canvas.KEY_NUM6 || gameActionCode == Canvas.KEY_NUM6 || gameActionCode == Canvas.RIGHT)
            keyRight = false;
        else if(keyCode == 114 || keyCode == Canvas.KEY_NUM1 || keyCode == 82)
            keyAccelerateLeft = false;
        else if(keyCode == 121 || keyCode == Canvas.KEY_NUM3 || keyCode == 89)
            keyAccelerateRight = false;
        else if(keyCode == 118 || keyCode == Canvas.KEY_NUM7 || keyCode == 86)
            keyBrakeLeft = false;
        else if(keyCode == 110 || keyCode == Canvas.KEY_NUM9 || keyCode == 78)
            keyBrakeRight = false;
    }

    /**
     * Resets the car, keys, rivals and ring buffer for a new race and sets raceState 1 so that
     * update sets up the grid on its first race tick.
     */
    public final void resume()
    {
        introPhase = 0;
        skidState = 0;
        distance = 0;
        segmentProgress = 0;
        segmentIndex = 0;
        speed = 0;
        carType = 0;
        keyAccelerateLeft = false;
        keyUp = false;
        keyAccelerateRight = false;
        keyLeft = false;
        keyRight = false;
        keyBrakeLeft = false;
        keyDown = false;
        keyBrakeRight = false;
        carFrame = 0;
        lastRowIndex = 0;
        frameTick = 0;
        roadSegment = 0;
        exhaustPhase = 0;
        decelTick = 0;
        score = 0;
        steerFrame = 3;
        steerAngle = 0;
        // Starting sideways positions and speeds of the eight rivals; the signs set which way each
        // drifts first.
        rivalLat[0] = -700;
        rivalLat[1] = 500;
        rivalLat[2] = 300;
        rivalLat[3] = -200;
        rivalLat[4] = -900;
        rivalLat[5] = -700;
        rivalLat[6] = 500;
        rivalLat[7] = 300;
        rivalVel[0] = -20;
        rivalVel[1] = -24;
        rivalVel[2] = 25;
        rivalVel[3] = -23;
        rivalVel[4] = -26;
        rivalVel[5] = 24;
        rivalVel[6] = -20;
        rivalVel[7] = 25;
        // Base sprite index for each rival, so rivals look different from one another.
        rivalFrame[0] = frameSlotA;
        rivalFrame[1] = frameSlotC;
        rivalFrame[2] = frameSlotB;
        rivalFrame[3] = frameSlotB;
        rivalFrame[4] = frameSlotC;
        rivalFrame[5] = frameSlotB;
        rivalFrame[6] = frameSlotA;
        rivalFrame[7] = frameSlotB;
        // The next update after the intro ticks places the rivals and starts the countdown.
        raceState = 1;
        lastUpdateTime = 0;
        stateTime = 0;
        eventTime = 0;
        showEvent = false;
        showLapEvent = false;
        lapIndex = 0;
        lateralPos = 0;
        roadOffsetX = 0;
        accelTick = 0;
        // Clears all 200 entries, so every row starts with item type 0.
        for(int i = 0; i < eventQueue.length; i++)
            eventQueue[i] = 0;

        // Writes type 5 with offset 500 into the slot of ring row 14 (14 * 4 = 56).
        eventQueue[56] = 5;
        eventQueue[57] = 500;
        roundActive = true;
        // Called after this screen's own state is reset.
        super.resume();
    }

    /**
     * Always loads exactly four frames, whatever count is. On a load failure the remaining entries
     * stay null.
     */
    private static Image[] loadFrames(String prefix, int count)
    {
        Image images[] = new Image[4];
        try
        {
            // The name is the prefix followed by 0 to 3 and ".png", so "/ff" gives /ff0.png to
            // /ff3.png.
            for(int i = 0; i < 4; i++)
            {
                images[i] = Image.createImage((new StringBuffer(String.valueOf(prefix))).append(i).append(".png").toString());
            }
            
            return images;
        } catch(Exception e) {
            return images;
        }

    }

    /**
     * Only stores the choice; update reads it at the next race start.
     */
    public final void selectCar(int car)
    {
        this.selectedCar = car;
    }

    public final void update(int gameTime)
    {
        if(finished)
          System.out.println((new StringBuffer("=====gameOperation==XX====")).append(raceState).toString());
        // Stays false on every early return below, so paint shows nothing new for a skipped tick.
        frameReady = false;
        // Ticks closer than 40 apart are skipped; for example gameTime 1000 after 970 returns at
        // once.
        if(gameTime - lastUpdateTime < inputInterval)
            return;
        int i = gameTime;
        lastUpdateTime = i;
        // The first three processed ticks only advance introPhase; the third records baseTime so
        // that race time starts near zero.
        if(introPhase == 0)
        {
            introPhase = 1;
            return;
        }
        if(introPhase == 1)
        {
            introPhase = 2;
            return;
        }
        if(introPhase == 2)
        {
            baseTime = i;
            introPhase = 3;
            return;
        }
        // From here i is the time since the intro ended.
        i -= baseTime;
        // Grid setup: rival positions are in the units of distance >> 2, from 2800 for the leader
        // down to 0 for the last car.
        if(raceState == 1)
        {
            // The car type is taken from the value last passed to selectCar. It sets the
            // score rate and the car frames.
            carType = selectedCar;
            raceState = 0;
            rivalPos[0] = 2800;
            rivalPos[1] = 2300;
            rivalPos[2] = 2250;
            rivalPos[3] = 1760;
            rivalPos[4] = 1650;
            rivalPos[5] = 850;
            rivalPos[6] = 750;
            rivalPos[7] = 0;
            shiftStep = 235;
            // 235 + 130 = 365.
            eventTimer = shiftStep + 130;
            GMIDlet.canvas.inGame = true;
        }
        if(raceState == 0)
        {
            // count the rivals the player has reached to get the position
            int rank = 9;
            // At the start distance is 0, so ahead is 20 and only the rival at 0 counts, giving
            // position 8.
            int ahead = (distance >> 2) + 20;
            int count = rivalPos.length;
            for(int j = 0; j < count; j++)
                if(ahead >= rivalPos[j])
                    rank--;

            // raceState 2 is entered on the same tick, so the countdown starts straight away.
            position = rank;
            markerState = 0;
            raceState = 2;
            stateTime = i;
        }
        if(raceState == 2)
        {
            // start lights countdown
            if(i - stateTime > lap6Time)
            {
                markerState = 0;
                raceState = 3;
                stateTime = i;
            } else
            if(i - stateTime > lap5Time)
                markerState = 5;
            else
            if(i - stateTime > lap4Time)
                markerState = 4;
            else
            if(i - stateTime > lap3Time)
                markerState = 3;
            else
            if(i - stateTime > lap2Time)
                markerState = 2;
            else
            if(i - stateTime > lap1Time)
                markerState = 1;
        } else
        if(raceState == 3 || raceState == 4 || raceState == 5)
        {
            // Score grows each tick in every race state, by speed / 5 for car type 0 and speed / 4
            // otherwise: 7 or 8 points at speed 35.
            if(carType == 0)
                score += speed / 5;
            else
                score += speed / 4;
            if(raceState == 3)
            {
                // Half a second into racing, markerState 6 hides the lights and stops drawRoad
                // resetting startTime.
                if(i - stateTime > lap1Time)
                    markerState = 6;
                // Drops by one per tick and returns to zero once it goes below it.
                if(eventTimer-- < 0)
                    eventTimer = 0;
                int rank = 9;
                int ahead = (distance >> 2) + 20;
                int count = rivalPos.length;
                for(int j = 0; j < count; j++)
                    if(ahead >= rivalPos[j])
                        rank--;

                position = rank;
                // Acceleration stops at 35, so this only pulls down a speed above 35.
                if(speed > 35)
                    speed--;
                // The diagonal keys (1/3 accelerate, 7/9 brake) also steer. This lets
                // one key do both.
                boolean accelerate = keyAccelerateLeft | keyUp | keyAccelerateRight;
                boolean brake = keyBrakeLeft | keyDown | keyBrakeRight;
                if(accelerate)
                {
                    // Below 10, speed rises by one per tick; from 10 to 34 it rises only every
                    // fourth tick, because accelTick must pass 2 and is then reset.
                    if(speed < 10)
                        speed++;
                    else
                    if(speed < 35 && accelTick++ > 2)
                    {
                        accelTick = 0;
                        speed++;
                    }
                } else
                if(brake)
                {
                    // Braking takes one unit per tick, down to 0.
                    if(speed > 0)
                        speed--;
                } else
                if(decelTick++ > 6)
                {
                    // With no pedal pressed, decelTick passes 6 on every eighth tick, so the car
                    // loses one unit per eight ticks.
                    decelTick = 0;
                    if(speed > 0)
                        speed--;
                }
            } else
            if(speed > 0)
                speed--;
            else
            {
                // Outside state 3 no throttle is read and the car rolls down one unit per tick; at
                // zero the wait in state 6 starts, timed from here.
                stateTime = i;
                raceState = 6;
            }
            // Steering is read in every race state, including while coasting to the finish.
            boolean steerLeft = keyAccelerateLeft | keyLeft | keyBrakeLeft;
            boolean steerRight = keyAccelerateRight | keyRight | keyBrakeRight;
            // The angle moves one step per tick towards -6 or 6 while a key is held, and one step
            // back towards 0 otherwise.
            if(steerLeft)
            {
                if(steerAngle > -6)
                    steerAngle--;
            } else
            if(steerRight)
            {
                if(steerAngle < 6)
                    steerAngle++;
            } else
            if(steerAngle > 0)
                steerAngle--;
            else
            if(steerAngle < 0)
                steerAngle++;
            // Checkpoint flags last 2000 after the checkpoint set by drawRoad.
            if(i - eventTime > resetDelay)
            {
                showEvent = false;
                showLapEvent = false;
            }
            // Integer division truncates towards zero, so angles -6 to 6 give frames 0 to 6; for
            // example -5 gives -2 + 3 = 1.
            steerFrame = steerAngle / 2 + 3;
            // The curve pushes the car out while steering pulls it back; with curve 90, speed 30
            // and full right lock: curveDrift 2700 / 60 = 45, steerDrift 34 * 6 / 4 = 51, so
            // lateralPos rises by 6.
            int curveDrift = (curve * speed) / 60;
            int steerDrift = (steerCurve[speed] * steerAngle) / 4;
            lateralPos += steerDrift - curveDrift;
            // Smoke shows when the curve drift is over 40 in either direction and steering works
            // against it rather than with it; in the example above, 51 against 45, there is no
            // smoke.
            if(curveDrift < -40 && steerDrift > curveDrift)
                skidState = 1;
            else
            if(curveDrift > 40 && steerDrift < curveDrift)
                skidState = 1;
            else
                skidState = 0;
            // The side limit scales with the screen, for example 240 * 8 = 1920; hitting it costs
            // 2 speed when faster than 5.
            int lateralMax = viewWidth << 3;
            if(lateralPos < -lateralMax)
            {
                if(speed > 5)
                    speed -= 2;
                lateralPos = -lateralMax;
            } else
            if(lateralPos > lateralMax)
            {
                if(speed > 5)
                    speed -= 2;
                lateralPos = lateralMax;
            }
            // Kept as the exact negation so that road rows and rivals need only one offset.
            roadOffsetX = -lateralPos;
        } else
        if(raceState == 6)
        {
            // After stepDelay the placing bonus (9 - position) * 100 is added before the result is
            // shown: 800 for first, 0 for ninth.
            if(i - stateTime > stepDelay)
            {
                stateTime = i;
                Graphics graphics2 = offscreenImage.getGraphics();
                graphics2.setClip(0, 0, viewWidth, viewHeight);
                graphics2.setColor(0, 0, 0);
                score += (9 - position) * 100;
                // A win waits in state 7 for finishDelay before the round ends; any other place
                // ends the round at once.
                if(position == 1)
                {
                    showResult();
                    raceState = 7;
                } else
                {
                    showResult();
                    raceState = 8;
                    roundActive = false;
                }
            }
        } else
        if(raceState == 7 && i - stateTime > finishDelay)
        {
            raceState = 8;
            roundActive = false;
        }
        // Distance and scrolling advance on every tick past the intro, whatever the state; speed
        // is 0 during the countdown.
        distance += speed;
        segmentProgress += speed;
        // For example, curve 90 at speed 25 scrolls by 90.
        scrollX += (curve * speed) / 25;
        // Only states 2 to 6 redraw the offscreen image; in states 7 and 8 the last frame stays on
        // screen.
        if(raceState > 1 && raceState < 7)
        {
            Graphics graphics = offscreenImage.getGraphics();
            try
            {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                // Masking with 255 keeps the shift between -255 and 0, so the sky repeats every
                // 256 pixels and moves at 1/120 of scrollX.
                int skyX = -((scrollX / 120) & 255);
                graphics.setColor(50, 150, 255);
                graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), offscreenImage.getHeight());
                // The sky drawn depends on canvas.level: level 0 only clouds, level 1 a tiled sky
                // with clouds, level 2 a tiled night sky with three cloud images.
                if(canvas.level == 0)
                    drawClouds(graphics);
                else
                if(canvas.level == 1)
                {
                    graphics.drawImage(skyImage, skyX, 256 - skyImage.getHeight() - 65 - horizonOffset, 20);
                    graphics.drawImage(skyImage, skyX + GameCanvas.getScreenWidth(), 256 - skyImage.getHeight() - 65 - horizonOffset, 20);
                    graphics.drawImage(skyImage, skyX + (GameCanvas.getScreenWidth() << 1), 256 - skyImage.getHeight() - 65 - horizonOffset, 20);
                    drawClouds(graphics);
                    drawClouds(graphics);
                } else
                if(canvas.level == 2)
                {
                    graphics.drawImage(skyImage, skyX, 256 - skyImage.getHeight() - 65 - horizonOffset, 20);
                    graphics.drawImage(skyImage, skyX + GameCanvas.getScreenWidth(), 256 - skyImage.getHeight() - 65 - horizonOffset, 20);
                    graphics.drawImage(skyImage, skyX + (GameCanvas.getScreenWidth() << 1), 256 - skyImage.getHeight() - 65 - horizonOffset, 20);
                    int cloudX = -((scrollX / 120) & 255);
                    graphics.drawImage(nightCloudImage, cloudX + 40, 60, 20);
                    graphics.drawImage(nightCloudImage, cloudX + nightCloudImage.getWidth() + 20, 40, 20);
                    cloudX += 256;
                    graphics.drawImage(nightCloudImage, cloudX + 40, 60, 20);
                }
                if(canvas.level == 0)
                {
                    // The far layer moves at scrollX / 50 and the near one at scrollX / 30; each
                    // is drawn up to three times, 189 or 217 pixels apart, and only where a copy
                    // can reach the screen.
                    int hh1 = -((scrollX / 50) & 255);
                    if(hh1 > -backgroundImages[roadIndexA].getWidth() && hh1 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexA], hh1, 139 - horizonOffset + 20, 20);
                    if(hh1 + 189 > -backgroundImages[roadIndexA].getWidth() && hh1 + 189 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexA], hh1 + 189, 139 - horizonOffset + 20, 20);
                    if(hh1 + 378 > -backgroundImages[roadIndexA].getWidth() && hh1 + 378 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexA], hh1 + 378, 139 - horizonOffset + 20, 20);
                    int hh2 = -((scrollX / 30) & 255);
                    if(hh2 > -backgroundImages[roadIndexB].getWidth() && hh2 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexB], hh2, 163 - horizonOffset + 10, 20);
                    if(hh2 + 434 > -backgroundImages[roadIndexB].getWidth() && hh2 + 217 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexB], hh2 + 217, 163 - horizonOffset + 10, 20);
                    if(hh2 + 434 > -backgroundImages[roadIndexB].getWidth() && hh2 + 434 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexB], hh2 + 434, 163 - horizonOffset + 10, 20);
                } else
                if(canvas.level == 1)
                {
                    int hh1 = -((scrollX / 50) & 255);
                    if(hh1 > -backgroundImages[roadIndexA].getWidth() && hh1 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexA], hh1, 256 - backgroundImages[roadIndexA].getHeight() - 65 - horizonOffset, 20);
                    if(hh1 + 378 > -backgroundImages[roadIndexA].getWidth() && hh1 + 189 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexA], hh1 + 189, 256 - backgroundImages[roadIndexA].getHeight() - 65 - horizonOffset, 20);
                    if(hh1 + 378 > -backgroundImages[roadIndexA].getWidth() && hh1 + 378 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexA], hh1 + 378, 256 - backgroundImages[roadIndexA].getHeight() - 65 - horizonOffset, 20);
                    int hh2 = -((scrollX / 30) & 255);
                    if(hh2 > -backgroundImages[roadIndexB].getWidth() && hh2 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexB], hh2, 256 - backgroundImages[roadIndexB].getHeight() - 65 - horizonOffset, 20);
                    if(hh2 + 434 > -backgroundImages[roadIndexB].getWidth() && hh2 + 217 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexB], hh2 + 217, 256 - backgroundImages[roadIndexB].getHeight() - 65 - horizonOffset, 20);
                    if(hh2 + 434 > -backgroundImages[roadIndexB].getWidth() && hh2 + 434 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexB], hh2 + 434, 256 - backgroundImages[roadIndexB].getHeight() - 65 - horizonOffset, 20);
                } else
                if(canvas.level == 2)
                {
                    int hh1 = -((scrollX / 50) & 255);
                    if(hh1 > -backgroundImages[roadIndexA].getWidth() && hh1 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexA], hh1, 256 - backgroundImages[roadIndexA].getHeight() - 65 - horizonOffset, 20);
                    if(hh1 + 378 > -backgroundImages[roadIndexA].getWidth() && hh1 + 189 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexA], hh1 + 189, 256 - backgroundImages[roadIndexA].getHeight() - 65 - horizonOffset, 20);
                    if(hh1 + 378 > -backgroundImages[roadIndexA].getWidth() && hh1 + 378 < GameCanvas.getScreenWidth())
                        graphics.drawImage(backgroundImages[roadIndexA], hh1 + 378, 256 - backgroundImages[roadIndexA].getHeight() - 65 - horizonOffset, 20);
                }
                // The backdrop strip sits at y 191 - 145 = 46, over the sky and behind the road.
                graphics.drawImage(backdropImage, 0, 191 - horizonOffset, 20);
                // The order sets the layering: road over backdrop, cars over road, then the HUD
                // panel and digits on top.
                drawRoad(graphics, i);
                drawVehicles(graphics);
                int k = score;
                int l = 5;
                graphics.drawImage(panelImage, 0, 0, 20);
                // tempK is chosen so that position, slash and the field size 9 end 2 pixels from
                // the right edge once the offset l of 5 is added.
                int tempK = canvas.getWidth() - speedDigits[position].getWidth() - slashImage.getWidth() - speedDigits[9].getWidth() - 5 -2;
                graphics.drawImage(speedDigits[position], tempK+l, 12, 20);
                graphics.drawImage(slashImage, tempK + speedDigits[position].getWidth() + l, 12, 20);
                graphics.drawImage(speedDigits[9], tempK + speedDigits[position].getWidth() + slashImage.getWidth() + l, 12, 20);
                // Frozen once finished, so the text handed to showResult stays the final one.
                if(!finished)
                    scoreText = (new StringBuffer()).append(k).toString();            
                drawTimer(graphics);
                drawLapCounter(graphics, lapIndex);
                if(raceState != 6 && raceState != 5 && showEvent && showLapEvent)
                    drawLapCounter(graphics, lapIndex);
                // Maps speed 0 to 35 onto 0 to 31 and shows it times ten: at speed 35 the value is
                // 310, drawn as 3, 1, 0; any value of 1000 or more is shown as 999.
                int shownSpeed = (speed * 31) / 35;
                if(!finished)
                {
                    int spY = GameCanvas.getScreenHeight() - 18 + 5;
                    int digitStep = (numberImages[0].getWidth() + 2);
                    int value = (shownSpeed * 10) >= 1000 ? 999 : (shownSpeed * 10);
                    int hundreds = value / 100;
                    value %= 100;
                    System.out.println((new StringBuffer("spY=")).append(spY).toString());
                    // Anchor 36 is BOTTOM|LEFT, so the panel's bottom edge lies on the screen's
                    // bottom edge.
                    graphics.drawImage(panelBottomImage, 0, GameCanvas.getScreenHeight(), 36);
                    graphics.drawImage(numberImages[hundreds], 54, spY, 20);
                    int tens = value / 10;
                    value %= 10;
                    graphics.drawImage(numberImages[tens], digitStep + 54, spY, 20);
                    graphics.drawImage(numberImages[value], 54 + (digitStep << 1), spY, 20);
                }
            }
            catch(Exception e) {
                // A failure anywhere in the frame is printed and the frame is still marked ready.
                System.out.println((new StringBuffer("=============Exception ==========")).append(e).append("==").append(backdropImage).toString());
            }
        }
        frameReady = true;
    }

    /**
     * Sets finished first, so the score and time texts stop changing from this point on.
     */
    private void showResult()
    {
        finished = true;
        String rank = String.valueOf(position);
        // timeText is always five characters, since drawTimer keeps minutes below 60; for example
        // "02:37".
        String raceTime = timeText.substring(timeText.length() - 5, timeText.length());
        canvas.showResult(raceTime, rank, scoreText);
    }

    /**
     * Draws two groups of three clouds 256 pixels apart, moving at scrollX / 120 like the sky.
     */
    private void drawClouds(Graphics g)
    {
        int offset = -((scrollX / 120) & 255);
        g.drawImage(cloudImages[2], offset + 10, 204 - cloudImages[2].getHeight() - 140, 20);
        g.drawImage(cloudImages[0], offset + 60, 204 - cloudImages[0].getHeight() - cloudImages[2].getHeight() - 140, 20);
        g.drawImage(cloudImages[1], offset + cloudImages[0].getWidth() + 20, cloudImages[0].getHeight() - 20 - 140, 20);
        offset += 256;
        g.drawImage(cloudImages[1], offset + 10, 204 - cloudImages[0].getHeight() - 140, 20);
        g.drawImage(cloudImages[2], offset + 60, 204 - cloudImages[0].getHeight() - cloudImages[2].getHeight() - 140, 20);
        g.drawImage(cloudImages[0], offset + cloudImages[0].getWidth() + 20, cloudImages[0].getHeight() - 20 - 140, 20);

    }

    private void drawLapCounter(Graphics g, int lapNumber)
    {
        // Lap number 3 is shown as lap 3 like lap 2, so the display never goes past 3 of 3.
        if(lapNumber == 3)
            lapNumber = 2;
        // Draws the current lap, a slash and the total 3 at the top left.
        g.drawImage(speedDigits[lapNumber + 1], 0, 12, 20);
        g.drawImage(slashImage, (speedDigits[2].getWidth() + 4) - 4 - 1, 12, 20);
        g.drawImage(speedDigits[3], (speedDigits[2].getWidth() + speedDigits[4].getWidth() + 4) - 4 + 4, 12, 20);
        
    }

    /**
     * Formats the clock time since startTime as "mm:ss" and draws it with the HUD digits.
     */
    private void drawTimer(Graphics g)
    {
        String timerText = "";
        // Uses the system clock, not the game time passed to update.
        int totalElapsedMillis = (int)(System.currentTimeMillis() - startTime);
        // Whole hours are dropped, so minutes stay within 0 to 59; for example 157000 gives 2
        // minutes and 37 seconds, "02:37".
        int remainingAfterHours = totalElapsedMillis % 3600000;
        int minutes = remainingAfterHours / 60000;        
        if(minutes < 10)
            timerText = (new StringBuffer(String.valueOf(timerText))).append("0").append(minutes).toString();
        else
            timerText = (new StringBuffer(String.valueOf(timerText))).append(minutes).toString();
        timerText = (new StringBuffer(String.valueOf(timerText))).append(":").toString();
        int remainingAfterMinutes = remainingAfterHours % 60000;
        int seconds = remainingAfterMinutes / 1000;
        if(seconds < 10)
            timerText = (new StringBuffer(String.valueOf(timerText))).append("0").append(seconds).toString();
        else
            timerText = (new StringBuffer(String.valueOf(timerText))).append(seconds).toString();
        // After the finish the shown time stays at its last value.
        if(!finished)
            this.timeText = timerText;
        // Each digit first moves x right by one digit width plus 1 and is drawn 38 pixels left of
        // x; the colon is always drawn at 59 and moves x by 15.
        int x = 70;
        for(int l = 0; l < timeText.length(); l++)
            if(timeText.charAt(l) == ':')
            {
                g.drawImage(dotImage, 59, 13, 20);
                x += 15;
            } else
            {
                try {
                    // Only digit characters reach drawImage; a non-digit would fail to parse and
                    // be skipped.
                    int digit = Integer.parseInt((new StringBuffer(String.valueOf(timeText.charAt(l)))).toString());
                    x += speedDigits[0].getWidth() + 1;
                    g.drawImage(speedDigits[digit], x - 30 - 30 + 22, 12, 20);
                    continue;
                }
                catch(Exception e) {}
            }
       
    }

    /**
     * Draws a gate across the road: four post images stacked up each side, and a bar laid from
     * both ends inwards until the two ends meet.
     */
    private void drawRoadStrip(Graphics graphics, int left, int right, int y)
    {
    	// Together with the 95 below and the 65 in drawImageRaised, the gate is drawn well above
    	// the given road row.
    	y -= 30;
    	graphics.setClip(0, 0, canvas.getWidth(), GameCanvas.getScreenHeight());
        
        int width = barLeftImage.getWidth();
        int i = left + (barLeftImage.getWidth() - 5);
        int k = right - (barLeftImage.getWidth() + 10);
        int startLeft = i;
        int startRight = k;
        // The bar sits four tile widths higher, just above the top of the four stacked posts.
        int i1 = y - (width << 2);
        // Tiles go from both ends at once, so the bar is even at both sides whatever its width.
        while(i < k) 
        {
            drawImageRaised(graphics, barRightImage, k, (i1 - 65) - 15 - 15, 20);
            drawImageRaised(graphics, barRightImage, i, (i1 - 65) - 15 - 15, 20);
            i += width;
            k -= width;
        }
        // Each post image is one tile width above the last.
        for(int j = 0; j < 4; j++)
        {
            drawImageRaised(graphics, barLeftImage, startLeft, y - 65 - 15 - 15, 20);
            drawImageRaised(graphics, barLeftImage, startRight, y - 65 - 15 - 15, 20);
            y -= width;
        }

    }

    /**
     * Draws 65 pixels above y with TOP|LEFT anchoring.
     */
    private static void drawImageRaised(Graphics g, Image img, int x, int y, int anchor)
    {
        try
        {
            // Any exception from drawing, such as from a null image, is caught so one missing
            // sprite does not stop the frame.
            g.drawImage(img, x, y - 65, 20);
        }
        catch(Exception ex) { }
    }

    /**
     * Splits a 0xRRGGBB value into rgbR, rgbG and rgbB; packRgb(120, 131, 103) = 7897959 splits
     * back into 120, 131 and 103.
     */
    private void splitRgb(int color)
    {
        rgbR = (color >> 8) >> 8;
        int i = color - ((rgbR << 8) << 8);
        rgbG = i >> 8;
        rgbB = i - (rgbG << 8);
    }

    /**
     * Scales the absolute value of a random int to 0 to limit; limit itself comes out only when
     * nextInt returns its largest or smallest value.
     */
    private int randomBelow(int limit)
    {
        try
        {
            long value = randomSource.nextInt();
            if(value < 0L)
                value = -value;
            // The multiplication is done in long, so limit * value cannot overflow int.
            return (int)(limit * value / Integer.MAX_VALUE);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("~~~~~~~~~Rand(int Bound)~~~~~~~~~")).append(exception).toString());
        }
        return 0;
    }

    /**
     * The inverse of splitRgb; each part must lie in 0 to 255 or it spills into the next one.
     */
    private static int packRgb(int r, int g, int b)
    {
        return  (b + (g << 8)) + ((r << 8) << 8);
    }

    /**
     * Paints a 500 by 80 road texture: noisy grass, a trapezoid of asphalt that is narrow at the
     * top and wide at the bottom, and a thick edge line on each side.
     */
    private void makeRoad(int imgIndex, int skyR, int skyG, int skyB, int roadR, int roadG, int roadB, int markLeft,
                         int markR, int markB, int barR, int barG, int barB)
    {
        try
        {
            // A failure below leaves this slot null, since exceptions are caught and ignored.
            roadImages[imgIndex] = null;
            roadImages[imgIndex] = Image.createImage(500, 80);
            Graphics graphics = roadImages[imgIndex].getGraphics();
            System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~1");            
            // The asphalt half-width at the bottom: 125 + 31 + 15 = 171 for a width of 500.
            int width = (roadImages[imgIndex].getWidth() >> 2) + (roadImages[imgIndex].getWidth() >> 4) +
                        (roadImages[imgIndex].getWidth() >> 5);
            
            // The grass colour takes skyR and skyG plus 10 and a fixed blue of 103.
            int skyCol = packRgb(skyR + 10, skyG + 10, 103);
            int roadCol = packRgb(roadR, roadG, roadB);
            int markLeftCol = packRgb(220, markR, markB);
            int height = roadImages[imgIndex].getHeight();
            int width1 = roadImages[imgIndex].getWidth();
            graphics.setColor(skyCol);
            graphics.fillRect(0, 0, width1, height);
            splitRgb(skyCol);
            int r1 = rgbR;
            int g1 = rgbG;
            int b1 = rgbB;
            // grass rows with a random tint around the base color
            for(int y = 0; y <= height; y += 2 + randomBelow(3)) {
                // Rows are 2 to 4 pixels apart (rarely 5) and each is tinted by -16 to +16 per
                // channel, clamped below.
                int red = r1 + (randomBelow(32) - 16);
                int green = g1 + (randomBelow(32) - 16);
                int blue = b1 + (randomBelow(32) - 16);

                if(red > 255)
                    red = 255;
                if(green > 255)
                    green = 255;
                if(blue > 255)
                    blue = 255;
                if(red < 0)
                    red = 0;
                if(green < 0)
                    green = 0;
                if(blue < 0)
                    blue = 0;
                graphics.setColor(red, green, blue);
                graphics.fillRect(0, y, width1, 1);
            }

            // One line for each bottom offset from -171 to 171.
            int y = -width;
            int k2 = width;
            splitRgb(roadCol);
            int r2 = rgbR;
            int g2 = rgbG;
            int b2 = rgbB;

            // asphalt lines, brighter towards the middle
            for(int k11 = y; k11 <= k2; k11++)
            {
                int xx = k11 > 0 ? k11 : -k11;
                // Brightness falls off from the centre: +50 in the middle and 50 - 85 = -35 at the
                // outer edge.
                int j29 = 50 - (xx >> 1);
                int red = r2 + (randomBelow(16) - 8) + j29;
                int green = g2 + (randomBelow(16) - 8) + j29;
                int blue = b2 + (randomBelow(16) - 8) + j29;
                if(red > 255)
                    red = 255;
                if(green > 255)
                    green = 255;
                if(blue > 255)
                    blue = 255;
                if(red < 0)
                    red = 0;
                if(green < 0)
                    green = 0;
                if(blue < 0)
                    blue = 0;
                graphics.setColor(red, green, blue);
                // Each line runs from centre + k11 / 16 at the top to centre + k11 at the bottom,
                // which gives the trapezoid.
                graphics.drawLine((k11 >> 4) + (roadImages[imgIndex].getWidth() >> 1), 0, k11 + (roadImages[imgIndex].getWidth() >> 1),
                                  height);
            }

            // The edge lines start 171 >> 4 = 10 pixels from the centre at the top and are nine
            // lines thick at the bottom.
            graphics.setColor(markLeftCol);
            for(int k11 = 0; k11 < 9; k11++)
            {
                graphics.drawLine((width1 >> 1) - (width >> 4), 0, (width1 >> 1) - width - k11, height);
                graphics.drawLine((width1 >> 1) + (width >> 4), 0, (width1 >> 1) + width + k11, height);
            }

        }
        catch(Exception ioexception)
        {
        }

    }


    /**
     * Advances the curve keyframes and the item ring buffer from distance, then draws the road as
     * 20 strips from far to near with their roadside items, the gates and the start lights.
     */
    private void drawRoad(Graphics g, int time)
    {
        // A marker of how far the item code got, printed if an exception ends the method.
        String s8 = "";
        try
        {
            // Road rows are 10 units of distance >> 2; for example distance 4536 gives 1134, so
            // row 113 with fraction 4.
            int rowFraction = (distance >> 2) % 10;
            int row = (distance >> 2) / 10;
            int v = segmentIndex;
            // Reads the keyframe pair at segmentIndex and the next one.
            int u1 = segmentDistances[v++];
            int v1 = segmentDistances[v++];
            int u2 = segmentDistances[v++];
            int v2 = segmentDistances[v];
            int segLength = u2 - u1;
            int curveDelta = v2 - v1;
            int progress = segmentProgress >> 2;
            // Linear interpolation: from (1000, 0) to (1200, 60) at progress 50, curve = 0 + 60 *
            // 50 / 200 = 15.
            curve = v1 + (curveDelta * progress) / segLength;
            // The leftover progress is kept, times 4 because segmentProgress is in distance units.
            if(progress >= segLength)
            {
                segmentIndex += 2;
                segmentProgress -= segLength << 2;
                // At index 100, the pair at 10000, the index returns to 0, so one lap is 10000
                // segment units.
                if(segmentIndex == segmentDistances.length - 2)
                    segmentIndex = 0;
                int nextW;
                // A checkpoint is reached when the new segment starts at 0, 2000, 4000, 6000 or
                // 8000 while racing; it also sets state 3 again.
                if((nextW = segmentDistances[segmentIndex]) % (10000 / spacingFactor) == 0 && (raceState == 3 || raceState == 4))
                {
                    eventTimer += shiftStep;
                    eventTime = time;
                    showEvent = true;
                    raceState = 3;
                    // Start 0 means the track has wrapped: one lap more, and on the third the car
                    // coasts to a stop in state 5.
                    if(nextW == 0)
                    {
                        showLapEvent = true;
                        lapIndex++;
                        if(lapIndex == 3)
                        {
                            raceState = 5;
                            eventTimer = 0;
                        }
                    }
                }
            }
            int ymin = 0;
            int xminPrev = 0;
            int xmaxPrev = 0;
            // The start gate lies on screen row (row + 17) % 200, which is only drawn while it is
            // below 20, for 20 out of every 200 rows; row 190 puts it on strip 7.
            int flagRow = (row + 17) % (10000 / (10 * spacingFactor));
            // The fraction selects a sub-row of roadPointsA, so the strips move smoothly between
            // whole rows.
            int k13 = rowFraction << 2;
            int l13 = row;
            int itemType = 0;
            s8 = "0";
            // Each new row fills the ring slot for row + 1, one ahead of the row read first below.
            if(l13 != lastRowIndex)
            {
                s8 = "2";
                int i12 = ((l13 + 1) & 31) << 2;
                // After the last item the table starts over and every row threshold moves 500
                // further.
                if(roadSegment > 0 && roadSegment % eventTable.length == 0)
                {
                    loopCount++;
                    roadSegment = 0;
                }
                // At most one item is placed per new row, once the row has passed the item's row
                // in this pass.
                if(l13 > eventTable[roadSegment] + loopCount * 500)
                {
                    s8 = "3";
                    // The offset is written only when an item is placed; other rows keep an old
                    // offset but get type 0.
                    eventQueue[i12 + 1] = eventTable[roadSegment + 2];
                    s8 = "4";
                    itemType = eventTable[roadSegment + 1];
                    s8 = "5";
                    roadSegment += 3;
                }
                eventQueue[i12] = itemType;
                // Marks the row 0 for curves within plus or minus 20 and 666 for sharper ones, and
                // stores the curve it was written with.
                if(curve <= 20 && curve >= -20)
                    eventQueue[i12 + 2] = 0;
                else
                    eventQueue[i12 + 2] = 666;
                // Each row keeps the curve of the moment it was written, so a bend travels towards
                // the viewer with its rows.
                eventQueue[i12 + 3] = curve;
                lastRowIndex = l13;
            }
            // Between them, the two branches draw the shade pair for every roadSegment except 200
            // to 250.
            if(roadSegment > 100 && roadSegment < 150 || roadSegment > 300 && roadSegment < 380)
            {
                g.drawImage(shadeImage, 3 + shadeImage.getWidth() / 2, 250 + shadeImage.getHeight() / 2 - 65 - horizonOffset, 33);
                g.drawImage(shadeImage, 3 - shadeImage.getWidth() / 2, 250 + shadeImage.getHeight() / 2 - 65 - horizonOffset, 33);
            } else
            if(roadSegment < 200 || roadSegment > 250)
            {
                g.drawImage(shadeImage, 3 + shadeImage.getWidth() / 2, 250 + shadeImage.getHeight() / 2 - 65 - horizonOffset, 33);
                g.drawImage(shadeImage, 3 - shadeImage.getWidth() / 2, 250 + shadeImage.getHeight() / 2 - 65 - horizonOffset, 33);
            }
            // rows are drawn from far to near
            for(int j13 = 0; j13 < 20; j13++)
            {
                // Strip 0 reads the newest slot, the current row, and later strips read older
                // ones, so items appear at the horizon and move closer as row grows.
                int k1 = (l13-- & 31) << 2;
                int rowType = eventQueue[k1++];
                int rowOffset = eventQueue[k1++];
                k1++;
                int rowCurve = eventQueue[k1];
                // Reads one roadPointsA row of depth, bend, band and size frame.
                int depth = roadPointsA[k13++];
                // For example, the far bend factor 19404 on a curve of 60 gives 19404 * 60 >> 8 =
                // 4547 units of sideways shift.
                int x = ((roadPointsA[k13++] * rowCurve) >> 8) + roadOffsetX;
                int band = roadPointsA[k13++];
                int frame = roadPointsA[k13];
                // Moves on 40 ints in all, ten table rows, so 20 strips cover the 200-row table.
                k13 += 37;
                // Depth 14930 gives y 258 at the horizon; depth 1000 gives y 378 near the car.
                int y = horizonScale / depth + 250;
                // Road edges are projected by dividing by depth; with x 0 and depth 1000 they lie
                // 1300 * 256 / 1000 = 332 pixels either side of the centre.
                int xmin = ((x - trackHalfWidth) << scaleShift) / depth + halfWidth;
                int xmax = ((x + trackHalfWidth) << scaleShift) / depth + halfWidth;
                // A strip is drawn between the previous, farther row and this one only when this
                // one is lower; strip 0 has no previous row.
                if(j13 > 0 && y > ymin)
                {
                    g.setColor(50, 50, 50);
                    // Alternating band parity switches between the two textures from makeRoad,
                    // which draws the road stripes.
                    Image img = roadImages[band % 2];
                    int xo = xminPrev + (xmaxPrev - xminPrev) / 2;
                    int imgWidth = roadImages[0].getWidth();
                    // The texture top always ends up at 248 - 62 - horizonOffset, so each clipped
                    // strip shows the texture lines at its own height and all strips join into one
                    // picture.
                    int imgHeight = ymin - 248;
                    int cliph = y - ymin;
                    int clipw = imgWidth;
                    // The clip limits the draw to the band between the two rows.
                    g.setClip(0, ymin - 62 - horizonOffset, clipw, cliph);
                    if(flickerToggle == 0)
                        flickerToggle = 1;
                    else
                        flickerToggle = 0;
                    g.drawImage(img, xo, ymin - imgHeight - 62 - horizonOffset, 17);
                    g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                    // The start gate row: red flags while introPending is set or before row 10,
                    // and the gate itself while it is still narrow.
                    if(j13 == flagRow)
                    {
                        // The four red flags are placed just inside the road edges of the previous
                        // row.
                        if(introPending || lastRowIndex < 10)
                        {
                            int flagBase = ymin - 30;
                            g.setClip(0, 0, canvas.getWidth(), GameCanvas.getScreenHeight());
                            int flagY = flagBase + barLeftImage.getWidth();
                            int flagLeft = xminPrev + (barLeftImage.getWidth() - 5);
                            int flagRight = xmaxPrev - (barLeftImage.getWidth() + 10);
                            drawImageRaised(g, redFlagImages[1], flagLeft + 10, (flagY - 12 - redFlagImages[1].getHeight()) - horizonOffset, 20);
                            drawImageRaised(g, redFlagImages[3], flagLeft - redFlagImages[3].getWidth() / 2 - 3, (flagY - redFlagImages[3].getHeight()) - horizonOffset, 20);
                            drawImageRaised(g, redFlagImages[0], flagRight - 10, (flagY - 13 - redFlagImages[0].getHeight()) - horizonOffset, 20);
                            drawImageRaised(g, redFlagImages[1], flagRight + 15, (flagY - 5 - redFlagImages[1].getHeight()) - horizonOffset, 20);
                        }
                        // Once the gate row is drawn with its right edge at 270 or beyond,
                        // introPending is cleared for good and the gate is no longer drawn here.
                        if(introPending && xmaxPrev < 270)
                            drawRoadStrip(g, xminPrev + 20, xmaxPrev - 20, ymin);
                        else
                            introPending = false;
                    }
                }
                // This row becomes the far edge of the next strip.
                ymin = y;
                xminPrev = xmin;
                xmaxPrev = xmax;
                if(rowType == 1)
                    x += rowOffset;
                if(rowType == 2)
                {
                    x += rowOffset;
                    // A type 2 item is a red flag at the row's offset, with depth + 4 in the
                    // projection; type 3 below uses depth + 1.
                    int itemX = ((x << scaleShift) / (depth + 4)) + halfWidth;
                    g.drawImage(redFlagImages[frame], itemX, (ymin - 65) - horizonOffset, 33);
                }
                if(rowType == 3)
                {
                    x += rowOffset;
                    int itemX = ((x << scaleShift) / (depth + 1)) + halfWidth;
                    g.drawImage(redFlagImages[frame], itemX, (ymin - 65) - horizonOffset, 33);
                }
                if(rowType == 4)
                {
                    // Type 4 draws a yellow flag with a tyre stacked above it, and a road sign
                    // mirrored on the other side of the road.
                    x = x + rowOffset;
                    int itemX = ((x << scaleShift) / depth) + halfWidth;
                    g.drawImage(yellowFlagImages[frame], itemX, (ymin - 65) - horizonOffset, 33);
                    g.drawImage(tyreImages[frame], itemX, (ymin - 65) - (yellowFlagImages[frame].getHeight() * 5) / 6 - horizonOffset, 17);
                    // Taking twice the offset off mirrors the position: with offset -1500 and x 0
                    // the flag stands at -1500 and the sign at 1500.
                    x -= rowOffset << 1;
                    int signX = ((x << scaleShift) / depth) + halfWidth;
                    g.drawImage(roadSignImages[frame], signX, (ymin - 65) - horizonOffset, 33);
                }
                // Type 6 is a barrier; it projects x + offset without changing x.
                if(rowType == 6)
                {
                    int itemX = (((x + rowOffset) << scaleShift) / depth) + halfWidth;
                    g.drawImage(barrierImages[frame], itemX, (ymin - 65) - horizonOffset, 33);
                }
                // The tenth strip fixes where the finish gate will be drawn.
                if(j13 == 9)
                    bannerY = xmin + (xmax - xmin) / 2 - 120;
            }

            // The finish gate at y 284 appears only after the third lap and more than five passes
            // through the item table.
            if(lapIndex == 3 && loopCount > 5)
            {
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                drawRoadStrip(g, 31 + bannerY, 199 + bannerY, 284);
            }
            // Five lights 11 pixels apart, centred near the middle of the screen; the first
            // markerState are drawn with the lit image.
            if(markerState < 6)
            {
                int i = viewWidth / 2 - 30;
                int j = viewHeight / 2 - 5;
                System.out.println((new StringBuffer("y=")).append((j - 65 - horizonOffset) - 30).toString());
                for(int l = 0; l < 5; l++)
                {
                    if(l >= markerState)
                        g.drawImage(markerImages[1], i, j - 65, 20);
                    else
                        g.drawImage(markerImages[0], i, j - 65, 20);
                    i += 11;
                }

                // Keeps the timer at zero until the lights are hidden.
                startTime = System.currentTimeMillis();
            }
        }
        catch(Exception exception)
        {
            // The message includes the progress marker, then the frame goes on without the rest of
            // the road.
            System.out.println((new StringBuffer(String.valueOf(s8))).append("!!!!!makeRoadSide Exception !!!!!!").append(exception).toString());
        }
    }

    /**
     * Moves and draws the rivals, handles contact with the player, and draws the player car and
     * its tyre smoke.
     */
    private void drawVehicles(Graphics g)
    {
        int k2 = rivalPos.length;
        // The player's track position in the same units as rivalPos.
        int i4 = distance >> 2;
        // Speed given to a blocked rival, (speed / 6) * 2 and at least 1; at speed 30 it is 10.
        int j2 = speed / 6 << 1;
        if(j2 == 0)
            j2++;
        // Rivals move and are drawn only in states 3 and 4.
        if(raceState == 3 || raceState == 4)
        {
            // carFrame rises to 8 over the first racing ticks and is the rivals' normal advance
            // per tick.
            if(frameTick++ > 2)
            {
                frameTick = 0;
                if(carFrame < 8)
                    carFrame++;
            }
            int j4 = carFrame;
            // On bends the rival advance depends on the car type: type 0 gives 7 for curves of 51
            // to 90 and 6 for sharper ones, type 1 gives 9 or 8, and type 2 gives 10 or 9.
            if(carType == 0)
            {
                if(curve <= 90 && curve >= -90)
                {
                    if(curve > 50 || curve < -50)
                        j4 = 7;
                } else
                {
                    j4 = 6;
                }
            } else
            if(carType == 1)
            {
                if(curve <= 90 && curve >= -90)
                {
                    if(curve > 50 || curve < -50)
                        j4 = 9;
                } else
                {
                    j4 = 8;
                }
            } else
            if(carType == 2)
                if(curve <= 90 && curve >= -90)
                {
                    if(curve > 50 || curve < -50)
                        j4 = 10;
                } else
                {
                    j4 = 9;
                }
            // Every rival advances each tick, but only those 0 to 199 units ahead are drawn or
            // checked for contact.
            for(int k4 = 0; k4 < k2; k4++)
            {
                // j7 is how far the rival is ahead of the player, which is also its row in
                // roadPointsB.
                int j7 = rivalPos[k4] - i4;
                int i5 = j4;
                if(j7 >= 0 && j7 < 200)
                {
                    int l7 = rivalLat[k4];
                    int gap = l7 - lateralPos;
                    // A rival less than 20 ahead and within 400 to the side is slowed to the
                    // blocked speed; one 200 to 400 to the side also moves 70 further away.
                    if(j7 < 20)
                    {
                        if(gap > -200 && gap < 200)
                            i5 = j2;
                        else
                        if(gap > -400 && gap <= -200)
                        {
                            l7 -= 70;
                            i5 = j2;
                        } else
                        if(gap >= 200 && gap < 400)
                        {
                            l7 += 70;
                            i5 = j2;
                        }
                    } else
                    if(j7 >= 20 && j7 < 30)
                    {
                        // A rival 20 to 29 ahead and within 400 to the side costs the player 4
                        // speed above 32, or 2 above 24; at 200 to 400 to the side the player is
                        // also pushed 70 away from it.
                        if(gap > -200 && gap < 200)
                        {
                            if(speed > 32)
                                speed -= 4;
                            else
                            if(speed > 24)
                                speed -= 2;
                        } else
                        if(gap > -400 && gap <= -200)
                        {
                            lateralPos += 70;
                            if(speed > 32)
                                speed -= 4;
                            else
                            if(speed > 24)
                                speed -= 2;
                        } else
                        if(gap >= 200 && gap < 400)
                        {
                            lateralPos -= 70;
                            if(speed > 32)
                                speed -= 4;
                            else
                            if(speed > 24)
                                speed -= 2;
                        }
                    }
                    
                    // At the edge the rival is clamped and its sideways speed turned inwards; -950
                    // with speed -20 becomes -900, then -880.
                    int _rivalVel = rivalVel[k4];
                    if(l7 < -steerLimit)
                    {
                        l7 = -steerLimit;
                        if(_rivalVel < 0)
                            _rivalVel = -_rivalVel;
                        rivalVel[k4] = _rivalVel;
                    }
                    if(l7 > steerLimit)
                    {
                        l7 = steerLimit;
                        if(_rivalVel > 0)
                            _rivalVel = -_rivalVel;
                        rivalVel[k4] = _rivalVel;
                    }
                    // The new sideways position is stored only for rivals within view.
                    l7 += _rivalVel;
                    rivalLat[k4] = l7;
                    // Rivals are projected with the current curve rather than the curve stored in
                    // the ring buffer, 20 units left of their sideways position.
                    int l10 = j7 * 3;
                    int y = roadPointsB[l10++];
                    int x = ((roadPointsB[l10++] * curve) >> 8) + roadOffsetX + l7 - 20;
                    int k10 = roadPointsB[l10];
                    int j11 = horizonScale / y + 250;
                    // Same projection as the road rows: x << 8 divided by depth, plus half the
                    // screen width.
                    int screenX = ((x << scaleShift) / y) + halfWidth;
                    // The size frame from roadPointsB is added to the base index: near rivals use
                    // base + 4, far ones base + 0.
                    int v = rivalFrame[k4];
                    g.drawImage(fftImages[v + k10], screenX, (j11 - 65) - horizonOffset, 3);
                }
                // Applied to every rival, in view or not; a blocked rival moves at the blocked
                // speed this tick.
                rivalPos[k4] += i5;
            }

        }
        // the player's car bounces slightly once the race is running
        if(blinkTimer < 5 || blinkTimer > 10 || markerState < 6)
        {
            // During the countdown the timer rises to 5 and stays there; once racing it cycles,
            // five frames at normal height while it climbs 0 to 5, then six frames one pixel lower
            // while it runs 5 to 10 and wraps to 0.
            if(blinkTimer >= 0 && blinkTimer <= 5)
            {
                if(blinkTimer == 5)
                    blinkTimer = 5;
                else
                    blinkTimer++;
                g.drawImage(fftImages[steerFrame], halfWidth, (bottomY - 65) + 26, 33);
            } else
            {
                blinkTimer++;
                g.drawImage(fftImages[steerFrame], halfWidth, (bottomY - 65) + 26, 33);
            }
        } else
        {
            if(blinkTimer == 10)
                blinkTimer = 0;
            else
                blinkTimer++;
            g.drawImage(fftImages[steerFrame], halfWidth, (bottomY + 1 - 65) + 26, 33);
        }
        // The puff image changes every 2 ticks and rises 0 to 7 pixels over 8 ticks; it is drawn
        // left of centre for sprite 1 and right of centre otherwise.
        if(skidState == 1)
        {
            int smokeFrame = (exhaustPhase >> 1) & 1;
            int i3 = (exhaustPhase++) & 7;
            if(steerFrame == 1)
            {
                g.drawImage(smokeImages[smokeFrame], (halfWidth - 6), ((viewHeight - i3) - 65) + 26, 3);
            } else
            {
                g.drawImage(smokeImages[smokeFrame], (halfWidth + 6), ((viewHeight - i3) - 65) + 26, 3);
            }
        } else if(skidState == 2)
        {
            // Two puffs, the second 28 pixels to the side and 30 higher, on the left for sprite 0
            // and on the right otherwise.
            int smokeFrame = (exhaustPhase >> 1) & 1;
            int l3 = viewHeight - ((exhaustPhase++) & 7);
            if(steerFrame == 0)
            {
                g.drawImage(smokeImages[smokeFrame], halfWidth, (l3 - 65) + 26, 3);
                g.drawImage(smokeImages[1 - smokeFrame], (halfWidth - 28), ((l3 - 65) - 30) + 26, 3);
            } else
            {
                g.drawImage(smokeImages[smokeFrame], halfWidth, l3 - 65, 3);
                g.drawImage(smokeImages[1 - smokeFrame], (halfWidth + 28), ((l3 - 65) - 30) + 26, 3);
            }
        }
    }

    /**
     * Copies the offscreen frame once the intro ticks are over and a frame is ready, centred
     * horizontally and aligned to the screen's bottom.
     */
    public final void paint(Graphics g)
    {
        if(introPhase >= 3 && frameReady)
        {
            g.setColor(50, 150, 255);
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            // Any strip left over by a size difference shows the blue fill drawn just before.
            int i = (GameCanvas.getScreenWidth() - offscreenImage.getWidth()) / 2;
            int j = GameCanvas.getScreenHeight() - offscreenImage.getHeight();
            g.drawImage(offscreenImage, i, j, 20);
        }
        // The pause banner is drawn over the frame whenever the canvas reports it is suspended,
        // even if no frame was copied.
        if(canvas.suspended)
        {
            g.setColor(0);
            g.fillRect(0, (GameCanvas.getScreenHeight() >> 1) - 10, GameCanvas.getScreenWidth(), 26);
            GameCanvas.drawStyledText(1, g, GameText.pauseTitle, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() >> 1, 3);
        }
    }

    /**
     * Turns false once the race result has been handled, after a loss in state 6 or after the wait
     * in state 7.
     */
    public final boolean isRunning()
    {
        return roundActive;
    }

    /**
     * True only in state 8, the end of the round.
     */
    public final boolean isActive()
    {
        if(raceState == 8)
            return true;
        return false;
    }
}
