/*
 * Runs a timing game on a full-screen canvas, where each paint call both draws a frame and
 * advances the game by one step. The player presses 5 when a moving arrow lines up with a target
 * mark. Hits fill a bar toward 45, and each miss drains it by 1, 2 or 3 depending on the level.
 * screenState chooses between play, the level intro card, the completion card and three one-paint
 * states that swap image sets. stage walks a level through three timed play parts, joined by two
 * background scrolls and followed by a result screen. resetLevel must run before a level starts;
 * images are loaded by loadImages on showNotify and dropped by unloadImages, which also pauses the
 * screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything the game tracks lives in fields shared by paint and keyPressed. keyPressed only
 * changes fields, and the next paint acts on them. For example, screenState 120 set by a key press
 * becomes loaded images and live play on the following paint.
 */
final class GameScreen extends FullCanvas 

{
    
    /**
     * Owning midlet. It supplies the screen size, display, menu, sound player, timer and
     * soundState, and key presses hand control back to its menu through it.
     */
    MagicFingers midlet;
    
    // current level, 1 to 3
    byte level;
    // part of the level being played; 5 means the level is over
    byte stage;
    /**
     * Copied once in the constructor and used to place the panel and the pause banner; the
     * end-of-level text reads midlet.screenWidth and screenHeight directly instead.
     */
    int width;
    int height;
    /**
     * Running total. Only a fifth consecutive hit adds to it, 100 each time, and resetLevel leaves
     * it alone, so it carries from one level to the next.
     */
    int score;
    
    /**
     * Paint counter that wraps to 0 after 1000000. Its parity paces the hand animation (one step
     * every second paint), and its multiples of 10 pace the countdown. resetLevel zeroes it, so
     * the first countdown check of a level comes on the level's tenth paint.
     */
    int frameCount;
    /**
     * Separate paint counter that wraps within 0..1000 and feeds the midlet timer, which gains one
     * tick whenever this value is a multiple of 10. resetLevel does not touch it.
     */
    int tickCount;
    
    // 0 playing, 1 level intro, 2 level completed, 22/120/221 switch image sets
    int screenState;
    /**
     * Countdown for the whole level. resetLevel sets it to 180, and it drops by one every ten
     * paints while a play stage is past its intro.
     */
    int timeLeft;
    /**
     * While true, paint only stops the player and draws the PAUSED banner, and every key except
     * the pause toggle is ignored. loadImages clears it and unloadImages sets it.
     */
    boolean paused = false;
    /**
     * Source of the target position picked at the start of each play stage.
     */
    Random random = new Random();
    /**
     * Full-screen card drawn in screenState 1. It is loaded per level by loadImages and by
     * screenState 221, and released by screenState 120.
     */
    Image levelBgImage;
    /**
     * First of three background images stacked top to bottom. Each is drawn at its offset in the
     * stack minus scrollY, so raising scrollY scrolls the whole column up.
     */
    Image bgLayer1;
    
    Image bgLayer2;
    Image bgLayer3;
    /**
     * Hand frames for the current play stage: five l0/r0 images in stage 0, ten l1/r1 images in
     * stage 2 and five l2/r2 images in stage 4. paint swaps the arrays when a scroll stage ends.
     */
    Image[] leftHandFrames;
    Image[] rightHandFrames;
    
    /**
     * Right-hand side panel and its sprites. arrowImage1 is the moving arrow, pointerImage is the
     * target mark, and arrowImage2 is the progress marker, which rises as hits grow.
     */
    Image panelImage;
    Image arrowImage1;
    Image arrowImage2;
    Image pointerImage;
    /**
     * Background of the completion card in screenState 2; it is loaded from the same file as the
     * menu background.
     */
    Image completeBgImage;
    
    /**
     * Table images shown for the first 15 paints of each play stage. Unlike the other images, they
     * are loaded only by screenState 120 and by the stage changes in paint, and unloadImages
     * leaves them set.
     */
    Image tableBg;
    Image tableTop;
    /**
     * Slides down over the play field in stage 5 as the backdrop of the result text.
     */
    Image mainBgImage;
    
    /**
     * Vertical scroll of the background column: 0 through stage 0, 51 through stage 2, and 359
     * through stages 4 and 5.
     */
    int scrollY;
    /**
     * Arrow height above the bottom of its track, from 0 to 72. It is drawn at y 72 - arrowPos, so
     * 0 is the bottom of the track.
     */
    int arrowPos;
    
    /**
     * Successful presses in this level, capped at totalHits. A miss can push it below 0 until the
     * next paint clamps it back. The level counts as won only when it equals totalHits at stage 5.
     */
    int hits;
    int totalHits = 45;
    /**
     * 0 while the arrow climbs, 1 while it falls.
     */
    int arrowDirection;
    /**
     * 0 waits for a press, 1 blacks out the target mark after a hit, and 2 keeps the mark shown
     * after a miss. States 1 and 2 each last six paints, and presses are ignored until the state
     * returns to 0.
     */
    int pointerState;
    /**
     * Index into the pose table of the current stage in paint, not directly into the image arrays.
     * Its range is 0..7 in stage 0, 0..13 in stage 2 and 0..15 in stage 4.
     */
    int handFrame;
    /**
     * Ping-pong direction for handFrame (0 climbing, 1 falling). Stage 4 also uses 2, 3 and 5 to
     * hand the animation from the left hand to the right hand.
     */
    int handDirection;
    /**
     * Counts the first 15 paints of a play stage. Until it reaches 15 the table is drawn instead
     * of the hands, the arrow and the clock stand still, and presses are ignored.
     */
    int introTicks;
    
    /**
     * How far mainBgImage has slid down in stage 5, from 0 to 208 in steps of 8.
     */
    int endAnimY;
    /**
     * Pixels the arrow moves per paint, set per level and stage. Every value used (4, 6, 8, 9, 12)
     * divides 72, so the arrow lands exactly on 0 and 72 and can reach every target the random
     * pick can produce.
     */
    int arrowSpeed;
    
