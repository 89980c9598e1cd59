/*
 * Runs a pseudo-3D road race on a MIDP Canvas. loadResources loads the sprites and builds the two
 * generated road-band images and the ground strip. initScreenSize records the screen geometry and
 * precomputes the perspective tables, and resume resets the player, the opponents and the race
 * phase to the grid; update reads all of this, so these three must run before it. Each accepted
 * update tick moves a race state machine (grid, start lights, racing, coasting after the third
 * lap, stop, result) and, while the race is on screen, redraws sky, parallax backdrops, road rows,
 * opponent cars and the HUD into backBuffer. paint only copies that buffer, and the key handlers
 * only set or clear eight flags that update reads.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRaceCanvas extends GameView {
    /**
     * First index of the second block of sprite frames, loaded from fft72 upward; CAR_SPRITE_END
     * is exclusive, so ten frames (72..81) come from this block.
     */
    private static final int CAR_SPRITE_START = 72;
    private static final int CAR_SPRITE_END = 82;

    /**
     * Chosen through selectCar and copied into carType at grid set-up, because resume resets
     * carType to 0.
     */
    private int selectedCar = 0;
    /**
     * Centre of road row 9 minus 120, refreshed by drawRoadScene each frame and used to place the
     * finish gantry.
     */
    private int roadOffsetY = 0;
    /**
     * Start of the HUD clock; drawRoadScene rewrites it every frame while the start lights show,
     * so the clock stays at 00:00 until the lamps are hidden.
     */
    public long startTimeMillis = 0;

    private Image[] tyreImages;
    private Image[] redFlagImages;
    private Image[] yellowFlagImages;
    private Image[] cloudImages;
    private Image[] barrierImages;
    private Image[] roadSignImages;
    private Image shadowImage;

    private Image skyImage, cloudImage;

    private int centerX;
    private Image[] digitImages;
    private Image[] speedDigitImages;
    private Image slashImage;
    private Image dotImage;
    private Image panelBottomImage;
    private Image panelImage;
    private Image[] startLightImages;
    private Image[] smokeImages;
    private int carType;
    /**
     * Two 500x80 road-band images made by makeRoadSide; road rows pick one by their stripe value
     * modulo 2, which gives alternating bands.
     */
    private Image roadTmp[] = null;
    private int gameTimer = 0;
    private int flipFlag = 0;
    private int animFrame = 0;

    /**
     * Depth divisors: A turns a row's depth into its stripe value, B into the road-row sprite size
     * and C into the opponent sprite size.
     */
    private int curveDivisorA;
    private int curveDivisorB;
    private int curveDivisorC;
    /**
     * 10000 / spawnDivisor = 2000 is the checkpoint spacing along the track, and 10000 / (10 *
     * spawnDivisor) = 200 the period of the start flags in segments.
     */
    private int spawnDivisor;
    /**
     * Half the road width in world units; projected at each row depth to find the road's left and
     * right edges.
     */
    private int roadHalfWidth;
    /**
     * Lateral limit for opponents; a car reaching it has its lateral speed turned back toward the
     * centre.
     */
    private int maxSteer;
    private int cameraHeight;
    private int perspectiveDivisor;
    /**
     * Minimum gap in ms between two accepted update ticks; all per-tick rates (speed, steering,
     * animation) count these ticks.
     */
    private int inputIntervalMs;
    private int resetDelay;
    private int readyDelay;
    private int finishDelay;
    /**
     * Countdown thresholds in ms since the countdown began: one more lamp lights every 500 ms, and
     * the race starts after warnDelay6.
     */
    private int warnDelay1;
    private int warnDelay2;
    private int warnDelay3;
    private int warnDelay4;
    private int warnDelay5;
    private int warnDelay6;

    /**
     * Fixed-point shift for the projection: lateral world offsets are multiplied by 256 before
     * being divided by a row's depth.
     */
    private static int projectionShift = 8;

    /**
     * Ring of 32 road-row records of four ints (row type, lateral offset, curve flag 0 or 666,
     * curvature), addressed as (segment & 31) << 2, so only the first 128 entries are reached.
     */
    private int[] rowBuffer = new int[200];
    /**
     * Opponent depth along the track, in the same units as distanceTraveled >> 2; eight cars,
     * matched by obstacleVel (lateral speed) and obstacleX (lateral position) at the same index.
     */
    private int[] obstacleZ = new int[8];
    private int[] obstacleVel = new int[8];
    private int[] obstacleX = new int[8];

    /**
     * First sprite index per opponent; drawCars adds a size index 0..4, so a base of 7 reaches
     * frame 11 and a base of 72 reaches 76, both inside the loaded ranges.
     */
    private int[] obstacleFrame = new int[8];

    /**
     * Static sprite frames: indices 0..6 are the player car by lean, and opponents use ranges
     * starting at 7 and 72.
     */
    private static Image[] spriteFrames;

    private int unusedPhase = 0;

    private int frameA;

    private int frameB;

    private int frameC;

    /**
     * Backdrop images: index 3 is tiled into roadStrip, and farCloudIndex and midCloudIndex pick
     * the two parallax layers.
     */
    private static Image[] backdropFrames;
    private Image roadStrip;
    private Image roadEdgeImage;
    private Image roadMidImage;
    /**
     * Full-screen off-screen image that update draws each frame into and paint copies to the
     * display.
     */
    private Image backBuffer;
    /**
     * Vertical shift subtracted from most scene y values, in addition to the constant 65 used
     * throughout the drawing code.
     */
    private int groundOffset = 65;
    /**
     * Cleared the first time the gantry row's right edge reaches 270 px; while false, the start
     * gantry is no longer drawn.
     */
    private boolean showSignBoard = true;

    private int farCloudIndex;
    private int midCloudIndex;

    /**
     * Warm-up counter advanced by the first three accepted ticks; paint draws nothing until it
     * reaches 3.
     */
    private int initPhase;
    /**
     * Scratch outputs of splitColor, read right after each call.
     */
    private int colorR;
    private int colorG;
    private int colorB;

    private int[] trackCurve;
    private int[] bonusTable;

    /**
     * Steering grip indexed by speed, so speed has to stay within 0..35.
     */
    private int[] leanTable;

    /**
     * bigRoad holds 64 random values 20..83 stored twice; topRound and bottomRound are the
     * projection tables filled by buildRoadTables.
     */
    private int[] bigRoad, topRound, bottomRound;

    /**
     * Amount added to raceTimer at each checkpoint; set to 235 at grid set-up.
     */
    private int roadHorizon;

    /**
     * The projection tables cover depths from roadStartOffset to roadLength, that is 1000 to 15000
     * world units.
     */
    private int roadStartOffset;
    private int roadLength;

    /**
     * steerAngle runs from -6 to 6; leanFrame is the player sprite index derived from it.
     */
    private int steerAngle, leanFrame;
    private int segmentIndex;
    /**
     * Player lateral position; cameraOffsetX is its negation, so the road shifts the opposite way
     * as the car moves.
     */
    private int lateralPos;
    private int cameraOffsetX;
    /**
     * Number of full passes through bonusTable; each pass pushes every threshold 500 segments
     * later.
     */
    private int lapBonus;
    private int bgScroll;
    /**
     * Race phase: 1 grid set-up, 0 ranking, 2 countdown, 3 or 4 racing, 5 coasting after the third
     * lap, 6 stopped, 7 winner's pause, 8 finished.
     */
    private int raceState;
    /**
     * Speed 0..35, added to distanceTraveled each tick.
     */
    private int speed;
    private int animTick;
    /**
     * Time of the last accepted tick; calls closer than inputIntervalMs to it are ignored.
     */
    private int lastInputTime;
    private int currentLap;
    private int stageStartTime;
    private int lastEventTime;
    private int startTime;
    private int trackIndex;
    /**
     * Distance into the current track segment, in units four times finer than the segment lengths;
     * drawRoadScene subtracts the segment length when it moves to the next pair.
     */
    private int distanceRemainder;
    /**
     * Curvature interpolated for the current position; it bends the road rows, pushes the car
     * sideways and scrolls the backdrops.
     */
    private int curvature;

    /**
     * Total distance in speed units; >> 2 gives the depth compared with opponents and, / 10, the
     * current segment.
     */
    private int distanceTraveled;
    private int score;
    private boolean gameOver = false;
    private boolean running;

    /**
     * Place 1..9: nine minus the number of opponents at or behind the player.
     */
    private int rankPosition;

    private boolean keyAccelerateLeft, keyAccelerate, keyAccelerateRight, keyLeft, keyRight, keyBrakeLeft, keyBrake, keyBrakeRight;

    /**
     * bottomY is five pixels above the screen bottom and anchors the player car.
     */
    private int screenHeight, screenWidth, bottomY;
    /**
     * speedTick and decelTick pace acceleration and coasting; skidFrame animates the smoke;
     * skidState 1 or 2 selects which smoke is drawn.
     */
    private int speedTick, decelTick, skidFrame, skidState;
    /**
     * Segment whose row record was last written, so each segment's record is written only once.
     */
    private int lastRowIndex;

    private int raceTimer;
    /**
     * Start-light stage: 0..5 lamps lit during the countdown; 6 hides the lights.
     */
    private int countdownStage;

    /**
     * Base opponent step, growing by one every fourth racing tick up to 8.
     */
    private int stepAnim;
    /**
     * Set false at the start of update and true only at its end, so paint draws nothing after a
     * tick that returned early.
     */
    private boolean frameReady;
    private Random rng;
    private Random rnd = new Random();

    private Font hudFont;

    /**
     * eventFlagB marks a checkpoint and eventFlagA a lap crossing; both clear once resetDelay ms
     * have passed since the event.
     */
    private boolean eventFlagA, eventFlagB;

    /**
     * Last clock and score text; frozen once gameOver is set, so the result shows the finish
     * values.
     */
    private String timeText = "00:00";
    private String scoreText = "00";

    public RoadRaceCanvas() {

        // Track table of 51 (start distance, curvature) pairs at starts 0, 200, ... 10000;
        // curvature slots not set here stay 0, a straight. The pair at 10000 is only read as the
        // end of the segment before it, because drawRoadScene wraps to index 0 on reaching it.
        trackCurve = new int[102];
        trackCurve[1 * 2] = 200;
        trackCurve[2 * 2] = 400;
        trackCurve[3 * 2] = 600;
        trackCurve[4 * 2] = 800;
        trackCurve[5 * 2] = 1000;
        trackCurve[6 * 2] = 1200;
        trackCurve[1 + 6 * 2] = 60;
        trackCurve[7 * 2] = 1400;
        trackCurve[1 + 7 * 2] = -60;
        trackCurve[8 * 2] = 1600;
        trackCurve[9 * 2] = 1800;
        trackCurve[10 * 2] = 2000;
        trackCurve[1 + 10 * 2] = 70;
        trackCurve[11 * 2] = 2200;
        trackCurve[1 + 11 * 2] = 70;
        trackCurve[12 * 2] = 2400;
        trackCurve[13 * 2] = 2600;
        trackCurve[14 * 2] = 2800;
        trackCurve[15 * 2] = 3000;
        trackCurve[1 + 15 * 2] = 90;
        trackCurve[16 * 2] = 3200;
        trackCurve[1 + 16 * 2] = 90;
        trackCurve[17 * 2] = 3400;
        trackCurve[1 + 17 * 2] = 40;
        trackCurve[18 * 2] = 3600;
        trackCurve[19 * 2] = 3800;
        trackCurve[20 * 2] = 4000;
        trackCurve[1 + 20 * 2] = 110;
        trackCurve[21 * 2] = 4200;
        trackCurve[1 + 21 * 2] = 110;
        trackCurve[22 * 2] = 4400;
        trackCurve[23 * 2] = 4600;
        trackCurve[24 * 2] = 4800;
        trackCurve[1 + 24 * 2] = 70;
        trackCurve[25 * 2] = 5000;
        trackCurve[1 + 25 * 2] = 70;
        trackCurve[26 * 2] = 5200;
        trackCurve[27 * 2] = 5400;
        trackCurve[28 * 2] = 5600;
        trackCurve[1 + 28 * 2] = -40;
        trackCurve[29 * 2] = 5800;
        trackCurve[1 + 29 * 2] = -40;
        trackCurve[30 * 2] = 6000;
        trackCurve[31 * 2] = 6200;
        trackCurve[32 * 2] = 6400;
        trackCurve[33 * 2] = 6600;
        trackCurve[34 * 2] = 6800;
        trackCurve[35 * 2] = 7000;
        trackCurve[36 * 2] = 7200;
        trackCurve[1 + 36 * 2] = -60;
        trackCurve[37 * 2] = 7400;
        trackCurve[1 + 37 * 2] = 60;
        trackCurve[38 * 2] = 7600;
        trackCurve[39 * 2] = 7800;
        trackCurve[40 * 2] = 8000;
        trackCurve[41 * 2] = 8200;
        trackCurve[42 * 2] = 8400;
        trackCurve[43 * 2] = 8600;
        trackCurve[44 * 2] = 8800;
        trackCurve[45 * 2] = 9000;
        trackCurve[1 + 45 * 2] = 90;
        trackCurve[46 * 2] = 9200;
        trackCurve[1 + 46 * 2] = 80;
        trackCurve[47 * 2] = 9400;
        trackCurve[1 + 47 * 2] = 70;
        trackCurve[48 * 2] = 9600;
        trackCurve[1 + 48 * 2] = 60;
        trackCurve[49 * 2] = 9800;
        trackCurve[50 * 2] = 10000;

        // Roadside object schedule as triples (segment threshold, row type, lateral offset).
        // drawRoadScene takes the next triple once the current segment passes its threshold plus
        // lapBonus * 500; types 2, 3, 4 and 6 draw sprites, and the offset places them, for
        // example type 2 with 2000 draws a red flag 2000 units right of the road centre.
        bonusTable = new int[]{1, 1, 1500, 1, 2, 2000, 1, 2, -2000, 2, 6, -1500, 4, 1, 1500, 4, 2, 2000,
                4, 6, -1500, 5, 2, -2000, 10, 2, 2000, 9, 6, -1500, 11, 2, -2000, 14, 1, 1500, 15, 2, 2000, 15, 2, -2000, 16, 3, -1500, 25, 1, 1500, 26, 2, 2000, 26, 4, -1500, 28,
                2, -2000, 35, 2, 2000, 36, 3, -1500, 38, 2, -2000, 45, 2, 2000, 46, 1, 1500, 50, 2, -2000, 51, 2, 2000, 54, 2, -2000, 54, 2, 2000, 60, 3, -1500, 63, 4, -1500, 64, 2,
                2000, 67, 3, -1500, 70, 2, -2000, 75, 2, 2000, 77, 2, -2000, 80, 2, -2000, 80, 2, 2000, 84, 2, -2000, 88, 2, 2000, 88, 2, -2000, 95, 2, -2000, 95, 2, 2000, 99, 2,
                -2000, 100, 2, 2000, 110, 2, 2000, 110, 3, -1500, 115, 3, -1500, 120, 3, -1500, 125, 3, -1500, 130, 3, -1500, 135, 4, -1500, 135, 2, 2000, 136, 2, -2000, 140, 2, -2000,
                140, 2, 2000, 150, 2, 2000, 152, 2, 2000, 155, 3, -1500, 157, 3, -1500, 160, 4, 1500, 162, 4, -1500, 165, 2, 2000, 167, 2, -2000, 170, 3, -1500, 175, 1, 1500, 178, 2, 2000, 185, 2, -2000,
                190, 2, 2000, 193, 4, -1500, 193, 1, 1500, 196, 6, -1500, 197, 2, 2000, 200, 2, 2000, 200, 2, -2000, 206, 6, -1500, 210, 2, -2000, 210, 2, 2000, 215, 2, -2000, 215, 2, 2000, 220, 2, -2000,
                220, 2, 2000, 225, 3, -1500, 225, 1, 1500, 230, 2, -2000, 230, 2, 2000, 236, 3, -1500, 240, 2, -2000, 240, 2, 2000, 245, 2, -2000, 250, 2, 2000, 250, 2, -2000, 255, 2, 2000,
                255, 2, 2000, 260, 2, -2000, 270, 2, -2000, 270, 2, 2000, 275, 2, -2000, 275, 2, 2000, 280, 2, -2000, 285, 2, -2000, 285, 2, 2000, 290, 2, -2000, 290, 2, 2000, 295, 2,
                2000, 295, 2, -2000, 300, 2, -2000, 300, 2, 2000, 305, 2, -2000, 305, 2, 2000, 310, 2, -2000, 310, 2, 2000, 315, 2, -2000, 315, 2, 2000, 320, 3, -1500, 320, 1, 1500,
                325, 2, -2000, 325, 2, 2000, 330, 4, -1500, 330, 1, 1500, 335, 2, -2000, 335, 2, 2000, 340, 3, -1500, 340, 1, 1500, 345, 2, -2000, 345, 2, 2000, 350, 3, -1500, 350,
                1, 1500, 355, 2, -2000, 355, 2, 2000, 360, 4, -1500, 360, 1, 1500, 365, 2, -2000, 365, 2, 2000, 380, 3, -1500, 380, 1, 1500, 385, 2, -2000, 385, 2, 2000, 390, 3,
                -1500, 390, 1, 1500, 395, 2, -2000, 395, 2, 2000, 400, 4, -1500, 400, 1, 1500, 405, 2, -2000, 405, 2, 2000, 410, 3, -1500, 410, 1, 1500, 415, 6, -1500, 415, 2,
                2000, 420, 6, -1500, 420, 1, 1500, 425, 6, -1500, 425, 2, 2000, 430, 4, -1500, 430, 1, 1500, 435, 4, -1500, 435, 2, 2000, 440, 3, -1500, 440, 1, 1500, 445, 4,
                -1500, 445, 2, 2000, 450, 3, -1500, 450, 1, 1500, 455, 4, -1500, 455, 2, 2000, 460, 4, -1500, 460, 1, 1500, 465, 4, -1500, 465, 2, 2000, 470, 3, -1500, 470, 1,
                1500, 475, 2, -2000, 475, 2, 2000, 480, 2, -2000, 480, 2, 2000, 485, 2, 2000, 485, 2, -2000, 490, 2, -2000, 490, 2, 2000, 495, 2, -2000, 495, 2, 2000, 500, 2,
                -2000, 500, 2, 2000,};

        // 36 entries for speeds 0..35: grip rises to 46 at speeds 20 and 21 and falls back to 24
        // at 35, so steering is strongest at middle speeds.
        leanTable = new int[]{0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 34, 36, 38, 38, 40, 40, 42, 42, 44, 44, 46, 46,
                44, 44, 42, 40, 40, 40, 38, 36, 34, 32, 30, 28, 26, 24};

        lapBonus = 0;
        roadHorizon = 230;
        // With roadLength below, buildRoadTables spreads 200 rows over 14000 units of depth.
        roadStartOffset = 1000;
        roadLength = 15000;
        curveDivisorA = 600;
        curveDivisorB = 2000;
        curveDivisorC = 2000;
        spawnDivisor = 5;
        roadHalfWidth = 1300;
        maxSteer = 900;
        // 500 in fixed point; divided by a row's depth it gives that row's drop below y 250, e.g.
        // 128000 / 1000 = 128 for the nearest row.
        cameraHeight = 500 << projectionShift;
        perspectiveDivisor = 10000;
        inputIntervalMs = 40;
        resetDelay = 2000;
        readyDelay = 2000;
        finishDelay = 5000;
        warnDelay1 = 500;
        warnDelay2 = 1000;
        warnDelay3 = 1500;
        warnDelay4 = 2000;
        warnDelay5 = 2500;
        warnDelay6 = 3500;

        unusedPhase = 0;

        // Opponent base frames; resume hands these out to the eight cars.
        frameA = 7;
        frameB = 72;
        frameC = 72;

        farCloudIndex = 1;
        midCloudIndex = 2;
    }

    /**
     * Loads every image the race draws and generates the road bands and ground strip. A failure
     * inside the second try block only prints, leaving that image and every later one in the block
     * unloaded; keyBrake set here is cleared again by resume.
     */
    public final void loadResources() {

        keyBrake = true;

        try {
            rnd = new Random();
            backBuffer = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            // 82 slots so that indices up to 81 fit; the first failed load ends both loops and
            // leaves the remaining slots null.
            spriteFrames = new Image[82];
            int i = 0;
            // Load car sprite images; missing frames are skipped
            try {
                for (; i < 12; i++) {
                    spriteFrames[i] = Image.createImage("/fft" + i + ".png");
                }
                for (i = CAR_SPRITE_START; i < CAR_SPRITE_END; i++) {
                    spriteFrames[i] = Image.createImage("/fft" + i + ".png");
                }
            } catch (Exception e) {
            }

            // Load start light images
            startLightImages = new Image[2];
            startLightImages[0] = Image.createImage("/fft40.png");
            startLightImages[1] = Image.createImage("/fft41.png");

            smokeImages = new Image[2];
            smokeImages[0] = Image.createImage("/fft38.png");
            smokeImages[1] = Image.createImage("/fft39.png");
            // canvas.level picks one of three themes: level 0 loads ff0..ff3, levels 1 and 2 mix
            // in sky, building and cloud images. backdropFrames is only assigned for these three
            // values.
            if (canvas.level == 0) {
                backdropFrames = loadImageSet("/ff", 4);
            } else if (canvas.level == 1) {
                backdropFrames = new Image[4];

                backdropFrames[0] = Image.createImage("/ff0.png");
                backdropFrames[1] = Image.createImage("/day_bg1.png");
                backdropFrames[2] = Image.createImage("/day_bg2.png");
                backdropFrames[3] = Image.createImage("/ff3.png");
                skyImage = Image.createImage("/day_sky.png");
            } else if (canvas.level == 2) {
                backdropFrames = new Image[4];

                backdropFrames[0] = Image.createImage("/ff0.png");
                backdropFrames[1] = Image.createImage("/night_bldg.png");
                backdropFrames[2] = Image.createImage("/ff0.png");
                backdropFrames[3] = Image.createImage("/ff3.png");
                skyImage = Image.createImage("/night_sky.png");
                cloudImage = Image.createImage("/night_cloud.png");
            }
            // Needs backBuffer and backdropFrames[3], both set above.
            createStripImage(GameCanvas.getScreenWidth());
            try {
                //初始化速度图片
                speedDigitImages = new Image[10];
                for (int index = 0; index < speedDigitImages.length; index++) {
                    speedDigitImages[index] = Image.createImage("/sp" + index + ".png");
                }

                panelImage = Image.createImage("/panel.png");
                panelBottomImage = Image.createImage("/panel_btm.png");
                slashImage = Image.createImage("/0slash.png");
                dotImage = Image.createImage("/0dot.png");

                digitImages = new Image[10];
                tyreImages = new Image[5];
                redFlagImages = new Image[5];
                yellowFlagImages = new Image[5];
                roadSignImages = new Image[5];

                for (int index = 0; index < digitImages.length; index++) {
                    digitImages[index] = Image.createImage("/" + index + ".png");
                }

                for (int index = 0; index < 5; index++) {
                    tyreImages[index] = Image.createImage("/tyre" + (index + 1) + ".png");
                }

                for (int index = 0; index < 5; index++) {
                    redFlagImages[index] = Image.createImage(
                            "/redflag" + (index + 1) + ".png");
                }

                for (int index = 0; index < 5; index++) {
                    yellowFlagImages[index] = Image.createImage(
                            "/yellowflag" + (index + 1) + ".png");
                }

                barrierImages = new Image[5];
                for (int index = 0; index < 5; index++) {
                    barrierImages[index] = Image.createImage("/b" + (index + 1) + ".png");
                }

                for (int index = 0; index < 5; index++) {
                    roadSignImages[index] = Image.createImage(
                            "/RoadSign" + (index + 1) + ".png");
                }

                roadEdgeImage = Image.createImage("/bar_01.png");
                roadMidImage = Image.createImage("/bar_02.png");

                // roadTmp must exist before makeRoadSide fills its slots; the two calls use
                // different colours for the same road layout.
                roadTmp = new Image[2];
                makeRoadSide(1, 110, 121, 93, 70, 71, 65, 220, 220, 220, 110, 110, 110);
                makeRoadSide(0, 136, 134, 93, 88, 89, 83, 220, 50, 50, 190, 190, 190);

                shadowImage = Image.createImage("/shade.png");

                cloudImages = new Image[3];
                for (int index = 0; index < 3; index++) {
                    cloudImages[index] = Image.createImage("/cloud" + index + ".png");
                }
            } catch (Exception e) {
                System.out.println("IO Eroor==" + e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a new four-slot array with prefix0.png to prefix3.png; a failed load stops the loop
     * and leaves the remaining slots null.
     */
    private static Image[] loadImageSet(String prefix, int count) {
        Image[] arr = new Image[4];
        try {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = Image.createImage(prefix + i + ".png");
            }
        } catch (Exception e) {
        }
        return arr;
    }

    /** 初始化屏幕尺寸等 */
    public final void initScreenSize() {

        // Caches the screen geometry used to centre the road (centerX) and place the player car
        // (bottomY), then builds the projection tables.
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = GameCanvas.getScreenHeight();
        centerX = GameCanvas.getScreenWidth() / 2;
        bottomY = GameCanvas.getScreenHeight() - 5;

        System.out.println("===============aW================" + screenWidth);
        System.out.println("===============aF================" + screenHeight);
        System.out.println("===============bW================" + centerX);
        System.out.println("==========getCustHeight============" + GameCanvas.getDisplayHeight());
        System.out.println("==========getCustWidth============" + GameCanvas.getDisplayWidth());
        System.out.println("==========getHeight()============" + GMIDlet.canvas.getHeight());
        System.out.println("==========getHeight()============" + GMIDlet.canvas.getWidth());

        buildRoadTables();
    }

    /** 构建赛道数据缓存 */
    private void buildRoadTables() {

        // topRound gets 200 road rows of four ints ordered far to near: depth + 1000, a bend
        // factor depth * depth / 10000, a stripe value and a sprite size 0..4. bottomRound gets
        // 200 near-to-far rows of three ints, 70 units apart, for opponents.
        rng = new Random();

        bigRoad = new int[128];
        for (int i = 0; i < 64; i++) {
            bigRoad[i] = (rng.nextInt() & 63) + 20;
            bigRoad[i + 64] = bigRoad[i];
        }

        int roadLen = roadLength - roadStartOffset;
        topRound = new int[800];
        int idx = 0;
        for (int i = 0; i < 200; i++) {
            // Example with roadLen 14000: i = 0 gives depth 13930, stored depth 14930, bend 19404,
            // stripe value 0 and size 0; i = 199 gives depth 0 and stores 1000, 0, 12 and 4.
            int depth = (199 - i) * roadLen / 200;
            int depthZ = depth + roadStartOffset;           // 透视深度
            int curveA = depth / curveDivisorA;
            int curveB = depth / curveDivisorB;
            if (curveA < 0) curveA = 0;
            if (curveA > 12) curveA = 12;
            if (curveB < 0) curveB = 0;
            if (curveB > 4) curveB = 4;
            topRound[idx++] = depthZ;                       // Z 深度
            // The bend grows with the square of depth, so distant rows swing furthest on a curve.
            topRound[idx++] = depth * depth / perspectiveDivisor;
            topRound[idx++] = 12 - curveA;
            topRound[idx++] = 4 - curveB;
        }

        bottomRound = new int[600];
        idx = 0;
        for (int i = 0; i < 200; i++) {
            // Example: i = 100 gives depth 7000, stored depth 8000, bend 4900 and size 4 - 7000 /
            // 2000 = 1.
            int depth = i * roadLen / 200;
            int depthZ = depth + roadStartOffset;           // 透视深度
            int curve = depth / curveDivisorC;
            if (curve < 0) curve = 0;
            if (curve > 4) curve = 4;
            bottomRound[idx++] = depthZ;
            bottomRound[idx++] = (depth * depth / perspectiveDivisor);
            bottomRound[idx++] = 4 - curve;
        }
    }

    /** 按键事件 */
    public final void onKeyPress(int keyCode) {

        // Ignored after gameOver. Each of the eight actions accepts a game action, a number key
        // and two letter keys, and only sets a flag that the next tick reads.
        if (gameOver) return;

        switch (keyCode) {
            case Canvas.UP:
            case 'e':
            case Canvas.KEY_NUM2:
            case 'E':
                keyAccelerate = true;
                return;
            case Canvas.DOWN:
            case 'x':
            case Canvas.KEY_NUM8:
            case 'X':
                keyBrake = true;
                return;
            case Canvas.LEFT:
            case 's':
            case Canvas.KEY_NUM4:
            case 'S':
                keyLeft = true;
                return;
            case Canvas.RIGHT:
            case 'f':
            case Canvas.KEY_NUM6:
            case 'F':
                keyRight = true;
                return;
            case 'w':
            case Canvas.KEY_NUM1:
            case 'W':
                keyAccelerateLeft = true;
                return;
            case 'r':
            case Canvas.KEY_NUM3:
            case 'R':
                keyAccelerateRight = true;
                return;
            case 'p':
            case Canvas.KEY_NUM7:
            case 'Z':
                keyBrakeLeft = true;
                return;
            case 'c':
            case Canvas.KEY_NUM9:
            case 'C':
                keyBrakeRight = true;
                return;
            default:
        }
    }

    /** 按键释放 */
    public final void onKeyRelease(int keyCode) {

        // Clears the same flags; unlike onKeyPress it still runs after gameOver, so a held key can
        // still be released.
        switch (keyCode) {
            case Canvas.UP:
            case 'e':
            case Canvas.KEY_NUM2:
            case 'E':
                keyAccelerate = false;
                return;
            case Canvas.DOWN:
            case 'x':
            case Canvas.KEY_NUM8:
            case 'X':
                keyBrake = false;
                return;
            case Canvas.LEFT:
            case 's':
            case Canvas.KEY_NUM4:
            case 'S':
                keyLeft = false;
                return;
            case Canvas.RIGHT:
            case 'f':
            case Canvas.KEY_NUM6:
            case 'F':
                keyRight = false;
                return;
            case 'w':
            case Canvas.KEY_NUM1:
            case 'W':
                keyAccelerateLeft = false;
                return;
            case 'r':
            case Canvas.KEY_NUM3:
            case 'R':
                keyAccelerateRight = false;
                return;
            case 'p':
            case Canvas.KEY_NUM7:
            case 'Z':
                keyBrakeLeft = false;
                return;
            case 'c':
            case Canvas.KEY_NUM9:
            case 'C':
                keyBrakeRight = false;
                return;
            default:
        }
    }


    /**
     * Tiles backdropFrames[3] from the left until the width is covered, making the ground strip
     * update draws at y 191 - groundOffset; the last tile is cut at the image edge. hudFont is
     * also created here.
     */
    private void createStripImage(int screenWidth) {
        roadStrip = Image.createImage(screenWidth, backdropFrames[3].getHeight());
        Graphics g = roadStrip.getGraphics();

        int x = 0;
        while (x < screenWidth) {
            g.drawImage(backdropFrames[3], x, 0, Graphics.TOP | Graphics.LEFT);
            x += backdropFrames[3].getWidth();
        }

        Graphics g2 = backBuffer.getGraphics();
        hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g2.setFont(hudFont);
    }


    /**
     * Sets gameOver, which stops key presses and freezes timeText and scoreText, then passes the
     * clock's last five characters, the place and the score to canvas.showResult.
     */
    private void submitScore() {

        gameOver = true;

        String rank = rankPosition + "";
        String raceTime = timeText.substring(timeText.length() - 5, timeText.length());
        canvas.showResult(raceTime, rank, scoreText);
    }

    /**
     * Draws two groups of three clouds 256 px apart; skyOff moves from 0 to -255 as bgScroll
     * grows, one pixel per 120 units, so the second group fills the gap the first leaves as it
     * slides left.
     */
    private void drawCloudLayer(Graphics g2) {
        int skyOff = -(this.bgScroll / 120 & 255);
        int cloudTop = 204 - cloudImages[2].getHeight() - 140;
        g2.drawImage(cloudImages[2], skyOff + 10, cloudTop, 20);

        int cloud2Y = 204 - cloudImages[0].getHeight() - cloudImages[2].getHeight() - 140;
        g2.drawImage(cloudImages[0], skyOff + 60, cloud2Y, 20);

        int cloud3Y = cloudImages[0].getHeight() - 20 - 140;
        g2.drawImage(cloudImages[1], skyOff + cloudImages[0].getWidth() + 20, cloud3Y, 20);

        int skyOffWrapped = skyOff + 256;
        int cloudTop2Y = 204 - cloudImages[0].getHeight() - 140;
        g2.drawImage(cloudImages[1], skyOffWrapped + 10, cloudTop2Y, 20);

        int cloudMid2Y = 204 - cloudImages[0].getHeight() - cloudImages[2].getHeight() - 140;
        g2.drawImage(cloudImages[2], skyOffWrapped + 60, cloudMid2Y, 20);

        int cloudRight2Y = cloudImages[0].getHeight() - 20 - 140;
        g2.drawImage(cloudImages[0], skyOffWrapped + cloudImages[0].getWidth() + 20, cloudRight2Y, 20);
    }

    /**
     * Shows the lap as lap + 1 over 3; a third completed lap is clamped to 2 so it reads 3/3
     * instead of indexing past the total.
     */
    private void drawLap(Graphics g2, int lap) {
        if (lap == 3) {
            lap = 2;
        }
        g2.drawImage(digitImages[lap + 1], 4, 17, 20);
        //画 ／
        g2.drawImage(slashImage, digitImages[2].getWidth() + 4, 17, 20);
        g2.drawImage(digitImages[2 + 1], digitImages[2].getWidth() + digitImages[4].getWidth() + 4, 17, 20);
    }

    /**
     * Formats the time since startTimeMillis as mm:ss, wrapping every hour, and draws it with
     * digit images.
     */
    private void drawTimer(Graphics g2) {
        String timeStr = "";

        int elapsed = (int) (System.currentTimeMillis() - startTimeMillis);
        int msInHour = elapsed % (60 * 60 * 1000);          // 时间为一小时以内
        int min = msInHour / (60 * 1000);
        int sec = msInHour % (60 * 1000);
        sec = sec / 1000;
        if (min < 10) {
            timeStr += "0" + min;
        } else {
            timeStr += min;
        }
        timeStr += ":";
        if (sec < 10) {
            timeStr += "0" + sec;
        } else {
            timeStr += sec;
        }

        // After gameOver the clock keeps showing the finish time.
        if (!gameOver) {
            timeText = timeStr;
        }

        int xx = 70;

        // Each digit first adds 15 to xx, then draws at xx + 40: for "01:23" the digits land at x
        // 125, 140, 170 and 185, and the colon at its fixed x 159.
        for (int i = 0; i < timeText.length(); i++) {
            if (timeText.charAt(i) == ':') {
                g2.drawImage(dotImage, 159, 18, 20);
                xx += 15;
                continue;
            }
            try {
                // A character that is not a digit throws here and is skipped by the empty catch.
                int dig = Integer.parseInt(new StringBuffer().append(timeText.charAt(i)).toString());
                xx += 15;
                g2.drawImage(digitImages[dig], xx + 40, 17, 20);
            } catch (Exception e) {
            }
        }
    }

    /** ------------------路肩-------------- */
    private void drawRoadEdges(Graphics g2, int leftEdge, int rightEdge, int y) {

        // Draws a gantry between leftEdge and rightEdge: a bar of roadMidImage tiles laid from
        // both ends inward, four tile widths above y - 30, then four roadEdgeImage tiles stacked
        // upward at each end. All drawing passes through drawImageOffset.
        y -= 30;
        g2.setClip(0, 0, canvas.getWidth(), GameCanvas.getScreenHeight());

        int imageWidth = roadEdgeImage.getWidth();
        int leftX = leftEdge + (roadEdgeImage.getWidth() - 5);//left
        int rightX = rightEdge - (roadEdgeImage.getWidth() + 10);//right
        int edgeLeftX = leftX;
        int edgeRightX = rightX;

        int midY = y - (imageWidth << 2);
        // Both ends step one tile per pass, so the bar takes about half as many passes as tiles
        // and may overlap in the middle.
        while (leftX < rightX) {
            drawImageOffset(g2, roadMidImage, rightX, midY, 20);
            drawImageOffset(g2, roadMidImage, leftX, midY, 20);
            leftX = leftX + imageWidth;
            rightX = rightX - imageWidth;
        }

        for (int ix = 0; ix < 4; ix++) {
            drawImageOffset(g2, roadEdgeImage, edgeLeftX, y, 20);
            drawImageOffset(g2, roadEdgeImage, edgeRightX, y, 20);
            y = y - imageWidth;
        }
    }


    /**
     * The anchor argument is not read; an exception from drawImage, such as a null image, is
     * swallowed and nothing is drawn.
     */
    private static void drawImageOffset(Graphics g2, Image image, int x, int y, int anchor) {

        try {
            // 锚点固定为 TOP|LEFT，Y 上移 65
            g2.drawImage(image, x, y - 65, 20);
        } catch (Exception ex) {
        }
    }


    /**
     * Splits 0xRRGGBB into colorR, colorG and colorB. For makeRGB(120, 131, 103) = 0x788367:
     * colorR = 0x78 = 120, colorG first holds 0x8367, colorB = 0x67 = 103, then colorG = 0x83 =
     * 131. Values here stay within 24 bits.
     */
    private void splitColor(int colorNum) {

        colorR = (colorNum >> 16);
        colorG = colorNum - ((colorR << 16));
        colorB = colorG & 0x000000ff;
        colorG >>= 8;
    }

    /**
     * Scales the absolute value of nextInt into 0..range inclusive; range itself comes out only
     * when that value reaches Integer.MAX_VALUE or more. randomInt(32) - 16 thus jitters a colour
     * by -16..16.
     */
    private int randomInt(int range) {

        try {
            long result = 0;
            result = rnd.nextInt();
            if (result < 0) {
                result = -result;
            }
            // long arithmetic keeps result * range from overflowing before the division.
            result = result * range / Integer.MAX_VALUE;
            return (int) result;
        } catch (Exception ex) {
            System.out.println("~~~~~~~~~Rand(int Bound)~~~~~~~~~" + ex);
        }
        return 0;
    }

    /**
     * Packs 8-bit components into 0xRRGGBB; a component above 255 would spill into the next one.
     */
    private static int makeRGB(int r, int g, int b) {

        return b + (g << 8) + (r << 16);
    }


    /**
     * Paints a 500x80 road band into roadTmp[index]: a base fill from skyFrom, skyTo and 103
     * crossed by noisy one-pixel lines, a fan of lines from a narrow top to a wide bottom coloured
     * from sand, sand2 and sand3 and brighter toward the centre, then nine edge lines on each side
     * in a colour from ro and ry. A failure leaves the slot null or partly drawn.
     */
    private void makeRoadSide(int index, int skyFrom, int skyTo, int rd, int sand, int sand2, int sand3, int cr, int ro, int ry, int rg, int rb, int rr) {

        Graphics g2 = null;

        try {
            int skyColor, groundColor, sandColor;
            int height, width;
            roadTmp[index] = null;
            roadTmp[index] = Image.createImage(500, 80);

            g2 = roadTmp[index].getGraphics();

            System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~" + 1);

            // 500/4 + 500/16 + 500/32 = 125 + 31 + 15 = 171, the half width of the road at the
            // bottom edge.
            int roadWidth = (roadTmp[index].getWidth() >> 2) + (roadTmp[index].getWidth() >> 4) + (roadTmp[index].getWidth() >> 5);

            int colorDiff = 0;
            int sX = 0, sY = 0;

            skyColor = makeRGB(skyFrom + 10, skyTo + 10, 103);

            groundColor = makeRGB(sand, sand2, sand3);
            sandColor = makeRGB(220, ro, ry);

            height = roadTmp[index].getHeight();
            width = roadTmp[index].getWidth();

            g2.setColor(skyColor);
            g2.fillRect(0, 0, width, height);
            splitColor(skyColor);

            int innerR = colorR;
            int innerG = colorG;
            int innerB = colorB;
            int y = 0;
            // Each colour is clamped to 0..255 because the jitter can push it out of range.
            while (y <= height) {
                int r = innerR + (randomInt(32) - 16);
                int gg = innerG + (randomInt(32) - 16);
                int b = innerB + (randomInt(32) - 16);
                if (r > 255) {
                    r = 255;
                }
                if (gg > 255) {
                    gg = 255;
                }

                if (b > 255) {
                    b = 255;
                }

                if (r < 0) {
                    r = 0;
                }
                if (gg < 0) {
                    gg = 0;
                }
                if (b < 0) {
                    b = 0;
                }
                g2.setColor(r, gg, b);
                g2.fillRect(0, y, width, 1);
                // randomInt(3) returns 0..3, so the lines are 2 to 5 rows apart.
                y += 2 + randomInt(3);
            }

            sX = -roadWidth;
            sY = roadWidth;
            int groundR, groundG, groundB;
            splitColor(groundColor);
            groundR = colorR;
            groundG = colorG;
            groundB = colorB;
            // One line per x from -171 to 171, from x >> 4 at the top to x at the bottom, both
            // relative to the centre; the top end spans only about 21 px (-11 to 10).
            for (int x = sX; x <= sY; x += 1) {
                int absX = x > 0 ? x : -x;
                // Brightness boost of 50 at the centre, falling to 50 - 85 = -35 at the edges.
                colorDiff = 50 - (absX >> 1);

                int sandR, sandG, sandB;
                sandR = groundR + (randomInt(16) - 8) + colorDiff;
                sandG = groundG + (randomInt(16) - 8) + colorDiff;
                sandB = groundB + (randomInt(16) - 8) + colorDiff;

                if (sandR > 255) {
                    sandR = 255;
                }
                if (sandG > 255) {
                    sandG = 255;
                }

                if (sandB > 255) {
                    sandB = 255;
                }

                if (sandR < 0) {
                    sandR = 0;
                }
                if (sandG < 0) {
                    sandG = 0;
                }
                if (sandB < 0) {
                    sandB = 0;
                }
                g2.setColor(sandR, sandG, sandB);
                g2.drawLine((x >> 4) + (roadTmp[index].getWidth() >> 1), 0, x + (roadTmp[index].getWidth() >> 1), height);
            }

            g2.setColor(sandColor);
            // Each pass moves the bottom end one pixel outward, giving a nine-pixel wedge on each
            // side.
            for (int i = 0; i < 9; i++) {
                g2.drawLine((width >> 1) - (roadWidth >> 4), 0, (width >> 1) - roadWidth - i, height);
                g2.drawLine((width >> 1) + (roadWidth >> 4), 0, (width >> 1) + roadWidth + i, height);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Advances the track segment, writes the row record for the next segment, then draws 20 road
     * rows from far to near. Each row is a band of roadTmp between its projected edge and the
     * previous row's, with a sprite placed by its record. Also draws the recurring start flags and
     * gantry, the finish gantry on the last lap, and the start lights. Errors are printed with the
     * last step reached.
     */
    private void drawRoadScene(Graphics g2, int elapsed) {
        String step = "";
        try {
            // playerDepth / 10 is the segment number, and playerDepth % 10 picks which of ten
            // neighbouring table rows starts the sample, so rows slide smoothly between segments.
            int playerDepth = distanceTraveled >> 2;
            int scenePhase = playerDepth % 10;
            int scenePhaseB = playerDepth / 10;

            // 当前赛段：起点距离、曲率，下一段起点距离、曲率
            int nextIndex = trackIndex;
            // Reads the current pair and the next one; the next pair's start is the current
            // segment's end.
            int segStart = trackCurve[nextIndex++];
            int softCurve = trackCurve[nextIndex++];
            int segEnd = trackCurve[nextIndex++];
            int nextCurve = trackCurve[nextIndex];
            int segLength = segEnd - segStart;
            int curveDiff = nextCurve - softCurve;
            int progressRatio = distanceRemainder >> 2;
            // Linear interpolation: in the segment 1200..1400 going from 60 to -60, progress 100
            // gives 60 + (-120) * 100 / 200 = 0.
            curvature = softCurve + curveDiff * progressRatio / segLength;

            // Move to the next pair, carrying the overshoot; reaching the pair at 10000 wraps to
            // index 0.
            if (progressRatio >= segLength) {
                trackIndex += 2;
                distanceRemainder -= segLength << 2;
                if (trackIndex == trackCurve.length - 2) {
                    trackIndex = 0;
                }

                // Checkpoints fall on starts that are multiples of 2000. Each adds roadHorizon to
                // raceTimer; the one at distance 0 also counts a lap, and the third lap switches
                // to coasting (raceState 5).
                boolean hitLap = (trackCurve[trackIndex] % (10000 / spawnDivisor) == 0);
                if (hitLap && (raceState == 3 || raceState == 4)) {
                    raceTimer += roadHorizon;
                    lastEventTime = elapsed;
                    eventFlagB = true;
                    raceState = 3;

                    if (trackCurve[trackIndex] == 0) {
                        eventFlagA = true;
                        currentLap++;
                        if (currentLap == 3) {
                            raceState = 5;
                            raceTimer = 0;
                        }
                    }
                }
            }

            int edgeTop = 0, edgeA = 0, edgeB = 0;
            // Row at which flags and gantry appear; it cycles through 0..199 with the segment, so
            // they only show while it is below 20.
            int flagRow = (scenePhaseB + 17) % (10000 / (10 * spawnDivisor));
            // Each topRound row has four ints, so this offsets the first sample by 0..9 rows.
            int roundIndex = scenePhase << 2;

            int segment = scenePhaseB;
            int rawWheel = 0;
            step = "0";

            // Writes the record one segment ahead: its type is 0 unless the next bonusTable
            // triple's threshold has been passed, in which case that triple's type and offset are
            // used. The offset slot is only overwritten in that case.
            if (segment != lastRowIndex) {
                step = "2";
                int mapKey = ((segment + 1) & 31) << 2;
                // After the whole table has been used the index restarts, and lapBonus pushes all
                // thresholds 500 segments later.
                if (segmentIndex > 0 && segmentIndex % bonusTable.length == 0) {
                    lapBonus++;
                    segmentIndex = 0;
                }

                int threshold = bonusTable[segmentIndex] + lapBonus * 500;
                if (segment > threshold) {
                    step = "3";
                    rowBuffer[mapKey + 1] = bonusTable[segmentIndex + 2];
                    step = "4";
                    rawWheel = bonusTable[segmentIndex + 1];
                    step = "5";
                    segmentIndex += 3;
                }

                rowBuffer[mapKey] = rawWheel;
                // Flag 666 marks curves sharper than 20 in either direction.
                if (curvature <= 20 && curvature >= -20) {
                    rowBuffer[mapKey + 2] = 0;
                } else {
                    rowBuffer[mapKey + 2] = 666;
                }
                rowBuffer[mapKey + 3] = curvature;
                lastRowIndex = segment;
            }

            // Both branches draw the same pair of shadows, so they show for every segmentIndex
            // outside 200..250.
            if ((segmentIndex > 100 && segmentIndex < 150) || (segmentIndex > 300 && segmentIndex < 380)) {
                int shadowY = 250 + shadowImage.getHeight() / 2;
                g2.drawImage(shadowImage, 30 + shadowImage.getWidth() / 2, shadowY - 65 - groundOffset, 33);
                g2.drawImage(shadowImage, 30 - shadowImage.getWidth() / 2, shadowY - 65 - groundOffset, 33);
            } else if ((segmentIndex < 200 || segmentIndex > 250)) {
                int shadowY = 250 + shadowImage.getHeight() / 2;
                g2.drawImage(shadowImage, 30 + shadowImage.getWidth() / 2, shadowY - 65 - groundOffset, 33);
                g2.drawImage(shadowImage, 30 - shadowImage.getWidth() / 2, shadowY - 65 - groundOffset, 33);
            }

            // Each step moves 10 table rows (40 ints) nearer and one segment back; nearer rows are
            // drawn later and cover farther ones.
            for (int yy = 0; yy < 20; yy++, segment--) {
                // Ring slot of this row's segment, four ints per record.
                int i = (segment & 31) << 2;
                int rowType = rowBuffer[i++];
                int param0 = rowBuffer[i++];
                i++;
                int curHint = rowBuffer[i];

                int depthZ = topRound[roundIndex++];
                // Bend factor times the row's recorded curvature, scaled down by 256, plus the
                // camera shift.
                int roadX = (topRound[roundIndex++] * curHint >> 8) + cameraOffsetX;
                int bgOffset = topRound[roundIndex++];
                int trackOffset = topRound[roundIndex];
                roundIndex += 37;

                int roadTop = cameraHeight / depthZ + 250;
                // Example: the nearest row, stored depth 1000, lands at y 250 + 128000 / 1000 =
                // 378, and with roadX 0 its left edge is centerX + (-1300 * 256) / 1000 = centerX
                // - 332.
                int roadLeft = ((roadX - roadHalfWidth) << projectionShift) / depthZ + centerX;
                int roadRight = ((roadX + roadHalfWidth) << projectionShift) / depthZ + centerX;

                // Fills the band between the previous, farther row and this one only when this row
                // is lower on screen.
                if (yy > 0 && roadTop > edgeTop) {
                    g2.setColor(50, 50, 50);
                    Image sideImage = roadTmp[bgOffset % 2];
                    int centerXPos = edgeA + (edgeB - edgeA) / 2;
                    int stripWidth = roadTmp[0].getWidth();
                    // centerYPos cancels in the y argument below, so the image top always sits at
                    // 186 - groundOffset; only the clip rectangle moves, revealing the matching
                    // slice.
                    int centerYPos = edgeTop - 248;
                    g2.setClip(0, edgeTop - 62 - groundOffset, stripWidth, roadTop - edgeTop);
                    flipFlag = (flipFlag == 0) ? 1 : 0;
                    g2.drawImage(sideImage, centerXPos, edgeTop - centerYPos - 62 - groundOffset, 17);

                    g2.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

                    if (yy == flagRow) {
                        // 起点两侧的旗子
                        if (showSignBoard || lastRowIndex < 10) {
                            // Flags sit beside the previous row's road edges, offset like the
                            // gantry tiles.
                            int flagBase = edgeTop - 30;
                            g2.setClip(0, 0, canvas.getWidth(), GameCanvas.getScreenHeight());
                            int flagY = flagBase + roadEdgeImage.getWidth();
                            int flagLeft = edgeA + (roadEdgeImage.getWidth() - 5);
                            int flagRight = edgeB - (roadEdgeImage.getWidth() + 10);
                            drawImageOffset(g2, redFlagImages[1], flagLeft + 10, flagY - 12 - redFlagImages[1].getHeight() - groundOffset, 20);
                            drawImageOffset(g2, redFlagImages[3], flagLeft - redFlagImages[3].getWidth() / 2 - 3,
                                    flagY - redFlagImages[3].getHeight() - groundOffset, 20);
                            drawImageOffset(g2, redFlagImages[0], flagRight - 10, flagY - 13 - redFlagImages[0].getHeight() - groundOffset, 20);
                            drawImageOffset(g2, redFlagImages[1], flagRight + 15, flagY - 5 - redFlagImages[1].getHeight() - groundOffset, 20);
                        }

                        // Once the gantry row has spread to a right edge of 270 or more,
                        // showSignBoard is cleared and the gantry is no longer drawn.
                        if (showSignBoard && edgeB < 270) {
                            drawRoadEdges(g2, edgeA, edgeB, edgeTop);
                        } else {
                            showSignBoard = false;
                        }
                    }
                }

                edgeTop = roadTop;
                edgeA = roadLeft;
                edgeB = roadRight;

                // The row offset moves roadX to the sprite's place: type 1 draws nothing, 2 and 3
                // draw red flags with slightly different depth, 4 a yellow flag with a tyre above
                // it and a road sign on the other side, 6 a barrier. The row's size index picks
                // the sprite.
                if (rowType == 1) {
                    roadX += param0;
                }

                if (rowType == 2) {
                    roadX += param0;
                    int ix = (roadX << projectionShift) / (depthZ + 4) + centerX;
                    g2.drawImage(redFlagImages[trackOffset], ix, edgeTop - 65 - groundOffset, 33);
                }

                if (rowType == 3) {
                    roadX += param0;
                    int ix = (roadX << projectionShift) / (depthZ + 1) + centerX;
                    g2.drawImage(redFlagImages[trackOffset], ix, edgeTop - 65 - groundOffset, 33);
                }

                if (rowType == 4) {
                    roadX += param0;
                    int ix = (roadX << projectionShift) / depthZ + centerX;
                    g2.drawImage(yellowFlagImages[trackOffset], ix, edgeTop - 65 - groundOffset, 33);
                    g2.drawImage(tyreImages[trackOffset], ix, edgeTop - 65 - yellowFlagImages[trackOffset].getHeight() * 5 / 6 - groundOffset, 17);

                    // Subtracting twice the offset mirrors the sign across the road centre.
                    roadX -= param0 << 1;
                    int ix1 = (roadX << projectionShift) / depthZ + centerX;
                    g2.drawImage(roadSignImages[trackOffset], ix1, edgeTop - 65 - groundOffset, 33);
                }

                if (rowType == 6) {
                    roadX += param0;
                    int ix = (roadX << projectionShift) / depthZ + centerX;
                    g2.drawImage(barrierImages[trackOffset], ix, edgeTop - 65 - groundOffset, 33);
                }

                if (yy == 9) {
                    roadOffsetY = edgeA + (edgeB - edgeA) / 2 - 120;
                }
            }

            // The finish gantry appears on the third lap once bonusTable has been used more than
            // five times.
            if (currentLap == 3 && lapBonus > 5) {
                int finishTop = 284;
                g2.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                drawRoadEdges(g2, 31 + roadOffsetY, 199 + roadOffsetY, finishTop);
            }

            // The first countdownStage lamps use startLightImages[0] and the rest use [1].
            if (countdownStage < 6) {
                // 起步信号灯
                int curLine = screenWidth / 2 - 30;
                int startLightY = screenHeight / 2 - 5;
                System.out.println("y=" + (startLightY - 65 - groundOffset - 30));
                for (int i = 0; i < 5; i++) {
                    if (i >= countdownStage) {
                        g2.drawImage(startLightImages[1], curLine, startLightY - 65, 20);
                    } else {
                        g2.drawImage(startLightImages[0], curLine, startLightY - 65, 20);
                    }
                    curLine += 11;
                }
                startTimeMillis = System.currentTimeMillis();
            }
        } catch (Exception e) {
            System.out.println(step + "!!!!!makeRoadSide Exception !!!!!!" + e);
        }
    }

    /**
     * Moves and draws the eight opponents, then the player car and its smoke. Opponents 0..199
     * depth units ahead are projected through bottomRound; very close ones are held to the
     * player's pace, and ones just ahead slow the player down and push the car sideways.
     */
    private void drawCars(Graphics g2) {
        int carCount = obstacleZ.length;
        int playerDepth = distanceTraveled >> 2;
        // deltaDepth = 2 * (speed / 6), at least 1: speed 35 gives 10, speed 5 gives 1.
        int paceShift = speed / 6;
        // 玩家附近的赛车随车速前进
        int deltaDepth = paceShift << 1;
        if (deltaDepth == 0) {
            deltaDepth++;
        }

        if (raceState == 3 || raceState == 4) {

            int maxAnimTick = 2;
            // stepAnim rises by one every fourth racing tick, up to 8.
            if (animTick++ > maxAnimTick) {
                animTick = 0;
                int maxStepForCar = 8;
                if (stepAnim < maxStepForCar) {
                    stepAnim++;
                }
            }

            int baseStep = stepAnim;
            // On bends opponents use a fixed step by carType: 7 at curvature 51..90 and 6 above 90
            // for type 0, 9 and 8 for type 1, 10 and 9 for type 2; on gentler curves the step is
            // stepAnim.
            if (carType == 0) {
                if (curvature <= 90 && curvature >= -90) {
                    if (curvature > 50 || curvature < -50) {
                        baseStep = 7;
                    }
                } else {
                    baseStep = 6;
                }
            } else if (carType == 1) {
                if (curvature <= 90 && curvature >= -90) {
                    if (curvature > 50 || curvature < -50) {
                        baseStep = 9;
                    }
                } else {
                    baseStep = 8;
                }
            } else if (carType == 2) {
                if (curvature <= 90 && curvature >= -90) {
                    if (curvature > 50 || curvature < -50) {
                        baseStep = 10;
                    }
                } else {
                    baseStep = 9;
                }
            }

            for (int i = 0; i < carCount; i++) {
                int relDepth = obstacleZ[i] - playerDepth;
                int step = baseStep;
                // Only cars 0..199 units ahead are steered and drawn; every car still advances by
                // step below.
                if (relDepth >= 0 && relDepth < 200) {
                    int carX = obstacleX[i];
                    int horz = carX - lateralPos;
                    //接近
                    if (relDepth < 20) {
                        // Cars under 20 units ahead and within 400 laterally move at deltaDepth,
                        // so they stay near the player; those 200..400 to the side are also moved
                        // 70 further away.
                        if (horz > -200 && horz < 200) {
                            step = deltaDepth;
                        } else if (horz > -400 && horz <= -200) {
                            carX = carX - 70;
                            step = deltaDepth;
                        } else if (horz >= 200 && horz < 400) {
                            carX = carX + 70;
                            step = deltaDepth;
                        }
                    } else if (relDepth >= 20 && relDepth < 30) {
                        // 前方赛车挡路时减速并被推开
                        if (horz > -200 && horz < 200) {
                            // Cars 20..29 ahead within 400 laterally cost the player 4 speed above
                            // 32 or 2 above 24; cars off to one side also push lateralPos 70 away
                            // from them.
                            if (speed > 32) {
                                speed -= 4;
                            } else if (speed > 24) {
                                speed -= 2;
                            }
                        } else if (horz > -400 && horz <= -200) {
                            lateralPos += 70;
                            if (speed > 32) {
                                speed -= 4;
                            } else if (speed > 24) {
                                speed -= 2;
                            }
                        } else if (horz >= 200 && horz < 400) {
                            lateralPos -= 70;
                            if (speed > 32) {
                                speed -= 4;
                            } else if (speed > 24) {
                                speed -= 2;
                            }
                        }
                    }

                    // 到达路边后反向
                    int velX = obstacleVel[i];
                    // Bounce off ±maxSteer by turning the lateral speed back toward the centre.
                    if (carX < -maxSteer) {
                        carX = -maxSteer;
                        if (velX < 0) velX = -velX;
                        obstacleVel[i] = velX;
                    }
                    if (carX > maxSteer) {
                        carX = maxSteer;
                        if (velX > 0) velX = -velX;
                        obstacleVel[i] = velX;
                    }
                    // The nudged and moved position is stored, so the sideways moves above
                    // persist.
                    carX = carX + velX;
                    obstacleX[i] = carX;
                    // Three ints per bottomRound row; relDepth 100 gives stored depth 8000, bend
                    // 4900 and size 1.
                    int k = relDepth * 3;
                    int depthZ = bottomRound[k++];
                    int roadScale = bottomRound[k++];
                    int trackOffset = bottomRound[k];

                    int roadTop = cameraHeight / depthZ + 250;
                    // Same projection as the road rows, with the car's lateral position and a
                    // 20-unit shift; the sprite is centred on the result.
                    int roadOffsetL = (roadScale * curvature >> 8) + cameraOffsetX + carX - 20;
                    int ix = (roadOffsetL << projectionShift) / depthZ + centerX;
                    g2.drawImage(spriteFrames[obstacleFrame[i] + trackOffset], ix, roadTop - 65 - groundOffset, 3);
                }
                // Runs for every car, in view or not.
                obstacleZ[i] += step;
            }
        }

        // animFrame cycles 0..10, and frames 5..10 draw the car one pixel lower. The first branch
        // needs countdownStage >= 6, so before the lights go out animFrame stops at 5 and the car
        // stays still.
        if (animFrame >= 5 && animFrame <= 10 && countdownStage >= 6) {
            if (animFrame == 10) {
                animFrame = 0;
            } else {
                animFrame++;
            }
            g2.drawImage(spriteFrames[leanFrame], centerX, bottomY + 1 - 65, 33);
        } else if (animFrame >= 0 && animFrame <= 5) {
            if (animFrame == 5) {
                animFrame = 5;
            } else {
                animFrame++;
            }
            g2.drawImage(spriteFrames[leanFrame], centerX, bottomY - 65, 33);
        } else {
            animFrame++;
            g2.drawImage(spriteFrames[leanFrame], centerX, bottomY - 65, 33);
        }

        // Smoke switches between two images every two ticks and rises 0..7 px; leanFrame 1 puts it
        // 6 px left of centre, any other lean 6 px right.
        if (skidState == 1) {
            int skidFrameIdx = ((skidFrame >> 1) & 0x01);
            int skidPhase = skidFrame++ & 7;
            if (leanFrame == 1) {
                g2.drawImage(smokeImages[skidFrameIdx], centerX - 6, screenHeight - skidPhase - 65, 3);
            } else {
                g2.drawImage(smokeImages[skidFrameIdx], centerX + 6, screenHeight - skidPhase - 65, 3);
            }
            return;
        }
        // Two puffs, the second 28 px to the left for leanFrame 0 and to the right otherwise, and
        // 30 px higher.
        if (skidState == 2) {
            int skidFrameIdx = ((skidFrame >> 1) & 0x01);
            int skidY = screenHeight - (skidFrame++ & 7);
            if (leanFrame == 0) {
                g2.drawImage(smokeImages[skidFrameIdx], centerX, skidY - 65, 3);
                g2.drawImage(smokeImages[1 - skidFrameIdx], centerX - 28, skidY - 65 - 30, 3);
                return;
            }
            g2.drawImage(smokeImages[skidFrameIdx], centerX, skidY - 65, 3);
            g2.drawImage(smokeImages[1 - skidFrameIdx], centerX + 28, skidY - 65 - 30, 3);
        }
    }

    /** 重绘-游戏画面数据 */
    public final void paint(Graphics g) {

        // Draws only after warm-up and after an update that ran to its end: fills the background,
        // then copies backBuffer centred horizontally and aligned to the screen bottom.
        if (initPhase >= 3 && frameReady) {
            g.setColor(0x32, 0x96, 0xff);
            g.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
            int x = (GameView.screenWidth() - backBuffer.getWidth()) / 2;
            int y = GameView.screenHeight() - backBuffer.getHeight();
            g.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The pause banner is drawn over the frame while canvas.suspended is set.
        if (canvas.suspended) {
            g.setColor(0x000000);
            g.fillRect(0, (GameView.screenHeight() >> 1) - 10, GameView.screenWidth(), 26);
            GameCanvas.drawStyledText(1, g, MenuStrings.pauseTitle, GameView.screenWidth() / 2, (GameView.screenHeight() >> 1), 3);
        }
    }

    /** 游戏迭代 */
    public final void update(int timeMs) {
        // One game tick: skips calls within inputIntervalMs of the last one, spends three ticks on
        // warm-up, runs the race state machine with elapsed measured from startTime, advances
        // distance and scroll, and redraws backBuffer while raceState is 2..6.
        if (gameOver) {
            System.out.println("=====gameOperation==XX====" + raceState);
        }

        frameReady = false;
        if (timeMs - lastInputTime < inputIntervalMs) {
            return;
        }

        lastInputTime = timeMs;

        // Three accepted ticks pass before startTime is taken: phase 0 to 1, 1 to 2, and then 2 to
        // 3, which records it.
        if (initPhase == 0) {
            initPhase = 1;
            return;
        }

        if (initPhase == 1) {
            initPhase = 2;
            return;
        }

        if (initPhase == 2) {
            startTime = timeMs;
            initPhase = 3;
            return;
        }

        int elapsed = timeMs - startTime;
        // Grid set-up places the opponents 0..2800 units ahead. The following ifs are not chained
        // with else, so the same tick goes on to rank the player and start the countdown.
        if (raceState == 1) {
            carType = selectedCar;
            raceState = 0;
            obstacleZ[0] = 2800;
            obstacleZ[1] = 2300;
            obstacleZ[2] = 2250;
            obstacleZ[3] = 1760;
            obstacleZ[4] = 1650;
            obstacleZ[5] = 850;
            obstacleZ[6] = 750;
            obstacleZ[7] = 0;

            roadHorizon = 235;
            // raceTimer starts at 235 + 130 = 365, counts down once per racing tick, and gains
            // roadHorizon at each checkpoint.
            raceTimer = roadHorizon + 130;
            GMIDlet.canvas.inGame = true;
        }
        //当前排位是第几
        if (raceState == 0) {
            // At the start playerZ is 20 and only the car at depth 0 is at or behind it, so the
            // place is 8.
            int rank = 9;
            int playerZ = 20 + (distanceTraveled >> 2);
            int n = obstacleZ.length;
            for (int count = 0; count < n; count++) {
                if (playerZ >= obstacleZ[count]) {
                    rank--;
                }
            }
            rankPosition = rank;
            countdownStage = 0;
            raceState = 2;
            stageStartTime = elapsed;
        }
        // 起步倒计时
        if (raceState == 2) {
            // Lamps light at 500, 1000, 1500, 2000 and 2500 ms; after 3500 ms the race starts with
            // all lamps reset to stage 0.
            if (elapsed - stageStartTime > warnDelay6) {
                countdownStage = 0;
                raceState = 3;
                stageStartTime = elapsed;
            } else if (elapsed - stageStartTime > warnDelay5) {
                countdownStage = 5;
            } else if (elapsed - stageStartTime > warnDelay4) {
                countdownStage = 4;
            } else if (elapsed - stageStartTime > warnDelay3) {
                countdownStage = 3;
            } else if (elapsed - stageStartTime > warnDelay2) {
                countdownStage = 2;
            } else if (elapsed - stageStartTime > warnDelay1) {
                countdownStage = 1;
            }
        } else if (raceState == 3 || raceState == 4 || raceState == 5) {
            if (carType == 0) {
                // Per tick, speed / 5 for carType 0 and speed / 4 otherwise: 7 or 8 at speed 35.
                score += speed / 5;
            } else {
                score += speed / 4;
            }

            if (raceState == 3) {
                // The lights disappear 500 ms after the start.
                if (elapsed - stageStartTime > warnDelay1) {
                    countdownStage = 6;
                }
                if (raceTimer-- < 0) {
                    raceTimer = 0;
                }
                int rank = 9;
                int playerZ = 20 + (distanceTraveled >> 2);
                int n = obstacleZ.length;
                for (int count = 0; count < n; count++) {
                    if (playerZ >= obstacleZ[count]) {
                        rank--;
                    }
                }

                rankPosition = rank;

                // Caps speed at 35, which keeps leanTable[speed] in range.
                if (speed > 35) {
                    speed--;
                }

                boolean acc = keyAccelerateLeft | keyAccelerate | keyAccelerateRight;
                boolean dec = keyBrakeLeft | keyBrake | keyBrakeRight;

                // Accelerating adds 1 per tick below 10, then 1 every fourth tick up to 35;
                // braking takes 1 per tick; with neither, speed drops 1 every eighth tick.
                if (acc) {
                    if (speed < 10) {
                        speed += 1;
                    } else {
                        if (speed < 35) {
                            if (speedTick++ > 2) {
                                speedTick = 0;
                                speed += 1;
                            }
                        }
                    }
                } else if (dec) {
                    if (speed > 0) {
                        speed -= 1;
                    }
                } else {
                    if (decelTick++ > 6) {
                        decelTick = 0;
                        if (speed > 0) {
                            speed -= 1;
                        }
                    }
                }
            }
            //自动慢慢减速
            else if (speed > 0) {
                // States 4 and 5 lose one speed per tick; at zero the race stops in raceState 6.
                speed -= 1;
            }
            //速度减至0
            else {
                stageStartTime = elapsed;
                raceState = 6;
            }

            boolean left = keyAccelerateLeft | keyLeft | keyBrakeLeft;
            boolean right = keyAccelerateRight | keyRight | keyBrakeRight;

            // Steering moves one step per tick toward -6 or 6 and returns to 0 one step per tick
            // when released; left wins if both are held.
            if (left) {
                if (steerAngle > -6) {
                    steerAngle--;
                }
            } else if (right) {
                if (steerAngle < 6) {
                    steerAngle++;
                }
            } else if (steerAngle > 0) {
                steerAngle--;
            } else if (steerAngle < 0) {
                steerAngle++;
            }

            if (elapsed - lastEventTime > resetDelay) {
                eventFlagB = false;
                eventFlagA = false;
            }

            // steerAngle -6..6 maps to leanFrame 0..6; integer division truncates toward zero, so
            // -1, 0 and 1 all give 3.
            leanFrame = steerAngle / 2 + 3;

            // Example: curvature 90 at speed 35 gives a drift of 52, while full right steer gives
            // leanTable[35] * 6 / 4 = 36; lateralPos moves by -16 and skidState becomes 1 because
            // 36 < 52.
            int curvatureForce = curvature * speed / 60;//离心力值
            int steerForce = leanTable[speed] * steerAngle / 4;//转向力
            lateralPos += steerForce - curvatureForce;

            if (curvatureForce < -40 && steerForce > curvatureForce) {
                skidState = 1;
            } else if (curvatureForce > 40 && steerForce < curvatureForce) {
                skidState = 1;
            } else {
                skidState = 0;
            }

            // 冲出路面边界时减速
            int lateralMax = screenWidth << 3;
            // lateralMax is eight times the screen width, e.g. 1920 for 240 px; going past it
            // clamps the position and costs 2 speed while above 5.
            if (lateralPos < -lateralMax) {
                if (speed > 5) {
                    speed -= 2;
                }
                lateralPos = -lateralMax;
            } else if (lateralPos > lateralMax) {
                if (speed > 5) {
                    speed -= 2;
                }
                lateralPos = lateralMax;
            }
            cameraOffsetX = -lateralPos;
        } else if (raceState == 6) {
            // After readyDelay the place bonus (9 - place) * 100 is added, e.g. 800 for first.
            // First place waits finishDelay in raceState 7; any other place finishes at once.
            if (elapsed - stageStartTime > readyDelay) {
                stageStartTime = elapsed;
                Graphics g = backBuffer.getGraphics();
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                score += (9 - rankPosition) * 100;
                if (rankPosition == 1) {
                    submitScore();
                    raceState = 7;
                } else {
                    submitScore();
                    raceState = 8;
                    running = false;
                }
            }
        } else if (raceState == 7) {
            if (elapsed - stageStartTime > finishDelay) {
                raceState = 8;
                running = false;
            }
        }

        // Distance and scroll advance on every tick after warm-up, in every race state.
        distanceTraveled += speed;
        distanceRemainder += speed;
        // The backdrop scroll grows with curvature times speed; the layers divide it by 120, 50
        // and 30, so nearer layers move faster.
        int k = curvature * speed / 25;
        bgScroll += k;
        // The scene is redrawn from countdown through the stop; the result phases keep the last
        // frame.
        if (raceState > 1 && raceState < 7) {
            Graphics g2 = backBuffer.getGraphics();
            try {
                g2.setClip(0, 0, screenWidth, screenHeight);//画布区域

                // The mask keeps the offset within 0..-255, so the sky repeats every 256 px.
                int skyOffset = -(bgScroll / 120 & 0xff);

                g2.setColor(50, 150, 255);
                g2.fillRect(0, 0, GameView.screenWidth(), backBuffer.getHeight());

                if (this.canvas.level == 0) {
                    // Level 0 has only clouds over the plain fill; levels 1 and 2 draw three sky
                    // copies one screen width apart first.
                    drawCloudLayer(g2);
                } else if (this.canvas.level == 1) {
                    g2.drawImage(skyImage, skyOffset, 256 - skyImage.getHeight() - 65 - groundOffset, 20);
                    g2.drawImage(skyImage, skyOffset + GameView.screenWidth(), 256 - skyImage.getHeight() - 65 - groundOffset, 20);
                    g2.drawImage(skyImage, skyOffset + (GameView.screenWidth() << 1), 256 - skyImage.getHeight() - 65 - groundOffset, 20);
                    drawCloudLayer(g2);
                    drawCloudLayer(g2);
                } else if (this.canvas.level == 2) {
                    g2.drawImage(skyImage, skyOffset, 256 - skyImage.getHeight() - 65 - groundOffset, 20);
                    g2.drawImage(skyImage, skyOffset + GameView.screenWidth(), 256 - skyImage.getHeight() - 65 - groundOffset, 20);
                    g2.drawImage(skyImage, skyOffset + (GameView.screenWidth() << 1), 256 - skyImage.getHeight() - 65 - groundOffset, 20);
                    // 夜晚的云
                    skyOffset = -(bgScroll / 120 & 0xff);
                    g2.drawImage(cloudImage, skyOffset + 40, 60, 20);
                    g2.drawImage(cloudImage, skyOffset + cloudImage.getWidth() + 20, 40, 20);

                    skyOffset += 256;
                    g2.drawImage(cloudImage, skyOffset + 40, 60, 20);
                }

                int curbgOffset;
                if (canvas.level == 0) {
                    curbgOffset = -(bgScroll / 50 & 0xff); //high hills
                    // Each layer is tried at offsets 0, 256 and 512 and is only drawn when the
                    // bounds test puts it on screen.
                    if (curbgOffset > -backdropFrames[farCloudIndex].getWidth() && curbgOffset < GameView.screenWidth()) {
                        g2.drawImage(backdropFrames[farCloudIndex], curbgOffset, 139 - groundOffset, 20);
                    }

                    if (curbgOffset + 256 > -backdropFrames[farCloudIndex].getWidth() && curbgOffset + 256 < GameView.screenWidth()) {
                        g2.drawImage(backdropFrames[farCloudIndex], curbgOffset + 256, 139 - groundOffset, 20);
                    }

                    if (curbgOffset + 512 > -backdropFrames[farCloudIndex].getWidth() && curbgOffset + 512 < GameView.screenWidth()) {
                        g2.drawImage(backdropFrames[farCloudIndex], curbgOffset + 512, 139 - groundOffset, 20);
                    }

                    curbgOffset = -(bgScroll / 30 & 0xff); //middle hills
                    if (curbgOffset > -backdropFrames[midCloudIndex].getWidth() && curbgOffset < GameView.screenWidth()) {
                        g2.drawImage(backdropFrames[midCloudIndex], curbgOffset, 163 - groundOffset, 20);
                    }

                    if (curbgOffset + 512 > -backdropFrames[midCloudIndex].getWidth() && curbgOffset + 256 < GameView.screenWidth()) {
                        g2.drawImage(backdropFrames[midCloudIndex], curbgOffset + 256, 163 - groundOffset, 20);
                    }

                    if (curbgOffset + 512 > -backdropFrames[midCloudIndex].getWidth() && curbgOffset + 512 < GameView.screenWidth()) {
                        g2.drawImage(backdropFrames[midCloudIndex], curbgOffset + 512, 163 - groundOffset, 20);
                    }
                } else if (canvas.level == 1) {

                    curbgOffset = -(bgScroll / 50 & 0xff); //high hills
                    if (curbgOffset > -backdropFrames[farCloudIndex].getWidth() && curbgOffset < GameView.screenWidth()) {
                        g2.drawImage(this.backdropFrames[farCloudIndex], curbgOffset, 256 - this.backdropFrames[farCloudIndex].getHeight() - 65 - this.groundOffset, 20);
                    }

                    if (curbgOffset + 512 > -backdropFrames[farCloudIndex].getWidth() && curbgOffset + 256 < GameView.screenWidth()) {
                        g2.drawImage(this.backdropFrames[farCloudIndex], curbgOffset + 256, 256 - this.backdropFrames[farCloudIndex].getHeight() - 65 - this.groundOffset, 20);
                    }

                    if (curbgOffset + 512 > -backdropFrames[farCloudIndex].getWidth() && curbgOffset + 512 < GameView.screenWidth()) {
                        g2.drawImage(this.backdropFrames[farCloudIndex], curbgOffset + 512, 256 - this.backdropFrames[farCloudIndex].getHeight() - 65 - this.groundOffset, 20);
                    }

                    curbgOffset = -(bgScroll / 30 & 0xff); //middle hills
                    if (curbgOffset > -backdropFrames[midCloudIndex].getWidth() && curbgOffset < GameView.screenWidth()) {
                        g2.drawImage(this.backdropFrames[midCloudIndex], curbgOffset, 256 - this.backdropFrames[midCloudIndex].getHeight() - 65 - this.groundOffset, 20);
                    }

                    if (curbgOffset + 512 > -backdropFrames[midCloudIndex].getWidth() && curbgOffset + 256 < GameView.screenWidth()) {
                        g2.drawImage(this.backdropFrames[midCloudIndex], curbgOffset + 256, 256 - this.backdropFrames[midCloudIndex].getHeight() - 65 - this.groundOffset, 20);
                    }

                    if (curbgOffset + 512 > -backdropFrames[midCloudIndex].getWidth() && curbgOffset + 512 < GameView.screenWidth()) {
                        g2.drawImage(this.backdropFrames[midCloudIndex], curbgOffset + 512, 256 - this.backdropFrames[midCloudIndex].getHeight() - 65 - this.groundOffset, 20);
                    }
                } else if (canvas.level == 2) {
                    curbgOffset = -(bgScroll / 50 & 0xff); //high hills
                    if (curbgOffset > -backdropFrames[farCloudIndex].getWidth() && curbgOffset < GameView.screenWidth()) {
                        g2.drawImage(this.backdropFrames[farCloudIndex], curbgOffset, 256 - this.backdropFrames[farCloudIndex].getHeight() - 65 - this.groundOffset, 20);
                    }

                    if (curbgOffset + 512 > -backdropFrames[farCloudIndex].getWidth() && curbgOffset + 256 < GameView.screenWidth()) {
                        g2.drawImage(this.backdropFrames[farCloudIndex], curbgOffset + 256, 256 - this.backdropFrames[farCloudIndex].getHeight() - 65 - this.groundOffset, 20);
                    }

                    if (curbgOffset + 512 > -backdropFrames[farCloudIndex].getWidth() && curbgOffset + 512 < GameView.screenWidth()) {
                        g2.drawImage(this.backdropFrames[farCloudIndex], curbgOffset + 512, 256 - this.backdropFrames[farCloudIndex].getHeight() - 65 - this.groundOffset, 20);
                    }
                }

                // Drawing order matters: ground strip, road rows, cars, then the panel, so each
                // layer covers the ones before it.
                g2.drawImage(roadStrip, 0, 191 - groundOffset, 20);

                drawRoadScene(g2, elapsed);

                drawCars(g2);

                g2.drawImage(panelImage, 0, 0, 20);

                // 排名 / 9
                int indexPos = 5;
                // Right-aligns the place / 9 display five pixels from the right edge.
                int stX = canvas.getWidth() - digitImages[rankPosition].getWidth() - slashImage.getWidth() - digitImages[9].getWidth() - indexPos;

                g2.drawImage(digitImages[rankPosition], stX, 17, 20);
                g2.drawImage(slashImage, stX + digitImages[rankPosition].getWidth(), 17, 20);
                g2.drawImage(digitImages[9], stX + digitImages[rankPosition].getWidth() + slashImage.getWidth(), 17, 20);

                //score
                if (!gameOver) {
                    // scoreText stops following score once gameOver is set.
                    scoreText = score + "";
                }

                drawTimer(g2);
                drawLap(g2, currentLap);

                if ((raceState != 6) && (raceState != 5)) {
                    if (eventFlagA && eventFlagB) {
                        drawLap(g2, currentLap);
                    }
                }

                // The displayed speed is speed * 31 / 35 times ten, capped at 999: speed 35 shows
                // 310 and speed 20 shows 170.
                int currentSpeed = speed * 31 / 35;

                if (!gameOver) {
                    int speedY = GameView.screenHeight() - 18;
                    int speedX = 207;
                    int shownSpeed = 0;
                    if (currentSpeed * 10 < 1000) {
                        shownSpeed = currentSpeed * 10;
                    } else {
                        shownSpeed = 999;
                    }
                    // Hundreds, tens and units are drawn 20 px apart from x 207.
                    int num1 = shownSpeed / 100;
                    int rest = shownSpeed % 100;
                    // The panel hangs from the screen bottom (bottom-left anchor).
                    g2.drawImage(panelBottomImage, 0, GameView.screenHeight(), 36);
                    g2.drawImage(speedDigitImages[num1], speedX, speedY, 20);

                    int num0 = rest / 10;
                    num1 = rest % 10;
                    speedX += 20;
                    g2.drawImage(speedDigitImages[num0], speedX, speedY, 20);

                    speedX += 20;
                    g2.drawImage(speedDigitImages[num1], speedX, speedY, 20);
                }
            } catch (Exception e) {
                System.out.println("=============Exception ==========" + e + "==" + roadStrip);
            }
        }

        frameReady = true;
    }

    /**
     * Resets the race to the grid: distance, speed, keys, counters, score, steering, opponent
     * lateral positions, speeds and frames, laps and the row ring. raceState 1 makes the next race
     * tick place the opponents, and initPhase 0 repeats the three-tick warm-up.
     */
    public final void resume() {

        initPhase = 0;
        skidState = 0;

        distanceTraveled = 0;
        distanceRemainder = 0;
        trackIndex = 0;
        speed = 0;

        carType = 0;

        keyAccelerateLeft = false;
        keyAccelerate = false;
        keyAccelerateRight = false;
        keyLeft = false;
        keyRight = false;
        keyBrakeLeft = false;
        keyBrake = false;
        keyBrakeRight = false;

        stepAnim = 0;
        lastRowIndex = 0;
        animTick = 0;
        segmentIndex = 0;

        skidFrame = 0;

        decelTick = 0;
        score = 0;
        leanFrame = 3;
        steerAngle = 0;

        obstacleX[0] = -700;
        obstacleX[1] = 500;
        obstacleX[2] = 300;
        obstacleX[3] = -200;
        obstacleX[4] = -900;
        obstacleX[5] = -700;
        obstacleX[6] = 500;
        obstacleX[7] = 300;

        obstacleVel[0] = -20;
        obstacleVel[1] = -24;
        obstacleVel[2] = 25;
        obstacleVel[3] = -23;
        obstacleVel[4] = -26;
        obstacleVel[5] = 24;
        obstacleVel[6] = -20;
        obstacleVel[7] = 25;

        obstacleFrame[0] = frameA;
        obstacleFrame[1] = frameC;
        obstacleFrame[2] = frameB;
        obstacleFrame[3] = frameB;
        obstacleFrame[4] = frameC;
        obstacleFrame[5] = frameB;
        obstacleFrame[6] = frameA;
        obstacleFrame[7] = frameB;

        raceState = 1;
        lastInputTime = 0;
        stageStartTime = 0;
        lastEventTime = 0;

        eventFlagB = false;
        eventFlagA = false;

        currentLap = 0;
        lateralPos = 0;
        cameraOffsetX = 0;
        speedTick = 0;

        for (int i = 0; i < rowBuffer.length; i++) {
            rowBuffer[i] = 0;
        }
        // Seeds ring slot 14 with type 5 and offset 500.
        rowBuffer[14 * 4] = 5;
        rowBuffer[14 * 4 + 1] = 500;
        running = true;
        super.resume();
    }

    /**
     * Takes effect at the next grid set-up, which copies it into carType.
     */
    public final void selectCar(int car) {

        selectedCar = car;
    }

    /**
     * Set true by resume and false when raceState moves to 8.
     */
    public final boolean isRunning() {
        return running;
    }

    /**
     * True once the result phase has ended.
     */
    public final boolean isFinished() {
        return raceState == 8;
    }

}
