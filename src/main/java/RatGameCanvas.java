/*
 * Runs a 128x128 side-scrolling jump game and its menus on the Nokia UI FullCanvas. All game and
 * menu state lives in fields, most of them static. A java.util.Timer task advances the simulation
 * every 83 ms and then repaints, and paint picks one drawing routine per screenId. Key events
 * either change state directly or call changeScreen. changeScreen closes a shutter transition and,
 * once it is shut, starts a ResourceLoader. enterScreen loads images and text for the new screen
 * and sets screenId last. Text comes from a resource read once into allTexts, and glyphs are cut
 * from bitmap font sheets using charWidth and glyphIndex. The timer thread, the key-event thread
 * and loader threads all share this state with no locking.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is both the view and the whole game model. Gameplay runs while screenId is 90; the
 * other ids select menu, story, score and message screens. Because most fields are static, a
 * second instance would share game state with the first.
 */
public final class RatGameCanvas extends FullCanvas{

    /**
     * Used for the splash progress calls, the Display switch, the invite form, app properties and
     * shutting the app down.
     */
    public MainMidlet midlet;
    /**
     * Holds the saved records, scores and unlockedLevels; saveScores is called after a lost battle
     * round and when a mission unlocks.
     */
    public GameData gameData;
    /**
     * Holds the one repeating task that drives transitions, the game simulation and repainting.
     */
    public Timer timer;
    /**
     * Can stay null if initSoundManager fails; every use in this class sits inside a try/catch, so
     * sound errors are dropped silently.
     */
    public static SoundManager soundManager;
    /**
     * Loaded once, when the class initializes. The fields soundLabel and emailLabel below index
     * into it, so this must come first in declaration order.
     */
    public static String[] allTexts=loadLines("/allText.txt");
    /**
     * Selected row of the pause menu. As a byte it can go to -1, and handleGameplayKey wraps it to
     * the last row.
     */
    public byte menuIndex;
    /**
     * 0 while playing; 1 once a pause box has fully opened and its rows are drawn. drawMissionList
     * also sets it to 1, and resetGame clears it.
     */
    public byte pauseState;
    /**
     * Index into mainMenuItems on the main menu screen; it wraps at both ends in handleMenuKey.
     */
    public byte cursor;
    /**
     * Selected mission, 0 to 8. Level 0 is the tutorial round, and only levels below
     * unlockedLevels can be started.
     */
    public byte level;
    /**
     * Rebuilt from the current Graphics on every paint and used only for horizontally mirrored
     * image draws.
     */
    public static DirectGraphics directGraphics;
    /**
     * Ticks since the current screen or round began. During play it stays below 10010; setting it
     * to 10010 marks the round as finished, and play stops at 10046.
     */
    public static int frameCounter;
    /**
     * Counts every timer tick even while paused and wraps at 9999. Blink and bob animations read
     * it modulo small numbers, so they keep moving when frameCounter is frozen.
     */
    public static int tickCounter;
    /**
     * Length of the start countdown in ticks. Spawning, the round timer and difficulty steps all
     * wait until frameCounter passes it.
     */
    public static int roundLength;
    /**
     * 0 selects the mission mode with targets and a timer; 1 selects battle, which ends only when
     * progress reaches 100 and then saves the score.
     */
    public static int gameMode;
    /**
     * Drives the loading bar on the gameplay shutter. changeScreen(90) sets it to 0, and resetGame
     * or entering the main menu sets 6, which lets the shutter reopen.
     */
    public static int chargeLevel;
    /**
     * Background scroll position. It climbs one pixel per gameplay tick and loops from 144 back to
     * 0.
     */
    public static int scrollOffset;
    /**
     * Grade of the last jump on a jelly: 21, 35 or 49 for one, two or three lanes collected. The
     * same value is the jump height in pixels above ground 107.
     */
    public static int attackType;
    /**
     * Frame of the chef's chop animation. 0 means idle; it counts up once per tick and resets
     * after 16.
     */
    public static int animPhase;
    /**
     * Charge ticks of the chop warning (jumpPhase 1); the chop starts once it passes targetCount.
     */
    public static int counter;
    /**
     * Counts ticks of the red damage flash; it resets after 19.
     */
    public static int flashTimer;
    /**
     * Ticks the chop warning lasts. It starts at 20 and each level-up lowers it by 1, down to 6.
     * This keeps targetCount/3 nonzero for the modulo in drawGameField.
     */
    public static int targetCount;
    /**
     * Row of the hero sprite sheet, which has rows 27 pixels high.
     */
    public static int heroFrame;
    /**
     * Horizontal centre of the hero. Its rest position is 64.
     */
    public static int heroX;
    /**
     * Bottom edge of the hero. 107 is standing on the ground; smaller values are higher up.
     */
    public static int heroY;
    /**
     * Idle ticks required between spawns. It starts at 3 and each level-up lowers it by 1, down to
     * 0.
     */
    public static int spawnDelay;
    /**
     * Idle ticks since the last spawn, compared against spawnDelay.
     */
    public static int spawnTimer;
    /**
     * Distance the jelly has travelled in from the right edge. It is drawn at x = 128 - obstacleX,
     * so larger values are further left.
     */
    public static int obstacleX;
    /**
     * Distance the first bottle has travelled in from the right edge, measured the same way as
     * obstacleX.
     */
    public static int bottleX;
    /**
     * Travel of the three collectible items that trail the jelly, one per lane (markerX1 is the
     * top lane). The gaps to the jelly depend on speed.
     */
    public static int markerX1;
    public static int markerX2;
    public static int markerX3;
    /**
     * Rise of the score popup text in pixels. 0 hides the popup.
     */
    public static int textTimer;
    /**
     * Pixels per tick that obstacles move. It also sets jumpSpeed, bottleSpacing and several
     * thresholds.
     */
    public static int speed;
    /**
     * Ticks since roundOver was set; at 36 the round leaves gameplay.
     */
    public static int endTimer;
    /**
     * Damage meter. Misses and bad timing add to it, and good jumps can lower it. At 100 or more
     * the hero is caught and the round ends.
     */
    public static int progress;
    /**
     * Right edge of the chef sprite. It follows progress, so a higher meter brings the chef closer
     * to the hero.
     */
    public static int chefX;
    /**
     * Raw score total. Only the first five digits are shown, capped at 99999.
     */
    public static int score;
    /**
     * Number of selectable missions. A won mission raises it by one, and saveScores stores it.
     */
    public static int unlockedLevels;
    /**
     * Vertical jolt applied to the floor tiles and shadow while the chop lands.
     */
    public static int shakeOffset;
    /**
     * Opening size of the pause or briefing box, from 1 to 7. hideNotify sets 8 to show the pause
     * menu with no animation.
     */
    public static int introFrame = 0;
    /**
     * First visible line on scrollable text screens.
     */
    public static int scrollIndex;
    /**
     * Row of the jelly sprite sheet. The hero states set it so that the jelly appears to react to
     * the hero.
     */
    public static int runFrame;
    /**
     * Current obstacle event: -1 none, 0 jelly with three items, 1 chef chop warning, 2 a row of
     * five bottles.
     */
    public static int jumpPhase = -1;
    /**
     * Current run of perfect jelly jumps, capped at 100. Any jump graded below 49 and any stumble
     * reset it.
     */
    public static int comboCount = 0;
    public static int plateHeight;
    /**
     * Width of the jelly image, read when the images load. Jump timing windows and the ride-over
     * arc are measured from it.
     */
    public static int spriteWidth;
    public static int bottleWidth;
    /**
     * Vertical pixels per tick of a jump. resetGame sets it to speed + 4, and level-ups raise it
     * up to 22.
     */
    public static int jumpSpeed = 7;
    /**
     * Bottles cleared in the current bottle run. Each landing scores bottleCount * 2.
     */
    public static int bottleCount;
    /**
     * Horizontal gap between the five bottles. It starts at 60 + (speed - 3) * 7 and grows by 7
     * with each speed step.
     */
    public static int bottleSpacing;
    /**
     * Number of finished obstacle events. Its value modulo 11 picks the next event.
     */
    public static int attackCount;
    /**
     * Current page, 0 to 7, of the eight instruction pages.
     */
    public static int storyPage = 0;
    /**
     * Count of tutorial tips shown so far. From 4 on, the tutorial also punishes misses.
     */
    public static int tutorialStep;
    /**
     * Seconds left in a mission. It is decremented every 12 ticks, which is about one second at 83
     * ms per tick.
     */
    public static int roundLeft;
    /**
     * Perfect-combo progress toward targetHits on odd missions.
     */
    public static int hitCount;
    /**
     * Which popup text to show: 0 perfect or combo, 1 good, 2 miss, 3 any other jump grade. -1
     * shows none.
     */
    public static int popupType;
    /**
     * Combo goal for odd missions from 3 on: 5, 10 or 15. It is 0 on even missions, so the goal is
     * met at once.
     */
    public static int targetHits;
    /**
     * Score goal for missions 2 and above: 200 + (level - 1) * 100. For example, mission 5 needs
     * 600.
     */
    public static int targetScore;
    public static int tileHeight;
    /**
     * Number of text pages loaded. On the story screen it is counted down as the pages are read.
     */
    public static int menuItemCount;
    public static int avatarWidth;
    public static int avatarHeight;
    public static Graphics screenGraphics;
    public static Image smallFont;
    public static Image mediumFont;
    public static Image offscreenImage;
    public static Image plateImage;
    public static Image logoImage;
    public static Image titleImage;
    public static Image chefImage;
    public static Image chefChopImage;
    public static Image chopImage;
    public static Image jellyImage;
    public static Image bottleImage;
    public static Image scoreBoxImage;
    public static Image digitImage;
    public static Image diamondImage;
    public static Image iconsImage;
    public static Image flagImage;
    public static Image topPanelImage;
    public static Image transitionImage;
    public static Image tableImage;
    public static Image windowsImage;
    public static Image lights1Image;
    public static Image lights2Image;
    public static Image shadowImage;
    public static Image tileImage;
    public static Image itemImage;
    public static Image story1Image;
    public static Image story2Image;
    public static Image avatarImage;
    public static Image lrudImage;
    public static Image heroImage;
    /**
     * Set 36 ticks after the round ends. From then on, endTimer counts toward leaving the screen.
     */
    public static boolean roundOver;
    /**
     * True when the round ended through a timer or goal rather than through progress reaching 100.
     */
    public static boolean missionComplete;
    /**
     * True while the hero is in the air from a jump.
     */
    public static boolean attacking;
    /**
     * True during the run-in after a hit or a miss. Once progress reaches 100, it also triggers
     * the loss handling.
     */
    public static boolean stumbling;
    /**
     * Set when a run-in finishes. If a bottle run is still in progress, it makes the next tick end
     * that run.
     */
    public static boolean bottlesCleared;
    /**
     * True while an obstacle event runs. Spawning stops until it clears.
     */
    public static boolean attackActive;
    /**
     * True once the run-in has reached x 96 and the hero is sliding back.
     */
    public static boolean heroRaised;
    /**
     * True in the falling half of a jump.
     */
    public static boolean heroDown;
    /**
     * Asks paint to redraw the score strip outside the countdown. drawHud clears it.
     */
    public static boolean redrawScore;
    /**
     * Asks paint to redraw the bottom meter bar. drawTimeBar clears it.
     */
    public static boolean redrawHud;
    public static boolean cheatActive;
    public static boolean hasEmail;
    /**
     * Set by a jump taken too early on a jelly. It holds spawning and the run animation until the
     * jelly leaves the screen.
     */
    public static boolean hopActive;
    public static boolean hasExtraEmail;
    /**
     * Raised every 200 ticks of play and consumed at the next idle tick to make the game harder.
     */
    public static boolean levelUp;
    /**
     * Set when the hero touches a bottle. It stops further bottle checks and rewards for that run.
     */
    public static boolean bottleHit;
    /**
     * True while a tutorial tip box is shown. It freezes the game tick until any key dismisses it.
     */
    public static boolean tutorialActive;
    /**
     * True while the scripted tutorial round runs.
     */
    public static boolean tutorialRound;
    /**
     * True while the mission briefing box is open on the mission list.
     */
    public static boolean scrolling;
    /**
     * True when the finished round counts as a win. The mission list uses it to unlock the next
     * mission.
     */
    public static boolean missionSucceeded;
    /**
     * True from resetGame until the first bottle run is cleaned up. The flashing jump hint is
     * drawn only while it is set.
     */
    public static boolean attackReady;
    /**
     * Turns on the red damage flash and a redraw of the meter. The timer clears it only when
     * progress is below 80 or after the round ends.
     */
    public static boolean damaged;
    /**
     * Lets the next playMusic(0) start track 0. playMusic(0) clears the flag, so repeated calls do
     * not restart the track.
     */
    public static boolean musicPending;
    /**
     * Digits currently shown, ones first. Each slot takes the value from scoreDigits once its roll
     * finishes.
     */
    public byte[] shownDigits;
    /**
     * Digits of the capped score, ones first, written by addScore.
     */
    public byte[] scoreDigits;
    /**
     * Roll progress per digit, 0 to 9, used by drawHud to slide the old digit out and the new one
     * in.
     */
    public byte[] digitSteps;
    /**
     * Height row of each lane's item (index 0 is the lowest lane). Only index 2 changes at spawn,
     * to 2, 3 or 4.
     */
    public static int[] laneHeights;
    /**
     * Points per lane, always 2 + 2 * laneHeights[i]. For example, heights {0,1,2} give {2,4,6}.
     */
    public static int[] lanePoints;
    /**
     * Lines of the page loaded by loadPageText for the current text screen.
     */
    public String[] pageLines;
    public String[] mainMenuItems;
    public String[] pauseMenuItems;
    /**
     * Up to four segments of the current story page, cut by splitPageLine.
     */
    public String[] wrappedLines;
    /**
     * True while a pause box is opening, open or closing; it stops the game tick.
     */
    public boolean paused;
    /**
     * Direction of the box animation: true opens the box toward introFrame 7, false closes it
     * toward 1.
     */
    public boolean exiting;
    /**
     * false while a transition or box animation runs, and keyPressed ignores keys then. It is set
     * back to true when the shutter reaches step 36 or an animation finishes.
     */
    public boolean inputEnabled = true;
    /**
     * Allows one jump input per obstacle. It is set when an obstacle spawns and cleared by the
     * jump, a hit or a miss.
     */
    public boolean canAttack;
    /**
     * Read from the app property "email". If present, the pause menu gets an extra row.
     */
    public static String userEmail;
    /**
     * Initialized after allTexts because class fields initialize in declaration order; toggleSound
     * swaps it between allTexts[0] and allTexts[1].
     */
    public static String soundLabel=allTexts[0];
    public static String emailLabel=allTexts[2];
    /**
     * Two r|g|b| triples, a start colour and an end colour, as parsed by fillGradientRect.
     */
    public static String borderPalette = "134|140|40|223|226|158|";
    /**
     * Scratch field that charWidth overwrites on every call.
     */
    public static String fontMap="";
    /**
     * Screen currently drawn and handled by input. enterScreen sets it last, and changeScreen sets
     * it directly only for its shortcut screens.
     */
    public int screenId;
    public Random random=new Random();
    /**
     * Shutter position, 0 to 36. 18 is fully closed, and 36 means no transition is running.
     */
    public int transitionStep=36;
    /**
     * Loading bar length in 8-pixel steps, 0 to 5, on the gameplay shutter.
     */
    public int transitionCounter=0;
    /**
     * 1 for the shutter into gameplay, which waits at step 18 for loading; 0 for all other
     * shutters.
     */
    public int transitionType;
    /**
     * Screen that the ResourceLoader gets when the shutter reaches step 18.
     */
    public int pendingScreen=0;
    public ScoreClient scoreClient;
    /**
     * Rows of saved records from gameData; the score screen restores them after a failed request.
     */
    public String[][] textRows;
    /**
     * True when the last score request failed. The score and invite screens then show the reply
     * and the email in place of normal content.
     */
    public boolean requestFailed=false;
    public String replyMessage="";
    /**
     * true makes the timer advance transitionStep by one per tick. It is cleared at step 18 and
     * set again when loading is done.
     */
    public boolean fadeIn;
    /**
     * Symbol glyphs in sheet order. A symbol's glyph index is its position here plus 35.
     */
    public String charSet = "0:-()./&'@!,?*#";