    /**
     * Y offset of the target mark. It is always a multiple of arrowSpeed in 0..72, so 72 -
     * arrowPos can equal it exactly.
     */
    int targetPos;
    
    /**
     * Consecutive hits, held in 0..4; the fifth hit in a row awards 100 and restarts the count.
     */
    int streak;
    /**
     * Paint counter for the six-paint hit or miss flash driven by pointerState.
     */
    int flashTicks;
    /**
     * Counts up to 50 once the result text is fully shown. A key press that leaves a lost level or
     * the final level waits until this reaches 50.
     */
    int endDelay;
    /**
     * Only stores the midlet and copies its screen size. Images and level fields stay unset until
     * loadImages and resetLevel run.
     */
    public GameScreen(MagicFingers midlet)

    {
        this.midlet = midlet;
        width = midlet.screenWidth;
        height = midlet.screenHeight;
    }
    /**
     * Reloads the images needed to redraw the current screenState, and in play the current stage,
     * then clears paused. It calls the menu's freeImages before loading. A load failure is printed
     * and skips the rest of that try block, but paused is still cleared. screenState 120, 221 and
     * 22 get only mainBgImage here, because paint loads their sets itself.
     */
    public final void loadImages() {
        midlet.menu.freeImages();
        try {
           
            // Loaded for every screenState, so the stage 5 backdrop is present whichever screen
            // the game resumes on.
            mainBgImage = Image.createImage("/menubg.png");
            switch (screenState) {
                 case 0:
                     bgLayer1 = Image.createImage("/g1.png");
                     bgLayer2 = Image.createImage("/g2.png");
                     bgLayer3 = Image.createImage("/g3.png");
                     panelImage = Image.createImage("/panel.png");
                     arrowImage1 = Image.createImage("/arr1.png");
                     arrowImage2 = Image.createImage("/arr2.png");
                     pointerImage = Image.createImage("/pp.png");
                     // The hand set must match the stage: l0/r0 for stage 0, l1/r1 for stage 2 and
                     // l2/r2 for stage 4, the same sets paint loads on entering those stages.
                     // Stages 1, 3 and 5 draw no hands, so they load none.
                     switch (stage) {
                         case 0:

                             leftHandFrames = new Image[5];
                             rightHandFrames = new Image[5];
                             for (int i = 0; i < leftHandFrames.length; i++) {
                                 leftHandFrames[i] = Image.createImage("/l0" + i + ".png");
                                  rightHandFrames[i] = Image.createImage("/r0" + i + ".png");
                             }
                            break;
                         case 2:
                            leftHandFrames = new Image[10];
                             rightHandFrames = new Image[10];
                             for (int i = 0; i < leftHandFrames.length; i++) {
                                 leftHandFrames[i] = Image.createImage("/l1" + i + ".png");
                                 rightHandFrames[i] = Image.createImage("/r1" + i + ".png");
                             }
                            break;
                         case 4:
                             leftHandFrames = new Image[5];
                             rightHandFrames = new Image[5];
                             for (int i = 0; i < leftHandFrames.length; i++)
                             {
                                 leftHandFrames[i] = Image.createImage("/l2" + i + ".png");
                                  rightHandFrames[i] = Image.createImage("/r2" + i + ".png");
                                }
                           break;
                        }
                break;
                
               case 1:
                    
                    // Only levels 1 to 3 have a card; any other level leaves levelBgImage as it
                    // was.
                    switch (level) {
                         case 1:
                           levelBgImage = Image.createImage("/lvbg1.png");
                            break;
                        case 2:
                            levelBgImage = Image.createImage("/lvbg2.png");
                           break;
                         case 3:
                           levelBgImage = Image.createImage("/lvbg3.png");
                            break;
                      }
               break;
              case 2:
                completeBgImage = Image.createImage("/menubg.png");
              break;
          }
         }
          catch (Exception exception) {
              System.out.println("Error in image loading" + exception);
           }
           // Resumes play even if a load above failed, so paint may then draw with a missing
           // image.
           paused = false;
    }

    /**
     * Drops the image references and asks for garbage collection, then sets paused so paint draws
     * only the banner until loadImages runs again. tableTop and tableBg keep their references.
     */
    public final void unloadImages() {
        try {
            mainBgImage = null;
            levelBgImage = null;
            bgLayer1 = null;
            bgLayer2 = null;
            bgLayer3 = null;
            leftHandFrames = null;
            rightHandFrames = null;
            panelImage = null;
            arrowImage1 = null;
            arrowImage2 = null;
            pointerImage = null;
            completeBgImage = null;
            System.gc();
        } catch (Exception exception) {
            System.out.println("Error in image loading" + exception);
        }
        paused = true;
    }

    /**
     * The platform calls this each time the canvas becomes visible. Reloading here restores what
     * unloadImages dropped and unpauses the game.
     */
    public final void showNotify() {
        loadImages();
    }

