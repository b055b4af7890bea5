/*
 * Runs a two-a-side net ball game on a full-screen MIDP canvas. The constructor starts a thread
 * whose loop calls handleInput on the latest action from the key and pointer callbacks, steps
 * updatePhysics during a match, requests a repaint and then sleeps 60 ms. screenState picks the
 * screen (logo, image loading, menu, match, image pages, exit) and state picks an overlay drawn
 * over it, with -1 meaning none; match physics and the wave counter only advance while state is
 * -1. The shared posX/posY/velX/velY arrays hold players 0 to 3, the ball, the net and two earlier
 * ball positions, and setScreen resets them for each serve. pickShot turns a contact into ball
 * velocities and advances phase, which tracks toss, serve and touches per side, and the sound
 * choice is kept in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Key and pointer callbacks write only action; handleInput, updatePhysics and setScreen run on the
 * thread started in the constructor, while paint, hideNotify and showNotify arrive through the
 * platform callbacks and also read or change shared fields such as screenState, state and
 * needRedraw.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * The soft key codes double as action values, so keyPressed stores them unchanged and the
     * handlers compare action against the same constants.
     */
    final int softLeftKey = -6;
    final int softRightKey = -7;
    /**
     * Action codes 1 to 5 are the directions and fire that handleInput tests; 0 means nothing
     * pressed and is what the release callbacks store.
     */
    final int actionNone = 0;
    final int actionUp = 1;
    final int actionDown = 2;
    final int actionLeft = 3;
    final int actionRight = 4;
    final int actionFire = 5;
    /**
     * Latest input as an action code, written by the callbacks and read once per tick by
     * handleInput. Handlers that want one step per press call keyReleased(0) to clear it; match
     * movement does not, so a held direction keeps moving the player every tick.
     */
    int action;
    /**
     * Screen size in pixels, read in setScreen(0); the height is read again when the logo screen
     * ends.
     */
    int screenWidth;
    int screenHeight;
    Iapp app;
    /**
     * Soft-key labels drawn at the bottom corners by paint; an empty string hides that label.
     */
    String leftHint = "";
    String rightHint = "";
    private static final int STATE_LOADING = -111;
    private static final int versionFlag = 1;
    private int offsetX;
    private int offsetY;
    /**
     * Highlighted main menu entry, 0 to 3: start a match, sound choice, the about image and the
     * help image, in the order the menu handler acts on them.
     */
    private int menuIndex;
    /**
     * Highlighted pause menu entry, 0 to 2: resume, help page, back to the main menu.
     */
    private int selectedIndex;
    /**
     * Indexed by slot number everywhere, such as score digits from slot 38 and banners 49 to 55;
     * loadImages fills some slots with references to other slots.
     */
    private Image[] sprites;
    /**
     * Slots handled so far plus one, driving the loading bar; it ends at imageCount + 1.
     */
    private int loadProgress;
    /**
     * Number of sprite slots; it also divides the loading bar width.
     */
    private static final int imageCount = 69;
    private Font font;
    /**
     * Shared by rollChance and the random spread in the opponents' target positions.
     */
    private Random random;
    private int reservedStep;
    private int prevAction;
    private int lastKeyEvents;
    private int changedKeys;
    /**
     * Step within a screen. On the match screen: 0 while a rally can be played, 10 during the
     * intro slide, 1 for the intro banner, 2 when the ball lands inside the court bounds, 3 when
     * it lands at or beyond either end, 5 for the banner when the serving side has 4 points, and 7
     * or 8 when the left or right team has won. loadImages stores a load percentage here and
     * setScreen(19) uses it to hold the time bonus.
     */
    private int subState;
    private short shortSpareA;
    private short shortSpareB;
    /**
     * Wave animation counter: +4 per tick without an overlay, wrapping as a byte from 124 to -128,
     * so one wave cycle spans 64 ticks.
     */
    private byte frameTick;
    /**
     * Current screen: -127 logo, 1 image loading, 10 main menu, 11 match, 12 image page opened
     * from the menu, 13 help page opened from the pause menu, 99 ends the run loop.
     */
    public byte screenState;
    /**
     * paint draws nothing unless this is set, and clears it; most state changes set it, and the
     * menu screen sets it again inside paint to keep the waves moving.
     */
    public boolean needRedraw;
    /**
     * Overlay over the current screen: -1 none, 1 or 7 pause menu, 2 difficulty choice, 3 exit
     * confirmation, 4 turns into 8 on the next tick, 6 sound choice, 8 the stopped overlay, 10
     * returns to the main menu on the next tick.
     */
    public byte state;
    /**
     * Highlighted difficulty entry, 0 or 1, toggled by up or down and copied into difficulty on
     * confirm.
     */
    private int modeIndex;
    /**
     * Loaded from and saved to the record store; while false, playSound only stops playback.
     */
    private boolean soundOn;
    private short volumeLevel;
    private int matchScore;
    /**
     * Score of the last won match and the highest such score since the canvas was built; neither
     * is written to storage.
     */
    private int bestScore;
    /**
     * Ticks spent with a rally under way since the match began, capped at 9990; every 10 ticks
     * cost 21 (normal) or 31 (hard) points of the time bonus in setScreen(19).
     */
    private int timeCounter;
    /**
     * 0 for normal, 1 for hard; used as a multiplier in opponent reach, step size, cooldown,
     * random spread, shot choice and the final score.
     */
    private byte difficulty;
    /**
     * Points of the left team [0] and right team [1]; the first side to reach 5 ends the match.
     */
    private byte[] points;
    /**
     * Team that last touched: pickShot sets 0 for players 0 and 1 and 1 for players 2 and 3. When
     * the ball lands it becomes the scoring team, which gets the point and serves next.
     */
    private byte side;
    /**
     * Rally progress: 0 while the server holds the ball, 1 after the toss, 2 after the serve or
     * whenever the ball changes sides, 3 after the first touch on a side, 4 when the next touch is
     * an attack (after two touches, or early through a random roll at phase 3), and 5 after the
     * attack, when pickShot ignores that side until the other side touches.
     */
    private byte phase;
    /**
     * Pose per player, also the frame added to frameOffsets: 0 to 3 walking frames cycled while
     * moving, 1 standing, 4 after a touch or bump, 5 the winners' pose, 6 jumping, 7 jumping after
     * player 0 pressed fire.
     */
    private byte[] playerStates;
    /**
     * First sprite slot of each player's frames; player 1 in pose 4 draws sprites[8 + 4] =
     * sprites[12].
     */
    private byte[] frameOffsets;
    /**
     * Each entry is {x offset, y offset, width, height} added to an actor's position by overlaps.
     * Boxes 0 to 3 are the bodies of players 0 to 3, 4 the ball and 5 the net; 8 and 9 are the
     * upper and lower reach of player 0, 10 and 11 two reach areas of player 1, and 12 and 13
     * extra reach for players 2 and 3.
     */
    private byte[][] hitboxes;
    private byte[] animTimers;
    /**
     * Index 0 to 3 are the players, 4 the ball, 5 the net, and 6 and 7 the ball one and two ticks
     * earlier. The ball's x is kept at half court scale: overlaps adds it twice, and paint draws
     * players and net shifted left by posX[4], so the court scrolls with the ball.
     */
    private int[] posX;
    private int[] posY;
    /**
     * Velocities in sixteenths per tick: updatePhysics adds vel / 16 to each position, so a velX
     * of 64 moves 4 units a tick. Only the players and the ball (0 to 4) have one.
     */
    private int[] velX;
    private int[] velY;
    /**
     * Set by pickShot for the player who touched; the next landing clears it instead of returning
     * that player to pose 1, so the touch pose outlasts one landing.
     */
    private boolean[] handledFlags;
    /**
     * True after a jumping attack until the next touch; paint then draws the ball trail and an
     * effect near player 0, and pickShot multiplies the next receiver's offset by 5 on normal or 2
     * on hard.
     */
    private boolean hitFlag;
    /**
     * Ticks during which players 2 and 3 stand still after any touch; pickShot sets 5 on normal
     * and 3 on hard.
     */
    private byte cooldown;
    /**
     * Player whose last touch counted, or 99 after a serve setup; that player's next touch is
     * ignored until someone else touches. A toss leaves it unchanged, which lets the server hit
     * the ball it has just tossed.
     */
    private int lastHitter;
    /**
     * Which of two entries an overlay highlights: false the first (upper or left), true the
     * second. setStateFlag sets it, so each caller picks the default entry.
     */
    private boolean secondChoice;
    private boolean skipStart;
    /**
     * Set when a side passes 4 points and cleared when the end-of-match sequence finishes; it
     * keeps handleStateEnter from restarting the match music.
     */
    private boolean gameOver;
    private volatile int pendingInput;
    private int loadDots;
    private final int limitX = 106;
    private final int limitY = 13;
    private final byte kindA = 1;
    private final byte kindB = 2;
    private final byte kindC = 3;
    /**
     * Texts are referenced by position throughout the class, so entries must keep their order.
     */
    String[] strings;
    String helpText;
    String aboutText;
    Image logo;
    Image helpImage;
    /**
     * Construction time; the logo stays up until 1500 ms after it.
     */
    long startTime;
    /**
     * Plays the tracks chosen by playSound; built from the app's sound source in the constructor.
     */
    SoundPlayer sound;
    /**
     * Raw code of the last nonzero key pressed.
     */
    int lastKey;
    public static int[] keyMap;

    /**
     * Order matters: setScreen(0) allocates the arrays and sets screenState to 1, which is then
     * overridden to -127 so the logo shows first; the thread starts last, once app, sound and logo
     * exist, because its first tick already reads them.
     */
    GameCanvas(Iapp app) {
        // Proportional face (64), plain style (0) and medium size (0) in the MIDP Font constants;
        // every text helper sets this font.
        this.font = Font.getFont(64, 0, 0);
        // Players 0 to 3 use sprite slots from 0, 8, 14 and 21; paint adds the pose from
        // playerStates to these.
        this.frameOffsets = new byte[]{0, 8, 14, 21};
        this.hitboxes = new byte[][]{{0, -3, 22, 36}, {0, -3, 22, 36}, {0, 0, 13, 20}, {0, 0, 13, 20},
        {-1, -1, 13, 13}, {-1, 0, 6, 35}, {5, 10, 10, 20}, {15, 10, 10, 20}, {5, 0, 20, 15},
        {5, 15, 20, 15}, {0, 15, 10, 15}, {10, 0, 15, 15}, {0, 5, 16, 15}, {0, 5, 16, 15}};

        this.skipStart = false;
        this.gameOver = false;
        this.loadDots = 0;
        this.strings = new String[]{"下载中", "加载中", "错误", "再来一次?", "恢复", "停止", "主菜单", "声音-开", "声音-关", "结果", "时间", "分数", "输了", "总分", "连接错误", "License check failed", "You must enable network usage to play this game", "确认菜单", "返回菜单", "确定", "取消", "难度选择", "普通", "困难", "离开游戏吗?", "停止游戏吗?", "重启游戏", "声音", "开", "关", "离开", "Thank you for playing the demo version of Donald\ufffds Beach Volley.", "开始游戏", "关于", "帮助", "返回", "选择", "继续游戏", "菜单"};
        this.helpText = "用上，下或左，右键控制菜单，按5键选择菜单。\n游戏进行时玩家使用4，6键控制唐老鸭左右移动,按8键控制跳跃，使用5键进行击球或开球；";
        this.aboutText = "示例娱乐授权\n示例科技\n中国地区独家发行\nwww.game.example\n客服电话:000-000-0000\nhelp@game.example\n发送D到0000体验更多精彩游戏";
        this.setScreen(0);
        this.screenState = -127;
        this.app = app;
        this.sound = new SoundPlayer(app.soundSource);
        this.menuIndex = 0;
        this.selectedIndex = 0;

        try {
            // If loading fails the logo stays null; drawing it then throws inside paint's
            // catch-all, and the 1500 ms timeout still moves on to loading.
            this.logo = Image.createImage("/logo.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.startTime = System.currentTimeMillis();
        (new Thread(this)).start();
    }

    public void pointerPressed(int x, int y) {
        // Touches become the same action codes as keys: bottom corners 54 pixels wide and 32 high
        // act as soft keys, and a 64 by 72 box around the centre acts as fire. On a 240 by 320
        // screen, (20, 300) is the left soft key and (120, 160) is fire.
        if (x > 0 && x < 54 && y > this.screenHeight - 32) {
            this.action = softLeftKey;
        } else if (x > this.screenWidth - 54 && y > this.screenHeight - 32) {
            this.action = softRightKey;
        } else if (x > (this.screenWidth >> 1) - 32 && x < (this.screenWidth >> 1) + 32 && y > (this.screenHeight >> 1) - 36 && y < (this.screenHeight >> 1) + 36) {
            this.action = actionFire;
        } else if (this.state == 3) {
            if (x <= this.screenWidth >> 1) {
                this.action = actionLeft;
            } else {
                this.action = actionRight;
            }
        } else if (y < this.screenHeight >> 1) {
            this.action = actionUp;
        } else if (y >= this.screenHeight >> 1) {
            this.action = actionDown;
        }

    }

    public void pointerReleased(int x, int y) {
        // Any release clears the action, like keyReleased.
        this.action = 0;
    }

    /**
     * 50, 52, 53, 54 and 56 are the codes of the keys 2, 4, 5, 6 and 8; any other key is stored
     * raw.
     */
    public void keyPressed(int key) {
        // Code 0 is ignored and is not recorded in lastKey.
        if (key == 0) {
            return;
        }
        this.lastKey = key;
        // Codes -1 to -5 are handled as up, down, left, right and fire.
        if (key == -1) {
            this.action = actionUp;
        } else if (key == -2) {
            this.action = actionDown;
        } else if (key == -3) {
            this.action = actionLeft;
        } else if (key == -4) {
            this.action = actionRight;
        } else if (key == -5) {
            this.action = actionFire;
        } else if (key == softLeftKey) {
            this.action = softLeftKey;
        } else if (key == softRightKey) {
            this.action = softRightKey;
        } else if (key != 50) {
            if (key != 56) {
                if (key != 52) {
                    if (key != 54) {
                        if (key != 53) {
                            this.action = key;
                        } else {
                            this.action = actionFire;
                        }
                    } else {
                        this.action = actionRight;
                    }
                } else {
                    this.action = actionLeft;
                }
            } else {
                this.action = actionDown;
            }
        } else {
            this.action = actionUp;
        }

    }

    public void keyReleased(int key) {
        // Any release clears the action whichever key it was, so releasing one key while another
        // is held leaves no action until a new press.
        this.action = 0;
    }

    /**
     * On the menu screen, restarts the menu music unless the exit overlay is open. On the match
     * screen, plays track 2 during the difficulty overlay or intro (subState 10), and track 0
     * after a point unless the match is over. With no overlay and a live rally, it opens overlay 8
     * with skipStart set. skipStart lasts until the next handleInput, and while it is set
     * playSound prepares a track without starting it.
     */
    public void handleStateEnter() {
        this.needRedraw = true;
        if (this.screenState == 10) {
            if (this.state != 3) {
                this.playSound(2, Short.MAX_VALUE);
            }
        } else if (this.screenState == 11) {
            if (this.state != 2 && this.subState != 10) {
                if ((this.subState == 2 || this.subState == 3 || this.subState == 5) && !this.gameOver) {
                    this.playSound(0, Short.MAX_VALUE);
                }
            } else {
                this.playSound(2, Short.MAX_VALUE);
            }

            // subState 0 with no overlay means a rally can be played; opening overlay 8 here holds
            // the match until the left soft key resumes it.
            if ((this.subState == 0) && (this.state == -1)) {
                this.skipStart = true;
                this.state = 8;
                // A negative loop count only stops playback, so the music stays off while overlay
                // 8 is up; the overlay 8 handler restarts track 0.
                this.playSound(0, -1);
                this.setHints(softLeftKey, this.strings[4], -1, "");
            }
        }
    }

    public void run() {
        try {
            // The loop ends only when the exit confirmation sets screenState to 99, after which
            // the app is told to quit.
            while (this.screenState != 99) {
                // Worked: from 124, four steps wrap the byte to -128; the wave formula in paint
                // squares frameTick, so the waves rise and fall once per wrap.
                if (this.state == -1) {
                    ++this.frameTick;
                    ++this.frameTick;
                    ++this.frameTick;
                    ++this.frameTick;
                }

                // Input is handled first so a screen change it makes takes effect within the same
                // tick.
                this.handleInput();
                // Image loading runs on this thread and blocks the tick loop until all slots are
                // handled, then the main menu opens.
                if (this.screenState == 1) {
                    this.loadImages();
                    this.setScreen(10);
                }

                // Physics runs only on the match screen with no overlay open, so pausing freezes
                // ball and players.
                if (this.screenState == 11 && this.state == -1) {
                    // The clock counts only once the toss has happened, so waiting to serve costs
                    // no time bonus.
                    if (this.phase != 0 && ++this.timeCounter > 9990) {
                        this.timeCounter = 9990;
                    }

                    this.updatePhysics();
                }

                // repaint only requests a frame; paint later checks needRedraw.
                this.repaint();
                Thread.sleep(60L);
            }

            this.app.quit();
        } catch (Exception ignored) {
        }

    }

    private void handleInput() {
        int current = this.action;
        // The pending counter is moved into lastKeyEvents and reset each tick.
        this.lastKeyEvents = this.pendingInput;
        this.pendingInput = 0;
        this.changedKeys = current & this.prevAction;
        this.prevAction = current;
        this.needRedraw = true;
        // skipStart lasts only until the next tick, so it affects only playSound calls made by
        // handleStateEnter in between.
        this.skipStart = false;
        // An open overlay takes all input; the screen handlers below run only when state is -1.
        if (this.state != -1) {
            switch (this.state) {
                case 1:
                case 7:
                    // pause menu
                    if (current == actionUp) {
                        // Worked wrap: from entry 0, up gives -1, plus 3 is 2, mod 3 stays 2, so
                        // the highlight moves to the last entry.
                        --this.selectedIndex;
                        this.selectedIndex = (this.selectedIndex + 3) % 3;
                    } else if (current == actionDown) {
                        ++this.selectedIndex;
                        this.selectedIndex = (this.selectedIndex + 3) % 3;
                    } else if (current == actionFire || current == softLeftKey) {
                        // Entry 0 resumes: no overlay, match hints, and the match track restarted.
                        if (this.selectedIndex == 0) {
                            this.setStateFlag(-1, true);
                            this.setHints(softLeftKey, this.strings[5], softRightKey, this.strings[38]);
                            this.playSound(0, Short.MAX_VALUE);
                        } else if (this.selectedIndex == 1) {
                            this.state = -1;
                            this.screenState = 13;
                            this.setHints(-1, "", softRightKey, this.strings[35]);
                            this.helpImage = null;

                            try {
                                System.gc();
                                Thread.sleep(20L);
                                this.helpImage = Image.createImage("/help.png");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // This break skips the keyReleased below, leaving action set; the
                            // screen 13 handler ignores it on the next tick and clears it.
                            break;
                        } else if (this.selectedIndex == 2) {
                            // Entry 2 ends the match and returns to the main menu.
                            this.setScreen(10);
                        }
                    } else if (current == softRightKey) {
                        this.setStateFlag(-1, true);
                        this.setHints(softLeftKey, this.strings[5], softRightKey, this.strings[38]);
                        this.playSound(0, Short.MAX_VALUE);
                    }

                    // Clearing the action makes one press move the highlight by one entry.
                    this.keyReleased(0);
                    break;
                case 2:
                    // difficulty selection
                    if (current == softRightKey) {
                        this.setStateFlag(-1, true);
                        this.screenState = 10;
                        this.setHints(softLeftKey, this.strings[36], softRightKey, this.strings[30]);
                    } else if (current == actionUp || current == actionDown) {
                        // With two entries, 1 - modeIndex toggles between 0 and 1 on either
                        // direction.
                        this.modeIndex = 1 - this.modeIndex;
                        this.keyReleased(0);
                    } else if (current == actionFire || current == softLeftKey) {
                        // Confirming clears the hints, closes the overlay and plays the intro
                        // before the first serve.
                        this.setHints(-1, "", -1, "");
                        this.state = -1;
                        this.difficulty = (byte) this.modeIndex;
                        this.subState = 10;

                        // The intro slide runs here on the tick thread: 19 steps of 70 ms move
                        // posX[4] from the 105 that setScreen(1) gave it down to 105 - 95 = 10,
                        // the serve position for side 0.
                        for (int step = 0; step < 19; ++step) {
                            this.sleepMillis(70);
                            this.needRedraw = true;
                            this.posX[4] -= 5;
                            this.repaint();
                        }

                        this.needRedraw = true;
                        // subState 1 shows banner sprite 49 for 1.2 s while track 1 plays once.
                        this.subState = 1;
                        this.repaint();
                        this.playSound(1, 1);
                        this.sleepMillis(1200);
                        // The time bonus counts from the first serve of the match.
                        this.timeCounter = 0;
                        // setScreen(11) places the players for side 0's serve and sets the match
                        // hints.
                        this.setScreen(11);
                        this.playSound(0, Short.MAX_VALUE);
                        // Input buffered during the intro is dropped; the keyReleased call below
                        // also clears action.
                        this.lastKeyEvents = 0;
                        this.pendingInput = 0;
                        this.changedKeys = 0;
                    }

                    this.keyReleased(0);
                    break;
                case 3:
                    // exit confirmation
                    if (current == actionLeft) {
                        // Left and right choose between the two entries drawn by drawYesNo.
                        this.secondChoice = false;
                    } else if (current == actionRight) {
                        this.secondChoice = true;
                    } else if (current == actionFire || current == softLeftKey) {
                        // The second entry cancels back to the main menu and its music; the first
                        // sets screenState 99, which ends the run loop and quits.
                        if (this.secondChoice) {
                            this.setHints(softLeftKey, this.strings[36], softRightKey, this.strings[30]);
                            this.playSound(2, Short.MAX_VALUE);
                        } else {
                            this.screenState = 99;
                        }

                        this.state = -1;
                    } else if (current == softRightKey) {
                        this.setStateFlag(-1, true);
                        this.setHints(softLeftKey, this.strings[36], softRightKey, this.strings[30]);
                        this.playSound(2, Short.MAX_VALUE);
                    }

                    this.keyReleased(0);
                    break;
                case 4:
                    // State 4 is turned into the stopped overlay on the next tick, with only the
                    // resume label shown.
                    this.setStateFlag(8, true);
                    this.setHints(softLeftKey, this.strings[4], -1, "");
                    this.keyReleased(0);
                    break;
                case 6:
                    // sound on/off selection
                    if (current == actionUp) {
                        this.secondChoice = false;
                    } else if (current == actionDown) {
                        this.secondChoice = true;
                    } else if (current == actionFire || current == softLeftKey) {
                        // The first entry (sound on) is highlighted while secondChoice is false.
                        this.soundOn = !this.secondChoice;
                        this.setHints(softLeftKey, this.strings[36], softRightKey, this.strings[30]);
                        saveSoundSetting(this.soundOn);
                        this.playSound(2, Short.MAX_VALUE);
                        this.state = -1;
                    } else if (current == softRightKey) {
                        this.setStateFlag(-1, true);
                        this.setHints(softLeftKey, this.strings[36], softRightKey, this.strings[30]);
                    }

                    this.keyReleased(0);
                    break;
                case 8:
                    // Only the left soft key resumes; other keys leave the overlay and the action
                    // as they are.
                    if (current == softLeftKey) {
                        this.setHints(softLeftKey, this.strings[5], softRightKey, this.strings[38]);
                        this.playSound(0, Short.MAX_VALUE);
                        this.state = -1;
                        this.keyReleased(0);
                    }
                    break;
                case 10:
                    // State 10, set by setScreen(19), sends the game back to the main menu on the
                    // next tick.
                    this.setScreen(10);
                    this.keyReleased(0);
                    break;
                default:
                    break;
            }
        } else {
            switch (this.screenState) {
                case 10:
                    // main menu
                    if (current == softLeftKey || current == actionFire) {
                        if (this.menuIndex == 0) {
                            // setScreen(1) prepares the match screen first, then the difficulty
                            // overlay opens over it.
                            this.setScreen(1);
                            this.setStateFlag(2, !this.soundOn);
                        } else if (this.menuIndex == 1) {
                            // With secondChoice set to !soundOn, the sound overlay opens with the
                            // current setting highlighted.
                            this.setStateFlag(6, !this.soundOn);
                        } else if (this.menuIndex == 2) {
                            // Entry 2 shows the about image as screen 12; like the help image, the
                            // old image is released before decoding the new one.
                            this.screenState = 12;
                            this.setHints(-1, "", softRightKey, this.strings[35]);
                            this.helpImage = null;

                            try {
                                System.gc();
                                Thread.sleep(20L);
                                this.helpImage = Image.createImage("/about.png");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        } else if (this.menuIndex == 3) {
                            this.screenState = 12;
                            this.setHints(-1, "", softRightKey, this.strings[35]);
                            this.helpImage = null;

                            try {
                                System.gc();
                                Thread.sleep(20L);
                                this.helpImage = Image.createImage("/help.png");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        }
                    } else if (current == softRightKey) {
                        // The exit confirmation opens with secondChoice true, so the cancelling
                        // entry is highlighted, and the menu track is stopped.
                        this.setStateFlag(3, true);
                        this.playSound(2, -1);
                    } else if (current == actionDown) {
                        // Down wraps from entry 3 back to 0.
                        ++this.menuIndex;
                        this.menuIndex %= 4;
                    } else if (current == actionUp) {
                        // Up from 0 gives -1, plus 4 is 3, so the highlight wraps to the last
                        // entry.
                        --this.menuIndex;
                        this.menuIndex += 4;
                        this.menuIndex %= 4;
                    }

                    this.keyReleased(0);
                    break;
                case 11:
                    // match in progress
                    if (current == softLeftKey) {
                        this.setStateFlag(1, true);
                        this.playSound(0, -1);
                        this.keyReleased(0);
                    } else if (current == softRightKey) {
                        // The right soft key opens the stopped overlay, leaving only the resume
                        // label on the left.
                        this.setStateFlag(8, true);
                        this.setHints(softLeftKey, this.strings[4], -1, "");
                        this.playSound(2, -1);
                        this.keyReleased(0);
                    } else if (current == actionFire) {
                        // Pose 7 means fire was already pressed during this jump; nothing happens
                        // until landing resets the pose.
                        if (this.playerStates[0] != 7) {
                            // Reach areas are tested in order: box 8 gives shot 0, box 9 shot 1,
                            // the body box 0 shot 2; pickShot weights the ball offset and height
                            // by that index.
                            if (this.overlaps(0, 8, 4, 4)) {
                                // At phase 3 a touch in the upper reach turns into an attack 80
                                // times in 100.
                                if (this.phase == 3 && this.rollChance(80)) {
                                    this.phase = 4;
                                }

                                this.pickShot(0, 0);
                            } else if (this.overlaps(0, 9, 4, 4)) {
                                this.pickShot(0, 1);
                            } else if (this.overlaps(0, 0, 4, 4)) {
                                this.pickShot(0, 2);
                            }

                            // Fire while jumping only changes the pose. Otherwise the hop speed of
                            // -13 truncates to 0 in vel / 16, so the next tick only adds gravity
                            // (velY 19), and the tick after moves the player to 76, past ground
                            // 75, where the landing check ends pose 4.
                            if (this.playerStates[0] == 6) {
                                this.playerStates[0] = 7;
                            } else if (this.phase != 1) {
                                this.velY[0] = -13;
                                this.playerStates[0] = 4;
                            }
                        }
                    } else if (this.phase != 0) {
                        // Jumping and walking need a rally under way, and a jump can start only
                        // from a walking or standing pose.
                        if (this.playerStates[0] < 4) {
                            if (current == actionUp) {
                                // Worked: with gravity 32 the rise per tick is 11, 9, 7, 5, 3 and
                                // 1 units, a jump of 36 units before falling.
                                this.velY[0] = -176;
                                this.playerStates[0] = 6;
                            }
                        }

                        // Moving left is 4 units a tick and stops once posX[0] is below -5; the
                        // right side is bounded by the net clamp in updatePhysics.
                        if (current == actionLeft) {
                            this.velX[0] = -64;
                            if (this.posX[0] < -5) {
                                this.velX[0] = 0;
                            }

                            // Each tick of movement advances the walk pose 0, 1, 2, 3 and back to
                            // 0.
                            if (this.playerStates[0] < 4 && ++this.playerStates[0] > 3) {
                                this.playerStates[0] = 0;
                            }
                        } else if (current == actionRight) {
                            this.velX[0] = 64;
                            if (this.playerStates[0] < 4 && ++this.playerStates[0] > 3) {
                                this.playerStates[0] = 0;
                            }
                        }
                    }
                    break;
                case 12:
                    // The right soft key leaves the image page; setScreen(10) restores the menu
                    // hints and music.
                    if (current == softRightKey) {
                        this.screenState = 10;
                        this.setScreen(10);
                    }

                    this.keyReleased(0);
                    break;
                case 13:
                    // Returning from the help page goes back to the match with no overlay, the
                    // match hints and the match track.
                    if (current == softRightKey) {
                        this.screenState = 11;
                        this.setStateFlag(-1, true);
                        this.setHints(softLeftKey, this.strings[5], softRightKey, this.strings[38]);
                        this.playSound(0, 30000);
                    }

                    this.keyReleased(0);
                    break;
                default:
                    break;
            }
        }

        System.gc();
    }

    private void updatePhysics() {
        boolean hitNet = false;
        this.needRedraw = true;
        // The two earlier ball positions feed the trail drawn while hitFlag is set.
        this.posX[7] = this.posX[6];
        this.posY[7] = this.posY[6];
        int prevX;
        this.posX[6] = prevX = this.posX[4];
        int prevY;
        this.posY[6] = prevY = this.posY[4];
        // Before the toss only x follows velX, which setScreen(11) zeroes, so the ball hangs where
        // it was placed.
        this.posX[4] += this.velX[4] / 16;
        if (this.phase != 0) {
            this.posY[4] += this.velY[4] / 16;
        }

        // Positions are compared doubled against the net's court x. Worked: with the net at 118, a
        // ball moving right counts as crossing when 2 × prevX < 107 and 2 × posX[4] > 106.
        if (prevX * 2 < this.posX[5] - 11 && this.posX[5] - 12 < this.posX[4] * 2 || this.posX[5] + 6 < prevX * 2 && this.posX[4] * 2 < this.posX[5] + 7) {
            // the ball crossed the net line this frame: test the path in three steps
            this.posX[4] = prevX;
            this.posY[4] = prevY;

            // Step 0 tests the previous position itself, and steps 1 and 2 a third and two thirds
            // of the movement.
            for (int step = 0; step < 3; ++step) {
                this.posX[4] = prevX + this.velX[4] * step / 3 / 16;
                this.posY[4] = prevY + this.velY[4] * step / 3 / 16;
                if (this.overlaps(4, 4, 5, 5)) {
                    hitNet = true;
                    // Touching near the top of the net pops the ball on top of it with a quarter
                    // of its x speed and a small upward bounce.
                    if (this.posY[4] < this.posY[5] - 8) {
                        this.posY[4] = this.posY[5] - 12;
                        this.velX[4] = this.velX[4] / 4;
                        this.velY[4] = -64;
                        break;
                    }

                    // Otherwise the ball bounces back at a third of its x speed with half its y
                    // speed, placed on the side it came from; with the net at 118 that is x 54 on
                    // the left or 59 on the right.
                    this.velX[4] = -(this.velX[4] / 3);
                    this.velY[4] -= this.velY[4] / 2;
                    if (prevX < this.posX[5] / 2 + 2) {
                        this.posX[4] = this.posX[5] / 2 - 5;
                    } else {
                        this.posX[4] = prevX + (this.posX[5] / 2 - prevX);
                    }

                    this.posX[4] += this.velX[4] / 16;
                    break;
                }
            }
        } else if (this.overlaps(4, 4, 5, 5)) {
            if (this.posY[5] - 2 > this.posY[4]) {
                // Touching the net without crossing: from above, the ball is deflected by its
                // offset from the net's centre. Worked: net 118 gives a centre of 63; a ball at x
                // 60 gives 66 - 63 = 3, so velX 48, 3 units a tick. An offset of 0 is replaced by
                // 2 so the ball never stays balanced on top.
                int deflect = this.posX[4] + 6 - (this.posX[5] / 2 + 4);
                if (deflect == 0) {
                    deflect = 2;
                }

                this.posY[4] = this.posY[5] - 10;
                this.velX[4] = deflect << 4;
                this.posX[4] += this.velX[4] / 16;
                this.velY[4] = -this.velY[4] / 3;
            } else if (prevX < this.posX[5] / 2) {
                this.posX[4] = this.posX[5] / 2 - 5;
                this.velX[4] = -16;
            } else {
                this.posX[4] = this.posX[5] / 2 + 2;
                this.velX[4] = 16;
            }
        }

        // Drag removes a ninth of the x speed each tick (90 becomes 80), and gravity adds 32 to
        // velY up to a fall speed of 170.
        this.velX[4] += -(this.velX[4] / 9);
        this.velY[4] += 32;
        if (170 < this.velY[4]) {
            this.velY[4] = 170;
        }

        if (this.posY[4] > 94) {
            // The first ground contact of a live rally decides the point. Worked with the net at
            // 118: a ball at x 50 has its edge at 55, below 59 + 2, and is beyond 8, so it landed
            // inside the left court and side 1 scores. Landing beyond either end gives the point
            // to the team opposite the last toucher.
            if (this.subState == 0) {
                if (this.posX[4] + 5 < this.posX[5] / 2 + 2) {
                    if (8 < this.posX[4]) {
                        this.side = 1;
                        this.subState = 2;
                    } else {
                        this.side = (byte) (1 - this.side);
                        this.subState = 3;
                    }
                } else if (this.posX[4] + 5 < 108) {
                    this.side = 0;
                    this.subState = 2;
                } else {
                    this.side = (byte) (1 - this.side);
                    this.subState = 3;
                }

                if (this.subState == 2 || this.subState == 3) {
                    // Clearing the hints removes the soft-key labels while the result banner
                    // shows.
                    this.setHints(-1, "", -1, "");
                }
            }

            this.velX[4] += -(this.velX[4] / 4);
            // The rebound keeps about a quarter of the fall speed: 170 minus 42 × 3 is 44, so velY
            // becomes -44. For any downward speed up to the cap the rebound is at most 44, below
            // 48, so the point is scored on this same contact.
            this.velY[4] = -(this.velY[4] - this.velY[4] / 4 * 3);
            if (this.posY[4] == 94) {
                this.posY[4] = 94 + this.velY[4] / 16;
            } else {
                this.posY[4] = 94;
            }

            if (-this.velY[4] < 48) {
                this.points[this.side]++;
                this.repaint();
                // Reaching 5 points ends the match through setScreen(19); otherwise setScreen(11)
                // sets up the next serve by the scoring side after a 500 ms pause.
                if (this.points[this.side] > 4) {
                    this.gameOver = true;
                    this.sleepMillis(500);
                    this.setScreen(19);
                } else {
                    this.sleepMillis(500);
                    this.setScreen(11);
                }

                // Input buffered during the pause is dropped before play continues.
                this.lastKeyEvents = 0;
                this.pendingInput = 0;
                this.changedKeys = 0;
            }
        }

        // predict where the ball will come down
        int landX = this.posX[4];
        int landY = this.posY[4];
        int predVelX = this.velX[4];
        int predVelY = this.velY[4];
        // The prediction uses the live drag and gravity but no net test and no speed cap, and
        // stops at height 85; the loop always ends because velY grows by 32 each step. landX is in
        // the ball's half scale, like posX[4].
        while (landY < 85) {
            landX += predVelX / 16;
            landY += predVelY / 16;
            predVelX += -(predVelX / 9);
            predVelY += 32;
        }

        int target = landX;

        // Player 0 skips the movement block below, so only its own velocities and the shared
        // gravity and clamps apply to it.
        for (int player = 0; player < 4; ++player) {
            int goalX = 0;
            switch (player) {
                case 1:
                    // The partner follows the predicted landing only between 29 and 56, otherwise
                    // it returns to 36.
                    if (29 < target && target < 56) {
                        goalX = target;
                        break;
                    }
                    goalX = 36;
                    break;
                case 2: {
                    if (this.playerStates[2] == 6) {
                        break;
                    }
                    int aim;
                    // Hard narrows the range player 2 follows from below 96 to below 86, falling
                    // back to 65.
                    if (61 < target && target < 96 - this.difficulty * 10) {
                        aim = target;
                    } else {
                        aim = 65;
                    }
                    // nextInt can be negative and % keeps the sign, so normal adds -3 to 3; on
                    // hard the divisor is 1 and the spread is 0.
                    goalX = aim + this.random.nextInt() % (4 - this.difficulty * 3);
                    // Player 2 jumps to meet player 0's jumping attack 10 times in 100 on normal,
                    // 40 on hard.
                    if (this.playerStates[2] != 6 && this.rollChance(10 + this.difficulty * 30) && this.side == 0 && this.phase == 4 && this.playerStates[0] == 6) {
                        this.velY[2] = -176;
                        this.playerStates[2] = 6;
                    }
                    break;
                }
                case 3: {
                    int aim;
                    // Player 3 follows landings between 64 (74 on hard) and 111, otherwise it
                    // waits at 97 (89 on hard).
                    if (64 + this.difficulty * 10 < target && target < 111) {
                        aim = target;
                    } else {
                        aim = 97 - this.difficulty * 8;
                    }
                    goalX = aim + this.random.nextInt() % (4 - this.difficulty * 3);
                    break;
                }
                default:
                    break;
            }

            // The most a computer player moves per tick: 2 on normal, 3 on hard.
            int maxStep = 4 - (2 - this.difficulty);
            if (player != 0) {
                // goalX is doubled to the players' scale. Worked: partner goal 36 is 72; from posX
                // 60 the step is 12, clamped to 2.
                int stepX = goalX * 2 - this.posX[player];
                if (stepX < 0) {
                    if (stepX < -maxStep) {
                        stepX = -maxStep;
                    }
                } else if (0 < stepX && maxStep < stepX) {
                    stepX = maxStep;
                }

                // The right-side players freeze while the cooldown from the last touch runs.
                if (1 < player && 0 < this.cooldown) {
                    stepX = 0;
                }

                // Shifting by 4 turns the step into sixteenths, so the position changes by exactly
                // stepX this tick.
                this.velX[player] = stepX << 4;
                if (stepX != 0 && this.playerStates[player] < 4 && ++this.playerStates[player] > 3) {
                    this.playerStates[player] = 0;
                }
            }

            // velX is reset after use, so player 0 keeps moving only while handleInput sets it
            // again each tick.
            this.posX[player] += this.velX[player] / 16;
            this.posY[player] += this.velY[player] / 16;
            this.velX[player] = 0;
            this.velY[player] += 32;
            if (player < 2) {
                // The left pair cannot come closer than 20 units to the net; the ground is at 75.
                // Landing from a touch, jump or winners' pose returns the player to standing
                // unless handledFlags marks a touch made this landing.
                if (this.posX[5] - 20 < this.posX[player]) {
                    this.posX[player] = this.posX[5] - 20;
                }

                if (this.posY[player] > 75) {
                    if (4 <= this.playerStates[player]) {
                        if (this.handledFlags[player]) {
                            this.handledFlags[player] = false;
                        } else {
                            this.playerStates[player] = 1;
                        }
                    }

                    this.posY[player] = 75;
                    this.velY[player] = 0;
                }
            } else {
                // The right pair stay at least 5 units past the net, with their ground at 85.
                if (this.posX[player] < this.posX[5] + 5) {
                    this.posX[player] = this.posX[5] + 5;
                }

                if (this.posY[player] > 85) {
                    if (4 <= this.playerStates[player]) {
                        if (this.handledFlags[player]) {
                            this.handledFlags[player] = false;
                        } else {
                            this.playerStates[player] = 1;
                        }
                    }

                    this.posY[player] = 85;
                    this.velY[player] = 0;
                }
            }

            // No player may touch twice in a row, and nobody touches during a tick in which the
            // ball hit the net.
            if (this.lastHitter != player && !hitNet) {
                switch (player) {
                    case 1:
                        if (this.overlaps(1, 10, 4, 4)) {
                            this.pickShot(1, 0);
                            this.playerStates[1] = 4;
                        } else if (this.overlaps(1, 11, 4, 4)) {
                            this.pickShot(1, 1);
                            this.playerStates[1] = 4;
                        } else if (this.overlaps(1, 1, 4, 4)) {
                            this.pickShot(1, 2);
                            this.playerStates[1] = 4;
                        }
                        break;
                    case 2:
                        // Player 2's shot index is 2 or 3 on normal and 0 or 1 on hard; lower
                        // indexes weight the ball offset more in pickShot.
                        if (this.overlaps(2, 12, 4, 4)) {
                            this.pickShot(2, 2 - this.difficulty * 2);
                            if (this.playerStates[2] != 6) {
                                this.playerStates[2] = 4;
                            }
                        } else if (this.overlaps(2, 2, 4, 4)) {
                            this.pickShot(2, 3 - this.difficulty * 2);
                            if (this.playerStates[2] != 6) {
                                this.playerStates[2] = 4;
                            }
                        }
                        break;
                    case 3:
                        if (this.overlaps(3, 13, 4, 4)) {
                            // When player 3 is to serve, the tick thread pauses a second before
                            // the toss; at phase 3 half of player 3's touches become attacks.
                            if (this.phase == 0) {
                                this.sleepMillis(1000);
                            } else if (this.phase == 3 && this.rollChance(50)) {
                                this.phase = 4;
                            }

                            this.pickShot(3, 2 - this.difficulty * 2);
                            this.playerStates[3] = 4;
                        } else if (this.overlaps(3, 3, 4, 4)) {
                            if (this.phase == 0) {
                                this.sleepMillis(1000);
                            } else if (this.phase == 3 && this.rollChance(50)) {
                                this.phase = 4;
                            }

                            this.pickShot(3, 3 - this.difficulty * 2);
                            this.playerStates[3] = 4;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Counts down once per tick from the value pickShot sets, and stops at 0.
        if (0 < this.cooldown) {
            --this.cooldown;
        }
    }

    /**
     * Tests two boxes from hitboxes placed at two actors' positions. Worked: ball at 10 and y 85
     * gives box 4 at x 19 to 32 and y 84 to 97; player 0 at 10 and y 75 gives box 8 at x 15 to 35
     * and y 75 to 90, so they overlap and player 0 can serve.
     */
    private boolean overlaps(int first, int firstBox, int second, int secondBox) {
        int x1 = this.posX[first] + this.hitboxes[firstBox][0];
        int y1 = this.posY[first] + this.hitboxes[firstBox][1];
        if (firstBox == 4) {
            // Adding posX[4] again puts the ball box at court scale, twice its stored x.
            x1 += this.posX[4];
        }

        int x2 = this.posX[second] + this.hitboxes[secondBox][0];
        int y2 = this.posY[second] + this.hitboxes[secondBox][1];
        if (secondBox == 4) {
            x2 += this.posX[4];
        }

        // Strict comparisons: boxes that only share an edge do not overlap.
        if (x2 < x1 + this.hitboxes[firstBox][2] && x1 < x2 + this.hitboxes[secondBox][2] && y2 < y1 + this.hitboxes[firstBox][3] && y1 < y2 + this.hitboxes[secondBox][3]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the ball's velocity for a touch by hitter with shot index 0 to 3, based on phase: toss,
     * serve, pass to the partner or attack over the net, then adds a correction from where the
     * ball met the player. It returns early once the point is decided, for a second touch by the
     * same player, a touch by the partner of the serving player during phase 2 on the same side,
     * or a touch after the attack.
     */
    private void pickShot(int hitter, int shot) {
        boolean spike = false;
        if (this.subState != 0) {
            return;
        }

        if (this.lastHitter == hitter) {
            return;
        }

        // The toss at phase 0 is not recorded, so the server can touch the ball again to serve it.
        if (this.phase != 0) {
            this.lastHitter = hitter;
        }

        byte prevSide = this.side;
        if (this.subState == 0) {
            if (hitter < 2) {
                this.side = 0;
            } else {
                this.side = 1;
            }
        }

        // The ball changing sides restarts the count for the receiving side at phase 2.
        if (prevSide != this.side) {
            this.phase = 2;
        }

        // After an attack (phase 5) the same side gets no more touches until the other side
        // touches.
        if (4 < this.phase) {
            return;
        }

        int partner;
        // Partners are 0 with 1 and 2 with 3.
        if (hitter % 2 == 0) {
            partner = hitter + 1;
        } else {
            partner = hitter - 1;
        }

        switch (this.phase) {
            case 0:
                // The toss only sends the ball up; the next touch by the server is the serve.
                this.velY[4] = -208;
                break;
            case 1:
                // The serve: jumping with shot 0 is a flat fast serve marked as a spike, jumping
                // with other shots 160 by -160, and standing a high 192 by -240.
                if (this.playerStates[hitter] == 6) {
                    if (shot == 0) {
                        this.velX[4] = 208;
                        this.velY[4] = -96;
                        spike = true;
                        break;
                    }
                    this.velX[4] = 160;
                    this.velY[4] = -160;
                    break;
                }
                this.velX[4] = 192;
                this.velY[4] = -240;
                break;
            case 2:
                // After player 0's serve, player 1 may not play the ball on the same side;
                // lastHitter and side are already updated, but phase is not advanced.
                if (hitter == 1 && prevSide == 0) {
                    return;
                }
                // falls through
            case 3:
                // A pass aims at the partner. Worked: partner at 72 and hitter at 20 give (80 -
                // 20) / 12 = 5, so velX 80, 5 units a tick.
                this.velX[4] = (this.posX[partner] + 8 - this.posX[hitter]) / 12 << 4;
                if (hitter == 2 && this.playerStates[hitter] == 6) {
                    if (shot == 0) {
                        // Player 2's jumping shot 0 drives the ball down toward a spot 50 units
                        // short of the net.
                        int distance = this.posX[5] - 50 - this.posX[hitter];
                        this.velX[4] = distance / 10 << 4;
                        this.velY[4] = 64;
                    } else {
                        this.velX[4] -= this.velX[4] / 5;
                        this.velY[4] = -128;
                    }
                } else if (shot == 2) {
                    // Other passes go up: -160 for a body touch, -208 for the reach areas.
                    this.velY[4] = -160;
                } else {
                    this.velY[4] = -208;
                }
                break;
            case 4: {
                int offset;
                if (this.side == 0) {
                    offset = 60;
                } else {
                    offset = -60;
                }
                // The attack aims 60 units past the net on the far side. Worked: left team, net
                // 118, hitter at 90 gives 88 / 11 = 8, so velX 128.
                int distance = this.posX[5] + offset - this.posX[hitter];
                this.velX[4] = distance / 11 << 4;
                // A jumping attack is a spike, downward for shot 0 and a flatter -128 otherwise;
                // standing attacks lob at -240.
                if (this.playerStates[hitter] == 6) {
                    if (shot == 0) {
                        this.velY[4] = 64;
                    } else {
                        this.velY[4] = -128;
                    }
                    spike = true;
                    break;
                }
                this.velY[4] = -240;
                break;
            }
            default:
                break;
        }

        // Toss and serve speeds are written for the left side, so they are mirrored when player 2
        // or 3 serves.
        if (this.phase < 2 && 1 < hitter) {
            this.velX[4] = -this.velX[4];
        }

        int dx;
        // dx is the ball's centre minus the hitter's centre in half scale, with a different centre
        // for the left and right pairs.
        if (hitter < 2) {
            dx = this.posX[4] + 5 - (this.posX[hitter] / 2 + 11);
        } else {
            dx = this.posX[4] + 5 - (this.posX[hitter] / 2 + 7);
        }

        // After a spike the receiver's offset is multiplied, so a spike is harder to return
        // accurately.
        if (this.hitFlag) {
            dx *= 5 - this.difficulty * 3;
        }

        // Worked: ball at 30 and left player at 40 give 35 - 31 = 4; shot 1 adds 4 × 2 = 8 to
        // velX.
        this.velX[4] += dx * (3 - shot);
        int dy;
        if (hitter < 2) {
            dy = this.posY[4] + 5 - (this.posY[hitter] + 16);
        } else {
            dy = this.posY[4] + 5 - (this.posY[hitter] - 4);
        }

        if (this.hitFlag) {
            dy *= 5 - this.difficulty * 3;
        }

        // The height offset is divided by 5 - shot. Worked: ball y 60 against player y 75 gives 65
        // - 91 = -26, so shot 1 adds -6.
        this.velY[4] += dy / (5 - shot);
        if (spike) {
            this.hitFlag = true;
        } else {
            this.hitFlag = false;
        }

        // Starts the opponent freeze (5 ticks normal, 3 hard) and the pose hold for the hitter.
        this.cooldown = (byte) (5 - this.difficulty * 2);
        ++this.phase;
        this.handledFlags[hitter] = true;
        System.gc();
    }

    public void paint(Graphics g) {
        try {
            int banner = 0;
            // Frames are drawn only when something set needRedraw, which is cleared at once so a
            // frame is not drawn twice for one change.
            if (!this.needRedraw) {
                return;
            }

            this.needRedraw = false;
            g.setColor(0);
            g.translate(0, 0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.translate(this.offsetX, this.offsetY);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setFont(this.font);
            // The logo shows on white for 1500 ms after construction; after that screenState 1
            // makes the run loop load the sprites, and the logo image is released.
            if (this.screenState == -127) {
                if (System.currentTimeMillis() - this.startTime <= 1500L) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.logo, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                } else {
                    this.screenState = 1;
                    this.screenHeight = this.getHeight();
                    this.logo = null;
                    System.gc();
                }
            } else if (this.screenState != 12 && this.screenState != 13) {
                if (this.screenState == 10) {
                    // The menu asks for the next frame itself so its waves keep moving.
                    this.needRedraw = true;
                    g.setColor(73, 182, 255);
                    this.fillScaledRect(g, 0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0, 109, 255);
                    this.fillScaledRect(g, 0, 70, this.screenWidth, this.screenHeight);
                    g.setColor(255, 219, 170);
                    this.fillScaledRect(g, 0, 83, this.screenWidth, this.screenHeight);
                    // Wave height from frameTick. Worked: frameTick 0 gives 1024 / 2048 = 0, minus
                    // 3 is -3; 64 gives 5120 / 2048 = 2, so -1; ±127 exceed 6 and clamp to 3, so
                    // waves move between -3 and 3.
                    int wave = (this.frameTick * this.frameTick + 1024) / 2048;
                    if (6 < wave) {
                        wave = 6;
                    }

                    wave -= 3;
                    g.setColor(0, 109, 255);
                    this.fillScaledRect(g, 0, 80 + wave, this.screenWidth, 5);
                    // Three wave tiles at layout x 0, 55 and 110 cover the width after doubling.
                    this.drawSprite(g, this.sprites[37], 0, 80 + wave);
                    this.drawSprite(g, this.sprites[37], 55, 80 + wave);
                    this.drawSprite(g, this.sprites[37], 110, 80 + wave);
                    // Background sprite 36 shifts by a tenth of posX[4]; on the menu posX[4] keeps
                    // its last match value.
                    this.drawSprite(g, this.sprites[36], 50 - this.posX[4] / 10, 35);
                    g.drawImage(this.sprites[28], this.screenWidth >> 1, 5, 17);
                    // The menu entries hide behind the sound and exit overlays; they are laid out
                    // in unscaled pixels from a third of the height down, the highlighted one in
                    // red.
                    if (this.state != 6 && this.state != 3) {
                        int lineY = this.screenHeight / 3 + 10;
                        this.drawText(g, this.strings[32], (this.screenWidth - this.font.stringWidth(this.strings[32])) / 2, lineY, this.menuIndex == 0 ? 16711680 : 0);
                        lineY += this.font.getHeight() + 2;
                        if (this.soundOn) {
                            this.drawText(g, this.strings[7], (this.screenWidth - this.font.stringWidth(this.strings[7])) / 2, lineY, this.menuIndex == 1 ? 16711680 : 0);
                        } else {
                            this.drawText(g, this.strings[8], (this.screenWidth - this.font.stringWidth(this.strings[8])) / 2, lineY, this.menuIndex == 1 ? 16711680 : 0);
                        }

                        lineY += this.font.getHeight() + 2;
                        this.drawText(g, this.strings[33], (this.screenWidth - this.font.stringWidth(this.strings[33])) / 2, lineY, this.menuIndex == 2 ? 16711680 : 0);
                        lineY += this.font.getHeight() + 2;
                        this.drawText(g, this.strings[34], (this.screenWidth - this.font.stringWidth(this.strings[34])) / 2, lineY, this.menuIndex == 3 ? 16711680 : 0);
                    }
                } else if (this.screenState == 11) {
                    g.setColor(73, 182, 255);
                    this.fillScaledRect(g, 0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0, 109, 255);
                    this.fillScaledRect(g, 0, 70, this.screenWidth, this.screenHeight);
                    g.setColor(255, 219, 170);
                    this.fillScaledRect(g, 0, 83, this.screenWidth, this.screenHeight);
                    int wave = (this.frameTick * this.frameTick + 1024) / 2048;
                    if (6 < wave) {
                        wave = 6;
                    }

                    wave -= 3;
                    g.setColor(0, 109, 255);
                    this.fillScaledRect(g, 0, 80 + wave, this.screenWidth, 5);
                    // Parallax: waves shift by a quarter of posX[4], sprite 36 by a tenth, sprite
                    // 35 by a half, and court lines, net and players by all of it.
                    this.drawSprite(g, this.sprites[37], -10 - this.posX[4] / 4, 80 + wave);
                    this.drawSprite(g, this.sprites[37], 45 - this.posX[4] / 4, 80 + wave);
                    this.drawSprite(g, this.sprites[37], 100 - this.posX[4] / 4, 80 + wave);
                    this.drawSprite(g, this.sprites[36], 72 - this.posX[4] / 10, 35);
                    g.setColor(255, 255, 255);
                    // Four lines draw the court outline as a trapezoid from layout x 18 to 222
                    // between heights 100 and 108.
                    this.drawScaledLine(g, 30 - this.posX[4], 100, 210 - this.posX[4], 100);
                    this.drawScaledLine(g, 18 - this.posX[4], 108, 30 - this.posX[4], 100);
                    this.drawScaledLine(g, 18 - this.posX[4], 108, 222 - this.posX[4], 108);
                    this.drawScaledLine(g, 222 - this.posX[4], 108, 210 - this.posX[4], 100);
                    this.drawSprite(g, this.sprites[35], 72 - this.posX[4] / 2, 50);
                    // Sprite 31 is drawn under the ball at ground level while the rally or its
                    // result shows.
                    if (this.subState < 6) {
                        this.drawSprite(g, this.sprites[31], this.posX[4], 103);
                    }

                    this.drawSprite(g, this.sprites[34], this.posX[5] - this.posX[4], 76);

                    // shadows
                    for (int player = 3; 0 <= player; --player) {
                        // subState 8 hides the left pair and 7 hides the right pair; with 7 the
                        // left shadows shift to match the winners' pose.
                        if (player < 2) {
                            if (this.subState != 8) {
                                if (this.subState != 7) {
                                    this.drawSprite(g, this.sprites[32], this.posX[player] - this.posX[4], 102);
                                } else if (player == 0) {
                                    this.drawSprite(g, this.sprites[32], this.posX[player] - this.posX[4] + 2, 102);
                                } else {
                                    this.drawSprite(g, this.sprites[32], this.posX[player] - this.posX[4] + 6, 102);
                                }
                            }
                        } else if (this.subState != 7 && this.state != 10) {
                            this.drawSprite(g, this.sprites[33], this.posX[player] - this.posX[4] + 1, 102);
                        }
                    }

                    // players
                    for (int player = 3; 0 <= player; --player) {
                        // Players are drawn from 3 down to 0, so player 0 is drawn last and ends
                        // up on top.
                        if (player < 2) {
                            if (this.subState != 8) {
                                if (this.playerStates[player] < 4) {
                                    this.drawSprite(g, this.sprites[this.frameOffsets[player] + this.playerStates[player] % 4], this.posX[player] - this.posX[4], this.posY[player]);
                                } else {
                                    this.drawSprite(g, this.sprites[this.frameOffsets[player] + this.playerStates[player]], this.posX[player] - this.posX[4], this.posY[player]);
                                }
                            }
                        } else if (this.subState != 7 && this.state != 10) {
                            if (this.playerStates[player] < 4) {
                                this.drawSprite(g, this.sprites[this.frameOffsets[player] + this.playerStates[player] % 4], this.posX[player] - this.posX[4], this.posY[player]);
                            } else {
                                this.drawSprite(g, this.sprites[this.frameOffsets[player] + this.playerStates[player]], this.posX[player] - this.posX[4], this.posY[player]);
                            }
                        }
                    }

                    // During a spike the ball trail uses the two earlier positions, plus an effect
                    // near player 0.
                    if (this.hitFlag) {
                        this.drawSprite(g, this.sprites[30], this.posX[7], this.posY[7]);
                        this.drawSprite(g, this.sprites[30], this.posX[6], this.posY[6]);
                        this.drawSprite(g, this.sprites[59], this.posX[0] - this.posX[4] - 10, this.posY[0] - 20);
                    }

                    if (this.subState < 6 && this.state != 7) {
                        this.drawSprite(g, this.sprites[29], this.posX[4], this.posY[4]);
                    }

                    // Score digits start at sprite 38, and a side has at most 5 points.
                    this.drawSprite(g, this.sprites[38 + this.points[0]], 54, 3);
                    this.drawSprite(g, this.sprites[38 + this.points[1]], 68, 3);
                    this.drawSprite(g, this.sprites[48], 61, 3);
                    // Result banners: subState 1 shows sprite 49, 2 sprite 50, 3 sprite 51, 6
                    // sprite 52, 7 sprite 53, 8 sprite 54 and 5 sprite 55.
                    if (this.subState == 1) {
                        banner = 49;
                    } else if (this.subState == 2) {
                        banner = 50;
                    } else if (this.subState == 3) {
                        banner = 51;
                    } else if (this.subState == 6) {
                        banner = 52;
                    } else if (this.subState == 7) {
                        banner = 53;
                    } else if (this.subState == 8) {
                        banner = 54;
                    } else if (this.subState == 5) {
                        banner = 55;
                    }

                    if (banner != 0) {
                        this.drawSprite(g, this.sprites[banner], 60 - this.sprites[banner].getWidth() / 4, 25);
                    }
                } else if (this.screenState == 1) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.drawOutlinedText(g, this.strings[1], this.screenWidth - this.font.stringWidth(this.strings[1]) >> 1, toScreen(80), 0, 16777215, 0, false);
                    g.setColor(16777215);
                    g.setColor(16776960);
                    g.drawRect(toScreen(22) + 4, toScreen(144), toScreen(202), toScreen(12));
                    g.setColor(16711680);
                    g.setClip(toScreen(22) + 4, toScreen(144), toScreen(202), toScreen(12));
                    // Worked: at loadProgress 35 the bar is 201 × 35 / 69 = 101 layout units, 69
                    // pixels after toScreen.
                    g.fillRect(toScreen(24) + 4, toScreen(145), toScreen(201 * this.loadProgress / imageCount), toScreen(11));
                } else if (this.screenState == STATE_LOADING) {
                    String dots = " [";

                    for (int dot = 0; dot < 3; ++dot) {
                        if (dot < this.loadDots) {
                            dots = dots + ".";
                        } else {
                            dots = dots + "  ";
                        }
                    }

                    String caption = dots + "]";
                    ++this.loadDots;
                    g.setColor(255, 255, 128);
                    this.fillScaledRect(g, 0, 0, 120, 120);
                    this.fillBox(g, 12, 188, 216, 32, 16749056);
                    this.drawOutlinedText(g, this.strings[0] + caption, 12, 98, 0, 16777215, 0, false);
                }
            } else {
                // Screens 12 and 13 show the loaded image centred at the top on black.
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.helpImage, this.screenWidth >> 1, 0, 17);
            }

            // Overlays draw after the screen, so they cover it; hints draw last of all.
            switch (this.state) {
                case 1:
                case 7: {
                    // Subtraction binds tighter than >>, so this is (screenHeight - sprite height)
                    // / 4. Worked: 320 and 40 give 70.
                    int boxY = this.screenHeight - this.sprites[61].getHeight() >> 2;
                    g.setColor(16777088);
                    g.fillRoundRect(this.screenWidth >> 3, this.screenHeight >> 3, (this.screenWidth >> 1) + (this.screenWidth >> 2), this.screenHeight >> 1, 10, 10);
                    g.setColor(0);
                    g.drawRoundRect(this.screenWidth >> 3, this.screenHeight >> 3, (this.screenWidth >> 1) + (this.screenWidth >> 2), this.screenHeight >> 1, 10, 10);
                    this.drawTextAligned(g, this.strings[37], this.screenWidth >> 1, boxY + 56, this.selectedIndex == 0 ? 16711680 : 0, (byte) 3);
                    this.drawTextAligned(g, this.strings[34], this.screenWidth >> 1, boxY + 80, this.selectedIndex == 1 ? 16711680 : 0, (byte) 3);
                    this.drawTextAligned(g, this.strings[18], this.screenWidth >> 1, boxY + 104, this.selectedIndex == 2 ? 16711680 : 0, (byte) 3);
                    // Showing the pause menu resets the main menu highlight to its first entry.
                    this.menuIndex = 0;
                    break;
                }
                case 2: {
                    int boxY = this.screenHeight - this.sprites[61].getHeight() >> 2;
                    g.setColor(16777088);
                    g.fillRoundRect(this.screenWidth >> 3, this.screenHeight >> 3, (this.screenWidth >> 1) + (this.screenWidth >> 2), this.screenHeight >> 1, 10, 10);
                    g.setColor(0);
                    g.drawRoundRect(this.screenWidth >> 3, this.screenHeight >> 3, (this.screenWidth >> 1) + (this.screenWidth >> 2), this.screenHeight >> 1, 10, 10);
                    this.drawTextAligned(g, this.strings[21], this.screenWidth >> 1, boxY + 50, 10571601, (byte) 3);
                    g.setColor(0, 0, 255);
                    // The chosen difficulty is drawn red and the other black.
                    if (this.modeIndex == 0) {
                        this.drawCenteredText(g, this.strings[22], this.screenWidth >> 1, boxY + 90, 16711680, (byte) 3);
                        this.drawCenteredText(g, this.strings[23], this.screenWidth >> 1, boxY + 120, 0, (byte) 3);
                        break;
                    }
                    this.drawCenteredText(g, this.strings[22], this.screenWidth >> 1, boxY + 90, 0, (byte) 3);
                    this.drawCenteredText(g, this.strings[23], this.screenWidth >> 1, boxY + 120, 16711680, (byte) 3);
                    break;
                }
                case 3: {
                    int boxY = this.screenHeight - this.sprites[61].getHeight() >> 2;
                    g.setColor(16777088);
                    g.fillRoundRect(this.screenWidth >> 3, this.screenHeight >> 3, (this.screenWidth >> 1) + (this.screenWidth >> 2), this.screenHeight >> 1, 10, 10);
                    g.setColor(0);
                    g.drawRoundRect(this.screenWidth >> 3, this.screenHeight >> 3, (this.screenWidth >> 1) + (this.screenWidth >> 2), this.screenHeight >> 1, 10, 10);
                    this.drawTextAligned(g, this.strings[24], this.screenWidth >> 1, boxY + 70, 10571601, (byte) 3);
                    this.drawYesNo(g, 60, 51, 129, boxY + 130);
                    break;
                }
                case 6: {
                    int boxY = this.screenHeight - this.sprites[61].getHeight() >> 2;
                    g.setColor(16777088);
                    g.fillRoundRect(this.screenWidth >> 3, this.screenHeight >> 3, (this.screenWidth >> 1) + (this.screenWidth >> 2), this.screenHeight >> 1, 10, 10);
                    g.setColor(0);
                    g.drawRoundRect(this.screenWidth >> 3, this.screenHeight >> 3, (this.screenWidth >> 1) + (this.screenWidth >> 2), this.screenHeight >> 1, 10, 10);
                    this.drawTextAligned(g, this.strings[27], this.screenWidth >> 1, boxY + 62, 10571601, (byte) 3);
                    if (!this.secondChoice) {
                        this.drawTextAligned(g, this.strings[7], this.screenWidth >> 1, boxY + 90, 16711680, (byte) 3);
                        this.drawTextAligned(g, this.strings[8], this.screenWidth >> 1, boxY + 120, 0, (byte) 3);
                        break;
                    }
                    this.drawTextAligned(g, this.strings[7], this.screenWidth >> 1, boxY + 90, 0, (byte) 3);
                    this.drawTextAligned(g, this.strings[8], this.screenWidth >> 1, boxY + 120, 16711680, (byte) 3);
                    break;
                }
                case 8:
                    // The stopped label gets a blue one-pixel outline around white text.
                    this.drawOutlinedText(g, this.strings[5], this.screenWidth - this.font.stringWidth(this.strings[5]) >> 1, 50, 1, 16777215, 255, true);
                    break;
                default:
                    break;
            }

            // The clip is reset because the loading bar narrowed it.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Anchor 36 is BOTTOM|LEFT and 40 BOTTOM|RIGHT, pinning each label to its bottom
            // corner.
            if (!this.leftHint.equals("")) {
                this.drawTextWithAnchor(g, this.leftHint, 1, this.screenHeight - 1, 16711680, 16777215, 36);
            }

            if (!this.rightHint.equals("")) {
                this.drawTextWithAnchor(g, this.rightHint, this.screenWidth - 1, this.screenHeight - 1, 16711680, 16777215, 40);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Scales a layout box with toScreen, fills it with color and outlines it in dark grey.
     */
    private void fillBox(Graphics g, int x, int y, int width, int height, int color) {
        int screenX = toScreen(x);
        int screenY = toScreen(y);
        int screenW = toScreen(width);
        int screenH = toScreen(height);
        g.setColor(color);
        g.fillRect(screenX, screenY, screenW, screenH);
        g.setColor(64, 64, 64);
        g.drawRect(screenX, screenY, screenW, screenH);
    }

    private void drawOutlinedText(Graphics g, String text, int x, int y, int unusedColor, int color, int outlineColor, boolean outlined) {
        // y is doubled and scaled like the sprites, while x is used as given; the eight offset
        // copies form the one-pixel outline.
        int screenY = toScreen(y * 2);
        if (outlined) {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, screenY, 20);
            g.drawString(text, x + 1, screenY, 20);
            g.drawString(text, x, screenY - 1, 20);
            g.drawString(text, x, screenY + 1, 20);
            g.drawString(text, x - 1, screenY - 1, 20);
            g.drawString(text, x + 1, screenY - 1, 20);
            g.drawString(text, x - 1, screenY + 1, 20);
            g.drawString(text, x + 1, screenY + 1, 20);
        }

        g.setColor(color);
        g.drawString(text, x, screenY, 20);
    }

    private void setScreen(int screen) {
        // Every screen change closes the overlay and clears the hints before the case sets its
        // own.
        this.state = -1;
        this.setHints(-1, "", -1, "");
        switch (screen) {
            // Screen 0 allocates the shared arrays once and reads the sound setting; screenState 1
            // would start loading, but the constructor replaces it with the logo.
            case 0:
                this.screenWidth = this.getWidth();
                this.screenHeight = this.getHeight();
                this.offsetX = 0;
                this.offsetY = 0;
                this.random = new Random();
                this.screenState = 1;
                this.state = -1;
                this.soundOn = loadSoundSetting();
                this.sprites = new Image[imageCount];
                this.points = new byte[2];
                // Eight positions (players, ball, net, two earlier ball positions) but only five
                // velocities, for players and ball.
                this.posX = new int[8];
                this.posY = new int[8];
                this.velX = new int[5];
                this.velY = new int[5];
                this.playerStates = new byte[4];
                this.animTimers = new byte[4];
                this.handledFlags = new boolean[4];
                break;
            case 1:
                // A new match clears the scores, puts the net at 118, 76 and the ball at 105 for
                // the intro slide, then falls into the serve setup.
                this.screenState = 11;
                this.matchScore = 0;
                this.side = 0;
                this.points[0] = 0;
                this.points[1] = 0;
                this.posX[5] = 118;
                this.posY[5] = 76;
                this.posX[0] = 20;
                this.posY[0] = 75;
                this.posX[1] = 72;
                this.posY[1] = 75;
                this.posX[2] = 130;
                this.posY[2] = 85;
                this.posX[3] = 204;
                this.posY[3] = 85;
                this.posX[4] = 105;
                this.posY[4] = 85;
                // falls through
            case 11:
                // Only a serve sets the match hints here; at match start the difficulty overlay
                // sets its own.
                if (screen == 11) {
                    this.setHints(softLeftKey, this.strings[5], softRightKey, this.strings[38]);
                }

                this.hitFlag = false;
                this.lastHitter = 99;
                this.phase = 0;
                // At match start the ball keeps 105 for the slide; before a serve it goes to the
                // serving side.
                if (screen != 1) {
                    if (this.side == 0) {
                        this.posX[4] = 10;
                    } else {
                        this.posX[4] = 110;
                    }

                    this.posY[4] = 85;
                }

                // Side 0 serves with player 0 at 10 beside the ball at 10 (court x 20); side 1
                // with player 3 at 218 beside the ball at 110 (court x 220).
                if (this.side == 0) {
                    this.posX[0] = 10;
                    this.posX[3] = 204;
                } else {
                    this.posX[0] = 20;
                    this.posX[3] = 218;
                }

                this.posY[0] = 75;
                this.posY[3] = 85;
                this.posX[1] = 72;
                this.posY[1] = 75;
                this.posX[2] = 130;
                this.posY[2] = 85;
                this.velX[4] = 0;
                this.velY[4] = 0;
                this.cooldown = 0;

                // All four players start standing with no motion or pending touch.
                for (int player = 0; player < 4; ++player) {
                    this.playerStates[player] = 1;
                    this.handledFlags[player] = false;
                    this.animTimers[player] = 0;
                    this.velX[player] = 0;
                    this.velY[player] = 0;
                }

                // When the serving side has 4 points, banner 55 shows for one second before the
                // serve; input from that pause is dropped.
                if (this.points[this.side] == 4) {
                    this.setHints(-1, "", -1, "");
                    this.subState = 5;
                    this.needRedraw = true;
                    this.repaint();
                    this.sleepMillis(1000);
                    this.lastKeyEvents = 0;
                    this.pendingInput = 0;
                    this.changedKeys = 0;
                    this.setHints(softLeftKey, this.strings[5], softRightKey, this.strings[38]);
                }

                this.needRedraw = true;
                // subState 0 makes the rally live for the scoring and touch checks.
                this.subState = 0;
                this.repaint();
                break;
            case 10:
                this.screenState = 10;
                System.out.println("To set Key");
                this.setHints(softLeftKey, this.strings[36], softRightKey, this.strings[30]);
                System.out.println("End set Key");
                // The menu track is stopped and restarted from the start.
                this.playSound(0, -1);
                this.playSound(2, Short.MAX_VALUE);
                this.lastKeyEvents = 0;
                this.pendingInput = 0;
                this.changedKeys = 0;
                this.subState = 0;
                break;
            case 19:
                // end of match
                this.hitFlag = false;
                this.needRedraw = true;
                this.playSound(0, -1);
                this.playSound(1, 1);
                // The winning pair gets pose 5 and fixed positions, and the losing pair is hidden
                // by subState 7 or 8 for two seconds.
                if (this.points[0] == 5) {
                    this.subState = 7;
                    this.playerStates[0] = 5;
                    this.playerStates[1] = 5;
                    this.posX[0] = 28;
                    this.posY[0] = 75;
                    this.posX[1] = 82;
                    this.posX[4] = 15;
                    this.velX[4] = 65535;
                } else {
                    this.subState = 8;
                    this.playerStates[2] = 5;
                    this.playerStates[3] = 5;
                    this.posX[2] = 140;
                    this.posY[2] = 85;
                    this.posX[3] = 190;
                    this.posX[4] = 100;
                    this.velX[4] = 65535;
                }

                this.repaint();
                this.sleepMillis(2000);
                this.lastKeyEvents = 0;
                this.pendingInput = 0;
                this.changedKeys = 0;
                this.subState = 0;
                // A lost match returns to the menu without a score.
                if (this.points[1] == 5) {
                    this.setScreen(10);
                    this.gameOver = false;
                    break;
                }

                // Time bonus. Worked: normal after 600 ticks gives (150 - 60) × 21 = 1890; hard
                // after 1000 gives (300 - 100) × 31 = 6200; once timeCounter / 10 passes 150 ×
                // (difficulty + 1) it clamps to 0.
                this.subState = (150 * (this.difficulty + 1) - this.timeCounter / 10) * (20 + this.difficulty * 10 + 1);
                if (this.subState < 0) {
                    this.subState = 0;
                }

                if (this.points[1] == 5) {
                    this.subState = 0;
                }

                // + and - bind tighter than <<, so this is (100 * (difficulty + 1)) << (4 -
                // points[1]). Worked: normal with the opponent on 2 points gives 100 << 2 = 400,
                // for a total of 2500. points[1] is below 5 here, so the shift count is 0..4.
                this.matchScore = this.subState + (100 * (this.difficulty + 1) << 4 - this.points[1]);
                // State 10 makes the next handleInput return to the main menu.
                this.state = 10;
                this.gameOver = false;
                if (this.bestScore < this.matchScore) {
                    this.bestScore = this.matchScore;
                }
                break;
            default:
                break;
        }

        this.needRedraw = true;
        System.gc();
    }

    /**
     * Draws unscaled text at the given anchor in color.
     */
    private void drawTextWithAnchor(Graphics g, String text, int x, int y, int color, int unusedColor, int anchor) {
        g.setColor(color);
        g.setFont(this.font);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Fills the sprite slots in order from files b0.PNG upward, repainting and sleeping 10 ms per
     * slot so the loading bar advances; any exception stops the loop and leaves the remaining
     * slots null.
     */
    private void loadImages() {
        int fileIndex = 0;
        this.screenState = 1;
        this.loadProgress = 1;

        try {
            for (int slot = 0; slot < imageCount; ++slot) {
                this.repaint();
                // subState holds the percentage loaded: slot 34 gives 35 × 100 / 69 = 50.
                this.subState = (slot + 1) * 100 / imageCount;
                this.needRedraw = true;
                // Slots 3, 11, 17 and 24 reuse the slot two earlier, so the fourth walk frame of
                // each player repeats the second.
                if (slot != 3 && slot != 11 && slot != 17 && slot != 24) {
                    // Slots 61 and 64 to 66 reuse slot 60, and slots 62 and 63 stay unset; none of
                    // them advances the file number.
                    if (slot != 61 && (slot < 64 || slot > 66)) {
                        if (slot != 62 && slot != 63) {
                            // File numbers 57 to 62 leave their slot null but still advance the
                            // file number.
                            if (fileIndex != 57 && fileIndex != 58 && fileIndex != 59 && fileIndex != 60 && fileIndex != 61 && fileIndex != 62) {
                                this.sprites[slot] = Image.createImage("/b" + fileIndex + ".PNG");
                            } else {
                                this.sprites[slot] = null;
                            }

                            ++fileIndex;
                        }
                    } else {
                        this.sprites[slot] = this.sprites[60];
                    }
                } else {
                    // these slots reuse the frame two places earlier
                    this.sprites[slot] = this.sprites[slot - 2];
                }

                ++this.loadProgress;
                Thread.sleep(10L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void updateSound() {
        // Forwards the update to the player when one exists.
        if (this.sound != null) {
            this.sound.update();
        }

    }

    /**
     * A negative loops value, or sound turned off, only stops playback. Otherwise the call stops
     * the player, waits 200 ms, prepares the track and starts it unless skipStart is set, so each
     * call blocks its caller for about 300 ms.
     */
    public void playSound(int track, int loops) {
        if (loops >= 0 && this.soundOn) {
            try {
                if (this.soundOn) {
                    this.volumeLevel = (short) (loops - 1);
                    this.sound.stop();
                    this.sleepMillis(200);

                    try {
                        this.sound.prepare(track);
                    } catch (Exception ignored) {
                    }

                    if (!this.skipStart) {
                        this.sound.start();
                        this.sleepMillis(100);
                    }
                }
            } catch (Throwable ignored) {
            }
            return;
        }

        this.sound.stop();
        this.volumeLevel = 0;
    }

    /**
     * On the match screen, stops the music and opens the pause overlay unless an overlay, such as
     * the difficulty or stopped one, is already open. On the menu and image screens, opens the
     * exit confirmation; the logo and loading screens get none, as the images it is laid out by
     * are not loaded yet.
     */
    public void hideNotify() {
        this.action = 0;
        if (this.screenState == 11) {
            this.playSound(0, -1);
            if (this.state == -1) {
                this.setStateFlag(1, true);
            }
        } else if (this.screenState != -127 && this.screenState != 1) {
            this.setStateFlag(3, true);
            this.playSound(2, -1);
        }

    }

    public void showNotify() {
        if (this.screenState == 10) {
            this.playSound(2, 255);
        }

    }

    private boolean rollChance(int percent) {
        // Masking the sign bit gives a non-negative value, and % 100 gives 0 to 99, so percent 80
        // is true for 80 of the 100 residues.
        if ((this.random.nextInt() & Integer.MAX_VALUE) % 100 < percent) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sleeps on the calling thread, ignoring interruption.
     */
    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Draws at layout coordinates doubled and then scaled: x 100 becomes 200, then 138 pixels.
     */
    private void drawSprite(Graphics g, Image image, int x, int y) {
        g.drawImage(image, toScreen(x * 2), toScreen(y * 2), 20);
    }

    /**
     * Same doubling and scaling for a filled rectangle's position and size.
     */
    private void fillScaledRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(toScreen(x * 2), toScreen(y * 2), toScreen(width * 2), toScreen(height * 2));
    }

    /**
     * Same doubling and scaling for both line ends.
     */
    private void drawScaledLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(toScreen(x1 * 2), toScreen(y1 * 2), toScreen(x2 * 2), toScreen(y2 * 2));
    }

    /**
     * Opens an overlay with choice as its initial highlight and the select and cancel labels
     * (strings 36 and 20).
     */
    public void setStateFlag(int newState, boolean choice) {
        this.state = (byte) newState;
        this.secondChoice = choice;
        this.setHints(softLeftKey, this.strings[36], softRightKey, this.strings[20]);
    }

    /**
     * secondChoice false highlights the left entry. kind 60 shows strings 19 and 20, any other
     * value shows 28 and 29. Positions are unscaled pixels shifted by -10, -20 and -80.
     */
    private void drawYesNo(Graphics g, int kind, int leftX, int rightX, int y) {
        leftX -= 10;
        rightX -= 20;
        y -= 80;
        g.setColor(24, 24, 24);
        g.setFont(this.font);
        if (!this.secondChoice) {
            g.setColor(16711680);
            if (kind == 60) {
                g.drawString(this.strings[19], leftX, y, 20);
            } else {
                g.drawString(this.strings[28], leftX, y, 20);
            }

            g.setColor(0);
            if (kind == 60) {
                g.drawString(this.strings[20], rightX, y, 20);
            } else {
                g.drawString(this.strings[29], rightX, y, 20);
            }
        } else {
            g.setColor(16711680);
            if (kind == 60) {
                g.drawString(this.strings[20], rightX, y, 20);
            } else {
                g.drawString(this.strings[29], rightX, y, 20);
            }

            g.setColor(0);
            if (kind == 60) {
                g.drawString(this.strings[19], leftX, y, 20);
            } else {
                g.drawString(this.strings[28], leftX, y, 20);
            }
        }

    }

    // scales a layout coordinate by 0.69
    public static int toScreen(int value) {
        // Integer scaling by 69 / 100: 240 becomes 165 and 100 becomes 69. The intermediate value
        // * 69000 overflows int once |value| passes 31122.
        return value * 1000 * 69 / 100000;
    }

    /**
     * Scales without the doubling used by drawSprite.
     */
    public static void drawImageScaled(Graphics g, Image image, int x, int y) {
        g.drawImage(image, toScreen(x), toScreen(y), 20);
    }

    /**
     * align 1 centres x on the text width, 2 centres y on the font height, 3 does both; y is
     * scaled first, x is not.
     */
    private void drawCenteredText(Graphics g, String text, int x, int y, int color, byte align) {
        int screenY = toScreen(y);
        if (align == 1 || align == 3) {
            x -= this.font.stringWidth(text) >> 1;
        }

        if (align == 2 || align == 3) {
            screenY -= this.font.getHeight() >> 1;
        }

        g.setFont(this.font);
        g.setColor(color);
        g.drawString(text, x, screenY, 20);
    }

    /**
     * Works like drawCenteredText: y scaled, then centred by align.
     */
    private void drawTextAligned(Graphics g, String text, int x, int y, int color, byte align) {
        int screenY = toScreen(y);
        if (align == 1 || align == 3) {
            x -= this.font.stringWidth(text) >> 1;
        }

        if (align == 2 || align == 3) {
            screenY -= this.font.getHeight() >> 1;
        }

        g.setFont(this.font);
        g.setColor(color);
        g.drawString(text, x, screenY, 20);
    }

    /**
     * Draws unscaled text anchored at its top-left corner.
     */
    private void drawText(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        g.setFont(this.font);
        g.drawString(text, x, y, 20);
    }

    /**
     * Only the labels are stored; the key arguments are not kept. On the match screen, a call
     * whose right label is strings[38] swaps the labels, so that label shows on the left.
     */
    void setHints(int leftKey, String left, int rightKey, String right) {
        this.leftHint = left;
        this.rightHint = right;
        if (right.equals(this.strings[38]) && this.screenState == 11) {
            this.leftHint = right;
            this.rightHint = left;
        }

    }

    /**
     * Keeps the setting as a single boolean in record 1 of the "sound" store, overwriting it once
     * it exists; record ids in MIDP record stores start at 1.
     */
    public static void saveSoundSetting(boolean enabled) {
        try {
            RecordStore store = RecordStore.openRecordStore("sound", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeBoolean(enabled);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns true when the store is empty or cannot be read, so sound starts enabled by default.
     */
    public static boolean loadSoundSetting() {
        try {
            RecordStore store = RecordStore.openRecordStore("sound", true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return true;
            } else {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(bytes);
                boolean enabled = input.readBoolean();
                input.close();
                bytes.close();
                return enabled;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }
}
