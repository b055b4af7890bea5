/*
 * Runs a two-a-side beach volleyball game, with splash, loading, menu, help and pause screens, on
 * a full-screen MIDP canvas. One thread, started by the constructor, loops in run(): each tick it
 * feeds the latched key in pendingKey to handleKey, advances the rally through stepPlay and
 * launchHit, and calls repaint, while paint draws whatever screenState, pendingState and gameStage
 * describe. screenState picks the base screen, and pendingState (-1 for none) lays a dialog over
 * it that takes keys first. gameStage marks the phase of a rally and is also reused as a load
 * percentage and as a score. Positions and speeds live in parallel arrays indexed 0 to 3 for
 * players, 4 for the ball and 5 for the net, with speeds in sixteenths of a pixel per tick.
 * changeState does each state's setup, playTrack drives the SoundPlayer, and the sound choice is
 * kept in a record store.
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
 * The canvas is its own Runnable: run() is the game loop, while keyPressed, keyReleased, paint,
 * hideNotify and showNotify arrive from the UI and share the same fields with no locking.
 */
public class VolleyCanvas extends FullCanvas implements Runnable
{
  /**
   * Raw soft-key codes. keyPressed passes them through unchanged, so handleKey compares them
   * alongside the action values 0 to 5 below.
   */
  final int leftSoftKey = -6;
  final int rightSoftKey = -7;
  final int actionNone = 0;
  final int actionUp = 1;
  final int actionDown = 2;
  final int actionLeft = 3;
  final int actionRight = 4;
  final int actionFire = 5;
  /**
   * Matches the screenState that paint's dotted loading view tests, which paint writes as the
   * literal -111.
   */
  private static final int loadingState = -111;
  private static final int valueOne = 1;
  String leftHint = "";
  String rightHint = "";
  /**
   * Latched action from keyPressed. handleKey reads it every tick until keyReleased clears it to
   * 0; staying latched is what makes a held movement key repeat.
   */
  int pendingKey;
  int screenWidth;
  int screenHeight;
  Iapp midlet;
  /**
   * Drawing origin inside the screen. changeState(0) sets both to 0, and paint blacks out whatever
   * margins they leave.
   */
  private int offsetX;
  private int offsetY;
  /**
   * Main menu row 0..3; subMenuIndex is the pause menu row 0..2.
   */
  private int menuIndex;
  private int subMenuIndex;
  /**
   * Has 69 slots filled by loadImages; some slots share another slot's image and some stay null.
   */
  private Image[] images;
  private Random random;
  /**
   * Counts from 1 up to 70 during loading; the bar is drawn as 201 * loadProgress / 69, halved.
   */
  private int loadProgress;
  private static final int barMaxValue = 69;
  /**
   * Rally phase: 0 is a live rally, 1 the intro, 2 and 3 a point scored in or out, 5 match point,
   * and 7 or 8 a won match for side 0 or side 1. During loading it holds the percent done, and
   * after a match it briefly holds the score.
   */
  private int gameStage;
  /**
   * A byte that steps by 4 and wraps; paint turns it into the wave bob.
   */
  private byte tickCounter;
  /**
   * -127 splash, 1 loading, 10 main menu, 11 match, 12 help or about from the menu, 13 help from
   * the pause menu, 99 quit.
   */
  public byte screenState;
  /**
   * paint returns at once while this is false.
   */
  public boolean needsRepaint;
  /**
   * Open dialog: -1 none, 1 or 7 pause menu, 2 difficulty, 3 exit prompt, 6 sound, 8 stopped, 10
   * match result.
   */
  public byte pendingState;
  /**
   * Highlighted difficulty row, 0 or 1; it is copied into difficulty when the match starts.
   */
  private int optionToggle;
  private boolean soundOn;
  private int matchScore;
  private int bestScore;
  /**
   * Rally ticks counted after each toss; the end-of-match score subtracts a tenth of it.
   */
  private int timeCounter;
  /**
   * Either 0 or 1. It scales the computer players' speed and hit strength, the hit cooldown and
   * the score.
   */
  private byte difficulty;

  /**
   * Points per side; the side in sideIndex gets each point, and reaching 5 ends the match.
   */
  private byte[] points;

  /**
   * Side of the last touch, 0 for left and 1 for right. At a landing it is rewritten to the side
   * that scores, which then serves.
   */
  private byte sideIndex;
  /**
   * Touch counter described at launchHit. While it is 0, player movement and the ball's vertical
   * motion are also held.
   */
  private byte serveStage;
  /**
   * Pose per player: 0..3 are walking frames, 4 a hit or hop, 5 celebrating, 6 jumping, and 7 a
   * swing during a jump.
   */
  private byte[] playerPose;
  /**
   * First image slot of each player's frames. Poses below 4 add pose % 4 and higher poses add the
   * pose itself, so player 1 walks on images 8..11 and hits on image 12.
   */
  private byte[] poseBase = { 0, 8, 14, 21 };
  /**
   * Rows of {dx, dy, width, height} offset from a sprite's x and y. Rows 0..3 are the players'
   * bodies, 4 the ball and 5 the net. The hit zones are 8 and 9 for player 0, 10 and 11 for player
   * 1, 12 for player 2 and 13 for player 3.
   */
  private byte[][] spriteBounds = { { 0, -3, 22, 36 }, { 0, -3, 22, 36 }, { 0, 0, 13, 20 }, { 0, 0, 13, 20 }, { -1, -1, 13, 13 }, { -1, 0, 6, 35 }, { 5, 10, 10, 20 }, 
    { 15, 10, 10, 20 }, { 5, 0, 20, 15 }, { 5, 15, 20, 15 }, { 0, 15, 10, 15 }, { 10, 0, 15, 15 }, { 0, 5, 16, 15 }, { 0, 5, 16, 15 } };
  private byte[] poseTimers;
  /**
   * Slots 0..3 are players, 4 the ball, 5 the net, and 6 and 7 the ball's two previous positions.
   * Player and net x use a scale twice that of the ball.
   */
  private int[] spriteX;
  private int[] spriteY;
  /**
   * Speeds for players 0..3 and the ball (4), in sixteenths of a pixel per tick.
   */
  private int[] velocityX;
  private int[] velocityY;
  /**
   * Set by launchHit on the hitter, so the hit pose survives one extra grounded tick.
   */
  private boolean[] spriteFlags;

  /**
   * True after a spike; it multiplies the next hit's aim offset and makes paint draw a trail.
   */
  private boolean powerHit;
  private byte cooldown;
  /**
   * Index of the last player to touch the ball; changeState sets it to 99 each rally so anyone may
   * touch first.
   */
  private int lastHitter;
  /**
   * Which of two options is highlighted in dialogs 3 and 6; setPendingState presets it.
   */
  private boolean secondChoice;
  /**
   * While set, playTrack prepares a track without starting it; handleKey clears it on every call.
   */
  private boolean skipStart = false;
  /**
   * Set when a match is won, so resume does not restart rally music before changeState(19) clears
   * it.
   */
  private boolean matchOver = false;
  /**
   * Grows on each paint of the dotted loading view to animate the dots.
   */
  private int loadingFrame = 0;
  /**
   * Proportional face (64), plain style (0), small size (8), per the MIDP Font constants.
   */
  private Font font = Font.getFont(64, 0, 8);
  private final byte minLevel = 1;
  private final byte maxLevel = 3;
  /**
   * Indexed by number throughout. Soft-key labels pair 5 with 38 in a match and 36 with 30 on the
   * menu.
   */
  String[] strings = { "下载中", 
    "加载中", 
    "错误", 
    "再来一次？", 
    "恢复", 
    "停止", 
    "主菜单", 
    "声音-开", 
    "声音-关", 
    "结果", 
    "时间", 
    "分数", 
    "输了", 
    "总分", 
    "连接错误", 
    "License check failed", 
    "You must enable network usage to play this game", 
    "确认菜单", 
    "返回菜单", 
    "确定", 
    "取消", 
    "难度选择", 
    "普通", 
    "困难", 
    "离开游戏？", 
    "停止游戏？", 
    "重启游戏", 
    "声音", 
    "开", 
    "关", 
    "离开", 
    "Thank you for playing the demo version of Donald\ufffds Beach Volley.", 
    "开始游戏", 
    "关于", 
    "帮助", 
    "返回", 
    "选择", 
    "继续游戏", 
    "菜单" };
  String helpText = "用上，下或左，右键控制菜单，按5键选择菜单。\n游戏进行时玩家使用4，6键控制唐老鸭左右移动,按8键控制跳跃，使用5键进行击球或开球。";

  String creditText = "示例传媒有限公司授权\n示例科技有限公司\n中国地区独家发行\nwww.mobile.example\n客服电话:000-000-0000\nsupport@mobile.example\n发送D到0000体验更多精彩游戏";

  /**
   * Shown on the splash; loadImages drops the reference.
   */
  Image logoImage;
  long splashStart;
  SoundPlayer audioPlayer;
  Image helpImage;

  int toggleCount = 0;

  public static int[] sharedTable;