    /**
     * Each call is one game step. It keeps the music going, advances the counters, draws the
     * screen, and moves the arrow, hands, scroll and clock. In play, the stage switch draws the
     * field, then the panel, mark, arrow, progress marker, time and score go over it, and stage 5
     * adds the result overlay. States 120, 221 and 22 do their image swap in one paint and set the
     * next state, which shows from the following paint.
     */
    public final void paint(Graphics g) {
        if (!paused) {
            // start is called on every unpaused paint while soundState is 0, and any exception it
            // throws is swallowed.
            if (midlet.soundState == 0) {
                try {
                    midlet.player.start();
                } catch (Exception e) { }
            }
            // At the wrap, 999 becomes 1000 and the next paint sets 0. Both are multiples of 10,
            // so two paints in a row advance midlet.timer.ticks.
            if (tickCount < 1000) {
                tickCount++;
            } else {
                tickCount = 0;
            }
            if (tickCount % 10 == 0) {
                midlet.timer.ticks++;
            }
            // Clears a fixed 250 by 320 area to brown before drawing. Anchor 20 used below is
            // Graphics.TOP | Graphics.LEFT.
            g.setColor(163, 102, 42);
            g.fillRect(0, 0, 250, 320);

            if (frameCount < 1000000) {
                frameCount++;
            } else {
                frameCount = 0;
            }

            switch (screenState) {
                case 0:
                    switch (stage) {
                        case 0:
                            // bgLayer2 starts at bgLayer1's height and bgLayer3 below both, all
                            // shifted up by scrollY, which is 0 in this stage.
                            g.drawImage(bgLayer1, 0, (0 - scrollY), 20);
                            g.drawImage(bgLayer2, 0, (bgLayer1.getHeight() - scrollY), 20);
                            g.drawImage(bgLayer3, 0, ((bgLayer2.getHeight() + bgLayer1.getHeight()) - scrollY), 20);
                            // For the first 15 paints the table is drawn in place of the hands,
                            // and the arrow below stays put.
                            if (introTicks < 15) {
                                introTicks++;
                                g.drawImage(tableBg, 55, 35, 20);
                                g.drawImage(tableTop, 78, 48, 20);
                            } else {
                                // Eight poses map onto frames 0..4 with their own offsets. Poses 3
                                // and 4 share frame 3, and poses 5 to 7 reuse frame 4 while
                                // spreading the hands apart.
                                switch (handFrame) {
                                    case 0:
                                        g.drawImage(leftHandFrames[0], -17, 105, 20);
                                        g.drawImage(rightHandFrames[0], 63, 105, 20);
                                        break;
                                    case 1:
                                        g.drawImage(leftHandFrames[1], -24, 109, 20);
                                        g.drawImage(rightHandFrames[1], 61, 109, 20);
                                        break;
                                    case 2:
                                        g.drawImage(leftHandFrames[2], -29, 113, 20);
                                        g.drawImage(rightHandFrames[2], 59, 113, 20);
                                        break;
                                    case 3:
                                        g.drawImage(leftHandFrames[3], -29, 117, 20);
                                        g.drawImage(rightHandFrames[3], 56, 117, 20);
                                        break;
                                    case 4:
                                        g.drawImage(leftHandFrames[3], -30, 119, 20);
                                        g.drawImage(rightHandFrames[3], 57, 119, 20);
                                        break;
                                    case 5:
                                        g.drawImage(leftHandFrames[4], -35, 120, 20);
                                        g.drawImage(rightHandFrames[4], 63, 120, 20);
                                        break;
                                    case 6:
                                        g.drawImage(leftHandFrames[4], -41, 121, 20);
                                        g.drawImage(rightHandFrames[4], 69, 121, 20);
                                        break;
                                    case 7:
                                        g.drawImage(leftHandFrames[4], -49, 121, 20);
                                        g.drawImage(rightHandFrames[4], 77, 121, 20);
                                        break;
                                }
                                // handFrame climbs 0..7 every second paint. On the step where it
                                // would pass 7, only the direction flips, so it holds at 7 for a
                                // step, falls back to 0, holds again and repeats.
                                if (frameCount % 2 == 0) {
                                    switch (handDirection) {
                                        case 0:
                                            if (handFrame < 7) {
                                                handFrame++;
                                            } else {
                                                handDirection = 1;
                                            }
                                            break;
                                        case 1:
                                            if (handFrame > 0) {
                                                handFrame--;
                                            } else {
                                                handDirection = 0;
                                            }
                                            break;
                                    }
                                }
                                // With arrowSpeed 4 the arrow climbs 0, 4, ..., 72 in 18 steps. It
                                // spends one paint at 72 flipping direction, falls the same way,
                                // and flips again at 0. Because the speed divides 72, it never
                                // overshoots either end.
                                switch (arrowDirection) {
                                    case 0:
                                        if (arrowPos < 72) {
                                            arrowPos += arrowSpeed;
                                        } else {
                                            arrowDirection = 1;
                                        }
                                        break;
                                    case 1:
                                        if (arrowPos > 0) {
                                            arrowPos -= arrowSpeed;
                                        } else {
                                            arrowDirection = 0;
                                        }
                                        break;
                                }
                            }
                               break;
                              
                        // Scroll stage. The column moves up 4 per paint: from 0 it goes 48 then
                        // 52, the first value not below 50, and on that paint the stage 2 images
                        // are loaded. The clock does not run during this stage.
                        case 1:
                            g.drawImage(bgLayer1, 0, (0 - scrollY), 20);
                            g.drawImage(bgLayer2, 0, (bgLayer1.getHeight() - scrollY), 20);
                            g.drawImage(bgLayer3, 0, ((bgLayer2.getHeight() + bgLayer1.getHeight()) - scrollY), 20);
                     
                            if (scrollY < 50) {
                                scrollY += 4;
                            } else {
                                // The old hand frames and table are released and collected before
                                // the new set is created, so the two sets never have to be held at
                                // once.
                                leftHandFrames = null;
                                rightHandFrames = null;
                                tableTop = null;
                                tableBg = null;
                                System.gc();
                                try {
                                    tableTop = Image.createImage("/tt2.png");
                                    tableBg = Image.createImage("/tbg2.png");
                                    leftHandFrames = new Image[10];
                                    rightHandFrames = new Image[10];
                                    for (int index = 0; index < leftHandFrames.length; index++) {
                                        leftHandFrames[index] = Image.createImage("/l1" + index + ".png");
                                        rightHandFrames[index] = Image.createImage("/r1" + index + ".png");
                                    }
                                } catch (Exception exception) {
                                    System.out.println("Error in part021" + exception);
                                }
                             
                                // Snaps from 52 back to 51, the scroll value stage 2 draws with
                                // and stage 3 scrolls on from.
                                scrollY = 51;
                                handFrame = 0;
                                handDirection = 0;
                                introTicks = 0;
                                // Stage 2 speeds per level are 6, 8 and 9, each faster than the
                                // stage 0 speed of the same level.
                                switch (level) {
                                    case 1:
                                        arrowSpeed = 6;
                                        break;
                                    case 2:
                                        arrowSpeed = 8;
                                        break;
                                    case 3:
                                        arrowSpeed = 9;
                                        break;
                                }
                                arrowPos = 0;
                                arrowDirection = 0;
                                flashTicks = 0;
                                pointerState = 0;
                                // With speed 6, 72 / 6 + 1 = 13. nextInt() % 13 lies in -12..12,
                                // Math.abs gives 0..12, and multiplying by 6 gives 0..72 in steps
                                // of 6, every height the arrow reaches from arrowPos 0.
                                targetPos = Math.abs(random.nextInt() % (72 / arrowSpeed + 1)) * arrowSpeed;
                                stage = 2;
                            }
                            break;
                        case 2:
                            g.drawImage(bgLayer1, 0, (0 - scrollY), 20);
                            g.drawImage(bgLayer2, 0, (bgLayer1.getHeight() - scrollY), 20);
                            g.drawImage(bgLayer3, 0, ((bgLayer2.getHeight() + bgLayer1.getHeight()) - scrollY), 20);
                            if (introTicks < 15) {
                                introTicks++;
                                g.drawImage(tableBg, 55, 50, 20);
                                g.drawImage(tableTop, 70, 63, 20);
                            } else {
                                // Fourteen poses. Poses 0 to 3 reuse frame 0 and lift it 10 pixels
                                // each, and poses 4 to 13 step through frames 1 to 9.
                                switch (handFrame) {
                                    case 0:
                                        g.drawImage(leftHandFrames[0], 15, 135, 20);
                                        g.drawImage(rightHandFrames[0], 61, 135, 20);
                                        break;
                                    case 1:
                                        g.drawImage(leftHandFrames[0], 15, 125, 20);
                                        g.drawImage(rightHandFrames[0], 61, 125, 20);
                                        break;
                                    case 2:
                                        g.drawImage(leftHandFrames[0], 15, 115, 20);
                                        g.drawImage(rightHandFrames[0], 61, 115, 20);
                                        break;
                                    case 3:
                                        g.drawImage(leftHandFrames[0], 15, 105, 20);
                                        g.drawImage(rightHandFrames[0], 61, 105, 20);
                                        break;
                                    case 4:
                                        g.drawImage(leftHandFrames[1], 5, 105, 20);
                                        g.drawImage(rightHandFrames[1], 67, 105, 20);
                                        break;
                                    case 5:
                                        g.drawImage(leftHandFrames[2], 0, 105, 20);
                                        g.drawImage(rightHandFrames[2], 71, 105, 20);
                                        break;
                                    case 6:
                                        g.drawImage(leftHandFrames[3], -10, 105, 20);
                                        g.drawImage(rightHandFrames[3], 71, 105, 20);
                                        break;
                                    case 7:
                                        g.drawImage(leftHandFrames[4], 0, 107, 20);
                                        g.drawImage(rightHandFrames[4], 71, 107, 20);
                                        break;
                                    case 8:
                                        g.drawImage(leftHandFrames[5], 0, 109, 20);
                                        g.drawImage(rightHandFrames[5], 76, 110, 20);
                                        break;
                                    case 9:
                                        g.drawImage(leftHandFrames[6], 3, 115, 20);
                                        g.drawImage(rightHandFrames[6], 82, 115, 20);
                                        break;
                                    case 10:
                                        g.drawImage(leftHandFrames[7], 4, 125, 20);
                                        g.drawImage(rightHandFrames[7], 87, 125, 20);
                                        break;
                                    case 11:
                                        g.drawImage(leftHandFrames[7], 7, 140, 20);
                                        g.drawImage(rightHandFrames[7], 83, 140, 20);
                                        break;
                                    case 12:
                                        g.drawImage(leftHandFrames[8], 14, 152, 20);
                                        g.drawImage(rightHandFrames[8], 70, 152, 20);
                                        break;
                                    case 13:
                                        g.drawImage(leftHandFrames[9], 17, 150, 20);
                                        g.drawImage(rightHandFrames[9], 65, 150, 20);
                                        break;
                                }
                                // Unlike stage 0 this animation loops: after pose 13 it jumps
                                // straight back to 0.
                                if (frameCount % 2 == 0) {
                                    if (handFrame < 13) {
                                        handFrame++;
                                    } else {
                                        handFrame = 0;
                                    }
                                }
                                switch (arrowDirection) {
                                    case 0:
                                        if (arrowPos < 72) {
                                            arrowPos += arrowSpeed;
                                        } else {
                                            arrowDirection = 1;
                                        }
                                        break;
                                    case 1:
                                        if (arrowPos > 0) {
                                            arrowPos -= arrowSpeed;
                                        } else {
                                            arrowDirection = 0;
                                        }
                                        break;
                                }
                            }
                            break;
                        // Second scroll stage, also with a frozen clock. From 51 in steps of 4, 51
                        // + 4 * 77 = 359 is the first value not below 356, so the scroll ends at
                        // exactly 359.
                        case 3:
                            if (scrollY < 356) {
                                g.drawImage(bgLayer1, 0, (0 - scrollY), 20);
                                g.drawImage(bgLayer2, 0, (bgLayer1.getHeight() - scrollY), 20);
                                g.drawImage(bgLayer3, 0, ((bgLayer2.getHeight() + bgLayer1.getHeight()) - scrollY), 20);
                                scrollY += 4;
                            } else {
                                // The fixed offsets 208 and 359 take the place of the getHeight
                                // sums used above, because bgLayer1 is released on this paint.
                                // Stages 4 and 5 draw with the same offsets.
                                g.drawImage(bgLayer2, 0, (208 - scrollY), 20);
                                g.drawImage(bgLayer3, 0, (359 - scrollY), 20);
                                bgLayer1 = null;
                                leftHandFrames = null;
                                rightHandFrames = null;
                                tableTop = null;
                                System.gc();
                                try {
                                    tableTop = Image.createImage("/tt3.png");
                                    leftHandFrames = new Image[5];
                                    rightHandFrames = new Image[5];
                                    for (int index = 0; index < leftHandFrames.length;
                                            index++) {
                                        leftHandFrames[index] = Image.createImage("/l2" + index + ".png");
                                        rightHandFrames[index] = Image.createImage("/r2" + index + ".png");
                                    }
                                } catch (Exception exception) {
                                    System.out.println("Error in part021" + exception);
                                }
                            
                                // Keeps the value the scroll reached. bgLayer3 then sits at y 0
                                // and bgLayer2 at -151 through stages 4 and 5.
                                scrollY = 359;
                                handFrame = 0;
                                handDirection = 0;
                                introTicks = 0;
                                // Stage 4 speeds per level are 8, 9 and 12.
                                switch (level) {
                                    case 1:
                                        arrowSpeed = 8;
                                        break;
                                    case 2:
                                        arrowSpeed = 9;
                                        break;
                                    case 3:
                                        arrowSpeed = 12;
                                        break;
                                }
                                flashTicks = 0;
                                pointerState = 0;
                                arrowPos = 0;
                                arrowDirection = 0;
                                // With speed 12, 72 / 12 + 1 = 7, so the pick is 0..6 times 12,
                                // giving 0..72 in steps of 12.
                                targetPos = Math.abs(random.nextInt() % (72 / arrowSpeed + 1)) * arrowSpeed;
                                stage = 4;

                            }
                            break;
                        case 4:
                            g.drawImage(bgLayer2, 0, (208 - scrollY), 20);
                            g.drawImage(bgLayer3, 0, (359 - scrollY), 20);
                            if (introTicks < 15) {
                                introTicks++;
                                g.drawImage(tableBg, 55, 10, 20);
                                g.drawImage(tableTop, 77, 22, 20);
                            } else {
                                // Only one hand is drawn at a time: handDirection 0 and 1 draw the
                                // left hand, 2 and 3 the right. While it is 5 no case matches, so
                                // neither hand appears.
                                switch (handDirection) {
                                    case 0:
                                    case 1:
                                        switch (handFrame) {
                                            case 0:
                                                g.drawImage(leftHandFrames[0], -96, 70, 20);
                                                break;
                                            case 1:
                                                g.drawImage(leftHandFrames[1], -95, 55, 20);
                                                break;
                                            case 2:
                                                g.drawImage(leftHandFrames[1], -95, 45, 20);
                                                break;
                                            case 3:
                                                g.drawImage(leftHandFrames[1], -95, 35, 20);
                                                break;
                                            case 4:
                                                g.drawImage(leftHandFrames[0], -95, 35, 20);
                                                break;
                                            case 5:
                                                g.drawImage(leftHandFrames[1], -95, 35, 20);
                                                break;
                                            case 6:
                                                g.drawImage(leftHandFrames[2], -100, 10, 20);
                                                break;
                                            case 7:
                                                g.drawImage(leftHandFrames[2], -100, 0, 20);
                                                break;
                                            case 8:
                                                g.drawImage(leftHandFrames[2], -100, -20, 20);
                                                break;
                                            case 9:
                                                g.drawImage(leftHandFrames[2], -100, -30, 20);
                                                break;
                                            case 10:
                                                g.drawImage(leftHandFrames[3], -100, -35, 20);
                                                break;
                                            case 11:
                                                g.drawImage(leftHandFrames[2], -100, -30, 20);
                                                break;
                                            case 12:
                                                g.drawImage(leftHandFrames[4], -105, -10, 20);
                                                break;
                                            case 13:
                                                g.drawImage(leftHandFrames[4], -105, -20, 20);
                                                break;
                                            case 14:
                                                g.drawImage(leftHandFrames[4], -105, -10, 20);
                                                break;
                                            case 15:
                                                g.drawImage(leftHandFrames[4], -105, 0, 20);
                                                break;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        switch (handFrame) {
                                            case 0:
                                                g.drawImage(rightHandFrames[0], 67, 70, 20);
                                                break;
                                            case 1:
                                                g.drawImage(rightHandFrames[1], 65, 55, 20);
                                                break;
                                            case 2:
                                                g.drawImage(rightHandFrames[1], 65, 45, 20);
                                                break;
                                            case 3:
                                                g.drawImage(rightHandFrames[1], 65, 35, 20);
                                                break;
                                            case 4:
                                                g.drawImage(rightHandFrames[0], 68, 35, 20);
                                                break;
                                            case 5:
                                                g.drawImage(rightHandFrames[1], 65, 35, 20);
                                                break;
                                            case 6:
                                                g.drawImage(rightHandFrames[2], 58, 10, 20);
                                                break;
                                            case 7:
                                                g.drawImage(rightHandFrames[2], 58, 0, 20);
                                                break;
                                            case 8:
                                                g.drawImage(rightHandFrames[2], 58, -20, 20);
                                                break;
                                            case 9:
                                                g.drawImage(rightHandFrames[2], 58, -30, 20);
                                                break;
                                            case 10:
                                                g.drawImage(rightHandFrames[3], 58, -35, 20);
                                                break;
                                            case 11:
                                                g.drawImage(rightHandFrames[2], 58, -30, 20);
                                                break;
                                            case 12:
                                                g.drawImage(rightHandFrames[4], 63, -10, 20);
                                                break;
                                            case 13:
                                                g.drawImage(rightHandFrames[4], 63, -20, 20);
                                                break;
                                            case 14:
                                                g.drawImage(rightHandFrames[4], 63, -10, 20);
                                                break;
                                            case 15:
                                                g.drawImage(rightHandFrames[4], 63, 0, 20);
                                                break;
                                        }
                                        break;
                                }
                                // Cycle: the left hand runs poses 0..15 and back (directions 0
                                // then 1), then one step with no hand (5), then the right hand
                                // does the same (2 then 3), and the cycle returns to the left.
                                // Each step lasts two paints.
                                if (frameCount % 2 == 0) {
                                    switch (handDirection) {
                                        case 0:
                                            if (handFrame < 15) {
                                                handFrame++;
                                            } else {
                                                handDirection = 1;
                                            }
                                            break;
                                        case 1:
                                            if (handFrame > 0) {
                                                handFrame--;
                                            } else {
                                                handDirection = 5;
                                            }
                                            break;

                                        case 2:
                                            if (handFrame < 15) {
                                                handFrame++;
                                            } else {
                                                handDirection = 3;
                                            }
                                            break;
                                        case 3:
                                            if (handFrame > 0) {
                                                handFrame--;
                                            } else {
                                                handDirection = 0;
                                            }
                                            break;
                                        case 5:
                                            handDirection = 2;
                                            break;
                                    }

                                }
                                switch (arrowDirection) {
                                    case 0:
                                        if (arrowPos < 72) {
                                            arrowPos += arrowSpeed;
                                        } else {
                                            arrowDirection = 1;
                                        }
                                        break;
                                    case 1:
                                        if (arrowPos > 0) {
                                            arrowPos -= arrowSpeed;
                                        } else {
                                            arrowDirection = 0;
                                        }
                                        break;
                                }
                            }
                            break;
                    }
                    // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so drawing at x width pins the
                    // panel to the right edge of the screen.
                    g.drawImage(panelImage, width, 0, 24);
                    switch (pointerState) {
                        case 0:
                            g.drawImage(pointerImage, 144, targetPos + 1, 20);
                            break;
                        case 1:
                            // Hit flash: a 15 by 6 black box covers the mark. flashTicks goes 0..4
                            // over five paints and resets on the sixth, so the flash lasts six
                            // paints before presses count again.
                            g.setColor(0, 0, 0);
                            g.fillRect(144, targetPos + 1, 15, 6);
                            if (flashTicks < 5) {
                                flashTicks++;
                            } else {
                                flashTicks = 0;
                                pointerState = 0;
                            }
                            break;
                        case 2:
                            // After a miss the mark stays visible for the same six paints, but
                            // presses are still ignored until pointerState returns to 0.
                            g.drawImage(pointerImage, 144, targetPos + 1, 20);
                            if (flashTicks < 5) {
                                flashTicks++;
                            } else {
                                flashTicks = 0;
                                pointerState = 0;
                            }
                            break;

                    }
                    // A miss can leave hits negative, for example level 3 with 2 hits gives -1. It
                    // is clamped here before the marker is placed.
                    if (hits < 0) {
                        hits = 0;
                    }

                    g.drawImage(arrowImage1, 137, 72 - arrowPos, 20);
                    // The marker moves from y 194 at 0 hits to 148 at 45. For 22 hits, 46 * 22 =
                    // 1012, and 1012 / 45 = 22 in integer division, so it is drawn at 172.
                    g.drawImage(arrowImage2, 143, 194 - ((46 * hits) / totalHits), 20);
                    TextDrawer.drawText(g, "" + timeLeft, 149, 118, 20, TextDrawer.textStyle);
                    TextDrawer.drawText(g, "" + score, 149, 98, 20, TextDrawer.textStyle);
                    // countdown; the stage ends at 120, 60 and 0 seconds left
                    if (frameCount % 10 == 0) {
                        // Only play stages 0, 2 and 4 tick, so stages 1 and 3 stop the clock. The
                        // clock must hit the stage's value exactly: from 180 it takes 60 steps of
                        // ten paints, 600 paints after the intro, to reach 120.
                        switch (stage) {
                            case 0:
                            case 2:
                            case 4:
                                if (timeLeft > 0) {
                                    // The clock waits for the intro, but the stage check below
                                    // still runs every tenth paint.
                                    if (introTicks >= 15) {
                                        timeLeft--;
                                    }

                                    switch (stage) {
                                        case 0:
                                            if (timeLeft == 120) {
                                                stage = 1;
                                            }
                                            break;
                                        case 2:
                                            if (timeLeft == 60) {
                                                stage = 3;
                                            }
                                            break;
                                        case 4:
                                            if (timeLeft == 0) {
                                                stage = 5;
                                            }
                                            break;

                                    }
                                }
                                break;

                        }

                    }
                    // Result overlay, drawn last so it covers the panel. The backdrop slides in
                    // over 26 paints (208 / 8) before the text appears and endDelay starts
                    // counting.
                    if (stage == 5) {
                        g.drawImage(bgLayer2, 0, (208 - scrollY), 20);
                        g.drawImage(bgLayer3, 0, (359 - scrollY), 20);
                        g.drawImage(mainBgImage, 0, -208 + endAnimY, 20);
                        // Exact equality works because the hit cap keeps hits from going past
                        // totalHits.
                        if (hits == totalHits) {
                            // Levels 1 and 2 show the next-level message, level 3 the final one.
                            // All three texts share the same slide and delay.
                            if (level < 3) {
                                if (endAnimY < 208) {
                                    endAnimY += 8;
                                } else {
                                    if (endDelay < 50) {
                                        endDelay++;
                                    }
                                    TextDrawer.drawText(g, "Level Completed", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 30, 20, TextDrawer.textStyle);
                                    TextDrawer.drawText(g, "Good work!", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 20, 20, TextDrawer.textStyle);
                                    TextDrawer.drawText(g, "Try your hand at", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 10, 20, TextDrawer.textStyle);
                                    TextDrawer.drawText(g, "the next level.", midlet.screenWidth / 2, (midlet.screenHeight / 2), 20, TextDrawer.textStyle);
                                    TextDrawer.drawText(g, "Score: " + score, midlet.screenWidth / 2, (midlet.screenHeight / 2) + 20, 20, TextDrawer.textStyle);
                                }
                            } else {
                                if (endAnimY < 208) {
                                    endAnimY += 8;
                                } else {
                                    if (endDelay < 50) {
                                        endDelay++;
                                    }
                                    TextDrawer.drawText(g, "Marvelous job!", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 30, 20, TextDrawer.textStyle);
                                    TextDrawer.drawText(g, "You're charmed", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 20, 20, TextDrawer.textStyle);
                                    TextDrawer.drawText(g, "the clientele with", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 10, 20, TextDrawer.textStyle);
                                    TextDrawer.drawText(g, "your magic fingers!", midlet.screenWidth / 2, (midlet.screenHeight / 2), 20, TextDrawer.textStyle);
                                    TextDrawer.drawText(g, "Score: " + midlet.gameScreen.score, midlet.screenWidth / 2, (midlet.screenHeight / 2) + 20, 20, TextDrawer.textStyle);
                                }
                            }
                        } else {
                            // Any count short of totalHits ends here with the retry message.
                            if (endAnimY < 208) {
                                endAnimY += 8;
                            } else {
                                if (endDelay < 50) {
                                    endDelay++;
                                }

                                TextDrawer.drawText(g, "Looks like your", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 30, 20, TextDrawer.textStyle);
                                TextDrawer.drawText(g, "magic didn't", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 20, 20, TextDrawer.textStyle);
                                TextDrawer.drawText(g, "work this time.", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 10, 20, TextDrawer.textStyle);
                                TextDrawer.drawText(g, "Try again", midlet.screenWidth / 2, (midlet.screenHeight / 2), 20, TextDrawer.textStyle);
                                TextDrawer.drawText(g, "Score: " + midlet.gameScreen.score, midlet.screenWidth / 2, (midlet.screenHeight / 2) + 20, 20, TextDrawer.textStyle);
                            }
                        }
                    }
                    return;
                // Level intro card. It stays on screen until a 5 press sets screenState 120.
                case 1:
                    g.setColor(255, 0, 0);
                    g.drawImage(levelBgImage, 0, 0, 20);
                    return;
                // Completion card: the background is redrawn brown, then the image and text. A 5
                // press moves on to the next level or to the menu.
                case 2:
                    g.setColor(163, 102, 42);
                    g.fillRect(0, 0, 250, 320);
                    g.setColor(255, 255, 255);
                    g.drawImage(completeBgImage, 0, 0, 20);
                    TextDrawer.drawText(g, "Level Completed", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 30, 20, TextDrawer.textStyle);
                    TextDrawer.drawText(g, "Good work!", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 20, 20, TextDrawer.textStyle);
                    TextDrawer.drawText(g, "Try your hand at", midlet.screenWidth / 2, (midlet.screenHeight / 2) - 10, 20, TextDrawer.textStyle);
                    TextDrawer.drawText(g, "the next level.", midlet.screenWidth / 2, (midlet.screenHeight / 2), 20, TextDrawer.textStyle);
                    TextDrawer.drawText(g, "Score: " + score, midlet.screenWidth / 2, (midlet.screenHeight / 2) + 20, 20, TextDrawer.textStyle);
                    return;
                // Switches from the card to play in one paint. It frees the card, loads the play
                // field with the stage 0 hands and table, picks the stage 0 speed (4, 6 or 8 by
                // level) and a target, and play starts on the next paint. Fields such as timeLeft,
                // stage and hits come from resetLevel.
                case 120:
                    levelBgImage = null;
                    System.gc();
                    try {
                        bgLayer1 = Image.createImage("/g1.png");
                        bgLayer2 = Image.createImage("/g2.png");
                        bgLayer3 = Image.createImage("/g3.png");
                        panelImage = Image.createImage("/panel.png");
                        arrowImage1 = Image.createImage("/arr1.png");
                        arrowImage2 = Image.createImage("/arr2.png");
                        pointerImage = Image.createImage("/pp.png");
                        tableTop = Image.createImage("/tt1.png");
                        tableBg = Image.createImage("/tbg1.png");
                        leftHandFrames = new Image[5];
                        rightHandFrames = new Image[5];
                        for (int index = 0; index < leftHandFrames.length; index++) {
                            leftHandFrames[index] = Image.createImage("/l0" + index + ".png");
                            rightHandFrames[index] = Image.createImage("/r0" + index + ".png");
                        }
                    } catch (Exception exception) {
                        System.out.println("Error in 298" + exception);
                    }
                    // Collects again after the whole set is created, before play begins.
                    System.gc();
                    switch (level) {
                        case 1:
                            arrowSpeed = 4;
                            break;
                        case 2:
                            arrowSpeed = 6;
                            break;
                        case 3:
                            arrowSpeed = 8;
                            break;
                     }
                    // With speed 4, 72 / 4 + 1 = 19, so the pick is 0..18 times 4, giving 0..72 in
                    // steps of 4.
                    targetPos = Math.abs(random.nextInt() % (72 / arrowSpeed + 1)) * arrowSpeed;
                    arrowPos = 0;
                    arrowDirection = 0;
                    flashTicks = 0;
                    pointerState = 0;
                    screenState = 0;
                    return;
                // Frees the completion image and loads the intro card for the level just advanced
                // to, then shows it from the next paint. It breaks instead of returning, so only
                // the brown fill is drawn this paint.
                case 221:
                  completeBgImage = null;
                  System.gc();


                  try
                  {
                    switch(level)
                    {
                      case 1:
                        levelBgImage = Image.createImage("/lvbg1.png");
                        break;
                      case 2:
                        levelBgImage = Image.createImage("/lvbg2.png");
                        break;
                      case 3:
                        levelBgImage = Image.createImage("/lvbg3.png");
                        break;
                    }
                  }
                  catch (Exception ex)
                  {
                    System.out.println("Error in 298" + ex);
                  }

                  screenState = 1;
                  break;
                // Frees the backgrounds and panel sprites and loads the completion background,
                // then switches to screenState 2. As with 221, only the brown fill is drawn this
                // paint.
                case 22:
                  bgLayer1 = null;
                  bgLayer2 = null;
                  bgLayer3 = null;
                  panelImage = null;
                  arrowImage1 = null;
                  arrowImage2 = null;
                  pointerImage = null;

                  System.gc();


                  try
                  {
                    completeBgImage = Image.createImage("/menubg.png");
                  }
                  catch (Exception ex)
                  {
                    System.out.println("Error in 298" + ex);

                  }

                  screenState = 2;
                  break;

            }
        } else {
            // The paused branch stops the player, and any exception it throws is swallowed; music
            // restarts on the first unpaused paint.
            if (midlet.soundState == 0) {
                try {
                    midlet.player.stop();
                } catch (Exception e) {
                }
            }
            // A grey strip 20 pixels high across the middle of the screen. Anchor 17 is
            // Graphics.TOP | Graphics.HCENTER, so the text is centred on the strip.
            g.setColor(200, 200, 200);
            g.fillRect(0, (height / 2) - 10, width, 20);
            g.setColor(0, 0, 0);
            g.drawString("PAUSED", width / 2, (height / 2) - 6, 17);
        }
    }

    /**
     * Only the 5 key (or code -5) does game work. # or -7 toggles pause at any time, and * or -6
     * leaves to the menu. The remaining cases have empty bodies. Nothing is drawn here; paint acts
     * on the changed fields.
     */
    public final void keyPressed(int keyCode) {

        switch (keyCode) {
            case -7:
            case KEY_POUND:
                // This is the only key that works while paused. The repaint makes the banner
                // appear or vanish at once instead of waiting for the next refresh.
                paused = !paused;
                repaint();
                break;
            case -6:
            case KEY_STAR:
                if (!paused) {
                    // Sets the shared state 15 before showing the menu; 16 and 18 are used the
                    // same way below for the results and the final exit.
                    MagicFingers.state = 15;
                    midlet.display.setCurrent(midlet.menu);
                }
                break;
            case -5:
            case KEY_NUM5:
                if (!paused) {
                    switch (screenState) {
                        case 0:
                            if (stage < 5) {
                                // Presses only count in a play stage that is past its intro.
                                if (introTicks >= 15 && stage != 1 && stage != 3) {
                                    // Presses during the intro, the scrolls (stages 1 and 3) or a
                                    // hit or miss flash are ignored.
                                    if (pointerState == 0) {
                                        // hit when the arrow stands at the target mark
                                        if (72 - arrowPos == targetPos) {
                                            // The cap keeps hits at or below totalHits, so the win
                                            // test at stage 5 can use plain equality.
                                            if (hits < totalHits)
                                            {
                                              ++hits;
                                            }

                                            // streak runs 0, 1, 2, 3, 4 over the first four hits.
                                            // The fifth hit finds it at 4, resets it to 0 and adds
                                            // 100, so each unbroken run of five hits scores once.
                                            if (streak < 4)
                                            {
                                              ++streak;
                                            }
                                            else
                                            {
                                              streak = 0;
                                              score += 100;
                                            }

                                            pointerState = 1;
                                        } else {
                                            // Miss penalty grows with the level: 1, 2 or 3 hits.
                                            // The miss also breaks the streak and starts the miss
                                            // flash.
                                            switch (level) {
                                                case 1:
                                                    hits--;
                                                    break;
                                                case 2:
                                                    hits -= 2;
                                                    break;
                                                case 3:
                                                    hits -= 3;
                                                    break;
                                            }
                                            streak = 0;
                                            pointerState = 2;
                                        }
                                    }
                                }
                            } else {
                                // Press at stage 5. A won level 1 or 2 moves on at once, even
                                // while the backdrop is still sliding. A won level 3 or a lost
                                // level waits until endDelay reaches 50.
                                if (hits == totalHits) {
                                    if (level < 3)
                                    {
                                      ++level;
                                      // resetLevel clears the play fields, and 221 makes the next
                                      // paint load the new level's card. A further press then sets
                                      // 120, which starts play.
                                      resetLevel();
                                      screenState = 221;
                                    }
                                    else if (endDelay == 50)
                                    {
                                      showResults();
                                    }
                                } else {
                                    if (endDelay == 50) {
                                        showResults();
                                    }

                                }
                            }
                            break;
                        case 1:
                            // The next paint frees the card and loads the play field.
                            screenState = 120;
                            break;
                        case 2:
                            // Same advance as a won level at stage 5: the next level's card, or
                            // the menu with state 18 after level 3.
                            if (level < 3)
                            {
                              ++level;
                              resetLevel();
                              screenState = 221;
                            }
                            else
                            {
                              goToMenu();
                            }
                            break;
                    }
                }
                break;
            case KEY_NUM1:
                if (!paused) {
                }
                break;
            case KEY_NUM2:
                if (!paused) {
                }
                break;

            case KEY_NUM7:
                if (!paused) {
                }
                break;
            case KEY_NUM3:
                if (!paused) {
                }
                break;
            case KEY_NUM4:
                if (!paused) {
                }
                break;
            case -4:
            case KEY_NUM6:
                if (!paused) {
                }
                break;
            case -2:
            case KEY_NUM8:
                if (!paused) {
                }
                break;
            case KEY_NUM9:
                if (!paused) {
                }

                break;
            case KEY_NUM0:
                if (!paused) {
                }
                break;
            default:
                break;
        }
    }
    /**
     * Sets the shared state 18 and shows the menu; it is used when the completion card is left
     * after level 3.
     */
    private void goToMenu()
    {
      MagicFingers.state=18;
      midlet.display.setCurrent(midlet.menu);
    }
    /**
     * Sets the shared state 16 and shows the menu; it is used when a lost level, or the won final
     * level, is left after endDelay reaches 50.
     */
    private void showResults()
    {
        MagicFingers.state=16;
      midlet.display.setCurrent(midlet.menu);
    }
    /**
     * Resets the per-level play fields so a level starts at stage 0 with the full clock. Splitting
     * 180 at 120 and 60 gives three play stages of 60 countdown steps each. score, level,
     * screenState, arrowSpeed and tickCount are left unchanged; callers set screenState
     * themselves. The targetPos of 0 is replaced when screenState 120 picks one.
     */
    public final void resetLevel() {
        endAnimY = 0;
        scrollY = 0;
        frameCount = 0;

        arrowPos = 0;
        hits = 0;
        arrowDirection = 0;
        pointerState = 0;
        timeLeft = 180;
        handFrame = 0;
        handDirection = 0;
        introTicks = 0;
        stage = 0;
        streak = 0;
        flashTicks = 0;
        targetPos = 0;
        endDelay = 0;

    }

    /**
     * Requests a repaint. Because each paint is one game step, how often this is called sets the
     * pace of the arrow, hands, scroll and clock.
     */
    public final void refresh() {

        repaint();
    }


}