    public RatGameCanvas(MainMidlet mid){
        midlet=mid;
        // The 128x128 offscreen image is created only while screenGraphics is still null. Later
        // instances reuse it, and paint replaces screenGraphics with the Graphics it is given.
        if (screenGraphics==null){
            offscreenImage=Image.createImage(128, 128);
            screenGraphics=offscreenImage.getGraphics();
        }
        // Moves the splash progress bar forward as each startup stage completes.
        mid.splash.advanceProgress();
        if (timer ==null){
            timer=new Timer();
            // Fixed-rate tick at 83 ms, about 12 per second, starting at once. Every branch ends
            // in a repaint.
            timer.schedule(new TimerTask(){
                private final RatGameCanvas canvas;
                {
                    this.canvas = RatGameCanvas.this;
                }
                public final void run(){
                    // Blink timing uses small moduli of this counter, so the wrap only causes a
                    // one-tick jump in those animations.
                    if(++tickCounter >= 9999) tickCounter=0;
                    // A shutter transition is running. The closing half counts steps 0 to 18; the
                    // opening half counts steps 19 to 36.
                    if (canvas.transitionStep < 36){
                        if (canvas.fadeIn){
                            // The closing half advances one step per tick, so the shutter is shut
                            // after 18 ticks, about 1.5 s.
                            canvas.transitionStep++;
                            if (canvas.transitionStep==18){
                                canvas.fadeIn=false;
                                // Loading starts only when the shutter is shut. paint draws screen
                                // content only above step 18, so enterScreen's changes stay
                                // hidden. The step then holds at 18 until enterScreen sets fadeIn
                                // again.
                                new ResourceLoader(canvas, canvas.pendingScreen).start();
                            }
                        }else if (canvas.transitionType==1){
                            // Transition type 1 (entering gameplay) holds the shutter closed at
                            // step 18. The charge bar grows to 5 while chargeLevel is 0, and
                            // shrinks back once chargeLevel reaches 6, which reopens the shutter
                            // even if the bar had not grown yet.
                            if ((chargeLevel==0)&&(canvas.transitionCounter < 5)){
                                canvas.transitionCounter++;
                            }else if (chargeLevel==6){
                                canvas.transitionCounter--;
                                if (canvas.transitionCounter<=0){
                                    canvas.fadeIn=true;
                                    canvas.transitionCounter=0;
                                }
                            }
                        }
                        // At 36 the transition is idle again, and the input blocked by
                        // changeScreen is re-enabled.
                        if(canvas.transitionStep >= 36){
                            canvas.transitionStep=36;
                            canvas.inputEnabled=true;
                        }
                    }
                    // The game tick is skipped while a tip is shown, while paused, and on screen
                    // 30. Repainting below still runs.
                    if (!tutorialActive && !canvas.paused && (canvas.screenId !=30)){
                        // Jumping back to roundLength + 1 keeps a long round past the countdown
                        // and below the 10010 end marker.
                        if(++frameCounter == 9999) frameCounter= roundLength+1;
                        // A garbage collection runs every 100 ticks, about every 8 s.
                        if (frameCounter%100==0) System.gc();
                        if (canvas.screenId==90){
                            if(!roundOver) {
                                // The red flash restarts every 19 ticks. From progress 80 on it
                                // keeps going, because damaged is cleared only below 80 or after
                                // the round ends.
                                if (damaged){
                                    if (flashTimer > 18){
                                        if ((progress < 80) || (frameCounter > 10010)){
                                            damaged=false;
                                            redrawHud = true;
                                        }
                                        flashTimer=0;
                                    }else{
                                        flashTimer ++;
                                    }
                                }
                                // Once the countdown is over, roundLeft drops by one every 12
                                // ticks. Mission 1's 60 seconds therefore take 60 * 12 = 720
                                // ticks.
                                if ((roundLeft > 0) && (frameCounter>=roundLength) && (frameCounter%12==0) && !missionComplete){
                                    roundLeft--;
                                    // When time runs out in a mission, the round ends with
                                    // missionComplete. Only mission 1 counts as won; later
                                    // missions must reach their goals through addScore first.
                                    // Battle mode ignores roundLeft.
                                    if ((gameMode==0) && (roundLeft == 0)){
                                        frameCounter=10010;
                                        missionComplete=true;
                                        if (canvas.level==1){
                                            missionSucceeded=true;
                                        }
                                    }
                                    redrawScore = true;
                                }
                                for (int i=0;i<5;i++){
                                    // A digit whose target has changed rolls for up to 9 ticks. On
                                    // the tick after that, its shown value is replaced by the
                                    // target and the roll step is reset.
                                    if ((canvas.scoreDigits[i]!=canvas.shownDigits[i])&& (canvas.digitSteps[i]<9)){
                                        canvas.digitSteps[i]++;
                                        redrawScore = true;
                                    }else if(canvas.digitSteps[i]>0){
                                        canvas.digitSteps[i]=0;
                                        canvas.shownDigits[i] = canvas.scoreDigits[i];
                                        redrawScore = true;
                                    }
                                }
                                if (tutorialRound){
                                    // Tutorial round script. It shows tip pages at fixed
                                    // ticks and ends as a success at tick 380.
                                    if (frameCounter==380){
                                        frameCounter=10010;
                                        missionComplete=true;
                                        tutorialRound=false;
                                        missionSucceeded=true;
                                    }else if((frameCounter == 48) || (frameCounter == 100) || (frameCounter == 140) || (frameCounter == 300)){
                                        tutorialStep ++;
                                        tutorialActive=true;
                                    }
                                }
                                // The chop animation runs while animPhase is positive. After the
                                // round ends it only serves the final chop and its music.
                                if ((animPhase > 0) && (!missionComplete)){
                                    animPhase ++;
                                    if (frameCounter >= 10010){
                                        // At frame 8 of the closing chop, music track 5 starts
                                        // once.
                                        if (animPhase==8){
                                            playMusic(5);
                                        }
                                    }else {
                                        // The chop lands at frame 3. If the hero is not mid-jump,
                                        // it deals 20 damage and starts a run-in. With cheatActive
                                        // or in the tutorial, the hero jumps at full height
                                        // instead.
                                        if ((animPhase==3) && (!attacking)){
                                            if (!cheatActive && !tutorialRound){
                                                progress+=20;
                                                damaged=true;
                                                redrawHud = true;
                                                stumbling=true;
                                                textTimer = 2;
                                                popupType = 2;
                                            }else{
                                                attackType=49;
                                                attacking = true;
                                            }
                                            canvas.canAttack = false;
                                        }
                                        // From frame 3 on, the floor shakes by 3 pixels on every
                                        // other tick.
                                        if ((animPhase >= 3) && (frameCounter%2==0)){
                                            shakeOffset = 3;
                                        }else{
                                            shakeOffset = 0;
                                        }
                                        // After 16 frames the chop is over, and the event state is
                                        // reset so spawning can resume.
                                        if (animPhase > 16){
                                            counter=0;
                                            animPhase=0;
                                            redrawHud = true;
                                            attackActive=false;
                                            shakeOffset=0;
                                            jumpPhase=-1;
                                        }
                                    }
                                }else if (attackActive){
                                    if (jumpPhase == 0){
                                        obstacleX += speed;
                                        // the jelly passed without a jump
                                        if ((obstacleX > 64-spriteWidth/4) && canvas.canAttack && !attacking && (frameCounter < 10010)){
                                            // In the tutorial, misses before the fourth tip turn
                                            // into an automatic perfect-height jump, not damage.
                                            if (!cheatActive && (!tutorialRound || (tutorialStep >= 4))){
                                                if (canvas.canAttack){
                                                    progress+=20;
                                                    damaged=true;
                                                    redrawHud = true;
                                                }
                                                attackType=0;
                                                stumbling=true;
                                                textTimer = 2;
                                                popupType = 2;
                                            }else{
                                                attackType=49;
                                                attacking = true;
                                            }
                                            canvas.canAttack = false;
                                        }
                                        // The jelly is removed once it has passed the left edge.
                                        // The limit shrinks as speed grows: speed 3 gives 150 and
                                        // speed 8 gives 130.
                                        if (obstacleX > 128+(14-(speed-5)*4)){
                                            attackActive=false;
                                            hopActive=false;
                                            jumpPhase = -1;
                                            obstacleX = -spriteWidth;
                                        }
                                        // The items trail the jelly, and their gaps widen with
                                        // speed. At speed 5 they sit 14, 7 and 0 pixels behind it;
                                        // at speed 8 they sit 26, 16 and 6 behind.
                                        markerX1 = obstacleX-14-((speed-5)*4);
                                        markerX2 = obstacleX-(7)-((speed-5)*3);
                                        markerX3 = obstacleX-((speed-5)*2);
                                    }else if (jumpPhase == 1){
                                        // The warning counts up to targetCount + 1 and then starts
                                        // the chop. A jump taken earlier also starts it, through
                                        // handleGameplayKey.
                                        if (counter > targetCount){
                                            animPhase=1;
                                        }else{
                                            counter++;
                                        }
                                    }else if (jumpPhase == 2){
                                        bottleX += speed;
                                        // Five bottles, bottleSpacing apart, are still on screen.
                                        // Each is checked for overlap with an 18-pixel hero box
                                        // centred on heroX.
                                        if ((bottleX <= (128+(5*bottleSpacing))) && (!bottlesCleared)){
                                            if (!bottleHit && !attacking){
                                                for (int i=0;i<5;i++){
                                                    // Bottle i spans 128 - bottleX + i * bottleSpacing
                                                    // plus bottleWidth, and the hero box spans heroX - 9
                                                    // to heroX + 9. For example, with heroX 64 the box
                                                    // covers 55 to 73.
                                                    if (((128-bottleX+(i*bottleSpacing))<(heroX-9+18)) && ((heroX-9)
                                                            < (128-bottleX+(i*bottleSpacing)+bottleWidth))){
                                                        // A bottle touched during normal play ends rewards
                                                        // for this run and starts a run-in. After the round
                                                        // has ended, touches are ignored. With cheatActive
                                                        // or in the tutorial, the touch triggers a jump of
                                                        // height 35 instead.
                                                        if (!cheatActive && !tutorialRound){
                                                            if (frameCounter < 10010){
                                                                bottleCount=0;
                                                                bottleHit = true;
                                                                stumbling = true;
                                                                canvas.canAttack = false;
                                                                break;
                                                            }
                                                        }else{
                                                            attacking = true;
                                                            attackType=35;
                                                            canvas.canAttack = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }else{
                                            // The run is cleaned up once the last bottle is past
                                            // 128 + 5 * bottleSpacing, or once a finished run-in
                                            // has set bottlesCleared.
                                            bottleCount=0;
                                            bottleHit=false;
                                            attackActive=false;
                                            hopActive=false;
                                            bottlesCleared = false;
                                            jumpPhase = -1;
                                            bottleX = -bottleWidth;
                                            // Clearing attackReady here hides the flashing jump
                                            // hint for the rest of the round.
                                            attackReady = false;
                                        }
                                    }
                                }else if ((!attacking) && (!stumbling) && (!hopActive)){
                                    if (levelUp){
                                        // Caps: speed stops at 17, jumpSpeed at 22, spawnDelay at
                                        // 0 and targetCount at 6.
                                        if (speed<=16){
                                            speed++;
                                            bottleSpacing+=7;
                                        }
                                        if (jumpSpeed <= 21){
                                            jumpSpeed ++;
                                        }
                                        if (spawnDelay > 0){
                                            spawnDelay--;
                                        }
                                        if (targetCount > 6){
                                            targetCount --;
                                        }
                                        levelUp = false;
                                    }
                                    // A new event starts after spawnDelay idle ticks, but only
                                    // until frameCounter passes 9999.
                                    if ((spawnTimer>spawnDelay) && (frameCounter <= 9999)){
                                        if (frameCounter>roundLength){
                                            attackActive=true;
                                            canvas.canAttack = true;
                                            // Events follow an 11-step cycle. With attackCount 0
                                            // to 10, steps 0 to 3 and 5 to 9 are jellies, step 4
                                            // is a chop and step 10 is a bottle run.
                                            if (attackCount%11 == 10){
                                                jumpPhase = 2;
                                            }else if (attackCount%11 == 4){
                                                jumpPhase = 1;
                                            }else{
                                                if (attackCount%11 == 7){
                                                    // On the eighth step of the cycle, the top item sits
                                                    // at height 3 or 4 (worth 8 or 10 points), because
                                                    // the absolute value of nextInt() % 2 is 0 or 1.
                                                    laneHeights[2] = 3+Math.abs(canvas.random.nextInt()%2);
                                                }else{
                                                    laneHeights[2] = 2;
                                                }
                                                for (int i=0;i<3;i++){
                                                    lanePoints[i] = 2+(laneHeights[i]*2);
                                                }
                                                jumpPhase = 0;
                                            }
                                        }else if(tutorialRound && (frameCounter > 24)){
                                            attackActive = true;
                                            canvas.canAttack = true;
                                            if (tutorialStep >= 4){
                                                jumpPhase = -1;
                                            }else{
                                                jumpPhase = tutorialStep%3;
                                            }
                                        }
                                        spawnTimer=0;
                                    }else{
                                        spawnTimer++;
                                    }
                                }
                                // Every 200 ticks after the countdown (about 16.6 s), the next
                                // idle tick makes the game harder.
                                if ((frameCounter>roundLength) && (frameCounter%200 == 0)){
                                    levelUp=true;
                                }
                                if (stumbling){
                                    // A full damage meter ends the round as a loss. frameCounter
                                    // 10010 stops play without missionComplete, so paint shows the
                                    // loss text. In battle mode the score is saved first.
                                    if ((progress>=100)&&(!missionComplete)){
                                        if (gameMode==1){
                                            canvas.gameData.pendingScore=score;
                                            canvas.gameData.saveScores(score, unlockedLevels, canvas.textRows);
                                        }
                                        frameCounter=10010;
                                        stumbling=false;
                                        animPhase=1;
                                    }
                                    // Run-in: the hero advances 4 pixels per tick to x 96, then
                                    // slides back by speed to x 64, which ends the sequence and
                                    // counts one attack.
                                    if (!heroRaised){
                                        // During the run-in, the hero bobs between y 104 and 107
                                        // every two ticks.
                                        if (frameCounter%4 < 2){
                                            heroY = 107;
                                        }else{
                                            heroY = 104;
                                        }
                                        heroX += 4;
                                        // The run-in advances 4 pixels per tick. From x 0 it takes
                                        // 24 ticks to reach 96.
                                        if (heroX <= 74){
                                            heroFrame=7;
                                        }else{
                                            heroFrame=6;
                                        }
                                        if (heroX >= 96){
                                            heroRaised = true;
                                        }
                                    }else if (heroRaised){
                                        heroFrame=8;
                                        heroX-=speed;
                                        heroY = 107;
                                        if (heroX <= 64){
                                            heroX = 64;
                                            heroRaised = false;
                                            stumbling=false;
                                            // 9999 is 909 * 11, so wrapping to 0 keeps the 11-step
                                            // event cycle in order.
                                            if (++attackCount >= 9999){
                                                attackCount=0;
                                            }
                                            spawnTimer=0;
                                            // Setting bottlesCleared makes the next tick close an
                                            // unfinished bottle run.
                                            bottlesCleared = true;
                                            comboCount=0;
                                        }
                                    }
                                    // runFrame alternates 1 and 2, switching the jelly between two
                                    // sprite rows.
                                    runFrame = 1+(frameCounter%2);
                                    //Attacking
                                }else if (attacking){
                                    // On bottle runs the hero jumps in place. For other jumps the
                                    // hero drifts right one pixel per tick.
                                    if (jumpPhase != 2){
                                        heroX ++;
                                    }
                                    // While the hero is airborne, the chef backs off one pixel
                                    // every other tick, down to x 25.
                                    if ((frameCounter%2==0) && (chefX>25)){
                                        chefX --;
                                    }
                                    if (!heroDown){
                                        heroY -= jumpSpeed;
                                        // The peak is 107 - attackType, or 35 above ground over
                                        // bottles. For example, a perfect jump with jumpSpeed 7
                                        // climbs 100, 93 ... 58 in 7 ticks. It then falls for 8
                                        // ticks until y passes 107.
                                        if (heroY <= (107-(jumpPhase==2?35:attackType))){
                                            heroDown = true ;
                                        }
                                        heroFrame=4;
                                    }else if(heroDown){
                                        heroY += jumpSpeed;
                                        if (heroY > 107){
                                            if (++attackCount >= 9999){
                                                attackCount=0;
                                            }
                                            heroY = 107;
                                            heroDown = false;
                                            attacking = false;
                                            spawnTimer=0;
                                            // A clean bottle landing lowers the meter by 4 and
                                            // scores 2, 4, 6 ... points for the 1st, 2nd, 3rd
                                            // bottle. It also re-arms canAttack for the next
                                            // bottle. Rewards continue while bottleCount is at
                                            // most 5.
                                            if ((jumpPhase == 2) && (bottleCount<=5) && !bottleHit){
                                                canvas.canAttack = true;
                                                bottleCount++;
                                                reduceProgress(4);
                                                canvas.addScore(bottleCount*2);
                                            }
                                        }
                                        heroFrame=5;
                                    }
                                    // Outside a hop, the jelly sprite toggles between rows 2 and 3
                                    // every other tick while the hero is in the air.
                                    if (!hopActive && (frameCounter%2==0)){
                                        if (runFrame==2){
                                            runFrame = 3;
                                        }else{
                                            runFrame = 2;
                                        }
                                    }
                                }else{
                                    runFrame=0;
                                    if (frameCounter<10010){
                                        // The hero drifts back toward x 64 in steps of 3. Within
                                        // 61 to 67 it snaps to 64 so it never jitters around the
                                        // rest spot.
                                        if (heroX > 67){
                                            heroX -= 3;
                                        }else if (heroX < 61){
                                            heroX += 3;
                                        }else{
                                            heroX = 64;
                                        }
                                    }
                                    // The jelly is under the hero. The hero rides up and then down
                                    // over the sprite in a tent shape, peaking at spriteWidth/3*2
                                    // pixels.
                                    if ((obstacleX>=(64-spriteWidth)) && (obstacleX <= 64) &&
                                            (!attacking) && (!stumbling)){
                                        if (obstacleX<=64-(spriteWidth/2)){
                                            // With d = obstacleX - (64 - spriteWidth), the hero
                                            // rises (d / 3) * 2 pixels and then descends
                                            // symmetrically. For example, with spriteWidth 30 and
                                            // obstacleX 49: d = 15, so heroY = 107 - 10 = 97.
                                            heroY = 107-(((obstacleX)-(64-spriteWidth))/3)*2;
                                        }else{
                                            heroY = 107-(((spriteWidth-((obstacleX)-(64-spriteWidth)))/3)*2);
                                        }
                                    }else if (heroY > 110){
                                        heroY -= 3;
                                    }else if (heroY < 104){
                                        heroY += 3;
                                    }else{
                                        heroY = 107;
                                    }
                                    // The run cycle uses sheet rows 0 to 3.
                                    heroFrame=frameCounter%4;
                                }
                                // After the round ends, the hero runs off the right edge at 4
                                // pixels per tick and stops at x 148.
                                if((frameCounter>10010) && (heroX<148)){
                                    heroX +=4;
                                }
                                // The popup starts at 2 and rises 2 pixels per tick. After it
                                // passes 24 it is cleared, about 12 ticks after appearing.
                                if ((textTimer > 0) && (textTimer < 25)){
                                    textTimer += 2;
                                }else{
                                    textTimer=0;
                                    popupType=-1;
                                }
                                // Every other idle tick the chef steps one pixel toward 30 +
                                // (progress / 14) * 4. During the countdown it walks in to x 54
                                // instead. For example, progress 70 gives x 50.
                                if ((frameCounter%2==0) && (!attacking) && (!stumbling)){
                                    if ((frameCounter<roundLength) && (chefX<54)){
                                        chefX ++;
                                    }else if (chefX>(30+(progress/14)*4)){
                                        chefX --;
                                    }else if (chefX<(30+(progress/14)*4)){
                                        chefX ++;
                                    }
                                }
                                // Final music starts 36 ticks after the round ends: track 2 after
                                // a completed mission, track 3 otherwise.
                                if (frameCounter >= 10046){
                                    if (missionComplete){
                                        playMusic(2);
                                    }else{
                                        playMusic(3);
                                    }
                                    roundOver=true;
                                    endTimer=0;
                                }
                            }else{
                                //Exits end of level
                                if (endTimer < 36){
                                    endTimer ++;
                                }else{
                                    canvas.inputEnabled=true;
                                    // After the round: missions return to the mission list, except
                                    // that winning mission 8 opens the story screen. Battle rounds
                                    // go to the score screen.
                                    if (gameMode==0){
                                        if (missionSucceeded && (canvas.level==8)){
                                            canvas.changeScreen(60);
                                        }else{
                                            canvas.changeScreen(72);
                                        }
                                    }else{
                                        canvas.changeScreen(50);
                                    }
                                    // musicPending lets the next screen's playMusic(0) restart
                                    // track 0.
                                    musicPending = true;
                                    endTimer=0;
                                }
                            }
                            // The background scrolls one pixel per tick and loops every 145 ticks.
                            if (scrollOffset < 144) {
                                scrollOffset++;
                            }else{
                                scrollOffset=0;
                            }
                        }else if((canvas.screenId ==20) && (frameCounter>40)){
                            stopAllSounds();
                            canvas.midlet.destroyApp(false);
                            canvas.midlet.notifyDestroyed();
                        }
                    }
                    // Repainting runs on every tick, so blinking text, transitions and pause boxes
                    // animate even while the game tick is skipped.
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }, 0L, 83L);
        }
        scoreClient = new ScoreClient(mid);
    }

    public final void paint(Graphics g){
        // Drawing targets the Graphics passed to paint, and the shared screenGraphics is pointed
        // at it for all drawing helpers.
        screenGraphics=g;
        directGraphics = null;
        if(screenGraphics != null)
            directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        screenGraphics.setClip(0,0,128,128);
        // Screen content is drawn only past the shutter's closed midpoint. At step 18 or below,
        // only the shutter and border are painted.
        if(this.transitionStep > 18){
            // Gameplay, the title screen and screen 31 provide their own backgrounds.
            if (screenId != 90 && screenId != 31 && screenId != 11) this.drawMenuBackground();
            if (screenId == 90){
                this.drawGameField();
                // The score strip and meter bar are repainted only during the countdown or when a
                // flag asks for them.
                if ((frameCounter < roundLength) || redrawScore) {this.drawHud();}
                if ((frameCounter < roundLength) || redrawHud || damaged) {this.drawTimeBar();}
            }else if ((screenId == 11) || (screenId == 12)) {
                this.drawTitleAndMenu();
            }else if (frameCounter > 17){
                if (screenId == 72){
                    this.drawMissionList();
                }else if (screenId == 41){
                    this.drawInstructions();
                } else if(screenId == 60){
                    this.drawStoryPages();
                } else if (screenId == 42){
                    this.drawAbout();
                } else if (screenId == 50) {
                    this.drawScoreScreen();
                }else if (screenId == 20) {
                    this.drawGoodbye();
                } else if (screenId == 70){
                    this.drawInviteResult();
                }else if (screenId == 32){
                    this.drawSending();
                }
            }
        }
        // The shutter is drawn on top of any content while a transition runs.
        if (this.transitionStep < 36){
            screenGraphics.setClip(0, 0, 128, 128);
            drawTransition(screenGraphics, this.transitionType);
        }
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(0x000000);
        // A one-pixel black frame is drawn around the screen on every paint.
        screenGraphics.drawRect(0,0,127,127);
    }

    public final void showNotify(){
        this.repaint();
        // When the canvas is shown outside gameplay, menu music restarts.
        if(screenId != 90){
            musicPending = true;
            playMusic(0);
        }
    }

    public final void hideNotify(){
        stopAllSounds();
        // When the canvas is hidden during live play, the pause menu opens at full size. Setting
        // introFrame 8 skips the opening animation, and pauseState 1 shows the rows right away.
        if ((screenId == 90) && (frameCounter < 10010)){
            paused = true;
            exiting = true;
            pauseState = 1;
            introFrame = 8;
            redrawHud = true;
        }
        this.repaint();
    }

    public final void keyPressed(final int keyCode){
        if(this.inputEnabled) {
            // Gameplay keys are taken only before the round ends. After frameCounter reaches
            // 10010, keys on screen 90 are ignored.
            if((screenId == 90) && (frameCounter < 10010)){
                handleGameplayKey(keyCode);
            }else if((screenId == 11) || (screenId == 12)){
                handleMenuKey(keyCode);
            }else if (screenId == 50){
                // On the score screen, any key first dismisses a failed request's message and
                // restores the saved record rows.
                if (requestFailed){
                    requestFailed=false;
                    textRows=this.gameData.records;
                }else if(isLeftSoftKey(keyCode)){
                    this.changeScreen(12);
                }else if(isRightSoftKey(keyCode)){
                    // Screen 43 has no drawing of its own; changeScreen shows screen 32 while it
                    // loads.
                    this.changeScreen(43);
                }
            }else if ((screenId == 42) || (screenId == 41) || (screenId == 60) || (screenId == 72)){
                handleBrowseKey(keyCode);
            } else if (screenId == 70){
                // Any key leaves the invite result screen for the main menu.
                this.changeScreen(12);
            }
        }
    }

    public final void keyRepeated(final int keyCode){
        // A held up or down key keeps scrolling on the text screens.
        if((screenId == 42) || (screenId == 41) || (screenId == 60)){
            handleScrollKey(keyCode);
        }
    }

    public final void keyReleased(final int keyCode){
        if (screenId == 90){
            handleKeyRelease(keyCode);
        }
    }

    private static String[] loadLines(String pathName){
        // pathName.getClass() is String.class, so the leading '/' makes the lookup absolute on the
        // classpath.
        InputStream inputStr =pathName.getClass().getResourceAsStream(pathName);
        // One slot more than the number of newlines. For example, "ab\ncd" has one newline and
        // gives 2 lines; a trailing newline leaves the last slot null.
        int numOfLines=1;
        int symbol;
        StringBuffer buffer = new StringBuffer();
        try{
            // If the resource cannot be opened, the buffer stays empty and a one-slot array
            // holding null is returned.
            if(inputStr != null){
                while((symbol=inputStr.read()) != -1){
                    if (symbol != 13){
                        buffer.append((char)symbol);
                    }
                    if (symbol == '\n'){
                        numOfLines++;
                    }
                }
                inputStr.close();
            }
        }catch (IOException e){
            System.out.println("Error "+e);
        }
        final String[] instructions = new String[numOfLines];
        final int numOfChars = buffer.length();
        int j = 0;
        int iterator = 0;
        StringBuffer tempBuffer = new StringBuffer();
        // splits lines by '\n' and decodes \\uXXXX escapes
        while(iterator < numOfChars){
            if(buffer.charAt(iterator) == '\n'){
                instructions[j++] = tempBuffer.toString();
                tempBuffer = new StringBuffer();
            }else if( iterator == numOfChars -1 ){
                tempBuffer.append(buffer.charAt(iterator));
                instructions[j++] = tempBuffer.toString();
                tempBuffer = new StringBuffer();
            }else if((buffer.charAt(iterator) == '\\') &&
                    (buffer.charAt(iterator + 1) == 'u')){
                StringBuffer charCodeStr = new StringBuffer();
                charCodeStr.append(new char[]{ buffer.charAt(iterator + 2),
                        buffer.charAt(iterator + 3), buffer.charAt(iterator + 4),
                        buffer.charAt(iterator + 5)
                });
                final char ch = (char)Integer.parseInt(charCodeStr.toString(),16);
                iterator += 5;
                tempBuffer.append(ch);
            }else {
                tempBuffer.append(buffer.charAt(iterator));
            }
            iterator ++;
        }
        return instructions;
    }

    /**
     * Sets up a fresh round from gameMode and level. It resets every per-round flag, counter and
     * position, then starts gameplay music. enterScreen(90) calls it, before screenId switches to
     * 90.
     */
    private void resetGame(){
        missionSucceeded=false;
        scrolling = false;
        stopAllSounds();
        cheatActive = false;
        if (gameMode==0){
            //Mass Assault
            roundLength = 50;
            if (level <= 1){
                speed=3;
                if (level == 0){
                    roundLength = 1000;
                }else{
                    roundLeft = 60;
                }
            }else{
                // From mission 2 on, speed is 2 + level / 2: mission 2 runs at speed 3 and mission
                // 8 at speed 6. These missions get 99 seconds.
                speed = (2+(level/2));
                roundLeft = 99;
            }
            if (level >= 2){
                // Odd missions need combos: (level / 2) * 5 gives 5, 10 and 15 for missions 3, 5
                // and 7. Even missions need only the score.
                if (level % 2 == 1){
                    targetHits = (level/2)*5;
                }else{
                    targetHits = 0;
                }
                targetScore = (200+((level-1)*100));
            }
        }else{
            //Battle
            speed = 3;
            roundLength = 50;
        }
        scoreDigits = new byte[]{0, 0, 0, 0, 0};
        shownDigits = new byte[]{0, 0, 0, 0, 0};
        digitSteps = new byte[]{0, 0, 0, 0, 0};
        score = 0;
        // Adding 0 writes the zero digits and the redraw flag through the normal score path.
        addScore(score);
        pauseState = 0;
        paused = false;
        exiting = false;
        animPhase = 0;
        attacking = false;
        stumbling = false;
        attackActive = false;
        jumpPhase = -1;
        attackCount = 0;
        roundOver = false;
        missionComplete = false;
        // Re-arms the flashing jump hint, which the first bottle run clears.
        attackReady = true;
        // Negative starting travel keeps the obstacles just off the right edge until an event
        // moves them.
        obstacleX = -spriteWidth;
        bottleX = -bottleWidth;
        // Lane heights restart at {0,1,2}, so the lane points restart at {2,4,6}.
        laneHeights = new int[]{0,1,2};
        lanePoints = new int[3];
        for (int i=0;i<3;i++){
            lanePoints[i] = 2+(laneHeights[i]*2);
        }
        markerX1 = obstacleX-14;
        markerX2 = obstacleX-(7);
        markerX3 = obstacleX;
        textTimer = 0;
        popupType = -1;
        progress=0;
        introFrame = 0;
        spawnDelay = 3;
        targetCount = 20;
        counter = 0;
        spawnTimer = 0;
        // The bottle gap grows with speed. For example, speed 3 gives 60 and speed 6 gives 81.
        bottleSpacing = (60+((speed-3)*7));
        heroX = 0;
        heroY = 107;
        chefX = 30;
        redrawScore = true;
        redrawHud = true;
        // 6 tells the waiting gameplay shutter that loading has finished, so its bar shrinks and
        // the shutter opens.
        chargeLevel = 6;
        frameCounter = 0;
        attackType = 0;
        comboCount = 0;
        bottlesCleared = false;
        hopActive = false;
        levelUp = false;
        bottleHit = false;
        tutorialActive = false;
        damaged = false;
        flashTimer = 0;
        tutorialStep = 0;
        // Jump speed is tied to run speed. For example, speed 3 gives jumpSpeed 7.
        jumpSpeed = speed+4;
        bottleCount = 0;
        hitCount = 0;
        playMusic(1);
        System.gc();
    }

    /**
     * Takes page pageLines[length - lineNum] and cuts it at each '|' into up to four segments.
     * Text after the last '|' is dropped. For example, with 5 pages, lineNum 5 gives page 0 and
     * lineNum 1 gives the last page.
     */
    private String[] splitPageLine(int lineNum){
        String tempLine=pageLines[pageLines.length-lineNum];
        String currentLine = "";
        int lineLength = tempLine.length();
        int wordPos = 0;
        String temp[] = new String[]{ "", "", "", ""};
        for(int i=0; i<lineLength; i++){
            if(tempLine.charAt(i) == '|'){
                temp[wordPos] = currentLine;
                currentLine = "";
                wordPos++;
            }else{
                currentLine += tempLine.charAt(i);
            }
        }
        return temp;
    }

    /**
     * Adds to the score and rebuilds scoreDigits from the total, capped at 99999. It also chooses
     * the popup for the last jump grade and checks whether the mission goals are met.
     */
    public final void addScore(int scoreVal){
        int i = 0;
        int thresh=10;
        int tempScore;
        score+=scoreVal;
        if (score>99999){
            tempScore=99999;
        }else{
            tempScore=score;
        }
        scoreDigits[0] = (byte)(tempScore%10);
        // Each pass isolates one more digit. For example, 1234 gives 4, then (1234 % 100) / 10 =
        // 3, then 2, then 1. Higher slots keep older values, which stays correct because the score
        // only grows within a round.
        while(tempScore>=thresh){
            i++;
            thresh*=10;
            scoreDigits[i] = (byte)((tempScore%thresh)/(thresh/10));
        }
        redrawScore = true;
        // Bottle landings score without a popup. Other scoring picks a popup from the grade, and a
        // grade outside 21, 35 and 49 keeps the current popupType.
        if (jumpPhase != 2){
            if (attackType == 21) {
                popupType = 3;
            }else if (attackType == 35){
                popupType = 1;
            }else if (attackType == 49){
                popupType = 0;
            }
            textTimer = 2;
        }
        // From mission 2 on, reaching both the combo goal and the score goal ends the round as a
        // win at once.
        if ((gameMode==0) && (level>=2) && (hitCount >= targetHits) && (score >= targetScore)){
            animPhase=0;
            missionComplete = true;
            missionSucceeded = true;
            frameCounter=10010;
        }
    }

    /**
     * Fills pageLines for a text screen. Mission briefings depend on level, instruction pages on
     * storyPage, and story text on gameMode and the last result. Story pages use '|' to mark lines
     * for splitPageLine.
     */
    private void loadPageText(int screenNum){
        if(screenNum == 72){
            switch(level){
                case 0:
                    pageLines = new String[] {"tutorial","This tutorial will","show you briefly","how to play","the game."};
                    break;
                case 1:
                    pageLines = new String[] {"Mission 1","Survive for"," 60 seconds!"};
                    break;
                case 2:
                    pageLines = new String[]{"Mission 2","Eat and destroy!","Get 300 points!"};
                    break;
                case 3:
                    pageLines = new String[]{"Mission 3","Eat and destroy!","Get 400 points","and achieve 5","perfect combos!"};
                    break;
                case 4:
                    pageLines = new String[]{"Mission 4","Eat and destroy!","Get 500 points!"};
                    break;
                case 5:
                    pageLines = new String[]{"Mission 5","Eat and destroy!","Get 600 points","and achieve 10","perfect combos!"};
                    break;
                case 6:
                    pageLines = new String[]{"Mission 6","Eat and destroy!","Get 700 points!"};
                    break;
                case 7:
                    pageLines = new String[]{"Mission 7","Eat and destroy!","Get 800 points","and achieve 15","perfect combos!"};
                    break;
                case 8:
                    pageLines = new String[]{"Mission 8","Eat and destroy!","Get 900 points!"};
                    break;
            }
        }else if (screenNum == 42){
            pageLines = new String[] {"","",allTexts[37],allTexts[39],allTexts[40]};
        }else if (screenNum == 41){
            if (storyPage == 0){
                pageLines = new String[]{"INSTRUCTION"," ","Grab as much food","as you can and","avoid perishing in","the hands of the","evil Italian Chef!"};
            }else if (storyPage == 1){
                pageLines = new String[] {"Controls","","Key Configuration:","","Keypad 5 - Jump"};
            }else if (storyPage == 2){
                pageLines = new String[] {"Jelly","Jump on jellies","to grab food!"};
            }else if (storyPage == 3){
                pageLines = new String[] {"Bottle","Jump over these","to avoid a deadly","collision!"};
            }else if (storyPage == 4){
                pageLines = new String[] {"cake 1","cake 2","cake 3"};
            }else if (storyPage == 5){
                pageLines = new String[] {"Cheese","Cherry"};
            }else if (storyPage == 6){
                pageLines = new String[] {"Indicator 1","Indicator 2","Be prepared","Press '5'","to jump","to jump"};
            }else{
                pageLines = new String[] {"Time Bar","This tells you the","current distance","between the you","and the evil chef."};
            }
        }else if (screenNum == 60){
            if (gameMode==0){
                if (missionSucceeded){
                    // A won mission replaces the opening story with the closing pages. This screen
                    // is reached after mission 8 is won.
                    pageLines = new String[] {"Mission succeeded.|The R.A.T.S have|colonized and|officially taken over|","Cafe Ratoulette!|"};
                }else{
                    pageLines = new String[] {"After years of|watching many good|rats die while|trying to make an|",
                    "honest living in|Cafe Ratoulette,|the R.A.T.S have|decided to take|","matters into their|own hands. Under|the command of|General Ratmandoo,|"
                    ,"the Rodent Assault|Tactical Squad will|infiltrate the cafe|to search, eat and|","DESTROY!|"};
                }
            }else{
                pageLines = new String[] {"Test your assault|skills in Cafe|Ratoulette by|grabbing all the|","food you can while|avoiding death by|a rolling pin!|"};
            }
        }
    }

    public static void reduceProgress(int amount){
        // Lowers the meter without going below 0. For example, progress 3 reduced by 4 becomes 0.
        if ((progress-amount)<=0){
            progress = 0;
        }else{
            progress = progress-amount;
        }
    }

    // triangle wave between 0 and coef driven by the tick counter
    private static int pingPong(int coef){
        // Rises from 0 to coef and falls back over 2 * coef ticks. For example, coef 5 gives 0, 1,
        // 2, 3, 4, 5, 4, 3, 2, 1 and repeats.
        int tc;
        if (tickCounter%(coef*2)<coef ){
            tc = tickCounter%(coef*2);
        }else{
            tc = ((coef*2)-(tickCounter%(coef*2)));
        }
        return tc;
    }

    public static void sleep(int interims) {
        try {
            // Interruptions are swallowed, so the call can return early.
            Thread.sleep(interims);
        }catch (Exception e) {
        }
        return;
    }

    private static boolean isLeftSoftKey(final int code){
        // Compares the raw key code; no game-action mapping is applied.
        if(code == -7){
            return true;
        }
        return false;
    }

    private static boolean isRightSoftKey(final int code){
        if(code ==-6){
            return true;
        }
        return false;
    }

    /**
     * Screens 11, 43 and 70 load at once with no shutter; 43 and 70 show screen 32 while they
     * load. All other screens close the shutter and block input, and the timer starts loading
     * pendingScreen at step 18.
     */
    public final void changeScreen(int screen){
        if ((screen != 11) && (screen != 70) && (screen != 43)){
            this.fadeIn=true;
            this.inputEnabled = false;
            // Gameplay uses shutter type 1, which holds at step 18 until resetGame sets
            // chargeLevel to 6.
            if (screen==90){
                this.transitionType=1;
                chargeLevel=0;
            }else{
                this.transitionType=0;
            }
            this.transitionCounter=0;
            this.transitionStep=0;
            pendingScreen=screen;
            return;
        }
        if ((screen != 43) && (screen != 70)){
            screenId = screen;
        }else{
            screenId = 32;
        }
        new ResourceLoader(this, screen).start();
    }

    /**
     * Flips sound on or off and swaps the sound label in both menus to match. Turning sound on
     * restarts the music for the current screen. Any exception leaves the rest of the toggle
     * undone.
     */
    private void toggleSound(){
        try{
            if (soundManager.enabled){
                // Writing into mainMenuItems and pauseMenuItems assumes both arrays exist, which
                // entering the main menu ensures.
                mainMenuItems[3] = allTexts[1];
                pauseMenuItems[2] = allTexts[1];
                soundLabel = allTexts[1];
                stopAllSounds();
                soundManager.enabled = false;
            }else{
                mainMenuItems[3] = allTexts[0];
                pauseMenuItems[2] = allTexts[0];
                soundLabel = allTexts[0];
                soundManager.enabled = true;
                if (screenId ==90){
                    stopAllSounds();
                    playMusic(1);
                }else{
                    musicPending = true;
                    playMusic(0);
                }
            }
        }catch (Exception e){
        }
    }

    public static void stopAllSounds(){
        try{
            // Silences all twelve channels, 0 to 11.
            for (int i=0;i<12;i++){
                soundManager.setVolume(i, 0);
            }
        }catch (Exception e){}
    }

    /**
     * Track 0 starts only when musicPending is set, and the flag is always cleared. Any other
     * track first mutes channels 1 to 11. Track 1 gets a last play argument of 99; every other
     * track gets 1.
     */
    public static void playMusic(int musicPlay){
        try{
            if (musicPlay==0){
                if (musicPending){
                    soundManager.play(0,100,1,0);
                }
                musicPending=false;
            }else{
                try{
                    for (int i=1;i<12;i++){
                        soundManager.setVolume(i, 0);
                    }
                }catch (Exception e){}
                if (musicPlay==1){
                    soundManager.play(1,100,1,99);
                }else{
                    soundManager.play(musicPlay,100,1,1);
                }
            }
        }catch (Exception e){}
    }

    /**
     * Creates and initializes the sound manager. A failure is swallowed and leaves soundManager
     * null or uninitialized.
     */
    private static final void initSoundManager(){
        try{
            soundManager=new SoundManager();
            soundManager.init();
        }catch (Exception e){}
    }

    /**
     * Builds the state for a screen. It runs on a ResourceLoader thread and sets screenId last, so
     * paint switches only once setup is done.
     */
    public final void enterScreen(int screen){
        // Leaving any screen clears the pause flag.
        paused=false;
        if(screen == 90){
            resetGame();
        }else if (screen == 11){
            // Startup path from the splash: it loads settings, saved data, fonts and shared
            // images, advancing the splash bar at each stage. It then shows this canvas and drops
            // the splash.
            hasEmail=false;
            hasExtraEmail = false;
            initSoundManager();
            midlet.splash.advanceProgress();
            userEmail=midlet.getAppProperty("email");
            // With an email app property present, the pause menu gets an extra invite row.
            hasExtraEmail = (userEmail != null);
            try {
                gameData = new GameData();
            } catch(Exception e){}
            this.textRows=gameData.records;
            // Restores the saved score and unlock count, then writes them straight back through
            // saveScores.
            score=gameData.scores[1];
            unlockedLevels=gameData.unlockedLevels;
            this.gameData.saveScores(score, unlockedLevels,textRows);
            midlet.splash.advanceProgress();
            try{
                // Images are loaded only when their field is null, so data kept between screens is
                // reused and releaseImages can force a reload.
                if(mediumFont == null){
                    mediumFont = Image.createImage("/MediumChars.i");
                }
                midlet.splash.advanceProgress();
                if(smallFont == null){
                    smallFont = Image.createImage("/SmallChars.i");
                }
                midlet.splash.advanceProgress();
                if(iconsImage == null){
                    iconsImage = Image.createImage("/Icons.i");
                }
                if(diamondImage == null){
                    diamondImage = Image.createImage("/Diamond.i");
                }
                midlet.splash.advanceProgress();
                if(topPanelImage == null){
                    topPanelImage = Image.createImage("/TopPanel.i");
                }
                if(transitionImage == null){
                    transitionImage = Image.createImage("/Transition.i");
                }
                midlet.splash.advanceProgress();
                if(lrudImage == null){
                    lrudImage = Image.createImage("/LRUD.i");
                }
                midlet.splash.advanceProgress();
                midlet.splash.advanceProgress();
                if(titleImage == null){
                    titleImage = Image.createImage("/Title.i");
                }
            }catch(Exception e){
                System.out.println("Image not found\n"+e);
            }
            midlet.splash.advanceProgress();
            musicPending = true;
            playMusic(0);
            if (hasEmail){
                emailLabel = allTexts[2];
            }
            frameCounter = 0;
            midlet.display.setCurrent(midlet.game);
            midlet.splash.loaderThread=null;
            midlet.splash=null;
        }else if(screen == 12){
            // Seven items with the sound label at index 3, matching the cursor positions in
            // handleMenuKey.
            mainMenuItems = new String[] {allTexts[8],allTexts[9],allTexts[10],soundLabel,allTexts[11],allTexts[12],allTexts[6]};
            // The pause menu has 5 rows with an email and 4 without. In both, index 2 is the sound
            // toggle.
            if (hasExtraEmail){
                pauseMenuItems= new String[] {allTexts[4],allTexts[5],soundLabel,emailLabel,allTexts[6]};
            }else{
                pauseMenuItems= new String[] {allTexts[4],allTexts[5],soundLabel,allTexts[6]};
            }
            playMusic(0);
            frameCounter = 0;
            // Also ends any shutter that is waiting on chargeLevel.
            chargeLevel = 6;
            requestFailed=false;
        } else if(screen == 42 || screen == 41 || screen == 60 || screen == 50 || screen == 72){
            storyPage=0;
            playMusic(0);
            if (screen == 72){
                try{
                    if(avatarImage == null){
                        avatarImage = Image.createImage("/Avatar.i");
                    }
                }catch(Exception e){
                    System.out.println("Image not found\n"+e);
                }
                // Resets the briefing box to its closed size for the mission list.
                introFrame =0;
                tutorialRound = false;
                // a won mission unlocks the next one; the win is used up here either way, so the
                // story does not show the closing pages again
                if (missionSucceeded && (level == (unlockedLevels-1)) && (level < 8)){
                    level++;
                    unlockedLevels++;
                    gameData.saveScores(0,unlockedLevels,textRows);
                }
                missionSucceeded = false;
            }else if (screen != 50){
                try{
                    if (screen == 60){
                        if(story1Image== null){
                            story1Image= Image.createImage("/Story1.i");
                        }
                        if(story2Image== null){
                            story2Image= Image.createImage("/Story2.i");
                        }
                        if(avatarImage== null){
                            avatarImage= Image.createImage("/Avatar.i");
                        }
                        // The avatar sheet holds two frames stacked vertically, so one frame is
                        // half the image height.
                        avatarWidth = avatarImage.getWidth();
                        avatarHeight = avatarImage.getHeight()/2;
                    }else if (screen == 41){
                        if(itemImage== null){
                            itemImage= Image.createImage("/Item.i");
                        }
                        if(jellyImage== null){
                            jellyImage= Image.createImage("/Jelly.i");
                        }
                        if(bottleImage== null){
                            bottleImage= Image.createImage("/Bottle.i");
                        }
                        // Jump windows and bottle collisions are measured from these widths, so
                        // they are read as soon as the images exist.
                        spriteWidth = jellyImage.getWidth();
                        bottleWidth = bottleImage.getWidth();
                    }
                }catch(Exception e){
                    System.out.println("Image not found\n"+e);
                }
                loadPageText(screen);
                // On the story screen this count doubles as the number of pages left. Starting at
                // the full length makes splitPageLine show page 0 first.
                menuItemCount = pageLines.length;
                wrappedLines=splitPageLine(menuItemCount);
                frameCounter=0;
            }
            menuIndex = 0;
            scrollIndex = 0;
        }else if(screen == 20){
            try{
                if(titleImage== null){
                    titleImage= Image.createImage("/Title.i");
                }
            }catch(Exception e){
                System.out.println("Image not found\n"+e);
            }
            frameCounter=0;
        }
        // Gameplay waits for chargeLevel before its shutter reopens; every other screen reopens at
        // once.
        if (screen != 90){
            this.fadeIn=true;
        }
        this.screenId = screen;
        repaint();
        this.serviceRepaints();
        System.gc();
    }

    /**
     * Drops references to the per-screen images so the garbage collector can reclaim them.
     * enterScreen reloads any that are null when next needed. The fonts and shared UI images such
     * as icons, arrows, diamond, top panel and transition strips are not cleared here.
     */
    public static void releaseImages(){
        try{
            if(chopImage != null){
                chopImage = null;
            }
            if(story1Image != null){
                story1Image = null;
            }
            if(titleImage != null){
                titleImage = null;
            }
            if(windowsImage != null){
                windowsImage = null;
            }
            if(chefChopImage != null){
                chefChopImage = null;
            }
            if(plateImage != null){
                plateImage = null;
            }
            if(itemImage != null){
                itemImage = null;
            }
            if(avatarImage != null){
                avatarImage = null;
            }
            if(tableImage!= null){
                tableImage= null;
            }
            if(lights1Image != null){
                lights1Image= null;
            }
            if(bottleImage != null){
                bottleImage = null;
            }
            if(heroImage != null){
                heroImage = null;
            }
            if(story2Image != null){
                story2Image = null;
            }
            if(digitImage != null){
                digitImage = null;
            }
            if(jellyImage != null){
                jellyImage= null;
            }
            if(tileImage != null){
                tileImage= null;
            }
            if(lights2Image != null){
                lights2Image= null;
            }
            if(shadowImage != null){
                shadowImage= null;
            }
            if(scoreBoxImage != null){
                scoreBoxImage= null;
            }
        }catch (Exception e){
        }
        System.gc();
    }

    private void drawTransition(Graphics g, int type) {
        int y;
        int fillWidth;
        int fillHeight = 0;
        // Moves the shutter panels. For steps 0 to 10, the top edge y goes from -10 to 50 in steps
        // of 6. For steps 11 to 25 it rests at 54. From step 26, y climbs back out to -6 at step
        // 36.
        if (this.transitionStep <= 10){
            y=(6*(this.transitionStep))-10;
        }else if ((this.transitionStep >= 26)){
            y=(64+((6*(26-(this.transitionStep)))))-10;
        }else{
            y = 54;
            // While resting, a band grows to 10 pixels and shrinks again. For example, step 11
            // gives 4, steps 17 to 19 give 10 and step 25 gives 4.
            if (this.transitionStep < 17){
                fillHeight = 10-(1*(17-this.transitionStep));
            }else if (this.transitionStep > 19){
                fillHeight = 10-(1*((this.transitionStep)-19));
            }else{
                fillHeight = 10;
            }
        }
        // The bottom panel mirrors the top one, so its edge is at 127 - y.
        int y1 = 128-y-1;
        int y2 = (y1-fillHeight);
        g.setColor(55, 33, 1);
        g.fillRect(0,y,128,fillHeight);
        g.fillRect(0,y2,128,fillHeight);
        // At the closed step of the gameplay shutter, a loading bar 8 * transitionCounter pixels
        // to each side of centre is drawn, with a diamond at each end.
        if ((type == 1) && this.transitionStep == 18){
            fillWidth=(8*this.transitionCounter);
            // While chargeLevel is below 5, a red strip of chargeLevel * 20 pixels from x 14 lies
            // over the white bar.
            if (chargeLevel < 5){
                g.setColor(255,255,255);
                g.fillRect(64-fillWidth,61,fillWidth*2,6);
                g.setColor(255,0,0);
                g.fillRect(14,61,(chargeLevel)*20,6);
            }else{
                g.setColor(255,0,0);
                g.fillRect(64-fillWidth,61,fillWidth*2,6);
            }
            drawRibbonTop(g, 64, y+fillHeight-10, fillWidth+1);
            drawRibbonBottom(g, 64, y+fillHeight+10, fillWidth+1);
            g.setClip(64-fillWidth-15,0,15,128);
            g.drawImage(diamondImage,64-fillWidth,
                        y+fillHeight-7,
                        Graphics.HCENTER | Graphics.TOP);
            g.setClip(64+fillWidth,0,15,128);
            g.drawImage(diamondImage,64+fillWidth,
                        y2-7+1,
                        Graphics.HCENTER | Graphics.TOP);
        }else{
            g.setClip(0, y, 128, fillHeight);
            g.drawImage(diamondImage,64,
                        y+fillHeight-7,
                        Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, y2, 128, fillHeight);
            g.drawImage(diamondImage,64,
                        y2-7+1,
                        Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0,0,128,128);
        // Both panels are gradients. They run opposite ways so each darkens toward the seam.
        fillGradientRect(g,0,0,128,y,10,1,"225|134|56|106|64|4|");
        fillGradientRect(g,0,y1,128,y,10,1,"106|64|4|225|134|56|");
        g.setColor(252,218,4);
        g.fillRect(0,y,128,1);
        g.fillRect(0,y1,128,1);
        g.setColor(148,90,4);
        g.fillRect(0,y+1,128,1);
        g.fillRect(0,y1-1,128,1);
        drawRibbonTop(g, 64, y, 64);
        drawRibbonBottom(g, 64, y1+1, 64);
    }

    /**
     * Paints the room's fixed colour bands in the play area. Later fills overlap earlier ones, so
     * the order of the calls sets which band shows.
     */
    private static void drawBackground(Graphics g){
        g.setColor(83,50,3);
        g.fillRect(0,18,128,10);
        g.fillRect(0,77,128,35);
        g.setColor(114,69,5);
        g.fillRect(0,28,128,49);
        g.setColor(252,234,108);
        g.fillRect(0,28,128,1);
        g.setColor(196,118,4);
        g.fillRect(0,29,128,1);
        g.setColor(52,34,4);
        g.fillRect(0,30,128,1);
        g.setColor(86,38,10);
        g.fillRect(0,47,128,16);
        g.setColor(104,50,18);
        g.fillRect(0,49,128,12);
    }

    /**
     * Draws one screen of scenery offset by x. Each piece is skipped when it lies well off screen.
     * Some pieces reuse one sprite sheet with a different clip and y to show another cell.
     */
    private static void drawScenery(Graphics g,int x){
        if ((x>-10) && (x<138)) {
            g.setClip(0,21,128,23);
            if(lights1Image != null){
                g.drawImage(lights1Image,x,21, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if ((72+x>-10) && (72+x<138)) {
            g.setClip(0,24,128,23);
            if(lights1Image != null){
                g.drawImage(lights1Image,72+x,1, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if ((48+x>-10) && (48+x<138)) {
            g.setClip(0,26,128,8);
            if(lights2Image != null){
                g.drawImage(lights2Image,48+x, 26, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if ((96+x>-10) && (96+x<138)) {
            g.setClip(0,26,128,13);
            if (lights2Image != null){
                g.drawImage(lights2Image,96+x,18, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if(windowsImage != null){
            g.setClip(0,37,128,38);
            if ((24+x>-14) && (24+x< 142)) {
                g.drawImage(windowsImage, 24+x,37, Graphics.HCENTER | Graphics.TOP);
            }
            if ((120+x>-14) && (120+x< 142)) {
                g.drawImage(windowsImage, 120+x,-1, Graphics.HCENTER | Graphics.TOP);
            }
            g.setClip(0,48,128,38);
            if ((72+x>-14) && (72+x< 142)) {
                g.drawImage(windowsImage, 72+x,-28, Graphics.HCENTER | Graphics.TOP);
            }
            g.setClip(0,18,128,74);
        }
        // Each table is drawn as a right-anchored image plus its mirror anchored left at the same
        // x, so one half image makes a whole table centred at 24 + i * 48.
        if (tableImage != null){
            for (int i=0;i<3;i++){
                if ((24+(i*48)+x>0) && (24+(i*48)+x<152)) {
                    g.drawImage(tableImage,24+(i*48)+x,92, Graphics.RIGHT | Graphics.BOTTOM);
                }
                if ((24+(i*48)+x>-24) && (24+(i*48)+x<128)) {
                    directGraphics.drawImage(tableImage,24+(i*48)+x,92, Graphics.LEFT | Graphics.BOTTOM,
                            DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Paints the play area from y 18 to 114. The order is: background, scenery, chef, floor, hero
     * and obstacles, hints, popups, then result text, tip and pause overlays on top. Sprite frames
     * are picked by shifting a sheet under a fixed clip.
     */
    private void drawGameField(){
        screenGraphics.setClip(0,18,128,96);
        screenGraphics.setColor(255,255,255);
        screenGraphics.fillRect(0,18,128,96);
        drawBackground(screenGraphics);
        // A second copy of the scenery follows the first, so the scroll loop has no gap.
        if (scrollOffset > 16){
            drawScenery(screenGraphics,128-(scrollOffset-16));
        }
        drawScenery(screenGraphics,-scrollOffset);
        int bobAmount = 0;
        if (!paused){
            // The chef bobs 2 pixels on a 6-tick cycle of tickCounter.
            if (tickCounter%6<3){
                bobAmount=2;
            }
            // The chef's normal sprite is drawn during play and after a completed mission. Otherwise
            // its chop sprite is used.
            if ((frameCounter < 10010) && ((animPhase == 0) || (animPhase >= 6)) ||
                    missionComplete){
                if(chefImage != null){
                    screenGraphics.drawImage(chefImage, chefX,
                            92+bobAmount, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }else if(chefChopImage != null){
                screenGraphics.drawImage(chefChopImage, chefX,
                        92+bobAmount, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        screenGraphics.setColor(142,86,6);
        screenGraphics.fillRect(0,92,128,22);
        for (int i=0;i<9;i++){
            if(tileImage != null){
                screenGraphics.drawImage(tileImage,(i*21), 92-shakeOffset, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (!paused){
            // The hero's shadow shows only while the hero is airborne.
            if(attacking){
                screenGraphics.setClip(0,98-shakeOffset,128,9);
                if(shadowImage != null){
                    screenGraphics.drawImage(shadowImage,heroX,
                            107-shakeOffset, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            if (attackActive && (frameCounter < 10010)){
                if (jumpPhase == 0){
                    screenGraphics.setClip(0,94,128,15);
                    if(jellyImage != null){
                        screenGraphics.drawImage(jellyImage,
                                (128-obstacleX),
                                94-(15*runFrame),
                                Graphics.RIGHT | Graphics.TOP);
                    }
                    int ap;
                    // The items hover between 27 and 32 pixels above their base rows on a 10-tick
                    // cycle.
                    if (tickCounter%10 < 5){
                        ap=27+(tickCounter%10);
                    }else{
                        ap=37-(tickCounter%10);
                    }
                    // Each lane's item turns into its points text once the jump grade reaches that
                    // lane and the item has moved into the hero's column. For example, the top
                    // lane needs grade 49 and markerX1 of at least 49. Otherwise the item image
                    // stays, drawn from the sheet row for its height.
                    if (((tutorialRound) && (tutorialStep == 4)) || (stumbling) || (hopActive)||
                            (attackType<49) || (markerX1 < 49)){
                        screenGraphics.setClip(0,53-ap,128,20);
                        if (itemImage != null){
                            screenGraphics.drawImage(itemImage,
                                    (128-markerX1),
                                    53-(20*(laneHeights[2]))-ap,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                    }else if (markerX1 >= 43){
                        drawText(screenGraphics,("&"+lanePoints[2]),
                                (128-markerX1),53-ap+5,1,1);
                    }
                    if (((tutorialRound) && (tutorialStep == 4)) || (stumbling) || (hopActive)||
                            (attackType<35) || (markerX2 < 54)){
                        screenGraphics.setClip(0,72-ap,128,20);
                        if (itemImage != null){
                            screenGraphics.drawImage(itemImage,
                                    (128-markerX2),
                                    72-(20*(laneHeights[1]))-ap,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                    }else if (markerX2 >= 50){
                        drawText(screenGraphics,("&"+lanePoints[1]),
                                (128-markerX2),72-ap+5,1,1);
                    }
                    if (((tutorialRound) && (tutorialStep == 4)) || (stumbling) || (hopActive)||
                            (attackType<21) || (markerX3 < 59)){
                        screenGraphics.setClip(0,91-ap,128,20);
                        if (itemImage != null){
                            screenGraphics.drawImage(itemImage,
                                    (128-markerX3),
                                    91-(20*(laneHeights[0]))-ap,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                    }else if (markerX3 >= 57){
                        drawText(screenGraphics,("&"+lanePoints[0]),
                                (128-markerX3),91-ap+5,1,1);
                    }
                }else if (jumpPhase == 2){
                    // After a bottle hit, the bottles blink every 2 ticks during the run-in.
                    if ((stumbling && frameCounter%4<2 ) || (!stumbling)){
                        screenGraphics.setClip(0,89,128,22);
                        for (int i=0;i<5;i++){
                            if(bottleImage != null){
                                screenGraphics.drawImage(bottleImage, (128-bottleX)+(i*bottleSpacing),
                                        89-((frameCounter%6<3)?0:22),
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    if (!missionComplete){
                        if (!bottleHit){
                            drawText(screenGraphics,(bottleCount > 0?
                                    (allTexts[14]+" &"+bottleCount):allTexts[14]),64,50,2,1);
                            // From the fifth cleared bottle on, an extra line blinks under the
                            // counter.
                            if ((frameCounter%6<3) && (bottleCount>=5)){
                                drawText(screenGraphics,allTexts[15],64,62,2,1);
                            }
                        }else{
                            drawText(screenGraphics,allTexts[16],64,50,2,1);
                        }
                    }
                }
            }
            if((animPhase > 0) && !missionComplete && (chopImage != null)){
                // After a loss, the chop sheet shows its windup frame up to frame 5 and its strike
                // frame after that. The flag image appears from frame 7 on.
                if (frameCounter >= 10010){
                    if (animPhase < 6){
                        screenGraphics.setClip(0,92+bobAmount-61+26,128,51);
                        screenGraphics.drawImage(chopImage,	chefX- 12,
                                92+bobAmount-61-(51)+26,
                                Graphics.LEFT | Graphics.TOP);
                    }else{
                        screenGraphics.setClip(0,92+bobAmount-61+49,128,51);
                        screenGraphics.drawImage(chopImage,	chefX- 49,
                                92+bobAmount-61-(51*2)+49,
                                Graphics.LEFT | Graphics.TOP);
                        redrawHud = true;
                    }
                    screenGraphics.setClip(0,18,128,96);
                    if (animPhase >6){
                        if (flagImage != null){
                            screenGraphics.drawImage(flagImage, 64,
                                    66, Graphics.HCENTER | Graphics.VCENTER);
                        }else if(animPhase > 4){
                            screenGraphics.setClip(0,66,128,27);
                            screenGraphics.drawImage(heroImage, 64, -42, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }else if(animPhase<3){
                    screenGraphics.setClip(0,92+bobAmount-61+26,128,51);
                    screenGraphics.drawImage(chopImage,	chefX- 12,
                            92+bobAmount-61-(51)+26,
                            Graphics.LEFT | Graphics.TOP);
                }else if (animPhase<6){
                    screenGraphics.setClip(0,92+bobAmount-61+38,128,51);
                    screenGraphics.drawImage(chopImage,	chefX- 16,92+bobAmount-61+38,
                            Graphics.LEFT | Graphics.TOP);
                    redrawHud = true;
                }
            }
            // After the round ends, the hero is hidden once the final chop passes frame 4.
            if ((frameCounter < 10010) || ((frameCounter>=10010) && (animPhase <= 4))){
                screenGraphics.setClip(0,18,128,96);
                if(heroImage != null){
                    screenGraphics.setClip(0,heroY-27,128,27);
                    // The hero clip is one 27-pixel row tall, and heroFrame shifts the sheet so
                    // that row shows through.
                    screenGraphics.drawImage(heroImage,heroX,heroY-27-(27*heroFrame), Graphics.HCENTER | Graphics.TOP);
                }
                if ((counter > 0) && (frameCounter < 10010)){
                    fillPaletteRect(screenGraphics,44,77,5,30,"108|66|4|55|33|1|255|128|0|&");
                    // The chop gauge fills (counter * 28) / targetCount pixels. For example,
                    // counter 10 of targetCount 20 fills 14 pixels.
                    if (counter < targetCount){
                        fillPaletteRect(screenGraphics,45,106-((counter*28)/targetCount),
                                3,(counter*28)/targetCount, "248|0|0|250|80|0|&");
                        // While a jump is still allowed, the warning icon blinks with a period of
                        // targetCount / 3 ticks. For example, targetCount 20 gives a 6-tick
                        // period, on for 3.
                        if (canAttack && (tickCounter%(targetCount/3)<(targetCount/6))){
                            screenGraphics.setClip(0,heroY-50,128,20);
                            if (itemImage != null){
                                screenGraphics.drawImage(itemImage, heroX+15,-100+heroY-50,Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }else{
                        fillPaletteRect(screenGraphics,45,78,3,28, "248|0|0|250|80|0|&");
                    }
                }
                // The jump-now hint shows while a jump is allowed and useful: a jelly within 18
                // pixels of its perfect spot, a bottle run before its fifth bottle, or any chop
                // warning.
                if (canAttack && (frameCounter < 10010) && attackReady &&
                        (((jumpPhase == 0) && (obstacleX >= 64-(spriteWidth/2)-18)) ||
                        ((jumpPhase == 2) && (bottleX > 42) && (bottleCount < 5))||
                        (jumpPhase == 1))){
                    screenGraphics.setClip(0,54,128,20);
                    if (itemImage != null){
                        screenGraphics.drawImage(itemImage,64,
                                54-(20*((tickCounter%6<3)?6:7)),
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            if ((progress < 100) && (textTimer > 0) && (!missionComplete) && (popupType >= 0)){
                if (popupType ==0){
                    if (comboCount>0){
                        drawText(screenGraphics,(allTexts[17]+comboCount),96,64-textTimer,2,1);
                    }else{
                        drawText(screenGraphics,allTexts[46],96,64-textTimer,2,1);
                    }
                }else if (popupType ==1){
                    drawText(screenGraphics,allTexts[47],96,64-textTimer,2,1);
                }else if (popupType ==2){
                    drawText(screenGraphics,allTexts[48],96,64-textTimer,2,1);
                }else{
                    drawText(screenGraphics,allTexts[49],96,64-textTimer,2,1);
                }
            }
            // During the last 24 countdown ticks, each number shows for 6 ticks. With roundLength
            // 50: "3" at 27 to 32, "2" at 33 to 38, "1" at 39 to 44, then a go text until 50.
            if ((frameCounter <= roundLength)){
                if (frameCounter > (roundLength-6)){
                    drawText(screenGraphics,allTexts[50],64,64,2,1);
                }else if(frameCounter> (roundLength-(6*2))){
                    drawText(screenGraphics,"1",64,64,2,1);
                }else if(frameCounter> (roundLength-(6*3))){
                    drawText(screenGraphics,"2",64,64,2,1);
                }else if(frameCounter> (roundLength-(6*4))){
                    drawText(screenGraphics,"3",64,64,2,1);
                }
            }
            // A red frame blinks around the play area when the meter reaches 80, or on missions 2
            // and up when fewer than 5 seconds remain.
            if ((frameCounter < 10010) && (frameCounter%6<3) && ((progress >= 80) ||
                    ((gameMode==0) && (roundLeft < 5)&& (level >1)))){
                screenGraphics.setClip(0,18,128,96);
                screenGraphics.setColor(255,0,0);
                screenGraphics.fillRect(0,18,128,2);
                screenGraphics.fillRect(0,18,2,96);
                screenGraphics.fillRect(126,18,2,96);
                screenGraphics.fillRect(0,112,128,2);
            }
            // Odd missions show a goal bar 45 pixels wide. Mission 1 fills it with time survived.
            // For example, 30 seconds gone gives 22 pixels. Missions 3, 5 and 7 fill it with
            // hitCount / targetHits; 2 of 5 gives 18 pixels.
            if ((gameMode==0)&& (level != 0) &&(level % 2 == 1) && (level != 2) && (frameCounter >= roundLength)){
                String goalText;
                int fillWidth=0;
                int startX;
                if (level > 2){
                    goalText=allTexts[17];
                    if (hitCount < targetHits){
                        fillWidth=(hitCount*45)/(targetHits);
                    }else{
                        fillWidth = 45;
                    }
                }else{
                    goalText=allTexts[18];
                    if (roundLeft > 0){
                        fillWidth=((60-roundLeft)*45)/(60);
                    }else{
                        fillWidth = 45;
                    }
                }
                drawText(screenGraphics,goalText,5,20,1,0);
                startX=2+stringLength(goalText, 1);
                fillPaletteRect(screenGraphics,startX,1+20, 47,4, "108|66|4|55|33|1|&");
                screenGraphics.setColor(248, 0, 0);
                screenGraphics.fillRect(startX+1,22,fillWidth,2);
            }
        }else{
            // pause box opening and closing animation
            if(exiting && (introFrame < 8)){
                inputEnabled = false;
                introFrame++;
                if (introFrame >= 7){
                    introFrame = 7;
                    pauseState = 1;
                    redrawHud = true;
                    inputEnabled = true;
                }
            }else if(!exiting && (introFrame > 1)){
                inputEnabled = false;
                introFrame--;
                if (introFrame <= 1){
                    introFrame = 1;
                    paused = false;
                    redrawHud = true;
                    inputEnabled = true;
                }
            }
            // The pause box grows 7 pixels to each side and 4 up and down per frame. At frame 7 it
            // is 98 by 76 pixels around (64, 66).
            int boxWidth =  7*introFrame;
            int boxHeight = 10+(4*introFrame);
            screenGraphics.setClip(0,18,128,96);
            fillPaletteRect(screenGraphics,64-boxWidth,66-boxHeight,boxWidth*2,boxHeight*2,"252|218|44|108|66|4|&");
            fillGradientRect(screenGraphics,64-boxWidth+2,66-boxHeight+2,(boxWidth*2)-4,(boxHeight*2)-4,10,1,borderPalette);
            drawRibbonTop(screenGraphics, 64, 66-boxHeight-1, boxWidth+1);
            drawRibbonBottom(screenGraphics, 64, 66+boxHeight+1, boxWidth+1);
        }
        if (roundOver && !missionComplete){
            drawText(screenGraphics,allTexts[45],64,61,2,1);
        } else if((gameMode == 0)&&(frameCounter>=10010) && (missionComplete)){
            if (missionSucceeded){
                if (level==0){
                    drawText(screenGraphics,allTexts[19],64,40,2,1);
                }else{
                    drawText(screenGraphics,allTexts[20]+(level),64,40,2,1);
                }
                if (tickCounter % 10 < 5){
                    drawText(screenGraphics,allTexts[21],64,56,2,1);
                }
            }else{
                drawText(screenGraphics,allTexts[22],64,40,2,1);
                if (tickCounter % 10 < 5){
                    drawText(screenGraphics,allTexts[23],64,56,2,1);
                }
            }
        }
        if (tutorialActive){
            fillPaletteRect(screenGraphics,0,18,128,42,"252|218|44|108|66|4|&");
            fillGradientRect(screenGraphics,2,20,124,38,10,1,borderPalette);
            String [] tutorialLines;
            if (tutorialStep==1){
                tutorialLines=new String[]{"Press 5 to jump","on jellies!"};
            }else if (tutorialStep==2){
                tutorialLines=new String[]{"Don't let the evil","chef hit you! Press 5","to avoid being hit."};
            }else if (tutorialStep==3){
                tutorialLines=new String[]{"Don't trip over the","bottles! Press 5 to","jump over them."};
            }else{
                tutorialLines=new String[]{"Don't miss the jump","or it will hurt!"};
            }
            for(int i=0; i<tutorialLines.length; i++){
                drawText(screenGraphics,tutorialLines[i],64,20+i*10,1,1);
            }
            if (tickCounter % 10 < 5){
                drawText(screenGraphics,allTexts[24],64,50,1,1);
            }
        }
        if (pauseState==1){
            // Rows are 12 pixels apart and centred on y 66. For example, 5 rows start at 66 - 30 +
            // 5 = 41. The selected row is redrawn in the larger font between bobbing arrows.
            int cursorY=66-(pauseMenuItems.length*12/2)+5;
            for (int i=0;i<pauseMenuItems.length;i++){
                if (i != menuIndex){
                    drawText(screenGraphics,pauseMenuItems[i],64,cursorY+i*12,1,1);
                }
            }
            drawText(screenGraphics,pauseMenuItems[menuIndex],64,(cursorY-1)+(menuIndex*12),2,1);
            screenGraphics.setClip(0,(cursorY-1)+(menuIndex*12),128,10);
            if(lrudImage != null){
                screenGraphics.drawImage(lrudImage,
                        64-(stringLength(pauseMenuItems[menuIndex], 2)/2)
                        -3-pingPong(5),cursorY-1+(menuIndex*12),Graphics.RIGHT|Graphics.TOP);
                screenGraphics.drawImage(lrudImage,
                        64+(stringLength(pauseMenuItems[menuIndex], 2)/2)
                        +3+pingPong(5),cursorY-1-10+(menuIndex*12), Graphics.LEFT|Graphics.TOP);
            }
        }
        if (cheatActive){
            drawText(screenGraphics,"Cheat!",0,18,1,0);
        }
    }

    private static void drawRibbonTop(Graphics g, int x, int y, int w) {
        //Top Transition
        g.setClip(0,y+1, 128,10);
        g.drawImage(transitionImage, x-w+1,
                y+1, Graphics.LEFT|Graphics.TOP);
        g.drawImage(transitionImage, x+w-1,
                y-10+1, Graphics.RIGHT|Graphics.TOP);
        g.setClip(0, 0, 128, 128);
    }

    private static void drawRibbonBottom(Graphics g, int x, int y, int w) {
        //Bottom Transition
        g.setClip(0,y-10-1, 128,10);
        g.drawImage(transitionImage, x-w+1,
                y-10-20-1, Graphics.LEFT|Graphics.TOP);
        g.drawImage(transitionImage, x+w-1,
                y-10-30-1, Graphics.RIGHT|Graphics.TOP);
        g.setClip(0, 0, 128, 128);
    }

    private void drawHud(){
        // Repaints the 18-pixel score strip. Missions show seconds left and, from mission 2 on, a
        // score bar; other modes show a Score label. Five digit boxes follow, right to left from x
        // 108, ones digit rightmost.
        fillPaletteRect(screenGraphics,1,1,127,17, "252|218|4|108|66|4|&");
        screenGraphics.setColor(106,64,4);
        screenGraphics.fillRect(3,3,122,12);
        screenGraphics.setClip(0,0,128,18);
        if (topPanelImage != null){
            screenGraphics.drawImage(topPanelImage,1, 0, Graphics.LEFT | Graphics.TOP);
            screenGraphics.drawImage(topPanelImage,127, -18,Graphics.RIGHT | Graphics.TOP);
        }
        int yPos=9;
        if ((gameMode==0) && (level>0)){
            screenGraphics.setClip(0,0,128,18);
            drawText(screenGraphics,(""+roundLeft),15,5,2,0);
            if (level > 1){
                yPos=7;
                fillPaletteRect(screenGraphics,68,14, 45,4, "108|66|4|55|33|1|&");
                screenGraphics.setColor(248, 0, 0);
                if ( score < targetScore ){
                    // The score bar is (score * 43) / targetScore pixels wide and full at the
                    // goal. For example, 150 of 300 gives 21.
                    screenGraphics.fillRect(69, 15, (score*43)/targetScore, 2);
                }else{
                    screenGraphics.fillRect(69, 15,43, 2);
                }
            }
        }else{
            drawText(screenGraphics,"Score",64,5,2,5);
        }
        for (int i=0;i<5;i++){
            screenGraphics.setClip(0,0,128,18);
            if(scoreBoxImage != null){
                screenGraphics.drawImage(scoreBoxImage,108-(i*9),yPos, Graphics.HCENTER | Graphics.VCENTER);
            }
            // rolls the old digit out and the new digit in
            if (digitSteps[i]<=0){
                screenGraphics.setClip(0,yPos-4,128,9);
                if(digitImage != null){
                    screenGraphics.drawImage(digitImage,
                            108-(i*9),yPos-4-(shownDigits[i]*9),Graphics.HCENTER | Graphics.TOP);
                }
            }else{
                // During a roll, the old digit is clipped to 9 - step rows and moved up by step,
                // and the new digit is drawn in the step rows below it. After 9 steps the new
                // digit fills the box.
                screenGraphics.setClip(0,yPos-4,128,9-digitSteps[i]);
                if(digitImage != null){
                    screenGraphics.drawImage(digitImage,
                            108-(i*9),yPos-4-(shownDigits[i]*9)-(digitSteps[i]),Graphics.HCENTER | Graphics.TOP);
                }
                screenGraphics.setClip(0,yPos-4+(10-digitSteps[i]),128,digitSteps[i]);
                if(digitImage != null){
                    screenGraphics.drawImage(digitImage,
                            108-(i*9),yPos-4+10-(scoreDigits[i]*9)-(digitSteps[i]),Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        redrawScore=false;
    }

    private void drawTimeBar(){
        screenGraphics.setClip(0,114,128,14);
        screenGraphics.setColor(84,51,3);
        screenGraphics.fillRect(0,114,128,14);
        drawRibbonBottom(screenGraphics, 64, 128, 64);
        // The left icon row is 0 during play and 2 while the pause rows are shown.
        drawCursorArrows(0+pauseState*2,Graphics.LEFT,0);
        if (pauseState==1){
            drawCursorArrows(3,Graphics.RIGHT,0);
        }else{
            if (damaged && (frameCounter%4<2 )){
                fillPaletteRect(screenGraphics,35,120,70,4,"255|0|0|55|33|1|&");
            }else{
                fillPaletteRect(screenGraphics,35,120,70,4,"252|218|4|55|33|1|&");
            }
            // The meter bar starts 70 pixels long and loses (progress * 70) / 100. Its colour goes
            // by the damage filled: green under 23 pixels, orange under 46, red beyond. For
            // example, progress 40 fills 28 pixels, so the bar is orange and 42 long.
            if (((progress*70)/100)<23){
                screenGraphics.setColor(19,158,65);
            }else if (((progress*70)/100)<46){
                screenGraphics.setColor(255,153,0);
            }else{
                screenGraphics.setColor(255,0,0);
            }
            screenGraphics.fillRect(35,121, 70-((progress*70)/100), 2);
            screenGraphics.setClip(0,114,128,11);
            if(iconsImage != null){
                screenGraphics.drawImage(iconsImage,35,70, Graphics.HCENTER | Graphics.TOP);
            }
            if(iconsImage != null){
                // The chef icon moves left from x 105 as the meter fills, stopping at x 35 when
                // the meter is full.
                screenGraphics.drawImage(iconsImage,105-(((progress*70)/100)<70?((progress*70)/100):70),
                        59, Graphics.HCENTER | Graphics.TOP);
            }
        }
        screenGraphics.setClip(0,0,128,128);
        redrawHud=false;
    }

    private void drawMenuBackground(){
        // Paints the shared frame for non-gameplay screens. The main menu gets a plate-and-tiles
        // scene, the story screen a black scene with animated pictures, and the rest a gradient
        // panel with ribbons.
        fillPaletteRect(screenGraphics,1,1,126,126,"252|218|4|108|66|4|&");
        if (screenId==12){
            screenGraphics.setColor(142,86,6);
            screenGraphics.fillRect(2,2,124,124);
            // The plate image is one half; its mirror is drawn anchored left at the same x to form
            // the whole plate.
            screenGraphics.drawImage(plateImage,64, 42, Graphics.RIGHT | Graphics.TOP);
            directGraphics.drawImage(plateImage,64, 42, Graphics.LEFT | Graphics.TOP,
                    DirectGraphics.FLIP_HORIZONTAL);
            for (int i=0;i<7;i++){
                screenGraphics.drawImage(tileImage,(i*21), 42+plateHeight, Graphics.LEFT | Graphics.TOP);
            }
            screenGraphics.setColor(93,56,3);
            screenGraphics.fillRect(3,42+plateHeight+tileHeight,122,128-(42+plateHeight+tileHeight));
        }else if (screenId==60){
            screenGraphics.setColor(0,0,0);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.drawImage(story1Image, 64, 10, Graphics.HCENTER | Graphics.TOP);
            screenGraphics.setClip(0,46-avatarHeight, 128,avatarHeight);
            // The avatar switches between its two frames every 4 ticks.
            screenGraphics.drawImage(avatarImage,10,46-avatarHeight-((frameCounter%8<4)?0:avatarHeight), Graphics.LEFT | Graphics.TOP);
            screenGraphics.drawImage(story2Image, 64+39, 46+((frameCounter%8<4)?0:1), Graphics.RIGHT | Graphics.BOTTOM);
        }else{
            fillGradientRect(screenGraphics,3,3,122,122,20,0,borderPalette);
            drawRibbonTop(screenGraphics, 64, 0, 64);
            drawRibbonBottom(screenGraphics, 64, 128, 64);
        }
    }

    private void drawTitleAndMenu(){
        screenGraphics.setClip(0,0,128,128);
        if (screenId ==11){
            screenGraphics.drawImage(logoImage,64, 0, Graphics.HCENTER | Graphics.TOP);
            // The title slides down over the first 5 ticks, to y -29, -27, -23, -15 and 9, then
            // settles at 3. The prompt below blinks every 5 ticks.
            screenGraphics.drawImage(titleImage,64, 3-(frameCounter<5?(41-(47/(5-(frameCounter)))):0), Graphics.HCENTER | Graphics.TOP);
            if (frameCounter%10 < 5){
                drawText(screenGraphics,allTexts[24],64,128-10-10,1,1);
            }
        }else{
            screenGraphics.drawImage(titleImage,64, 12, Graphics.HCENTER | Graphics.TOP);
            int boxY=22+plateHeight+tileHeight;
            int arrowY=boxY+3;
            screenGraphics.setClip(0,boxY+3,128,18);
            fillPaletteRect(screenGraphics,22,boxY,84,18,"252|218|4|108|66|4|&");
            // The band count cycles from 5 to 10 through pingPong, so the menu box shimmers.
            fillGradientRect(screenGraphics,22+2,boxY+2,84-4,
                    14,5+pingPong(5),1,
                    borderPalette);
            screenGraphics.setClip(0,boxY,128,18);
            screenGraphics.drawImage(topPanelImage,19, boxY, Graphics.LEFT | Graphics.TOP);
            screenGraphics.drawImage(topPanelImage,109, boxY-18,Graphics.RIGHT | Graphics.TOP);
            // Only the selected menu item is shown; left and right arrows either side of it mark
            // that more choices exist.
            drawText(screenGraphics,mainMenuItems[cursor],64,boxY+6,1,1);
            screenGraphics.setClip(0,0,128,128);
            screenGraphics.setClip(0,arrowY,128,10);
            screenGraphics.drawImage(lrudImage,125-pingPong(5),arrowY,Graphics.RIGHT|Graphics.TOP);
            screenGraphics.drawImage(lrudImage,3+pingPong(5),arrowY-10, Graphics.LEFT|Graphics.TOP);
            drawRibbonTop(screenGraphics, 64, 0, 64);
            drawRibbonBottom(screenGraphics, 64, 128, 64);
        }
    }

    private void drawScoreScreen(){
        drawText(screenGraphics,allTexts[10],64,5,2,1);
        // After a failed request, the reply and the player's email are shown, wrapped at 18
        // characters, in place of the scores.
        if (requestFailed){
            drawWrappedText(replyMessage,18,42);
            drawWrappedText(userEmail,18,69);
            return;
        }
        drawText(screenGraphics,allTexts[25],64,42,2,1);
        drawText(screenGraphics,(""+gameData.scores[0]),64,60,2,1);
        drawText(screenGraphics,allTexts[27],64,84,2,1);
        drawText(screenGraphics,(""+gameData.scores[1]),64,102,2,1);
        drawCursorArrows(1,Graphics.RIGHT,pingPong(3));
    }

    private void drawMissionList(){
        String missionName;
        // Lists the 9 missions, naming those below unlockedLevels and showing the others as
        // locked. Arrows mark the selected row. When the briefing is open, it draws the briefing
        // box instead.
        drawText(screenGraphics,allTexts[29],64,5,2,1);
        for (int i=0;i<9;i++){
            if (i ==0){
                missionName=allTexts[19];
            }else if (i < unlockedLevels){
                missionName=allTexts[20]+i;
            }else{
                missionName=allTexts[30];
            }
            drawText(screenGraphics,missionName,64,25+(i*10),1,1);
        }
        if (!scrolling){
            screenGraphics.setClip(0,23+(level*10),128,10);
            screenGraphics.drawImage(lrudImage,39-pingPong(5),
                    23+(level*10),Graphics.RIGHT|Graphics.TOP);
            screenGraphics.drawImage(lrudImage,89+pingPong(5),
                    23+(level*10)-10,Graphics.LEFT|Graphics.TOP);
            // The left icon row 6 appears only on an unlocked mission.
            if (level < unlockedLevels){
                drawCursorArrows(6,Graphics.LEFT,pingPong(3));
            }
            drawCursorArrows(1,Graphics.RIGHT,pingPong(3));
            return;
        }
        // mission briefing box opening and closing animation
        if ((exiting) && (introFrame < 8)){
            inputEnabled = false;
            introFrame++;
            if (introFrame >= 7){
                introFrame = 7;
                // The briefing box also sets pauseState and redrawHud. resetGame clears pauseState
                // when the mission starts.
                pauseState = 1;
                redrawHud = true;
                inputEnabled = true;
            }
        }else if((!exiting) && (introFrame > 1)){
            inputEnabled = false;
            introFrame--;
            if (introFrame <= 1){
                introFrame = 1;
                scrolling = false;
                inputEnabled = true;
            }
        }
        // The briefing box grows 8 pixels sideways and 5 up and down per frame. At frame 7 it is
        // 112 by 90 pixels, and the text appears only then.
        int boxWidth =  8*introFrame;
        int boxHeight = 10+(5*introFrame);
        screenGraphics.setClip(0,18,128,96);
        fillPaletteRect(screenGraphics,64-boxWidth,64-boxHeight,
                boxWidth*2,boxHeight*2,"252|218|44|108|66|4|&");
        fillGradientRect(screenGraphics,64-boxWidth+2,64-boxHeight+2,
                (boxWidth*2)-4,(boxHeight*2)-4,10,1,"106|64|4|225|134|56|");
        drawRibbonTop(screenGraphics, 64, 64-boxHeight, boxWidth);
        drawRibbonBottom(screenGraphics, 64, 64+boxHeight, boxWidth);
        if (introFrame == 7){
            int X=64-boxWidth+7;
            int Y=64-boxHeight+7;
            fillPaletteRect(screenGraphics,X+7,Y+2,avatarWidth-6,avatarHeight-1,"0|0|0|187|187|187|&");
            screenGraphics.setClip(X,Y,128,avatarHeight);
            screenGraphics.drawImage(avatarImage,X,Y-((frameCounter%8<4)?0:avatarHeight),
                    Graphics.LEFT | Graphics.TOP);
            // The first page line is the title beside the avatar; the other lines are centred
            // below it.
            drawText(screenGraphics,pageLines[0],X+avatarWidth+8,Y+(avatarHeight/2),1,0);
            for (int i=1;i<pageLines.length;i++){
                drawText(screenGraphics,pageLines[i],64,Y+avatarHeight+(i*10),1,1);
            }
        }
        drawCursorArrows(2,Graphics.LEFT,0);
        drawCursorArrows(3,Graphics.RIGHT,0);
    }

    private void drawInstructions(){
        // Shows "page/8" at the bottom, with arrows only where another page exists in that
        // direction.
        drawText(screenGraphics,(storyPage+1)+"/"+(8),64,115,1,1);
        screenGraphics.setClip(0,114,128,10);
        if (storyPage < 7){
            screenGraphics.drawImage(lrudImage,
                    103-pingPong(5)
                    ,114,Graphics.RIGHT|Graphics.TOP);
        }
        if (storyPage > 0){
            screenGraphics.drawImage(lrudImage,25+pingPong(5),
                    114-10,Graphics.LEFT|Graphics.TOP);
        }
        if (storyPage>=2){
            if (storyPage == 6){
                drawText(screenGraphics,allTexts[31],64,5,2,1);
                screenGraphics.setClip(0,29,128,20);
                if (frameCounter%6<3){
                    screenGraphics.drawImage(itemImage,7,-71,Graphics.LEFT|Graphics.TOP);
                }
                screenGraphics.setClip(0,69,128,20);
                screenGraphics.drawImage(itemImage,7,69-20*(6+(frameCounter%6<3?0:1)),Graphics.LEFT|Graphics.TOP);
                for (int i=0;i<pageLines.length-1;i+=2){
                    drawText(screenGraphics,pageLines[i],30,29+(i/2)*10,1,0);
                    drawText(screenGraphics,pageLines[i+1],30,29+(i/2)*10+40,1,0);
                }
            }else if (storyPage == 7){
                drawText(screenGraphics,allTexts[31],64,5,2,1);
                fillPaletteRect(screenGraphics,29,34,70,5,"252|218|4|55|33|1|&");
                screenGraphics.setColor(19,158,65);
                // Page 7 demonstrates the meter bar, with the fill and the chef icon swinging
                // through a 100-tick pingPong.
                screenGraphics.fillRect(29,35, 70-pingPong(50),3);
                screenGraphics.setClip(0,28,128,11);
                screenGraphics.drawImage(iconsImage,29,28-44, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawImage(iconsImage,99-pingPong(50),28-55, Graphics.HCENTER | Graphics.TOP);
                for (int i=0;i<pageLines.length;i++){
                    drawText(screenGraphics,pageLines[i],64,46+(i*10),1,1);
                }
            }else{
                drawText(screenGraphics,allTexts[32],64,5,2,1);
                if ((storyPage==2) || (storyPage==3)){
                    if (storyPage==2){
                        int jellyFrame=0;
                        // The jelly plays a short squash using rows 1 to 3 in the second half of
                        // each 16-tick cycle.
                        if (frameCounter%16>8){
                            jellyFrame=1+pingPong(2);
                        }
                        screenGraphics.setClip(0,35,128,15);
                        screenGraphics.drawImage(jellyImage,64,35-(15*jellyFrame), Graphics.HCENTER | Graphics.TOP);
                    }else{
                        screenGraphics.setClip(0,30,128,22);
                        // The bottle slides left 5 pixels per tick over a 12-tick loop and
                        // switches sprite rows every 2 ticks.
                        screenGraphics.drawImage(bottleImage,96-((frameCounter%12)*5),30-22*(frameCounter%4<2?0:1), Graphics.HCENTER | Graphics.TOP);
                    }
                    for (int i=0;i<pageLines.length;i++){
                        drawText(screenGraphics,pageLines[i],64,51+(i+1)*10,1,1);
                    }
                }else if (storyPage==4){
                    for (int i=0;i<3;i++){
                        screenGraphics.setClip(0,25+i*30,128,20);
                        screenGraphics.drawImage(itemImage,7,25+i*30-(20*i),Graphics.LEFT|Graphics.TOP);
                        drawText(screenGraphics,pageLines[i],30,25+i*30,1,0);
                        // The points printed here (2, 4 and 6) match the lane values {2,4,6} that
                        // gameplay uses.
                        drawText(screenGraphics,(allTexts[33]+(2+2*i)+allTexts[52]),30,35+i*30,1,0);
                    }
                }else if (storyPage==5){
                    for (int i=0;i<2;i++){
                        screenGraphics.setClip(0,29+i*40,128,20);
                        screenGraphics.drawImage(itemImage,7,29+i*40-(20*(i+3)),Graphics.LEFT|Graphics.TOP);
                        drawText(screenGraphics,pageLines[i],30,29+i*40,1,0);
                        // These items show 8 and 10 points, the values a raised top lane can be
                        // worth.
                        drawText(screenGraphics,(allTexts[33]+(2+2*(i+3))+allTexts[52]),30,39+i*40,1,0);
                        drawText(screenGraphics,(allTexts[33]+(5+i*5)+allTexts[34]),30,49+i*40,1,0);
                    }
                }
            }
        }else{
            for (int i=0;i<pageLines.length;i++){
                if (i==0){
                    drawText(screenGraphics,pageLines[0],64,5,2,1);
                }else{
                    drawText(screenGraphics,pageLines[i],64,7+i*10,1,1);
                }
            }
        }
        drawCursorArrows(1,Graphics.RIGHT,pingPong(3));
    }

    private void drawStoryPages(){
        // Prints the segments of the current story page, 10 pixels apart from y 54.
        for (int i=0;i<wrappedLines.length;i++){
            drawText(screenGraphics,wrappedLines[i],64,54+i*10,1,1);
        }
        drawCursorArrows(6,Graphics.LEFT,pingPong(3));
        if (frameCounter % 6<3){
            drawText(screenGraphics,allTexts[44],64,112,1,1);
        }
    }

    private void drawAbout(){
        drawText(screenGraphics,allTexts[12],64,5,2,1);
        // Shows at most 9 lines starting at scrollIndex.
        for (int i=0,j=scrollIndex;i<9 && j < pageLines.length; j++, i++){
            drawText(screenGraphics,pageLines[j],64,30+i*10,1,1);
        }
        drawCursorArrows(1,Graphics.RIGHT,pingPong(3));
    }

    private void drawInviteResult(){
        drawText(screenGraphics,allTexts[13],64,5,2,1);
        drawWrappedText(replyMessage,18,42);
        // After a failure, the player's email is shown below the reply.
        if (requestFailed){
            drawWrappedText(userEmail,18,74);
        }
    }

    private void drawSending(){
        final String line=allTexts[35];
        drawText(screenGraphics,allTexts[36],64,54,1,1);
        // The last three characters of the line appear one at a time, each for 3 ticks, over a
        // 12-tick loop.
        drawText(screenGraphics,(line).substring(0, line.length()-3+(frameCounter%12)/3), 64-(stringLength(line, 1)/2),69,1,0);
    }

    private void drawGoodbye(){
        screenGraphics.drawImage(titleImage,64, 15, Graphics.HCENTER | Graphics.TOP);
        drawText(screenGraphics,allTexts[38],64,74,1,1);
        drawText(screenGraphics,allTexts[39],64,86,1,1);
        drawText(screenGraphics,allTexts[40],64,128-32,1,1);
    }

    // fills nested rectangles, one per "r|g|b|" triple, until '&'
    private static void fillPaletteRect(Graphics g, int x, int y, int width, int height, String palette) {
        // Each r|g|b| triple fills a rectangle one pixel further inside than the one before, until
        // '&'. For example, two triples make a 1-pixel border in the first colour around a fill in
        // the second. The clip is left set to the rectangle.
        g.setClip(x, y, width, height);
        String rgbInt="";
        short[] rgbValues = new short[3];
        short value=0;
        short count=0;
        for (int i=0; palette.charAt(i) != '&'; i++){
            if (palette.charAt(i) == '|'){
                rgbValues[value++] = Short.parseShort(rgbInt);
                if (value==3){
                    g.setColor(rgbValues[0],rgbValues[1],rgbValues[2]);
                    screenGraphics.fillRect(x+count,
                            y+count,
                            width-count*2,
                            height-count*2);
                    value=0;
                    count++;
                }
                rgbInt = "";
            }else{
                rgbInt = rgbInt+palette.charAt(i);
            }
        }
    }

    /**
     * Parses a start triple and an end triple. Each colour channel then changes by (end - start) /
     * res per band, truncated toward zero. For example, borderPalette steps from (134,140,40) by
     * (8,8,11).
     */
    private void fillGradientRect(Graphics g, int x, int y, int width, int height, int res, int type, String palette) {
        String rgbInt="";
        int[] colorPaletteA = new int[6];
        int[] colorPaletteB = new int[3];
        int value=0;
        int i=0;
        int tempPos=0;
        int tempSize;
        while(value != 6){
            if (palette.charAt(i) == '|'){
                if (value >= 3){
                    colorPaletteB[value-3] = (Short.parseShort(rgbInt)-colorPaletteA[value-3])/res ;
                }else{
                    colorPaletteA[value] = Short.parseShort(rgbInt);
                }
                rgbInt = "";
                value++;
            }else{
                rgbInt = rgbInt+palette.charAt(i);
            }
            i++;
        }
        // Type 0 draws bands inward from top and bottom together, each of height + band height /
        // res. Type 1 draws stacked stripes of height / res, rounded up. For example, height 38
        // with res 10 gives 4-pixel stripes.
        if (type==0){
            tempSize=(height/res)+(height/res)/res;
        }else{
            tempSize=(height/res)+((height%res>0?1:0));
        }
        g.setClip(x, y, width, height);
        for (i=0; i < res; i++) {
            g.setColor(colorPaletteA[0]+(i*colorPaletteB[0]),colorPaletteA[1]+(i*colorPaletteB[1]),colorPaletteA[2]+(i*colorPaletteB[2]));
            if (type==0){
                screenGraphics.fillRect(x,y+tempPos,width,height-tempPos*2);
            }else{
                screenGraphics.fillRect(x,y+tempPos,width,tempSize);
            }
            tempPos+=tempSize;
        }
        g.setClip(0,0,128,128);
    }

    private static void drawCursorArrows(int arrowY, int anchor, int tailY){
        if (iconsImage != null){
            // Icon strip rows are 11 pixels high. arrowY picks the row, and anchor picks the
            // side, Graphics.LEFT or Graphics.RIGHT.
            if (arrowY==7){
                // Icon rows are selected by shifting the strip up arrowY * 11 pixels behind an
                // 11-pixel clip at y 115. A LEFT anchor draws at x 7, and any other anchor is
                // drawn right-aligned at x 121.
                screenGraphics.setClip(0,115,128,11);
                screenGraphics.drawImage(iconsImage,7, 115-(arrowY*11), anchor | Graphics.TOP);
            }else{
                screenGraphics.setClip(0,115,128,11);
                if (anchor == Graphics.LEFT){
                    screenGraphics.drawImage(iconsImage,7, 115-(arrowY*11), Graphics.LEFT | Graphics.TOP);
                }else{
                    screenGraphics.drawImage(iconsImage, 121,115-(arrowY*11), Graphics.RIGHT | Graphics.TOP);
                }
            }
        }
        screenGraphics.setClip(0,0,128,128);
    }

    private void drawWrappedText(String str, int lineLength, int y){
        try{
            int maxLength = str.length();
            int heightY = 0;
            int pos = 0;
            int spacePos;
            while(pos < maxLength){
                if((pos + lineLength) < maxLength){
                    spacePos = str.lastIndexOf(' ', pos + lineLength);
                    if(spacePos < pos){
                        spacePos = str.lastIndexOf('@', pos + lineLength);
                        drawText(screenGraphics,str.substring(pos, spacePos + 1),
                                63, y + heightY,1,1);
                    }else{
                        drawText(screenGraphics,str.substring(pos, spacePos),
                                63, y + heightY,1,1);
                    }
                    pos = spacePos + 1;
                    heightY += 9;
                }else{
                    drawText(screenGraphics,str.substring(pos),
                            63, y + heightY,1,1);
                    pos = maxLength;
                }
            }
        }catch(Exception e){
        }
    }

    private void handleMenuKey(final int keyCode){
        // On the title screen any key opens the menu. On the menu, fire, 5 or the key tested by
        // isRightSoftKey runs the selected item, and the direction keys move the cursor with
        // wraparound.
        final int code = this.getGameAction(keyCode);
        if (screenId == 11) {
            this.changeScreen(12);
            return;
        }
        if ((code == Canvas.FIRE) || (keyCode == KEY_NUM5) ||
                isRightSoftKey(keyCode)){
            // Both play items go through the story screen first, with gameMode recording which
            // mode it leads to.
            if(cursor == 0){
                gameMode=0;
                changeScreen(60);
                cursor = 0;
            }else if(cursor == 1){
                //Battle
                gameMode=1;
                changeScreen(60);
            }else if(cursor == 2){
                //Show scores
                changeScreen(50);
            }else if(cursor == 3){
                //Toggle sound On/Off
                toggleSound();
            }else if(cursor == 4){
                changeScreen(41);
            }else if(cursor == 5){
                changeScreen(42);
            }else{
                this.changeScreen(20);
            }
        }else if((code == Canvas.UP) || (keyCode == KEY_NUM2) || (code == Canvas.LEFT) || (keyCode == KEY_NUM4)){
            cursor--;
            if(cursor < 0){
                cursor = (byte)(mainMenuItems.length - 1);
                return;
            }
        }else if((code == Canvas.DOWN) || (keyCode == KEY_NUM8) || (code == Canvas.RIGHT) || (keyCode == KEY_NUM6)){
            cursor++;
            if(cursor > mainMenuItems.length - 1)
                cursor = 0;
        }
    }

    /**
     * Handles the text screens and the mission list. The key tested by isLeftSoftKey backs out,
     * and fire, 5 or the key tested by isRightSoftKey moves forward. Up and down pick a mission,
     * and left and right turn instruction pages.
     */
    private void handleBrowseKey(final int keyCode){
        final int code = this.getGameAction(keyCode);
        if (isLeftSoftKey(keyCode)){
            // With the briefing open, this key only starts closing the box. The story screen
            // ignores it, so the story can only be skipped forward.
            if (scrolling){
                exiting=false;
                return;
            }else if(screenId != 60){
                changeScreen(12);
                return;
            }
        }else if ((code == Canvas.FIRE) || (keyCode == KEY_NUM5) || isRightSoftKey(keyCode)){
            if (screenId == 60){
                menuItemCount--;
                // Fire or 5 skips the rest of the story. The key tested by isRightSoftKey steps
                // one page, and leaves after the last page.
                if ((menuItemCount == 0) ||  (code == Canvas.FIRE) || (keyCode == KEY_NUM5)) {
                    if(gameMode==1){
                        changeScreen(90);
                    }else{
                        changeScreen(72);
                    }
                    return;
                }
                wrappedLines=splitPageLine(menuItemCount);
            }else if ((screenId == 72) && (level < unlockedLevels)){
                // The first press on an unlocked mission opens its briefing; a second press starts
                // it, and level 0 becomes the tutorial round.
                if (!scrolling){
                    loadPageText(72);
                    scrolling=true;
                    exiting=true;
                } else{
                    if (level==0){
                        tutorialRound=true;
                    }
                    changeScreen(90);
                }
            }
        }else if (screenId == 72){
            if ((code == Canvas.UP) || (keyCode == KEY_NUM2)){
                if (!scrolling && (level > 0)){
                    level--;
                }
            }else if (((code == Canvas.DOWN) || (keyCode == KEY_NUM8)) && !scrolling && (level < 8)){
                level++;
            }
        }else if (screenId == 41){
            if ((code == Canvas.LEFT) || (keyCode == KEY_NUM4)){
                if (storyPage >0){
                    storyPage--;
                    loadPageText(screenId);
                }
            }else if (((code == Canvas.RIGHT) || (keyCode == KEY_NUM6)) && (storyPage < 7)){
                storyPage++;
                loadPageText(screenId);
            }
        }
    }

    /**
     * Key order matters. An open tutorial tip takes any key. The key tested by isRightSoftKey
     * opens the pause box, and the key tested by isLeftSoftKey closes it. While paused, keys work
     * the pause menu. Otherwise fire or 5 makes a jump graded by how close the obstacle is.
     */
    private void handleGameplayKey(final int keyCode){
        if (tutorialActive){
            tutorialActive=false;
        } else if((pauseState == 0) && isRightSoftKey(keyCode)){
            // opens the pause menu
            introFrame = 0;
            exiting = true;
            menuIndex = 0;
            redrawHud = true;
            paused = true;
            playMusic(5);
        } else if(isLeftSoftKey(keyCode)){
            if(pauseState > 0){
                exiting = false;
                menuIndex = 0;
                // Clearing pauseState hides the rows at once while the box shrinks; play resumes
                // when the box reaches size 1.
                pauseState = 0;
                redrawHud = true;
                playMusic(1);
            }
        }else if(pauseState > 0){
            final int code = this.getGameAction(keyCode);
            if((code == Canvas.UP) || (keyCode == KEY_NUM2)){
                menuIndex--;
                if(menuIndex < 0){
                    menuIndex = (byte)(pauseMenuItems.length -1);
                }
                playMusic(4);
            }else if((code == Canvas.DOWN) || (keyCode == KEY_NUM8)){
                menuIndex++;
                if(menuIndex > pauseMenuItems.length - 1){
                    menuIndex = 0;
                }
                playMusic(4);
            }else if ((code == Canvas.FIRE) || (keyCode == KEY_NUM5) ||
                    isRightSoftKey(keyCode)){
                // Row 0 restarts the round, and row 1 leaves to the mission list or the main menu.
                // Without an email, the fourth row is the last one and falls through to the
                // goodbye screen.
                if(menuIndex == 0){
                    changeScreen(90);
                }else if(menuIndex == 1){
                    if (gameMode==0){
                        changeScreen(72);
                    }else{
                        changeScreen(12);
                    }
                    musicPending = true;
                }else if(menuIndex == 2){
                    toggleSound();
                }else if(hasExtraEmail && (menuIndex == 3)){
                    midlet.display.setCurrent(midlet.inviteForm);
                }else{
                    changeScreen(20);
                }
                playMusic(5);
            }
        }else if (!roundOver && (pauseState == 0) && (frameCounter>=roundLength) && (canAttack)){
            final int code = this.getGameAction(keyCode);
            // Left and right are excluded even when a device also reports them as fire.
            if((code != Canvas.LEFT) && (keyCode != KEY_NUM4) && (code != Canvas.RIGHT) && (keyCode != KEY_NUM6)
                    && ((code == Canvas.FIRE) || (keyCode == KEY_NUM5))){
                // A jelly jump is graded by obstacleX. For example, with spriteWidth 30 the
                // perfect spot is 49: from 43 all three lanes count, from 37 two, from 31 one, and
                // earlier is a miss with 20 damage.
                if (jumpPhase==0){
                    // the later the jump, the better the timing
                    if (obstacleX >= 64-(spriteWidth/2)-6){
                        int bonus=0;
                        if(attackType==49){
                            if (comboCount<100){
                                comboCount ++;
                            }
                            // hitCount rises only while the current combo exceeds it, so for
                            // jellies it tracks the longest combo this round.
                            if (hitCount < comboCount){
                                hitCount++;
                            }
                            // The bonus grows faster every five combos. For example, combo 1 gives
                            // 2 and combo 10 gives 10 * (2 + 2) = 40. A first perfect jump after a
                            // lesser grade only restores grade 49 and earns no bonus.
                            bonus=comboCount*(2+(comboCount/5));
                        }else{
                            attackType=49;
                        }
                        // A perfect jump lowers the meter by (top height - 2) * 5: 0 normally, and
                        // 5 or 10 when the top item was raised.
                        reduceProgress((laneHeights[2]-2)*5);
                        addScore(lanePoints[0]+lanePoints[1]+lanePoints[2]+bonus);
                    }else if(obstacleX>= 64-(spriteWidth/2)-12){
                        progress+=10;
                        damaged=true;
                        attackType=35;
                        addScore(lanePoints[0]+lanePoints[1]);
                    }else if(obstacleX>= 64-(spriteWidth/2)-18){
                        progress+=15;
                        damaged=true;
                        attackType=21;
                        addScore(lanePoints[0]);
                    }else{
                        progress+=20;
                        damaged=true;
                        attackType=21;
                        hopActive = true;
                        textTimer = 2;
                        popupType = 2;
                    }
                }else if(jumpPhase==1){
                    // A chop jump is graded by how late it comes: at targetCount - 1 or later it
                    // is perfect, and within 3 ticks it is partial. Whatever the grade, the chop
                    // then starts at once.
                    if (counter >= targetCount -1){
                        int bonus=0;
                        if(attackType==49){
                            if (comboCount<100){
                                comboCount++;
                            }
                            bonus=(comboCount*(2+(comboCount/5)));
                            hitCount++;
                        }else{
                            attackType=49;
                        }
                        addScore(lanePoints[0]+lanePoints[1]+lanePoints[2]+bonus);
                    }else if (counter >= targetCount -3 ){
                        progress +=10;
                        damaged=true;
                        attackType=35;
                        addScore(lanePoints[0]+lanePoints[1]);
                    }else{
                        progress +=15;
                        damaged=true;
                        attackType=21;
                        addScore(lanePoints[0]);
                    }
                    animPhase = 1;
                }
                // Any grade below 49 ends the combo, including a bottle jump after a lesser grade.
                if (attackType < 49){
                    comboCount = 0;
                }
                // A jump that fills the meter turns into a run-in, and the timer then ends the
                // round.
                if (progress >= 100){
                    stumbling=true;
                }else{
                    attacking=true;
                }
                redrawHud = true;
                canAttack=false;
            }
        }
        repaint();
        serviceRepaints();
    }

    private void handleScrollKey(final int keyCode){
        final int code = this.getGameAction(keyCode);
        if((code == Canvas.UP) || (keyCode == KEY_NUM2)){
            scrollIndex--;
            if (scrollIndex < 0){
                scrollIndex = 0;
            }
        }else if(((code == Canvas.DOWN) || (keyCode == KEY_NUM8)) && (pageLines.length>9)){
            scrollIndex++;
            if(scrollIndex > pageLines.length-9){
                scrollIndex = pageLines.length-9;
            }
        }
    }

    private void handleKeyRelease(final int keyCode){
        this.getGameAction(keyCode);
    }

    /**
     * Sums charWidth over the text; it matches drawText's spacing in the same font.
     */
    private int stringLength(String text, int font){
        int strLength=0;
        int length = text.length();
        for(int i=0;i<length;i++){
            strLength+=charWidth(text.charAt(i), font);
        }
        return strLength;
    }

    /**
     * Draws text from a bitmap font sheet, one clipped glyph cell at a time. align 0 is left, 1
     * centre and any other value right; align 2 also moves x one pixel left. Afterwards the clip
     * is reset to the origin with the caller's clip size.
     */
    private void drawText(Graphics g, String text, int x, int y, int font, int align){
        int thisChar;
        int cw;
        if (align==2){
            x--;
        }
        int cwidth = g.getClipWidth();
        int cheight = g.getClipHeight();
        int nextX=x;
        int length = text.length();
        for(int i=0;i<length;i++){
            nextX+=charWidth(text.charAt(i),font);
        }
        if (align==0){
            //Left Align
            nextX=x;
        }else if(align==1){
            //Center Align
            nextX=x-((nextX-x)/2);
        }else{
            //Right Align
            nextX=x-(nextX-x);
        }
        for(int i=0;i<length;i++){
            thisChar=glyphIndex(text.charAt(i));
            cw=charWidth(text.charAt(i), font);
            if (font == 1){
                g.setClip(nextX, y, 7, 7);
            }else if(font == 2){
                g.setClip(nextX, y, 12, 10);
            }else{
                g.setClip(nextX, y, 10, 11);
            }
            // glyph sheets hold 10 glyphs per row
            if (font == 1){
                g.drawImage(smallFont, nextX-((thisChar-(10*(thisChar/10)))*7),
                        y-(7*(thisChar/10)),
                        Graphics.LEFT | Graphics.TOP);
            }else if (font == 2){
                g.drawImage(mediumFont, nextX-((thisChar-(10*(thisChar/10)))*12),
                        y-(10*(thisChar/10)),
                        Graphics.LEFT | Graphics.TOP);
            }
            nextX+=cw;
        }
        g.setClip(0,0,cwidth,cheight);
    }

    // "$n" sets the width (1-9, a=10...) for the characters that follow it
    private static int charWidth(char ch, int font){
        // Scans the font's map. Each "$" plus a code sets the current width, '1' to '9' for 1 to 9
        // and 'a' upward for 10 upward, until the character is found. A character not in the map
        // gets the last width in it: 5 for font 1, 8 for font 2 and 6 for font 3. For example, 'W'
        // in font 2 is 12.
        int width = 0;
        fontMap="";
        if (font == 1){
            fontMap="$3:.'!Ii$4(),Jj$7/*#@WwMm$6&$5";
        }else if (font == 2){
            fontMap="$cWw$bXx$aMmQqYy4/$9NnOoTtVv8230&@#$7 EeFfJj?-$6Ll1$5[],'$4Ii:.!$8";
        }else if (font == 3){
            fontMap="$aWw@$9AaGgHhMmNnOoQq#$8BbCcDdKkPpRrUuYy0&$7EeFfLlVvXx469*$5"+
                    "Jj1',$4Ii:.!$6";
        }
        for(int i=0;i<fontMap.length();i++){
            if(fontMap.charAt(i)=='$'){
                i++;
                if ((fontMap.charAt(i)>=49) && (fontMap.charAt(i)<=57)){
                    width=(fontMap.charAt(i)-49)+1;
                }else{
                    width=(fontMap.charAt(i)-97)+10;
                }
            }else{
                if(ch==fontMap.charAt(i)){
                    break;
                }
            }
        }
        return width;
    }

    private int glyphIndex(char ch){
        int result=0;
        // Upper- and lower-case letters share indices 0 to 25, and '1' to '9' use 26 to 34.
        // Everything else goes through charSet from 35, so '0' is 35.
        if ((ch >= 65)&&(ch <= 90)){
            //Uppercase
            result=ch-65;
        }else if ((ch >= 97)&&(ch <= 122)){
            //Lowercase
            result=ch-97;
        }else if ((ch >= 49)&&(ch <= 57)){
            //Numbers
            result=(ch-49)+26;
        }else{
            //Symbols
            for (result=35;result<50;result++){
                if (ch==charSet.charAt((result-35))){
                    break;
                }else if (ch=='"'){
                    result=43;
                    break;
                }
            }
        }
        return result;
    }

    // runs the screen setup off the timer and key threads
    private static final class ScreenLoader extends Thread{
        /**
         * The canvas whose enterScreen runs on this thread.
         */
        private final RatGameCanvas canvas;
        private final int screen;

        ScreenLoader(RatGameCanvas canvas, int screen){
            this.canvas = canvas;
            this.screen = screen;
        }

        public void run(){
            // All the work is in enterScreen, which sets screenId only when setup is complete.
            canvas.enterScreen(screen);
        }
    }
}