  /**
   * Builds the canvas and starts the loop thread.
   */
  VolleyCanvas(Iapp app)
  {
    // changeState(0) allocates every array and sets screenState to 1. The next line overrides that
    // with -127 so the splash shows first, and paint moves on to 1 after 1.5 s.
    changeState(0);
    screenState = -127;
    midlet = app;
    audioPlayer = new SoundPlayer(app.soundSource);
    menuIndex = 0;
    subMenuIndex = 0;
    try
    {
      logoImage = Image.createImage("/logo.png");
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    splashStart = System.currentTimeMillis();
    // The loop thread starts last, after every field it reads has been set.
    new Thread(this).start();
  }

  /**
   * Applies one action to the open dialog when pendingState is not -1, otherwise to the screen in
   * screenState. It runs every tick with pendingKey, which is 0 when no key is down. Cases that
   * call keyReleased consume the key so it acts once per press, while movement keys and fire in a
   * match repeat every tick while held.
   */
  private void handleKey(int action)
  {
    // Set on every call, and run() calls this every tick, so paint redraws every tick whether or
    // not a key is down.
    needsRepaint = true;
    skipStart = false;
    if (pendingState != -1)
    {
      switch (pendingState)
      {
      // Pause menu. Rows wrap with (index + 3) % 3, so up from row 0 goes to row 2.
      case 1:
      case 7:
        if (action == actionUp)
        {
          subMenuIndex -= 1;
          subMenuIndex = (subMenuIndex + 3) % 3;
        }
        else if (action == actionDown)
        {
          subMenuIndex += 1;
          subMenuIndex = (subMenuIndex + 3) % 3;
        }
        else if ((action == actionFire) || (action == leftSoftKey))
        {
          if (subMenuIndex == 0)
          {
            // Row 0 closes the menu and restores the match labels. setMessages swaps them so that
            // strings[38] sits over the left soft key, which reopens this menu.
            setPendingState(-1, true);
            setMessages(-6, strings[5], -7, strings[38]);
            playTrack(0, 32767);
          }
          else if (subMenuIndex == 1)
          {
            pendingState = -1;
            // Help opens as screen 13 so that the right soft key returns straight to the match
            // rather than the menu.
            screenState = 13;
            setMessages(-1, "", -7, strings[35]);
            try
            {
              System.gc();
              Thread.sleep(20L);
              helpImage = Image.createImage("/help.png");
            }
            catch (Exception localException6) {
              localException6.printStackTrace();
            }
            break;
          }
          else if (subMenuIndex == 2)
          {
            // Row 2 leaves the match for the main menu, which also stops the rally music.
            changeState(10);
          }
        }
        else if (action == rightSoftKey)
        {
          setPendingState(-1, true);
          setMessages(-6, strings[5], -7, strings[38]);
          playTrack(0, 32767);
        }
        keyReleased(0);
        break;
      // Difficulty dialog: the right soft key cancels to the menu, up or down flips optionToggle
      // between 0 and 1, and fire starts the match.
      case 2:
        if (action == rightSoftKey)
        {
          setPendingState(-1, true);
          screenState = 10;
          setMessages(-6, strings[36], -7, strings[30]);
          break;
        }
        if ((action == actionUp) || (action == actionDown))
        {
          optionToggle = (1 - optionToggle);
          toggleCount += 1;
          keyReleased(0);
          break;
        }
        if (action == actionFire)
        {
          setMessages(-1, "", -1, "");
          pendingState = -1;
          difficulty = (byte)optionToggle;
          gameStage = 10;
          // Pans for 19 frames of 70 ms each. The ball x starts at 105 from changeState(1) and
          // ends at 105 - 19 * 5 = 10, the serve spot changeState(11) gives side 0, while paint
          // scrolls the court by that value.
          for (int step = 0; step < 19; step++)
          {
            pause(70);
            needsRepaint = true;
            spriteX[4] -= 5;
            repaint();
          }
          needsRepaint = true;
          // Stage 1 shows images[49] during the 1.2 s pause that follows.
          gameStage = 1;
          repaint();
          playTrack(1, 1);
          pause(1200);
          // Reset before the first rally so the score's time term starts at zero.
          timeCounter = 0;
          changeState(11);
          playTrack(0, 32767);
        }
        break;
      // Exit prompt: left or right chooses, and fire with secondChoice true returns to the menu
      // while false quits.
      case 3:
        if (action == actionLeft)
        {
          secondChoice = false;
        }
        else if (action == actionRight)
        {
          secondChoice = true;
        }
        else if (action == actionFire)
        {
          if (secondChoice)
          {
            setMessages(-6, strings[36], -7, strings[30]);
            playTrack(2, 32767);
          }
          else
          {
            // Ends the run loop, which then calls midlet.quit().
            screenState = 99;
          }

          pendingState = -1;
        }
        break;
      // Any action, including 0 for no key, turns this dialog into the stopped dialog 8.
      case 4:
        setPendingState(8, true);
        setMessages(-6, strings[4], -1, "");
        keyReleased(0);
        break;
      // secondChoice was set to !soundOn when this dialog opened, so the current setting starts
      // highlighted; fire stores the choice and saves it.
      case 6:
        if (action == actionUp)
        {
          secondChoice = false;
        }
        else if (action == actionDown)
        {
          secondChoice = true;
        }
        else if (action == actionFire)
        {
          soundOn = (!secondChoice);
          saveSound(soundOn);
          setMessages(-6, strings[36], -7, strings[30]);
          playTrack(2, 32767);
          pendingState = -1;
        }
        break;
      // The stopped dialog leaves only on the left soft key.
      case 8:
        if (action == leftSoftKey)
        {
          setMessages(-6, strings[5], -7, strings[38]);
          playTrack(0, 32767);
          pendingState = -1;
          keyReleased(0);
        }
        break;
      // This case does not test action, so any call, even with action 0, goes to the main menu.
      case 10:
        changeState(10);
        break;
      default:
        break;
      }
      // Every dialog key is consumed here, so it acts once per press.
      keyReleased(0);
    }
    else
    {
      switch (screenState)
      {
      // Main menu: the left soft key and fire do the same per row. Row 0 starts a match, 1 opens
      // the sound dialog, 2 shows the about image and 3 the help image, both on screen 12.
      case 10:
        if (action == leftSoftKey)
        {
          if (menuIndex == 0)
          {
            changeState(1);
          }
          else if (menuIndex == 1)
          {
            setPendingState(6, !soundOn);
          }
          else if (menuIndex == 3)
          {
            screenState = 12;
            setMessages(-1, "", -7, strings[35]);
            try
            {
              System.gc();
              Thread.sleep(20L);
              helpImage = Image.createImage("/help.png");
            }
            catch (Exception localException1)
            {
              localException1.printStackTrace();
            }
            break;
          }
          else if (menuIndex == 2)
          {
            screenState = 12;
            setMessages(-1, "", -7, strings[35]);
            try
            {
              System.gc();
              Thread.sleep(20L);
              helpImage = Image.createImage("/about.png");
            }
            catch (Exception localException2)
            {
              localException2.printStackTrace();
            }
            break;
          }
        }
        else if (action == rightSoftKey)
        {
          // The right soft key opens the exit prompt and stops the music (count -1).
          setPendingState(3, true);
          playTrack(2, -1);
        }
        if (action == actionDown)
        {
          menuIndex += 1;
          menuIndex %= 4;
        }
        else if (action == actionUp)
        {
          menuIndex -= 1;
          // Adding 4 before the % keeps the index non-negative, so up from row 0 lands on row 3.
          menuIndex += 4;
          menuIndex %= 4;
        }
        else if (action == actionFire)
        {
          if (menuIndex == 0)
          {
            changeState(1);
          }
          else if (menuIndex == 1)
          {
            setPendingState(6, !soundOn);
          }
          else if (menuIndex == 3)
          {
            screenState = 12;
            setMessages(-1, "", -7, strings[35]);
            try
            {
              System.gc();
              Thread.sleep(20L);
              helpImage = Image.createImage("/help.png");
            }
            catch (Exception localException3)
            {
              localException3.printStackTrace();
            }
            break;
          }
          else if (menuIndex == 2)
          {
            screenState = 12;
            setMessages(-1, "", -7, strings[35]);
            try
            {
              System.gc();
              Thread.sleep(20L);
              helpImage = Image.createImage("/about.png");
            }
            catch (Exception localException4)
            {
              localException4.printStackTrace();
            }
            break;
          }
        }
        keyReleased(0);
        break;
      case 11:
        // The left soft key opens the pause menu and the right one the stopped dialog; both stop
        // the music.
        if (action == leftSoftKey)
        {
          setPendingState(1, true);
          playTrack(0, -1);
          keyReleased(0);
          break;
        }
        if (action == rightSoftKey)
        {
          setPendingState(8, true);
          setMessages(-6, strings[4], -1, "");
          playTrack(0, -1);
          keyReleased(0);
          break;
        }
        if (action == actionFire)
        {
          // Fire tries player 0's hit zones (rows 8 and 9) and then its body (row 0) against the
          // ball, for strengths 0, 1 and 2. launchHit's lastHitter check stops the repeated fire
          // from touching twice in a row.
          if (playerPose[0] != 7)
          {
            if (overlaps(0, 8, 4, 4))
            {
              // On the side's second touch (serveStage 3), an 80% chance promotes this hit to the
              // attack of stage 4.
              if ((serveStage == 3) && (chance(80)))
                serveStage = 4;
              launchHit(0, 0);
            }
            else if (overlaps(0, 9, 4, 4))
            {
              launchHit(0, 1);
            }
            else if (overlaps(0, 0, 4, 4))
            {
              launchHit(0, 2);
            }
            // Fire during a jump only switches to pose 7; pose 7 then blocks further fire until
            // the landing check resets the pose.
            if (playerPose[0] == 6)
            {
              playerPose[0] = 7;
              break;
            }
            if (serveStage != 1)
            {
              // Once the serve stage is past, a grounded fire sets a hop of -13, which truncates
              // to 0 px on the next step, so the player stays put while pose 4 shows until landing
              // resets it.
              velocityY[0] = -13;
              playerPose[0] = 4;
            }
          }
          break;
        }
        // Movement and jumping stay locked until the toss.
        if (serveStage != 0)
        {
          if ((playerPose[0] < 4) && (action == actionUp))
          {
            // A jump of -176 raises the player 11, 9, 7, 5, 3 and 1 px on successive ticks as
            // gravity adds 32, a rise of 36 px before it falls.
            velocityY[0] = -176;
            playerPose[0] = 6;
          }
          if (action == actionLeft)
          {
            // A speed of 64 is 4 px per tick. stepPlay zeroes player speeds after moving them, so
            // the latched key has to set it again every tick, and the pose cycles 0..3 as the
            // player walks.
            velocityX[0] = -64;
            if (spriteX[0] < -5)
              velocityX[0] = 0;
            if ((playerPose[0] < 4) && (3 < ++playerPose[0]))
              playerPose[0] = 0;
            break;
          }
          if (action == actionRight)
          {
            // The right-hand limit for walking is applied in stepPlay, at 20 short of the net.
            velocityX[0] = 64;
            if ((playerPose[0] < 4) && (3 < ++playerPose[0]))
              playerPose[0] = 0;
          }
        }
        break;
      case 12:
        if (action == rightSoftKey)
        {
          // Help or about from the menu returns to the menu.
          screenState = 10;
          changeState(10);
        }
        keyReleased(0);
        break;
      case 13:
        if (action == rightSoftKey)
        {
          // Help from the pause menu returns to the running match with its labels and music.
          screenState = 11;
          setPendingState(-1, true);
          setMessages(-6, strings[5], -7, strings[38]);
          playTrack(0, 30000);
        }
        keyReleased(0);
        break;
      default:
        break;
      }
    }
    System.gc();
  }

  /**
   * Restarts music for the current screen. If a live rally is interrupted with no dialog open, it
   * opens the stopped dialog 8 instead of resuming play.
   */
  public void resume()
  {
    needsRepaint = true;
    switch (screenState)
    {
    case 10:
      if (pendingState != 3)
      {
        playTrack(2, 32767);
      }

      break;
    case 11:
      // The difficulty dialog and the intro pan use track 2, and the point and match-point stages
      // use track 0 unless the match is over.
      if ((pendingState == 2) || (gameStage == 10))
      {
        playTrack(2, 32767);
      }
      else if (((gameStage == 2) || (gameStage == 3) || (gameStage == 5)) && (!matchOver))
      {
        playTrack(0, 32767);
      }

      if ((gameStage == 0) && (pendingState == -1))
      {
        // skipStart makes the next playTrack calls skip start and the 100 ms wait.
        skipStart = true;

        pendingState = 8;
        playTrack(0, -1);
        setMessages(-6, strings[4], -1, "");
      }

      break;
    }
  }

  /**
   * Ticks start at least 100 ms apart, busy-waiting while early, and each tick ends with a 33 ms
   * sleep. Screen 99 ends the loop and quits; an exception ends it without calling quit.
   */
  public void run()
  {
    long nextTick = 0L;
    screenWidth = getWidth();
    screenHeight = getHeight();
    try
    {
      while (screenState != 99)
      {
        long now = System.currentTimeMillis();
        if (now < nextTick)
        {
          continue;
        }

        nextTick = now + 100;
        if (pendingState == -1)
        {
          // Advances the wave bob only while no dialog is open, so it freezes under one. Byte
          // arithmetic wraps it from 124 to -128.
          tickCounter = (byte)(tickCounter + 4);
        }
        handleKey(pendingKey);
        if (screenState == 1)
        {
          // Loading blocks this thread until all 69 slots are done, and then the menu opens.
          loadImages();
          changeState(10);
        }
        else if ((screenState == 11) && (pendingState == -1))
        {
          if (serveStage != 0)
          {
            // Counts only after the toss, capped at 9990.
            timeCounter = ((++timeCounter > 9990) ? 9990 : timeCounter);
          }

          stepPlay();
        }

        repaint();

        Thread.sleep(33L);
      }

      midlet.quit();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Maps arrow codes -1..-5 and digit codes 50, 56, 52, 54 and 53 (keys 2, 8, 4, 6 and 5) to
   * actions. Soft keys and any other code pass through unchanged, and code 0 is ignored.
   */
  public void keyPressed(int key)
  {
    if (key == 0)
    {
      return;
    }

    if (key == -1)
      pendingKey = actionUp;
    else if (key == -2)
      pendingKey = actionDown;
    else if (key == -3)
      pendingKey = actionLeft;
    else if (key == -4)
      pendingKey = actionRight;
    else if (key == -5)
      pendingKey = actionFire;
    else if (key == leftSoftKey)
      pendingKey = leftSoftKey;
    else if (key == rightSoftKey)
      pendingKey = rightSoftKey;
    else if (key == 50)
      pendingKey = actionUp;
    else if (key == 56)
      pendingKey = actionDown;
    else if (key == 52)
      pendingKey = actionLeft;
    else if (key == 54)
      pendingKey = actionRight;
    else if (key == 53)
      pendingKey = actionFire;
    else
      pendingKey = key;
  }

  /**
   * Clears the latch whichever key is released; handleKey also calls this with 0 to consume a
   * press.
   */
  public void keyReleased(int key)
  {
    pendingKey = 0;
  }

  /**
   * Advances play by one tick. It moves the ball with drag and gravity, resolves the net, and
   * scores a point at the landing. It then predicts where the ball will fall and steers, moves and
   * checks the hits of every player.
   */
  private void stepPlay()
  {
    int hitNet = 0;
    needsRepaint = true;
    // Slots 7 and 6 keep the ball's two previous positions for the trail paint draws after a power
    // hit.
    spriteX[7] = spriteX[6];
    spriteY[7] = spriteY[6];
    int prevX = spriteX[6] = spriteX[4];
    int prevY = spriteY[6] = spriteY[4];
    // Ball x is on half the players' scale, which is why the net tests below compare prevX * 2
    // with spriteX[5].
    spriteX[4] += velocityX[4] / 16;
    // Before the toss only x moves, so the gravity building up in velocityY cannot drop the
    // waiting ball onto the sand.
    if (serveStage != 0)
    {
      spriteY[4] += velocityY[4] / 16;
    }

    // the ball crossed the net line during this step
    if (((prevX * 2 < spriteX[5] - 11) && (spriteX[5] - 12 < spriteX[4] * 2)) || ((spriteX[5] + 6 < prevX * 2) && (spriteX[4] * 2 < spriteX[5] +
      7)))
    {
      // A crossing replays the move in thirds from prevX, so a fast ball cannot pass through the
      // thin net between ticks. With velocityX 192, the substeps land 0, 4 and 8 px along.
      spriteX[4] = prevX; spriteY[4] = prevY;
      for (int step = 0; step < 3; step++)
      {
        spriteX[4] = (prevX + velocityX[4] * step / 3 / 16);
        spriteY[4] = (prevY + velocityY[4] * step / 3 / 16);

        if (overlaps(4, 4, 5, 5))
        {
          hitNet = 1;
          // A ball more than 8 above the net top is lifted to 12 above it, slowed to a quarter of
          // its speed across and popped up at -64, so it rolls over.
          if (spriteY[4] < spriteY[5] - 8)
          {
            spriteY[4] = (spriteY[5] - 12);
            velocityX[4] /= 4;
            velocityY[4] = -64;
            break;
          }

          // Otherwise it bounces back at a third of its speed across and half its vertical speed.
          // It is then placed beside the net: with the net at 118, at 54 coming from the left,
          // otherwise at 59.
          velocityX[4] = (-(velocityX[4] / 3));
          velocityY[4] = (velocityY[4] - velocityY[4] / 2);
          if (prevX < spriteX[5] / 2 + 2)
          {
            spriteX[4] = (spriteX[5] / 2 - 5);
          }
          else
          {
            spriteX[4] = (prevX + (spriteX[5] / 2 - prevX));
          }

          spriteX[4] += velocityX[4] / 16;
          break;
        }

      }

    }
    else if (overlaps(4, 4, 5, 5))
    {
      if (spriteY[5] - 2 > spriteY[4])
      {
        // deflect is the ball centre's offset from the net top centre, in ball units. A zero offset
        // is forced to 2 so a ball resting dead centre still rolls off. With the net at 118 and
        // the ball at 58, 58 + 6 - 63 = 1, giving velocityX 16.
        int deflect = spriteX[4] + 6 - (spriteX[5] / 2 + 4);
        deflect = deflect == 0 ? 2 : deflect;
        spriteY[4] = (spriteY[5] - 10);
        velocityX[4] = (deflect << 4);
        spriteX[4] += velocityX[4] / 16;
        velocityY[4] = (-velocityY[4] / 3);
      }
      else if (prevX < spriteX[5] / 2)
      {
        spriteX[4] = (spriteX[5] / 2 - 5);
        velocityX[4] = (-16);
      }
      else
      {
        spriteX[4] = (spriteX[5] / 2 + 2);
        velocityX[4] = 16;
      }

    }

    // Drag removes a ninth of the speed across each tick, so 90 becomes 80. Gravity adds 32, and
    // the fall speed is capped at 170, about 10 px per tick.
    velocityX[4] += -(velocityX[4] / 9);
    velocityY[4] += 32;
    if (170 < velocityY[4])
    {
      velocityY[4] = 170;
    }

    // The sand is at y 94, and only the first landing of a live rally decides who scores. A ball
    // inside a half gives the point to the other side (stage 2). One at x 8 or less, or past the
    // right line at 108, gives it to the side that did not touch last (stage 3).
    if (spriteY[4] > 94)
    {
      if (gameStage == 0)
      {
        if (spriteX[4] + 5 < spriteX[5] / 2 + 2)
        {
          if (8 < spriteX[4])
          {
            sideIndex = 1;
            gameStage = 2;
          }
          else
          {
            sideIndex = (byte)(1 - sideIndex);
            gameStage = 3;
          }

        }
        else if (spriteX[4] + 5 < 108)
        {
          sideIndex = 0;
          gameStage = 2;
        }
        else
        {
          sideIndex = (byte)(1 - sideIndex);
          gameStage = 3;
        }

        if ((gameStage == 2) || (gameStage == 3))
        {
          setMessages(-1, "", -1, "");
        }
      }
      // Each bounce keeps about a quarter of the fall speed, upward: 160 becomes -40. With the
      // fall capped at 170, the rebound is at most 44, under the 48 below, so the point is counted
      // at this first landing.
      velocityX[4] += -(velocityX[4] / 4);
      velocityY[4] = (-(velocityY[4] - velocityY[4] / 4 * 3));
      if (spriteY[4] == 94)
      {
        spriteY[4] = (94 + velocityY[4] / 16);
      }
      else
      {
        spriteY[4] = 94;
      }
      if (-velocityY[4] < 48)
      {
        // Reaching 5 points ends the match through changeState(19). Otherwise changeState(11) sets
        // up the next serve for the side that scored; both paths block the loop for 500 ms first.
        points[sideIndex] = (byte)(points[sideIndex] + 1);
        repaint();
        if (points[sideIndex] > 4)
        {
          matchOver = true;
          pause(500);
          changeState(19);
        }
        else {
          pause(500);
          changeState(11);
        }
      }
    }

    // predict where the ball will come down
    int landX = spriteX[4];
    int landY = spriteY[4];
    int predVelX = velocityX[4];
    int predVelY = velocityY[4];
    // This replays the ball's drag and gravity, ignoring the net, until it reaches y 85. The loop
    // always ends because velocity grows by 32 each pass. target is the predicted landing x that
    // steers the computer players.
    while (landY < 85)
    {
      landX += predVelX / 16;
      landY += predVelY / 16;
      predVelX += -(predVelX / 9);
      predVelY += 32;
    }
    int target = landX;
    // Player 0 is steered only by keys. Players 1 to 3 walk toward twice their goal, since target
    // is in ball units.
    for (int player = 0; player < 4; player++)
    {
      int goalX = 0;
      switch (player)
      {
      case 0:
        break;
      case 1:
        // Player 1 covers a target from 30 to 55 and otherwise waits at 36, which is 72, its start
        // spot, on its own scale.
        if ((29 < target) && (target < 56))
          goalX = target;
        else {
          goalX = 36;
        }

        break;
      case 2:
        if (playerPose[2] == 6)
          break;
        int aim;
        // Player 2 covers 62..95 on difficulty 0 (62..85 on 1) and otherwise waits at 65.
        // nextInt() % 4 adds -3..3 of jitter on difficulty 0, and % 1 adds none on difficulty 1.
        if ((61 < target) && (target < 96 - difficulty * 10))
          aim = target;
        else {
          aim = 65;
        }
        goalX = aim + random.nextInt() % (4 - difficulty * 3);
        // When player 0 jumps on its side's attack touch, player 2 jumps too, with a 10% chance on
        // difficulty 0 or 40% on difficulty 1.
        if ((playerPose[2] != 6) && (chance(10 + difficulty * 30)) && (sideIndex == 0) && (serveStage == 4) && (playerPose[0] == 6))
        {
          velocityY[2] = -176;
          playerPose[2] = 6;
        }
        break;
      case 3:
        // Player 3 covers 65..110 on difficulty 0 (75..110 on 1) and otherwise waits at 97 or 89.
        if ((64 + difficulty * 10 < target) && (target < 111))
        {
          aim = target;
        }
        else
        {
          aim = 97 - difficulty * 8;
        }
        goalX = aim + random.nextInt() % (4 - difficulty * 3);
      }

      // The step limit is 2 px per tick on difficulty 0 and 3 on difficulty 1.
      int maxStep = 4 - (2 - difficulty);
      if (player != 0)
      {
        // Example: a goal of 36 with player 1 at 60 gives 72 - 60 = 12, clamped to 2 on difficulty
        // 0.
        int stepX = goalX * 2 - spriteX[player];
        if (stepX < 0)
        {
          if (stepX < -maxStep)
            stepX = -maxStep;
        }
        else if ((0 < stepX) && (maxStep < stepX))
        {
          stepX = maxStep;
        }

        // After any hit, the right-side players stand still while cooldown is positive.
        // launchHit sets this to 5 ticks on difficulty 0 and 3 on difficulty 1.
        if ((1 < player) && (0 < cooldown))
          stepX = 0;
        // Shifting by 4 makes the move below exactly stepX px.
        velocityX[player] = (stepX << 4);
        if ((stepX != 0) && (playerPose[player] < 4) && 
          (3 < ++playerPose[player]))
        {
          playerPose[player] = 0;
        }
      }

      // Speeds are applied, then the speed across is zeroed and gravity added, so only a fresh
      // command keeps a player walking.
      spriteX[player] += velocityX[player] / 16;
      spriteY[player] += velocityY[player] / 16;
      velocityX[player] = 0;
      velocityY[player] += 32;
      // Left players stand at y 75 and stop 20 short of the net; right players stand at y 85 and
      // keep 5 clear of it.
      if (player < 2)
      {
        if (spriteX[5] - 20 < spriteX[player])
          spriteX[player] = (spriteX[5] - 20);
        if (spriteY[player] > 75)
        {
          // Gravity pushes a standing player past the floor every tick, so this runs on every
          // grounded tick. A pose of 4 or above returns to 1, but a player flagged by launchHit
          // first spends one tick with the flag cleared.
          if (4 <= playerPose[player])
          {
            if (spriteFlags[player])
            {
              spriteFlags[player] = false;
            }
            else {
              playerPose[player] = 1;
            }
          }

          spriteY[player] = 75;
          velocityY[player] = 0;
        }
      }
      else
      {
        if (spriteX[player] < spriteX[5] + 5)
          spriteX[player] = (spriteX[5] + 5);
        if (spriteY[player] > 85)
        {
          if (4 <= playerPose[player])
          {
            if (spriteFlags[player])
            {
              spriteFlags[player] = false;
            }
            else {
              playerPose[player] = 1;
            }
          }

          spriteY[player] = 85;
          velocityY[player] = 0;
        }
      }

      // No player touches twice in a row, and nobody touches in a tick when the ball hit the net.
      if ((lastHitter == player) || (hitNet != 0))
        continue;
      switch (player)
      {
      case 1:
        // Player 1's zones give strengths 0 and 1 and its body 2, as for player 0.
        if (overlaps(1, 10, 4, 4))
        {
          launchHit(1, 0);
          playerPose[1] = 4;
        }
        else if (overlaps(1, 11, 4, 4))
        {
          launchHit(1, 1);
          playerPose[1] = 4;
        }
        else if (overlaps(1, 1, 4, 4))
        {
          launchHit(1, 2);
          playerPose[1] = 4;
        }
        break;
      case 2:
        // Right-side strengths are 2 and 3 on difficulty 0 and 0 and 1 on difficulty 1, so the
        // computer hits harder on the higher level.
        if (overlaps(2, 12, 4, 4))
        {
          launchHit(2, 2 - difficulty * 2);
          if (playerPose[2] != 6)
            playerPose[2] = 4;
        }
        else if (overlaps(2, 2, 4, 4))
        {
          launchHit(2, 3 - difficulty * 2);
          if (playerPose[2] != 6)
            playerPose[2] = 4;
        }
        break;
      case 3:
        if (overlaps(3, 13, 4, 4))
        {
          // Before its toss player 3 waits 1 s, blocking the loop. On its side's second touch it
          // promotes the hit to the attack half the time.
          if (serveStage == 0)
            pause(1000);
          else if ((serveStage == 3) && (chance(50)))
            serveStage = 4;
          launchHit(3, 2 - difficulty * 2);
          playerPose[3] = 4;
        }
        else if (overlaps(3, 3, 4, 4))
        {
          if (serveStage == 0)
            pause(1000);
          else if ((serveStage == 3) && (chance(50)))
            serveStage = 4;
          launchHit(3, 3 - difficulty * 2);
          playerPose[3] = 4;
        }
        break;
      case 0:
        break;
      }

    }

    // Counts down once per step, and stops at 0.
    if (0 < cooldown)
      cooldown = (byte)(cooldown - 1);
  }

  /**
   * Tests whether row boxA placed at sprite a overlaps row boxB placed at sprite b, using strict
   * comparisons so rectangles that only touch do not count. Row 4 is the ball, and its x is added
   * once more to put it on the players' doubled scale, so ball x 50 with offset -1 gives 99.
   */
  private boolean overlaps(int a, int boxA, int b, int boxB)
  {
    int x1 = spriteX[a] + spriteBounds[boxA][0];
    int y1 = spriteY[a] + spriteBounds[boxA][1];
    if (boxA == 4)
    {
      x1 += spriteX[4];
    }

    int x2 = spriteX[b] + spriteBounds[boxB][0];
    int y2 = spriteY[b] + spriteBounds[boxB][1];
    if (boxB == 4)
      x2 += spriteX[4];

    return (x2 < x1 + spriteBounds[boxA][2]) && (x1 < x2 + spriteBounds[boxB][2]) && (y2 < y1 + spriteBounds[boxA][3]) && (y1 < y2 + spriteBounds[boxB][3]);
  }

  /**
   * Launches the ball after a touch by hitter with strength 0 to 3, where lower is
   * stronger. It is ignored outside a live rally and on a second touch in a row. serveStage counts
   * touches: 0 is waiting for the toss, 1 is the serve, and 2..4 are touches on one side, with 4
   * the attack. Past 4, that side may not touch again.
   */
  private void launchHit(int hitter, int strength)
  {
    int spike = 0;

    // Only a live rally (stage 0) accepts hits.
    if (gameStage != 0)
    {
      return;
    }

    if (lastHitter == hitter)
    {
      return;
    }

    // The toss does not record its hitter, so the server can hit its own tossed ball next.
    if (serveStage != 0)
    {
      lastHitter = hitter;
    }

    // sideIndex becomes the hitter's side. A change of side resets the count to 2, the receiving
    // side's first touch.
    byte prevSide = sideIndex;
    if (gameStage == 0)
    {
      if (hitter < 2)
        sideIndex = 0;
      else {
        sideIndex = 1;
      }

    }

    if (prevSide != sideIndex)
    {
      serveStage = 2;
    }

    // After an attack the count is 5, so any further touch on that side is ignored.
    if (4 < serveStage)
    {
      return;
    }

    int partner;
    // The hitter's partner: 0 pairs with 1, and 2 with 3.
    if (hitter % 2 == 0)
      partner = hitter + 1;
    else
      partner = hitter - 1;
    switch (serveStage)
    {
    case 0:
      // The toss goes straight up at 13 px per tick.
      velocityY[4] = -208;
      break;
    case 1:
      // A jumping server spikes on strength 0 (208 across, -96 up, marked as a power hit) and
      // otherwise hits 160 and -160; a standing serve goes 192 across and -240 up.
      if (playerPose[hitter] == 6)
      {
        if (strength == 0)
        {
          velocityX[4] = 208;
          velocityY[4] = -96;
          spike = 1;
        }
        else
        {
          velocityX[4] = 160;
          velocityY[4] = -160;
        }
      }
      else
      {
        velocityX[4] = 192;
        velocityY[4] = -240;
      }

      break;
    case 2:
      // After side 0's serve the count is 2 with the side unchanged, so player 1 touching its own
      // side's serve is ignored. Without a break, case 2 runs on into case 3.
      if ((hitter == 1) && (prevSide == 0))
      {
        return;
      }

    case 3:
      // A pass aims at the partner. Hitter 0 at 20 with partner 1 at 72 gives (72 + 8 - 20) / 12 =
      // 5, so 80 across.
      velocityX[4] = ((spriteX[partner] + 8 - spriteX[hitter]) / 12 << 4);
      if ((hitter == 2) && (playerPose[hitter] == 6))
      {
        if (strength == 0)
        {
          // A jumping player 2 on strength 0 drives the ball down toward 50 left of the net; from
          // 130 with the net at 118, (68 - 130) / 10 = -6, so -96 across.
          int distance = spriteX[5] - 50 - spriteX[hitter];
          velocityX[4] = (distance / 10 << 4);
          velocityY[4] = 64;
        }
        else
        {
          velocityX[4] -= velocityX[4] / 5;
          velocityY[4] = -128;
        }

      }
      else if (strength == 2)
      {
        // Strength 2, a body touch, lifts less: -160 against -208.
        velocityY[4] = -160;
      }
      else {
        velocityY[4] = -208;
      }

      break;
    case 4:
      int offset;
      if (sideIndex == 0)
      {
        offset = 60;
      }
      else
      {
        offset = -60;
      }

      // The attack aims 60 past the net, into the other half. From player 1 at 72 with the net at
      // 118, (178 - 72) / 11 = 9, so 144 across.
      int distance = spriteX[5] + offset - spriteX[hitter];
      velocityX[4] = (distance / 11 << 4);
      // A jumping attacker spikes, downward at +64 on strength 0 and otherwise at -128, and both
      // mark a power hit; a standing attack lobs at -240.
      if (playerPose[hitter] == 6)
      {
        if (strength == 0)
        {
          velocityY[4] = 64;
        }
        else {
          velocityY[4] = -128;
        }
        spike = 1;
      }
      else {
        velocityY[4] = -240;
      }

    }

    // The toss and serve numbers above are for the left side, so right-side players reverse them.
    if ((serveStage < 2) && (1 < hitter))
    {
      velocityX[4] = -velocityX[4];
    }

    // Fine aim uses the ball centre minus the hitter centre, with hitter x halved to ball units.
    // After a power hit the offset is multiplied by 5 (difficulty 0) or 2 (difficulty 1). Strength
    // 0 weights x by 3, and y is divided by 5 - strength, never zero for strength up to 3.
    int dx;
    if (hitter < 2)
    {
      dx = spriteX[4] + 5 - (spriteX[hitter] / 2 + 11);
    }
    else {
      dx = spriteX[4] + 5 - (spriteX[hitter] / 2 + 7);
    }

    if (powerHit)
      dx *= (5 - difficulty * 3);
    // Example: ball x 50 and player 0 at 80 give 55 - (40 + 11) = 4, and strength 0 adds 4 * 3 =
    // 12 to the speed across.
    velocityX[4] += dx * (3 - strength);
    int dy;
    if (hitter < 2)
    {
      dy = spriteY[4] + 5 - (spriteY[hitter] + 16);
    }
    else {
      dy = spriteY[4] + 5 - (spriteY[hitter] - 4);
    }

    if (powerHit)
      dy *= (5 - difficulty * 3);
    velocityY[4] += dy / (5 - strength);
    // The flag set here scales the next hit's aim offset and lets paint draw the trail.
    if (spike != 0)
    {
      powerHit = true;
    }
    else {
      powerHit = false;
    }

    cooldown = (byte)(5 - difficulty * 2);
    serveStage = (byte)(serveStage + 1);
    // Lets stepPlay's landing check keep the hit pose for one more tick.
    spriteFlags[hitter] = true;
    System.gc();
  }

  /**
   * Redraws only while needsRepaint is set, clearing it first. It draws the base screen for
   * screenState, then any dialog for pendingState, then black margins and the soft-key hints.
   * Anchors are MIDP values: 20 is top-left, 17 top-centre and 3 centred.
   */
  public void paint(Graphics paramGraphics)
  {
    int k = 0;
    int j;
    if (!needsRepaint)
    {
      return;
    }

    needsRepaint = false;
    paramGraphics.setColor(0, 0, 0);
    paramGraphics.translate(0, 0);
    paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
    paramGraphics.translate(offsetX, offsetY);
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    paramGraphics.setFont(font);
    if (screenState == -127)
    {
      // The splash shows for 1.5 s from splashStart, after which paint itself switches to loading
      // (1), which run() then acts on.
      if (System.currentTimeMillis() - splashStart <= 1500L)
      {
        paramGraphics.setColor(16777215);
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
        paramGraphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
      }
      else
      {
        screenState = 1;
        screenHeight = getHeight();
      }
    }
    else if ((screenState == 12) || (screenState == 13))
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
      paramGraphics.drawImage(helpImage, screenWidth >> 1, 0, 17);
    }
    else if (screenState == 10)
    {
      // The menu keeps needsRepaint set so its waves move on every frame.
      needsRepaint = true;

      paramGraphics.setColor(73, 182, 255);
      fillBox(paramGraphics, 0, 0, screenWidth, screenHeight);
      paramGraphics.setColor(0, 109, 255);
      fillBox(paramGraphics, 0, 70, screenWidth, screenHeight);
      paramGraphics.setColor(255, 219, 170);
      fillBox(paramGraphics, 0, 83, screenWidth, screenHeight);
      // Wave bob from the wrapping tickCounter: t = 64 gives (4096 + 1024) / 2048 = 2, minus 3 is
      // -1. The range is -3..3, since t * t is at most 16384.
      j = (tickCounter * tickCounter + 1024) / 2048;

      j = j > 6 ? 6 : j;
      j -= 3;
      drawImageAt(paramGraphics, images[37], 0, 80 + j);
      drawImageAt(paramGraphics, images[37], 55, 80 + j);
      drawImageAt(paramGraphics, images[37], 110, 80 + j);
      drawImageAt(paramGraphics, images[36], 72 - spriteX[4] / 10, 35);

      paramGraphics.drawImage(images[28], screenWidth >> 1, 5, 17);
      paramGraphics.setColor(255, 255, 255);

      fillBox(paramGraphics, 240, 80 + j, (screenWidth - 120) / 4, 6);
      fillBox(paramGraphics, 240, 0, (screenWidth - 120) / 4, 120);

      // Menu rows start a third of the way down plus 10 and are spaced by the font height plus 2;
      // the selected row is red (16711680) and the others black.
      int tempvar = screenHeight / 3;
      tempvar += 10;
      int k2 = 2;
      int l2 = font.getHeight();
      drawStringColored(paramGraphics, strings[32], (screenWidth - font.stringWidth(strings[32])) / 2, tempvar, menuIndex == 0 ? 16711680 : 0);

      tempvar += (l2 + k2);

      if (soundOn)
      {
        drawStringColored(paramGraphics, strings[7], (screenWidth - font.stringWidth(strings[7])) / 2, tempvar, menuIndex == 1 ? 16711680 : 0);
      }
      else
      {
        drawStringColored(paramGraphics, strings[8], (screenWidth - font.stringWidth(strings[8])) / 2, tempvar, menuIndex == 1 ? 16711680 : 0);
      }

      tempvar += (l2 + k2);
      drawStringColored(paramGraphics, strings[33], (screenWidth - font.stringWidth(strings[33])) / 2, tempvar, menuIndex == 2 ? 16711680 : 0);
      drawStringColored(paramGraphics, strings[34], (screenWidth - font.stringWidth(strings[34])) / 2, tempvar + (l2 + k2), menuIndex == 3 ? 16711680 : 0);
    }
    else if (screenState == 11)
    {
      paramGraphics.setColor(73, 182, 255);
      fillBox(paramGraphics, 0, 0, screenWidth, screenHeight);
      paramGraphics.setColor(0, 109, 255);
      fillBox(paramGraphics, 0, 70, screenWidth, screenHeight);
      paramGraphics.setColor(255, 219, 170);
      fillBox(paramGraphics, 0, 83, screenWidth, screenHeight);
      j = (tickCounter * tickCounter + 1024) / 2048;

      j = j > 6 ? 6 : j;
      j -= 3;

      // Layers scroll by fractions of the ball x: shore images by a quarter, image 36 by a tenth,
      // image 35 by half and the court lines fully.
      drawImageAt(paramGraphics, images[37], -10 - spriteX[4] / 4, 80 + j);
      drawImageAt(paramGraphics, images[37], 45 - spriteX[4] / 4, 80 + j);
      drawImageAt(paramGraphics, images[37], 100 - spriteX[4] / 4, 80 + j);
      drawImageAt(paramGraphics, images[36], 72 - spriteX[4] / 10, 35);

      paramGraphics.setColor(255, 255, 255);
      drawLine(paramGraphics, 24 - spriteX[4], 100, 216 - spriteX[4], 100);
      drawLine(paramGraphics, 12 - spriteX[4], 108, 24 - spriteX[4], 100);
      drawLine(paramGraphics, 12 - spriteX[4], 108, 228 - spriteX[4], 108);
      drawLine(paramGraphics, 228 - spriteX[4], 108, 216 - spriteX[4], 100);
      drawImageAt(paramGraphics, images[35], 72 - spriteX[4] / 2, 50);
      // The ball's shadow is drawn at its own x and everything else at its x minus the ball x.
      // Players and net use double the ball's scale, so subtracting the ball x makes it the camera
      // and leaves the ball drawn at spriteX[4].
      if (gameStage < 6)
        drawImageAt(paramGraphics, images[31], spriteX[4], 103);
      drawImageAt(paramGraphics, images[34], spriteX[5] - spriteX[4], 76);

      // Drawn from player 3 down so player 0 ends on top. Stage 8 hides the left players, while
      // stage 7 or the result dialog hides the right ones.
      for (int i2 = 3; 0 <= i2; i2--)
      {
        if (i2 < 2)
        {
          if (gameStage == 8)
            continue;
          if (gameStage == 7)
          {
            if (i2 == 0)
              drawImageAt(paramGraphics, images[32], spriteX[i2] - spriteX[4] + 2, 102);
            else
              drawImageAt(paramGraphics, images[32], spriteX[i2] - spriteX[4] + 6, 102);
          }
          else
            drawImageAt(paramGraphics, images[32], spriteX[i2] - spriteX[4], 102);
        }
        else if ((gameStage != 7) && (pendingState != 10))
        {
          drawImageAt(paramGraphics, images[33], spriteX[i2] - spriteX[4] + 1, 102);
        }
      }

      for (int i2 = 3; 0 <= i2; i2--)
      {
        if (i2 < 2)
        {
          if (gameStage == 8)
            continue;
          // Walking poses use pose % 4 frames, and higher poses index past them.
          if (playerPose[i2] < 4)
          {
            drawImageAt(paramGraphics, images[(poseBase[i2] + playerPose[i2] % 4)], spriteX[i2] - spriteX[4], spriteY[i2]);
          }
          else {
            drawImageAt(paramGraphics, images[(poseBase[i2] + playerPose[i2])], spriteX[i2] - spriteX[4], spriteY[i2]);
          }

        }
        else if ((gameStage != 7) && (pendingState != 10))
        {
          if (playerPose[i2] < 4)
          {
            drawImageAt(paramGraphics, images[(poseBase[i2] + playerPose[i2] % 4)], spriteX[i2] - spriteX[4], spriteY[i2]);
          }
          else {
            drawImageAt(paramGraphics, images[(poseBase[i2] + playerPose[i2])], spriteX[i2] - spriteX[4], spriteY[i2]);
          }

        }

      }

      if (powerHit)
      {
        drawImageAt(paramGraphics, images[30], spriteX[7], spriteY[7]);
        drawImageAt(paramGraphics, images[30], spriteX[6], spriteY[6]);
        drawImageAt(paramGraphics, images[59], spriteX[0] - spriteX[4] - 10, spriteY[0] - 20);
      }

      // The ball is hidden from stage 6 up and under pause dialog 7.
      if ((gameStage < 6) && (pendingState != 7))
      {
        drawImageAt(paramGraphics, images[29], spriteX[4], spriteY[4]);
      }

      paramGraphics.translate(-offsetX, 0);

      // Score digits are images 38 + points, so points 0..5 use images 38..43.
      paramGraphics.drawImage(images[(38 + points[0])], (screenWidth >> 1) - 10, 3, 17);
      paramGraphics.drawImage(images[(38 + points[1])], (screenWidth >> 1) + 10, 3, 17);

      paramGraphics.drawImage(images[48], screenWidth >> 1, 3, 17);

      if (gameStage == 1)
      {
        k = 49;
      }
      else if (gameStage == 2)
      {
        k = 50;
      }
      else if (gameStage == 3)
      {
        k = 51;
      }
      else if (gameStage == 6)
      {
        k = 52;
      }
      else if (gameStage == 7)
      {
        k = 53;
      }
      else if (gameStage == 8)
      {
        k = 54;
      }
      else if (gameStage == 5)
      {
        k = 55;
      }

      if (k != 0)
      {
        paramGraphics.drawImage(images[k], screenWidth >> 1, 25, 17);
      }
      paramGraphics.translate(offsetX, 0);
    }
    else if (screenState == 1)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // halve() scales this layout by half. loadProgress 69 fills halve(201) = 100 px, and the
      // clip keeps the bar inside its frame.
      drawText(paramGraphics, strings[1], screenWidth - font.stringWidth(strings[1]) >> 1, halve(120), 0, 16777215, 0, false);

      j = 0;
      paramGraphics.setColor(16776960);

      paramGraphics.drawRect(halve(22) + 2 + j, halve(142) + 8, halve(202), halve(12));

      paramGraphics.setColor(16711680);

      paramGraphics.setClip(halve(22) + 2 + j, halve(142) + 8, halve(202), halve(12));

      paramGraphics.fillRect(halve(24) + 2 + j, halve(145) + 8, halve(201 * loadProgress / 69), halve(11));
    }
    else if (screenState == -111)
    {
      // Frame 0 shows only spaces, frame 1 one dot and frame 2 onward two dots, as loadingFrame
      // grows on each paint.
      String dots = " ";
      for (int i = 0; i < 2; i++)
      {
        if (i < loadingFrame)
          dots = new StringBuffer().append(dots).append(".").toString();
        else {
          dots = new StringBuffer().append(dots).append("  ").toString();
        }
      }

      loadingFrame += 1;

      paramGraphics.setColor(255, 255, 128);
      fillBox(paramGraphics, 0, 0, 120, 120);
      drawFramedBox(paramGraphics, 6, 94, 115, 16, 16749056);
      drawText(paramGraphics, new StringBuffer().append(strings[0]).append(dots).toString(), 5, 96, 0, 16777215, 0, false);
    }

    // Each dialog draws a rounded panel over the middle three quarters: on a 176-wide screen it
    // starts at x 22 and is 132 wide.
    switch (pendingState)
    {
    case 1:
    case 7:
    {

      // Text rows start from half the height left around images[61], which loadImages fills with
      // the same image as slot 60.
      int l2 = (screenHeight - images[61].getHeight() >> 1) + 4;
      paramGraphics.setColor(16777088);
      paramGraphics.fillRoundRect(screenWidth >> 3, screenHeight >> 3, (screenWidth >> 1) + (screenWidth >> 2), (screenHeight >> 1) + (screenHeight >> 2), 10, 10);
      paramGraphics.setColor(0);
      paramGraphics.drawRoundRect(screenWidth >> 3, screenHeight >> 3, (screenWidth >> 1) + (screenWidth >> 2), (screenHeight >> 1) + (screenHeight >> 2), 10, 10);


      drawAlignedText(paramGraphics, strings[37], screenWidth >> 1, l2, subMenuIndex == 0 ? 16711680 : 0, (byte)3);

      l2 += (font.getHeight() + 3);


      drawAlignedText(paramGraphics, strings[34], screenWidth >> 1, l2, subMenuIndex == 1 ? 16711680 : 0, (byte)3);

      l2 += (font.getHeight() + 3);


      drawAlignedText(paramGraphics, strings[18], screenWidth >> 1, l2, subMenuIndex == 2 ? 16711680 : 0, (byte)3);


      // Resetting menuIndex here makes the main menu open at its first row after leaving through
      // this dialog.
      menuIndex = 0;
      break;
    }
    case 2:
    {
      int l2 = (screenHeight - images[61].getHeight() >> 1) + 0;
      paramGraphics.setColor(16777088);
      paramGraphics.fillRoundRect(screenWidth >> 3, screenHeight >> 3, (screenWidth >> 1) + (screenWidth >> 2), (screenHeight >> 1) + (screenHeight >> 2), 10, 10);
      paramGraphics.setColor(0);
      paramGraphics.drawRoundRect(screenWidth >> 3, screenHeight >> 3, (screenWidth >> 1) + (screenWidth >> 2), (screenHeight >> 1) + (screenHeight >> 2), 10, 10);

      l2 += 3;

      drawAlignedText(paramGraphics, strings[21], screenWidth >> 1, l2, 10571601, (byte)3);

      l2 += (font.getHeight() + 5);
      paramGraphics.setColor(0, 0, 255);
      if (optionToggle == 0)
      {

        drawAlignedText(paramGraphics, strings[22], screenWidth >> 1, l2, 16711680, (byte)3);

        l2 += (font.getHeight() + 5);

        drawAlignedText(paramGraphics, strings[23], screenWidth >> 1, l2, 0, (byte)3);


      }
      else
      {

        drawAlignedText(paramGraphics, strings[22], screenWidth >> 1, l2, 0, (byte)3);

        l2 += (font.getHeight() + 5);

        drawAlignedText(paramGraphics, strings[23], screenWidth >> 1, l2, 16711680, (byte)3);
      }

      break;
    }

    case 3:
    {
      int k2 = (screenWidth - images[61].getWidth() >> 1) + 0;
      int l2 = (screenHeight - images[61].getHeight() >> 1) + 0;
      paramGraphics.setColor(16777088);
      paramGraphics.fillRoundRect(screenWidth >> 3, screenHeight >> 3, (screenWidth >> 1) + (screenWidth >> 2), (screenHeight >> 1) + (screenHeight >> 2), 10, 10);
      paramGraphics.setColor(0);
      paramGraphics.drawRoundRect(screenWidth >> 3, screenHeight >> 3, (screenWidth >> 1) + (screenWidth >> 2), (screenHeight >> 1) + (screenHeight >> 2), 10, 10);

      l2 += 1;

      drawAlignedText(paramGraphics, strings[24], screenWidth >> 1, l2 + 10, 10571601, (byte)3);

      l2 += (font.getHeight() + 5);


      // Code 60 makes drawSideLabels use strings 19 and 20, with the highlighted label following
      // secondChoice.
      drawSideLabels(paramGraphics, 60, k2 + 21, k2 + images[61].getWidth() - 44, l2 + 20);


      break;
    }

    case 6:
    {
      int l2 = (screenHeight - images[61].getHeight() >> 1) + 0;
      paramGraphics.setColor(16777088);
      paramGraphics.fillRoundRect(screenWidth >> 3, screenHeight >> 3, (screenWidth >> 1) + (screenWidth >> 2), (screenHeight >> 1) + (screenHeight >> 2), 10, 10);
      paramGraphics.setColor(0);
      paramGraphics.drawRoundRect(screenWidth >> 3, screenHeight >> 3, (screenWidth >> 1) + (screenWidth >> 2), (screenHeight >> 1) + (screenHeight >> 2), 10, 10);

      l2 += 3;

      drawAlignedText(paramGraphics, strings[27], screenWidth >> 1, l2, 10571601, (byte)3);

      l2 += (font.getHeight() + 5);

      if (!secondChoice)
      {

        drawAlignedText(paramGraphics, strings[7], screenWidth >> 1, l2, 16711680, (byte)3);

        l2 += (font.getHeight() + 5);

        drawAlignedText(paramGraphics, strings[8], screenWidth >> 1, l2, 0, (byte)3);


      }
      else
      {

        drawAlignedText(paramGraphics, strings[7], screenWidth >> 1, l2, 0, (byte)3);

        l2 += (font.getHeight() + 5);

        drawAlignedText(paramGraphics, strings[8], screenWidth >> 1, l2, 16711680, (byte)3);
      }

      break;
    }

    case 8:
    {
      // The stopped label is centred on the screen at y 50 with a blue outline.
      drawText(paramGraphics, strings[5], 0, 50, 1, 16777215, 255, true);

      break;
    }

    default:
      break;
    }


    // Black margins go outside the offset area, then the clip is restored for the hints.
    paramGraphics.setColor(0, 0, 0);
    paramGraphics.translate(0, 0);
    paramGraphics.fillRect(0, 0, screenWidth, offsetY);
    paramGraphics.fillRect(0, 0, offsetX, screenHeight);
    paramGraphics.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
    paramGraphics.fillRect(0, screenHeight - offsetY, screenWidth, offsetY);
    paramGraphics.translate(offsetX, offsetY);
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    // Hints sit in the bottom corners, where anchor 36 is bottom-left and 40 bottom-right; an
    // empty hint is not drawn.
    if (!leftHint.equals(""))
    {
      drawTextAnchored(paramGraphics, leftHint, 0, screenHeight, 16711680, 16777215, 36);
    }
    if (!rightHint.equals(""))
    {
      drawTextAnchored(paramGraphics, rightHint, screenWidth, screenHeight, 16711680, 16777215, 40);
    }
  }

  /**
   * Halves x, then lowers y, width and height by half of the new x: x 6 becomes 3 and the other
   * three drop by 1. The box is filled and given a dark grey frame.
   */
  private void drawFramedBox(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    paramInt1 -= (paramInt1 >> 1);
    paramInt2 -= (paramInt1 >> 1);
    paramInt3 -= (paramInt1 >> 1);
    paramInt4 -= (paramInt1 >> 1);
    paramGraphics.setColor(paramInt5);
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
    paramGraphics.setColor(64, 64, 64);
    paramGraphics.drawRect(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * Alignment 1 adds half the free width to x so the text centres on screen, 2 makes x the right
   * edge, and other values leave x as it is. With the outline flag set, eight copies offset by 1
   * px are drawn in the outline colour beneath the text.
   */
  private void drawText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean)
  {
    if (paramInt3 == 1)
    {
      paramInt1 += (screenWidth - font.stringWidth(paramString)) / 2;
    }
    else if (paramInt3 == 2)
    {
      paramInt1 -= font.stringWidth(paramString);
    }

    if (paramBoolean)
    {
      paramGraphics.setColor(paramInt5);
      paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, 20);
      paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, 20);
      paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, 20);
      paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, 20);

      paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2 - 1, 20);
      paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2 - 1, 20);
      paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2 + 1, 20);
      paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2 + 1, 20);
    }

    paramGraphics.setColor(paramInt4);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, 20);
  }

  /**
   * Clears any dialog and the hints, then sets up the target state: 0 once at startup, 1 a new
   * match, 11 each rally, 10 the main menu and 19 the end of a match. It ends by setting
   * needsRepaint and running gc.
   */
  private void changeState(int paramInt)
  {
    pendingState = -1;
    setMessages(-1, "", -1, "");
    switch (paramInt)
    {
    // Startup allocates every array, with 8 positions and 5 speeds, and reads soundOn from the
    // record store.
    case 0:
      screenWidth = getWidth();
      screenHeight = getHeight();
      offsetX = 0;
      offsetY = 0;
      random = new Random();
      screenState = 1;
      pendingState = -1;
      soundOn = loadSound();
      images = new Image[69];

      points = new byte[2];
      spriteX = new int[8];
      spriteY = new int[8];

      velocityX = new int[5];
      velocityY = new int[5];
      playerPose = new byte[4];
      poseTimers = new byte[4];

      spriteFlags = new boolean[4];
      break;
    // A new match places the net and players at their start spots and the ball at 105 for the
    // intro pan, opens the difficulty dialog, and then runs into case 11.
    case 1:
      setMessages(-1, "", -7, strings[30]);
      screenState = 11;
      matchScore = 0;
      sideIndex = 0;
      points[0] = 0;
      points[1] = 0;
      spriteX[5] = 118;
      spriteY[5] = 76;
      spriteX[0] = 20;
      spriteY[0] = 75;
      spriteX[1] = 72;
      spriteY[1] = 75;
      spriteX[2] = 130;
      spriteY[2] = 85;
      spriteX[3] = 204;
      spriteY[3] = 85;
      spriteX[4] = 105;
      spriteY[4] = 85;
      pendingState = 2;
      // falls through to set up the first rally
    case 11:
      if (paramInt == 11)
        setMessages(-6, strings[5], -7, strings[38]);
      powerHit = false;
      lastHitter = 99;
      serveStage = 0;
      // A new match keeps ball x 105 for the pan. Later rallies place the ball by the serving side
      // at 10 or 110, which is 20 or 220 on the players' scale.
      if (paramInt != 1)
      {
        if (sideIndex == 0)
          spriteX[4] = 10;
        else
          spriteX[4] = 110;
        spriteY[4] = 85;
      }
      // The serving side's outer player moves up to the ball: player 0 to 10 or player 3 to 218.
      if (sideIndex == 0)
      {
        spriteX[0] = 10;
        spriteX[3] = 204;
      }
      else
      {
        spriteX[0] = 20;
        spriteX[3] = 218;
      }
      spriteY[0] = 75;
      spriteY[3] = 85;
      spriteX[1] = 72;
      spriteY[1] = 75;
      spriteX[2] = 130;
      spriteY[2] = 85;
      velocityX[4] = 0;
      velocityY[4] = 0;
      cooldown = 0;
      for (int k = 0; k < 4; k++)
      {
        playerPose[k] = 1; spriteFlags[k] = false;
        poseTimers[k] = 0;
        velocityX[k] = 0; velocityY[k] = 0;
      }
      // When the serving side is one point from 5, stage 5 shows for 1 s before the rally.
      if (points[sideIndex] == 4)
      {
        setMessages(-1, "", -1, "");
        gameStage = 5;
        needsRepaint = true;
        repaint();
        pause(1000);
        setMessages(-6, strings[5], -7, strings[30]);
      }
      needsRepaint = true;
      // Stage 0 makes the rally live for launchHit and the landing check.
      gameStage = 0;
      repaint();
      break;
    case 10:
      screenState = 10;
      setMessages(-6, strings[36], -7, strings[30]);
      // Stops the rally track, then starts the menu track.
      playTrack(0, -1);
      playTrack(2, 32767);
      gameStage = 0;
      break;
    case 19:
      powerHit = false;
      needsRepaint = true;
      playTrack(0, -1);
      playTrack(1, 1);
      // Stage 7 (side 0 won) or 8 poses the winners in pose 5 for 2 s, blocking the loop.
      if (points[0] == 5)
      {
        gameStage = 7;
        playerPose[0] = 5;
        playerPose[1] = 5;
        spriteX[0] = 28;
        spriteY[0] = 75;
        spriteX[1] = 82;
        spriteX[4] = 15;
        velocityX[4] = 65535;
      }
      else
      {
        gameStage = 8;
        playerPose[2] = 5;
        playerPose[3] = 5;
        spriteX[2] = 140;
        spriteY[2] = 85;
        spriteX[3] = 190;
        spriteX[4] = 100;
        velocityX[4] = 65535;
      }
      repaint();
      pause(2000);
      gameStage = 0;
      // If side 1 won the match, it goes straight back to the menu; otherwise the score is
      // computed.
      if (points[1] == 5)
      {
        changeState(10);
        matchOver = false;
      }
      else
      {
        // The match score is held in gameStage while overlay 10 shows: (150(d+1) - timeCounter/10) *
        // (21 + 10d), floored at 0. With d 0 and 500 idle ticks this is 100 * 21 = 2100.
        gameStage = ((150 * (difficulty + 1) - timeCounter / 10) * (20 + difficulty * 10 + 1));

        gameStage = gameStage < 0 ? 0 : gameStage;
        gameStage = points[1] == 5 ? 0 : gameStage;
        // The bonus is 100(d + 1) shifted left by 4 - points[1], since - binds tighter than <<.
        // With d 0 and side 1 on 2 points that is 100 << 2 = 400, so 2100 + 400 = 2500.
        matchScore = (gameStage + (100 * (difficulty + 1) << 4 - points[1]));
        pendingState = 10;
        matchOver = false;
        bestScore = (bestScore < matchScore ? matchScore : bestScore);
      }
      break;
    default:
      break;
    }

    needsRepaint = true;
    System.gc();
  }

  /**
   * Fills the 69 slots from files /b0.PNG upward, counting files with i separately from slots j.
   * Slots 3, 11, 17 and 24 copy the slot two back, 61 and 64..66 copy slot 60, and 62 and 63 are
   * left unset. So slot 60 loads /b56.PNG, and file numbers 57 and 58 fall on slots 67 and 68,
   * which are set to null.
   */
  private void loadImages()
  {
    int i = 0;

    logoImage = null;

    loadProgress = 1;
    try
    {
      for (int j = 0; j < 69; j++)
      {
        // During loading gameStage holds the percent done: slot 0 gives 1 and slot 68 gives 100.
        gameStage = ((j + 1) * 100 / 69);
        needsRepaint = true;
        repaint();
        if ((j == 3) || (j == 11) || (j == 17) || (j == 24))
        {
          images[j] = images[(j - 2)];
        }
        else if ((j == 61) || ((j >= 64) && (j <= 66)))
        {
          images[j] = images[60];
        }
        else if ((j != 62) && (j != 63))
        {
          if ((i == 57) || (i == 58) || (i == 59) || (i == 60) || (i == 61) || (i == 62))
          {
            images[j] = null;
          }
          else {
            images[j] = Image.createImage(new StringBuffer().append("/b").append(i).append(".PNG").toString());
          }

          i++;
        }

        loadProgress += 1;

        Thread.sleep(10L);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public void stopAudio()
  {
    if (audioPlayer != null)
      audioPlayer.stop();
  }

  /**
   * A negative count, or sound being off, calls stop() and returns without prepare(); callers
   * pass -1 for this. Otherwise the call blocks about 200 ms, plus 100 ms more unless skipStart is set.
   */
  public void playTrack(int paramInt1, int paramInt2)
  {
    if ((paramInt2 < 0) || (!soundOn))
    {
      audioPlayer.stop();
      return;
    }

    try
    {
      if (soundOn)
      {
        // Any current track is stopped, with a 200 ms wait, before the new one is prepared. A
        // failed prepare is ignored, and start still runs.
        audioPlayer.stop();
        pause(200);
        try
        {
          audioPlayer.prepare(paramInt1);
        }
        catch (Exception localException1) {
        }
        if (!skipStart)
        {
          audioPlayer.start();
          pause(100);
        }
      }

    }
    catch (Throwable localThrowable)
    {
    }
  }

  /**
   * Masking the sign bit keeps the remainder in 0..99, so the result is true about paramInt
   * percent of the time; chance(80) accepts remainders 0..79.
   */
  private boolean chance(int paramInt)
  {
    return (random.nextInt() & 0x7FFFFFFF) % 100 < paramInt;
  }

  /**
   * Sleeps on the calling thread and ignores interruption; called from the loop, it stalls the
   * game for that long.
   */
  private void pause(int paramInt)
  {
    try
    {
      Thread.sleep(paramInt);
    }
    catch (Throwable localThrowable)
    {
    }
  }

  private void drawImageAt(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2)
  {
    paramGraphics.drawImage(paramImage, paramInt1, paramInt2, 20);
  }

  private void fillBox(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  private void drawLine(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    paramGraphics.drawLine(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * Opens dialog paramInt with secondChoice preset and the hints cleared, so callers set new hints
   * afterward.
   */
  public void setPendingState(int paramInt, boolean paramBoolean)
  {
    pendingState = (byte)paramInt;
    secondChoice = paramBoolean;
    setMessages(-1, "", -1, "");
  }

  private void drawSideLabels(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    paramGraphics.setColor(24, 24, 24);
    if (!secondChoice)
    {

      paramGraphics.setColor(16711680);
      if (paramInt1 == 60)
        paramGraphics.drawString(strings[19], paramInt2, paramInt4, 20);
      else
        paramGraphics.drawString(strings[28], paramInt2, paramInt4, 20);
      paramGraphics.setColor(0);
      if (paramInt1 == 60)
        paramGraphics.drawString(strings[20], paramInt3, paramInt4, 20);
      else {
        paramGraphics.drawString(strings[29], paramInt3, paramInt4, 20);
      }

    }
    else
    {

      paramGraphics.setColor(16711680);
      if (paramInt1 == 60)
        paramGraphics.drawString(strings[20], paramInt3, paramInt4, 20);
      else
        paramGraphics.drawString(strings[29], paramInt3, paramInt4, 20);
      paramGraphics.setColor(0);
      if (paramInt1 == 60)
        paramGraphics.drawString(strings[19], paramInt2, paramInt4, 20);
      else
        paramGraphics.drawString(strings[28], paramInt2, paramInt4, 20);
    }
  }

  /**
   * Integer halving for the half-scale layout: 145 gives 72.
   */
  public static int halve(int paramInt)
  {
    return paramInt / 2;
  }

  /**
   * Draws at halved coordinates with a top-left anchor.
   */
  public static void drawImageCentered(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2)
  {
    paramGraphics.drawImage(paramImage, halve(paramInt1), halve(paramInt2), 20);
  }

  /**
   * Alignment 1 or 3 centres the text on x; any other value leaves x as the left edge.
   */
  private void drawAlignedText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, byte paramByte)
  {
    if ((paramByte == 1) || (paramByte == 3))
    {
      paramInt1 -= (font.stringWidth(paramString) >> 1);
    }

    paramGraphics.setColor(paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, 20);
  }

  private void drawStringColored(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    paramGraphics.setColor(paramInt3);
    paramGraphics.setFont(font);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, 20);
  }

  private void drawTextAnchored(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    paramGraphics.setColor(paramInt3);
    paramGraphics.setFont(font);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, paramInt5);
  }

  /**
   * Stores only the two labels. In a match, a right label of strings[38] is swapped to the left so
   * it sits over the soft key that opens the pause menu.
   */
  void setMessages(int leftKey, String left, int rightKey, String right)
  {
    leftHint = left;
    rightHint = right;
    if ((right.equals(strings[38])) && (screenState == 11))
    {
      leftHint = right;
      rightHint = left;
    }
  }

  /**
   * Losing focus stops the music. During a match it opens the pause menu unless an overlay, such
   * as the difficulty or stopped one, is already open. Elsewhere it opens the exit prompt (3),
   * but not on the splash or loading screens, as the images it is laid out by are not loaded yet.
   */
  public void hideNotify()
  {
    keyReleased(0);
    if (screenState == 11)
    {
      playTrack(0, -1);
      if (pendingState == -1)
        setPendingState(1, true);
    }
    else if ((screenState != -127) && (screenState != 1)) {
      setPendingState(3, true);
      playTrack(2, -1);
    }
  }

  /**
   * Only the main menu restarts its music on return.
   */
  public void showNotify()
  {
    if (screenState == 10) {
      playTrack(2, 255);
    }
  }

  /**
   * Keeps one boolean in record 1 of the store "sound", replacing it when a record exists. Record
   * IDs start at 1, so the first record added is record 1.
   */
  public static void saveSound(boolean paramBoolean)
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("sound", true);

      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeBoolean(paramBoolean);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      if (localRecordStore.getNumRecords() > 0)
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      else {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      }

      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Defaults to sound on when the store is empty or reading fails.
   */
  public static boolean loadSound()
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("sound", true);

      if (localRecordStore.getNumRecords() <= 0)
      {
        localRecordStore.closeRecordStore();
        return true;
      }

      byte[] arrayOfByte = localRecordStore.getRecord(1);
      localRecordStore.closeRecordStore();
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      boolean bool1 = localDataInputStream.readBoolean();

      localDataInputStream.close();
      localByteArrayInputStream.close();

      return bool1;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }

    return true;
  }
}
