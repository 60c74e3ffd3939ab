/*
 * Runs a side-scrolling tile platform game on a full-screen canvas. One thread, started by
 * initialize or showNotify, loops in run. Each frame it draws either the play view (renderGame,
 * state 3) or one of the other screens (renderState: 0 logo, 1 title menu, 2 level load, 4 name
 * entry, 5 instructions demo), then calls serviceRepaints and sleeps. All game data lives in
 * static fields shared by the render methods, key handlers and helpers: input flags, map bytes,
 * image caches, sprite lists, layout values and scores. Key handlers only set flags that the next
 * frame reads. loadImages must run before showTitle, which writes into map and bgImage.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the canvas itself is the frame thread's body; every other method reaches
 * the shared game data through the static fields below.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Used only to exit the application from the QUIT menu entry.
     */
    static Startup midlet;
    /**
     * Target of every draw call. paint sets it to its own argument, or to backGraphics when the
     * canvas is not double buffered. While it is null, run skips drawing and sleeps 100 ms.
     */
    static Graphics graphics = null;
    /**
     * run keeps looping only while this equals the current thread, so setting it to null in
     * stopThread ends the loop after the current frame.
     */
    private static Thread thread;
    public static boolean running = false;
    public static ImageLoader resources;
    /**
     * Created only when the device does not double buffer; frames are then drawn here and copied
     * to the screen in paint.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    /**
     * width and height start at 128 and are replaced with the real canvas size in state 0.
     * viewHeight is the height of the play band, scrollY its top edge, and hudY the y of the
     * status row below it.
     */
    public static int width, height, viewHeight, scrollY, hudY;
    /**
     * While true, renderGame redraws the border strips each frame. drawScreenEdges clears it only
     * when viewHeight is at least 144.
     */
    public static boolean fullRepaint;
    public static boolean left = false, right = false, up = false, fire = false, down = false;
    public static int softKeyLeft, softKeyRight;
    /**
     * Set when a fire press has been acted on, so a held key triggers a menu entry only once. It
     * is cleared when the FIRE game action is released.
     */
    public static boolean fireLatched = false;
    public static long frameStart, frameEnd, startTime, fpsWindowStart;
    public static int fps;
    /**
     * Selects the screen drawn each frame: 0 logo, 1 menu, 2 load level, 3 play, 4 high-score name
     * entry, 5 instructions.
     */
    public static byte state;
    /**
     * Turns menu entry 0 into UNPAUSE instead of LOAD GAME, makes menu navigation skip entry 3,
     * and keeps showTitle from rebuilding the title layout.
     */
    public static boolean gameInProgress;
    static Random random;
    public static byte menuMin, menuIndex, menuMax;
    /**
     * Edge-detection flags for up and down in the menu. The name-entry screen reuses them for left
     * and right.
     */
    static boolean upConsumed = false, downConsumed = false;
    /**
     * timer has several meanings. On the menu it is a 400-frame cycle. In name entry it is the
     * selected key, from 27 to 54. renderGame also recomputes it each frame. blinkTimer runs a
     * 25-frame cycle that drives the high-score row blink.
     */
    static int timer, blinkTimer;
    public static boolean highGraphics = true;
    /**
     * Four-slot ring of the last numeric keys pressed, read by checkCheatCodes; keyIndex is the
     * next slot to write.
     */
    public static byte[] keyBuffer;
    public static byte keyIndex;
    public static boolean noLivesLost;
    /**
     * Five scores kept in descending order with matching names. highScoreIndex is the row being
     * entered or blinked; checkHighScore sets it to 10 when no row qualifies.
     */
    public static int[] highScores;
    public static int highScoreIndex;
    public static String[] highScoreNames;
    public static StringBuffer scoreText;
    static Image playerSprite, bulletSprite, fontImage, fxImage, bgImage;
    static Image[] tileImages, actorImages;
    /**
     * Level grid, 16 columns wide, indexed col + row * 16. loadImages allocates 2064 bytes, which
     * is 129 rows.
     */
    public static byte[] map;
    /**
     * tileX and tileY are the map cell drawn at the top-left of the view. visibleCols and
     * visibleRows include spare cells so the view can be scrolled by up to one tile.
     */
    public static int tileX, tileY, visibleCols, visibleRows;
    /**
     * In play, a 3-to-0 countdown that animates tiles every fourth frame. In the instructions
     * screen, the current demo page from 0 to 6.
     */
    static byte phase;
    /**
     * maxScrollX is the player x beyond which the camera stops moving right. pixelOffsetX and
     * pixelOffsetY are sub-tile scroll amounts, zero or negative.
     */
    static int maxScrollX, pixelOffsetX, pixelOffsetY, animTick, stageBannerTimer;
    static byte stage, level;
    static boolean skirmish;
    static int bestStage, bestLevel, lastStage, lastLevel;
    public static Player player, demoPlayer;
    public static SpriteList bullets, enemies, effects;
    public static Enemy pickup;
    public static Bullet demoBullet;

    /**
     * Only resets state and seeds the random generator with the start time. Images, lists and
     * scores are set up later in initialize.
     */
    public GameCanvas() throws IOException {
        state = 0;
        gameInProgress = false;
        menuMax = 5;
        fullRepaint = true;
        startTime = System.currentTimeMillis();
        random = new Random(startTime);
        graphics = null;
        thread = null;
        keyBuffer = new byte[4];
    }

    @Override
    public final void paint(Graphics g) {
        graphics = g;
        // Without device double buffering, the finished back buffer is copied to the screen, and
        // graphics is pointed at the off-screen image so the next frame draws there.
        if (!isDoubleBuffered()) {
            g.setClip(0, 0, width, height);
            g.drawImage(backBuffer, 0, 0, 20);
            graphics = backGraphics;
        }
    }

    /**
     * Must run before the thread starts, because run and the handlers use the lists, the player
     * objects and the loaded scores. The back buffer is sized from the 128 x 128 placeholders set
     * just above.
     */
    public final void initialize() {
        width = 128;
        height = 128;
        if (!isDoubleBuffered()) {
            backBuffer = Image.createImage(width, height);
            backGraphics = backBuffer.getGraphics();
        }
        player = new Player();
        demoPlayer = new Player();
        bullets = new SpriteList();
        enemies = new SpriteList();
        effects = new SpriteList();
        resources = new ImageLoader("/pal");
        loadHighScores();
        startThread();
    }

    public final void startThread() {
        // The null check stops a second thread starting when showNotify follows initialize.
        if (thread == null) {
            thread = new Thread(this);
            running = true;
            thread.start();
        }
    }

    public final void stopThread() {
        // Pauses before stopping, so a game in play returns to the title menu when the canvas is
        // hidden.
        pauseGame();
        running = false;
        thread = null;
    }

    public final void run() {
        int sleepMillis;
        // The loop runs until running is cleared or another thread replaces this one as the
        // current thread.
        for (fpsWindowStart = System.currentTimeMillis(); running && thread == Thread.currentThread();) {
            frameStart = System.currentTimeMillis();
            if (graphics != null) {
                if (state == 3) {
                    renderGame();
                } else {
                    renderState();
                }
            }
            serviceRepaints();
            frameEnd = System.currentTimeMillis();
            // fps counts frames since the window began and drops to 0 when the window passes one
            // second, so it holds a running count rather than the last second's total.
            if (frameEnd - fpsWindowStart > 1000L) {
                fpsWindowStart = System.currentTimeMillis();
                fps = 0;
            } else {
                fps++;
            }
            // Paces frames to about 46 ms each. For example, a 30 ms frame sleeps 16 ms. A frame
            // that takes 44 ms or more still sleeps 2 ms.
            if (frameEnd - frameStart < 44L) {
                sleepMillis = 46 - (int) (frameEnd - frameStart);
            } else {
                sleepMillis = 2;
            }
            if (graphics == null) {
                sleepMillis = 100;
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Draws one frame of a non-play screen, handles its input through the shared flags, and may
     * switch state; every branch ends in repaint.
     */
    public final void renderState() {
        switch (state) {
            case 0:
                // The real canvas size is read here, because the constructor and initialize only
                // had placeholders.
                width = getWidth();
                height = getHeight();
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(0);
                try {
                    graphics.drawImage(Image.createImage("/lg"), (width >> 1) - 36, (height >> 1) - 22, 0);
                } catch (IOException e) {
                }
                // After two seconds from construction, soft keys and images are set up, and
                // showTitle moves to state 1. loadImages must come before showTitle, which writes
                // into map and bgImage.
                if (frameEnd - startTime > 2000L) {
                    setSoftKeys();
                    loadImages();
                    showTitle();
                    break;
                }
                break;
            case 1: {
                int cx = width >> 1;
                setClip(0, 0, width, height);
                clearScreen();
                // Counts 400 down to 0 and restarts. Values above 150 show the title picture and
                // the rest show the score table. From a restart that is 250 frames of picture,
                // then 151 of scores.
                if (timer > 0) {
                    timer--;
                } else {
                    timer = 400;
                }
                if (blinkTimer > 0) {
                    blinkTimer--;
                } else {
                    blinkTimer = 24;
                }
                if (timer > 150) {
                    setClip(cx - 64, 0, 128, 48);
                    graphics.drawImage(bgImage, cx - 64, 0, 20);
                    setClip(0, 0, width, height);
                } else {
                    setClip(0, 0, width, height);
                    drawHighScores();
                }
                // Draws a strip of ground tiles along the bottom from bgImage at source y 64, two
                // rows high on screens taller than 128. There are visibleCols + 2 columns so
                // pixelOffsetX scrolling never leaves a gap.
                int col = visibleCols + 1;
                while (--col >= 0) {
                    if (height > 128) {
                        setClip((col << 4) + pixelOffsetX, height - 34, 16, 16);
                        graphics.drawImage(bgImage, (col << 4) + pixelOffsetX, height - 98, 20);
                        setClip((col << 4) + pixelOffsetX, height - 18, 16, 16);
                        graphics.drawImage(bgImage, (col << 4) + pixelOffsetX - 16, height - 82, 20);
                    } else {
                        setClip((col << 4) + pixelOffsetX, height - 18, 16, 16);
                        graphics.drawImage(bgImage, (col << 4) + pixelOffsetX, height - 82, 20);
                    }
                }
                // The up and down arrows appear only when there is another entry in that
                // direction.
                if (menuIndex > menuMin) {
                    setClip(cx - 4, 59, 8, 8);
                    graphics.drawImage(fontImage, cx - 36, 59, 20);
                }
                if (menuIndex < menuMax) {
                    setClip(cx - 4, 74, 8, 8);
                    graphics.drawImage(fontImage, cx - 44, 74, 20);
                }
                setClip(0, 0, width, height);
                // The selected entry is drawn on a dark band between two red lines at y 67 and 75.
                graphics.setColor(198, 8, 0);
                graphics.drawLine(0, 67, width, 67);
                graphics.drawLine(0, 75, width, 75);
                graphics.setColor(55, 6, 0);
                graphics.fillRect(0, 68, width, 7);
                switch (menuIndex) {
                    case 0:
                        if (gameInProgress) {
                            drawText("UNPAUSE", -1, 68);
                        } else {
                            drawText("LOAD GAME", -1, 68);
                        }
                        break;
                    case 1:
                        drawText("NEW GAME", -1, 68);
                        break;
                    case 2:
                        drawText("SKIRMISH", -1, 68);
                        break;
                    case 3:
                        drawText("INSTRUCTIONS", -1, 68);
                        break;
                    case 4:
                        if (highGraphics) {
                            drawText("GRAPHICS :HIGH", -1, 68);
                        } else {
                            drawText("GRAPHICS :LOW", -1, 68);
                        }
                        break;
                    default:
                        drawText("QUIT", -1, 68);
                        break;
                }
                // Moves one entry per press. While a game is paused, entry 3 (INSTRUCTIONS) is
                // stepped over: from index 4, pressing up lands on 2.
                if (up) {
                    if (!upConsumed) {
                        if (menuIndex > menuMin) {
                            menuIndex--;
                        }
                        if (menuIndex == 3 && gameInProgress) {
                            menuIndex--;
                        }
                        upConsumed = true;
                    }
                } else {
                    upConsumed = false;
                }
                if (down) {
                    if (!downConsumed) {
                        if (menuIndex < menuMax) {
                            menuIndex++;
                        }
                        if (menuIndex == 3 && gameInProgress) {
                            menuIndex++;
                        }
                        downConsumed = true;
                    }
                } else {
                    downConsumed = false;
                }
                if (fire && !fireLatched) {
                    fireLatched = true;
                    switch (menuIndex) {
                        case 0:
                            // Resuming reloads images, because showTitle overwrote bgImage with
                            // the title picture. Level 4 reloads the whole stage set, which also
                            // reloads the background; other levels reload only the background.
                            if (gameInProgress) {
                                System.gc();
                                graphics.setColor(0);
                                setClip(0, hudY, width, 16);
                                graphics.fillRect(0, hudY, width, 16);
                                if (level == 4) {
                                    loadStageImages();
                                } else {
                                    loadBackground();
                                }
                                fullRepaint = true;
                                state = 3;
                            } else {
                                // LOAD GAME starts from the stage and level last saved by
                                // saveHighScores.
                                skirmish = false;
                                stage = (byte) lastStage;
                                level = (byte) lastLevel;
                                player.reset();
                                state = 2;
                            }
                            break;
                        case 1:
                            skirmish = false;
                            stage = 1;
                            level = 1;
                            player.reset();
                            state = 2;
                            break;
                        case 2:
                            skirmish = true;
                            // The shift pair clears the sign bit, so the remainder is never
                            // negative. Stage is 1 to 4 and level is 1 or 2.
                            stage = (byte) (1 + (random.nextInt() << 1 >>> 1) % 4);
                            level = (byte) (1 + (random.nextInt() << 1 >>> 1) % 2);
                            player.reset();
                            state = 2;
                            break;
                        case 3:
                            state = 5;
                            break;
                        case 4:
                            highGraphics = !highGraphics;
                            break;
                        default:
                            // Scores and progress are written before the application exits.
                            saveHighScores();
                            midlet.exit();
                            break;
                    }
                }
                break;
            }
            // Builds a level in one frame. The lists are cleared first so old sprites do not
            // survive. The layout is computed before images and map are loaded. The screen is
            // cleared before edges are drawn. Play starts with a 20-frame stage banner.
            case 2:
                clearLists();
                System.gc();
                computeLayout();
                loadStageImages();
                loadStageMap();
                clearScreen();
                pixelOffsetX = 0;
                pixelOffsetY = 0;
                phase = 0;
                gameInProgress = true;
                drawScreenEdges();
                graphics.setColor(0);
                state = 3;
                stageBannerTimer = 20;
                break;
            case 4: {
                clearScreen();
                drawText("NEW HISCORE", -1, 3);
                drawText(scoreText.toString(), -1, 16);
                drawText(highScoreNames[highScoreIndex].toUpperCase(), -1, 32);
                graphics.setColor(35, 21, 213);
                setClip(0, 0, width, height);
                graphics.fillRect(0, 44, width, 8);
                // Draws seven keys centred on the selection. keyVal runs from timer + 6 down to
                // timer, so the middle slot shows timer + 3 at (width >> 1) - 3, inside the white
                // box. For timer 29 the middle key is 32, the font cell drawText uses for 'A'.
                int keyX = (width >> 1) + 27;
                int keyVal = timer + 6;
                int i = 7;
                while (--i >= 0) {
                    int charVal = keyVal;
                    // Key values 30 and 31 belong to DELETE (timer 27) and ENTER (timer 28) and
                    // are drawn with font cells 3 and 4.
                    if (keyVal == 30) {
                        charVal = 3;
                    }
                    if (keyVal == 31) {
                        charVal = 4;
                    }
                    // Keys whose value falls outside 30 to 57 are left blank, so the strip thins
                    // out near both ends of the range.
                    if (keyVal > 29 && keyVal < 58) {
                        setClip(keyX, 44, 8, 8);
                        graphics.drawImage(fontImage, keyX - ((charVal & 0xf) << 3), 44 - (charVal >> 4 << 3), 20);
                    }
                    keyX -= 10;
                    keyVal--;
                }
                setClip(0, 0, width, height);
                if (timer == 27) {
                    drawText("DELETE", -1, 54);
                }
                if (timer == 28) {
                    drawText("ENTER", -1, 54);
                }
                graphics.setColor(0xffffff);
                graphics.drawRect((width >> 1) - 5, 42, 10, 10);
                // Left and right step the selection once per press within 27 to 54, reusing the
                // menu's edge flags.
                if (left && !upConsumed) {
                    if (timer > 27) {
                        timer--;
                    }
                    upConsumed = true;
                } else if (!left) {
                    upConsumed = false;
                }
                if (right && !downConsumed) {
                    if (timer < 54) {
                        timer++;
                    }
                    downConsumed = true;
                } else if (!right) {
                    downConsumed = false;
                }
                if (fire && !fireLatched) {
                    fireLatched = true;
                    switch (timer) {
                        case 27:
                            if (highScoreNames[highScoreIndex].length() > 0) {
                                highScoreNames[highScoreIndex] = highScoreNames[highScoreIndex].substring(0, highScoreNames[highScoreIndex].length() - 1);
                            }
                            break;
                        case 28:
                            saveHighScores();
                            showTitle();
                            break;
                        default:
                            // Letters are appended up to three characters. timer + 36 maps 29 to
                            // 'A' and 54 to 'Z'.
                            if (highScoreNames[highScoreIndex].length() < 3) {
                                highScoreNames[highScoreIndex] =
                                        highScoreNames[highScoreIndex] + (char) (timer + 36);
                            }
                            break;
                    }
                }
                break;
            }
            case 5: {
                // Instructions demo. A demo player, a sample pickup and the shared bullet and
                // effect lists run on the map rows built by showTitle. A new page starts every 101
                // frames.
                setClip(0, 0, width, height);
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height - 32);
                drawText("INSTRUCTIONS", -1, 1);
                int col = visibleCols + 1;
                while (--col >= 0) {
                    if (height > 128) {
                        setClip((col << 4) + pixelOffsetX, height - 34, 16, 16);
                        graphics.drawImage(bgImage, (col << 4) + pixelOffsetX, height - 98, 20);
                        setClip((col << 4) + pixelOffsetX, height - 18, 16, 16);
                        graphics.drawImage(bgImage, (col << 4) + pixelOffsetX - 16, height - 82, 20);
                    } else {
                        setClip((col << 4) + pixelOffsetX, height - 18, 16, 16);
                        graphics.drawImage(bgImage, (col << 4) + pixelOffsetX, height - 82, 20);
                    }
                }
                // The camera is fixed at the bottom rows of the map, where showTitle laid a floor
                // in row 126.
                tileY = 129 - visibleRows;
                tileX = 0;
                pixelOffsetY = -15;
                if (phase == 0) {
                    // Scrolls the ground strip left one pixel per frame, wrapping every 16 pixels
                    // so it appears endless.
                    pixelOffsetX--;
                    if (pixelOffsetX < -16) {
                        pixelOffsetX += 16;
                    }
                    // The player is made to walk right but is pinned back to x 32 each frame, so
                    // it animates in place. It jumps once per page, at animTick 50, if standing.
                    demoPlayer.moveDir = 2;
                    demoPlayer.move();
                    demoPlayer.posX = 32;
                    if (animTick == 50 && demoPlayer.onPlatform) {
                        demoPlayer.vy = -10;
                    }
                    int sy = scrollY + demoPlayer.posY - ((tileY << 4) - pixelOffsetY);
                    setClip(32, sy, 16, 16);
                    graphics.drawImage(playerSprite, 32 - demoPlayer.spriteColumn, sy - demoPlayer.spriteRow, 20);
                    drawText("MOVEMENT", -1, 16);
                    int tx = (width >> 1) + 16;
                    int ty = height - 56;
                    if (height < 129) {
                        ty += 16;
                    }
                    setClipClamped(tx + 8, ty, 8, 8);
                    graphics.drawImage(fontImage, tx - 40, ty, 20);
                    ty += 8;
                    setClipClamped(tx, ty, 8, 8);
                    graphics.drawImage(fontImage, tx - 56, ty, 20);
                    setClipClamped(tx + 8, ty, 8, 8);
                    graphics.drawImage(fontImage, tx - 72, ty, 20);
                    setClipClamped(tx + 16, ty, 8, 8);
                    graphics.drawImage(fontImage, tx - 56, ty, 20);
                }
                // Shooting pages. The player fires every tenth frame once its shot delay has run
                // out, and power is held at 3 so the full shot shows.
                if (phase == 1 || phase == 4 || phase == 5) {
                    demoPlayer.posX = 32;
                    demoPlayer.power = 3;
                    if (demoPlayer.shootDelay == 0 && animTick % 10 == 0) {
                        demoPlayer.attack(bullets);
                    }
                    demoPlayer.move();
                    int sx = demoPlayer.posX - ((tileX << 4) - pixelOffsetX);
                    int sy = scrollY + demoPlayer.posY - ((tileY << 4) - pixelOffsetY);
                    setClip(sx, sy, 16, 16);
                    graphics.drawImage(playerSprite, sx - demoPlayer.spriteColumn, sy - demoPlayer.spriteRow, 20);
                    drawText("SHOOT", -1, 16);
                    if (phase == 1) {
                        int tx = (width >> 1) + 16;
                        int ty = scrollY + height - 56;
                        setClipClamped(tx + 8, ty, 8, 8);
                        graphics.drawImage(fontImage, tx - 56, ty, 20);
                    }
                }
                if (phase == 2 || phase == 3) {
                    drawText("UPGRADE MONKS", -1, 16);
                }
                if (phase == 4) {
                    if (animTick == 50 && demoPlayer.onPlatform) {
                        demoPlayer.vy = -10;
                    }
                    drawText("BLINK=DESTROY", -1, 16);
                }
                if (phase == 5) {
                    if (animTick == 50 && demoPlayer.onPlatform) {
                        demoPlayer.vy = -10;
                    }
                    drawText("UNDESTROYABLE", -1, 16);
                }
                if (phase == 6) {
                    setClip((width >> 1) - 8, height - 48 + scrollY, 16, 16);
                    if (animTick < 50) {
                        graphics.drawImage(bgImage, (width >> 1) - 104, height - 112 + scrollY, 20);
                    } else {
                        graphics.drawImage(bgImage, (width >> 1) - 88, height - 112 + scrollY, 20);
                    }
                    drawText("SWITCHES", -1, 16);
                }
                try {
                    // Only pickup kinds below 4 can be damaged by bullets. The block is wrapped so
                    // a failure in the demo objects does not stop the frame.
                    if (pickup != null && !pickup.dead) {
                        pickup.updateWithPlayer(demoPlayer);
                        if (pickup.kind < 4) {
                            int i = bullets.size;
                            while (--i >= 0) {
                                demoBullet = (Bullet) bullets.get(i);
                                if (demoBullet != null && demoBullet.overlaps(pickup.posX, pickup.posY, 16, 16, 0)) {
                                    pickup.takeDamage(demoBullet.delay);
                                }
                            }
                        }
                        int sx = pickup.posX - ((tileX << 4) - pixelOffsetX);
                        int sy = pickup.posY - ((tileY << 4) - pixelOffsetY) + scrollY;
                        setClip(sx, sy, 16, 16);
                        if (phase < 4) {
                            graphics.drawImage(bgImage, sx - 32, sy - 64, 20);
                        } else {
                            graphics.drawImage(bgImage, sx - (pickup.animFrame << 4), sy - 64, 20);
                        }
                    }
                    drawBullets();
                    drawEffects();
                } catch (Exception ignored) {
                }
                // showTitle sets phase to -1 and animTick to 0, so the first demo frame advances
                // straight to page 0 and places the player.
                if (animTick > 0) {
                    animTick--;
                } else {
                    animTick = 100;
                    phase++;
                    if (phase > 6) {
                        phase = 0;
                    }
                    switch (phase) {
                        case 0:
                            demoPlayer.posX = -99;
                            demoPlayer.spawnAt(0, 126);
                            demoPlayer.power = 3;
                            break;
                        case 2:
                            effects.add(new Effect(demoPlayer.posX, demoPlayer.posY, 1));
                            pickup = new Enemy((visibleCols >> 1) - 1, 125, (byte) 6, 0, 0, true);
                            break;
                        case 3:
                            // Page 3 lasts only 46 frames, because animTick is set to 45 instead
                            // of 100.
                            demoPlayer.posX = (visibleCols >> 1 << 4) - 8;
                            demoPlayer.posY = 2000;
                            animTick = 45;
                            break;
                        case 4:
                            pickup = new Enemy((visibleCols >> 1) - 1, 125, (byte) 2, 0, 0, false);
                            demoPlayer.posX = -99;
                            demoPlayer.spawnAt((visibleCols >> 1) - 2, 125);
                            demoPlayer.power = 3;
                            break;
                        case 5:
                            pickup = new Enemy((visibleCols >> 1) - 1, 125, (byte) 2, 0, 99, false);
                            demoPlayer.posX = -99;
                            demoPlayer.spawnAt((visibleCols >> 1) - 2, 125);
                            demoPlayer.power = 3;
                            break;
                        case 6:
                            if (pickup != null) {
                                effects.add(new Effect(pickup.posX, pickup.posY, 1));
                                pickup.dead = true;
                            }
                            break;
                    }
                }
                if (fire && !fireLatched) {
                    fireLatched = true;
                    showTitle();
                }
                break;
            }
        }
        repaint();
    }

    public final void renderGame() {
        // Camera y is the player's y less half the screen, clamped to 0..144-height.
        timer = player.posY - (height >> 1) - 4;
        if (timer > 144 - height) {
            timer = 144 - height;
        }
        if (timer < 0) {
            timer = 0;
        }
        graphics.setClip(0, scrollY, width, viewHeight);
        // Low graphics clears the play band. High graphics draws the background image in the
        // top-left 128 x 64 and fills the rest of the band.
        if (!highGraphics) {
            graphics.fillRect(0, scrollY, width, viewHeight);
        } else {
            graphics.fillRect(128, scrollY, width - 128, 64);
            graphics.drawImage(bgImage, 0, scrollY, 20);
            graphics.fillRect(0, scrollY + 64, width, height - 64);
        }
        // Counts 3 down to 0. When it wraps, animated tiles advance and animTick steps from 0 to
        // 100 and back to 0, so tile animation runs every fourth frame.
        if (phase > 0) {
            phase--;
        } else {
            phase = 3;
            animTick++;
            if (animTick > 100) {
                animTick = 0;
            }
        }
        // Centres the camera on the player and clamps it at the left edge. Width 128 gives
        // visibleCols 10 and maxScrollX 192: at x 191, tileX is 7 with offset -15; from x 192 on,
        // tileX stays 7 with offset -16, so scrolling stops without a jump.
        tileX = (player.posX >> 4) - (visibleCols >> 1) + 1;
        if (tileX < 0) {
            tileX = 0;
        } else if (player.posX >= maxScrollX) {
            tileX = 17 - visibleCols;
            pixelOffsetX = -16 + (width - (width >> 4 << 4));
        } else {
            pixelOffsetX = -(player.posX & 0xf);
        }
        // Only the bottom is clamped, to row 129 - visibleRows. Negative rows above the map are
        // skipped when drawing.
        tileY = (player.posY >> 4) - (visibleRows >> 1) + 1;
        if (tileY > 129 - visibleRows) {
            tileY = 129 - visibleRows;
            pixelOffsetY = -15;
        } else {
            pixelOffsetY = -(player.posY & 0xf);
        }
        int drawY = scrollY + (visibleRows << 4) + pixelOffsetY;
        int row = visibleRows;
        // Walks rows bottom to top and columns right to left, stepping drawX and drawY back 16
        // pixels each time.
        while (--row >= 0) {
            drawY -= 16;
            int mapY;
            if ((mapY = tileY + row) >= 0) {
                int drawX = (visibleCols << 4) + pixelOffsetX;
                int col = visibleCols;
                while (--col >= 0) {
                    drawX -= 16;
                    int mapX;
                    int tileIdx;
                    // Indexes at 2048 and above, past 128 rows, are neither drawn nor changed.
                    if ((tileIdx = (mapX = tileX + col) + (mapY << 4)) < 2048) {
                        byte tile;
                        if ((tile = map[tileIdx]) != 0) {
                            // Tiles 10 to 13 cycle 10, 11, 12, 13, 10 every fourth frame. Writing
                            // the value back into map keeps the animation going.
                            if (tile > 9 && tile < 14 && phase == 3) {
                                tile++;
                                if (tile == 14) {
                                    tile = 10;
                                }
                            }
                            // Tiles 45 to 58 spawn an enemy the first time they come into view,
                            // then are erased, so each one fires only once. Tile 58 is simply
                            // erased.
                            if (tile > 44 && tile < 59) {
                                switch (tile) {
                                    default:
                                        break;
                                    case 45:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 1, 0, 0, false));
                                        break;
                                    case 46:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 2, 0, 0, false));
                                        break;
                                    case 47:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 0, 0, 0, false));
                                        break;
                                    case 48:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 4, 0, 0, false));
                                        break;
                                    case 49:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 3, 0, 0, false));
                                        break;
                                    case 50:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 1, 0, 99, false));
                                        break;
                                    case 51:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 2, 0, 99, false));
                                        break;
                                    case 52:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 0, 0, 99, false));
                                        break;
                                    case 53:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 1, 0, 0, true));
                                        break;
                                    case 54:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 0, 0, 0, true));
                                        break;
                                    case 55:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 6, 0, 0, true));
                                        break;
                                    case 56:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 7, 0, 0, true));
                                        break;
                                    case 57:
                                        enemies.add(new Enemy(mapX, mapY, (byte) 8, 0, 0, true));
                                         break;
                                }
                                tile = 0;
                            }
                            map[tileIdx] = tile;
                            // Values above 40 are kept in map but not drawn, since tileImages has
                            // only 40 entries (indexes tile - 1).
                            if (tile > 40) {
                                tile = 0;
                            }
                        }
                        if (tile != 0) {
                            graphics.drawImage(tileImages[tile - 1], drawX, drawY, 20);
                        }
                    }
                }
            }
        }
        // fireLatched is not set here, so holding fire keeps shooting whenever shootDelay reaches
        // 0.
        if (fire && !fireLatched && player.shootDelay == 0) {
            player.attack(bullets);
        }
        int sx = player.posX - ((tileX << 4) - pixelOffsetX);
        // Left is refused within 4 pixels of the screen edge, and right stops at x 240, one tile
        // short of the 256-pixel map width.
        if (left && sx > 4) {
            player.moveDir = -2;
        } else if (right && player.posX < 240) {
            player.moveDir = 2;
        }
        if (up && player.onPlatform) {
            player.vy = -10;
        }
        // Player movement and sprite updates run inside a catch so an exception in one frame does
        // not end the game thread.
        try {
            player.move();
            drawEnemies();
            drawEffects();
            drawBullets();
            sx = player.posX - ((tileX << 4) - pixelOffsetX);
            int sy = scrollY + player.posY - ((tileY << 4) - pixelOffsetY);
            // After the last life, GAME OVER rises as deathTimer falls; at deathTimer below 2 the
            // score goes to checkHighScore.
            if (player.lives == 0) {
                drawText("GAME OVER", -1, (height >> 1) - (player.deathTimer >> 1));
                if (player.deathTimer < 2) {
                    checkHighScore();
                }
            } else if (player.invulnTimer % 4 == 0) {
                setClipClamped(sx, sy, 16, 16);
                graphics.drawImage(playerSprite, sx - player.spriteColumn, sy - player.spriteRow, 20);
            }
            if (stageBannerTimer > 0) {
                stageBannerTimer--;
                if (!skirmish) {
                    drawText("STAGE " + stage + "." + level, -1, (height >> 1) - 4);
                } else {
                    drawText("SKIRMISH", -1, (height >> 1) - 4);
                }
            }
            // Advances a level. After level 2, play moves to level 1 of the next stage, wrapping 4
            // back to 1, and the best stage and level are set to 5 and 4. Progress is saved, and
            // state 2 loads the next map.
            if (player.reachedExit) {
                level++;
                if (level == 3 && stage == 5) {
                    gameInProgress = false;
                    showTitle();
                } else if (level > 2) {
                    level = 1;
                    stage++;
                    if (stage > 4) {
                        stage = 1;
                    }
                    bestStage = 5;
                    bestLevel = 4;
                }
                saveHighScores();
                state = 2;
            }
        } catch (Exception ignored) {
        }
        if (fullRepaint) {
            drawScreenEdges();
        }
        setClip(0, 0, width, height);
        drawHud();
        repaint();
    }

    /**
     * Puts the status row centred in the space below the play band, or at hudY when fewer than 8
     * pixels remain. For height 208, hudY is 176, so the row is at 192.
     */
    protected final void drawHud() {
        int hy;
        if (hudY + 8 > height) {
            hy = hudY;
        } else {
            hy = hudY + (height - hudY >> 1);
        }
        if (scrollY > 0) {
            setClip(0, 0, width, height);
            graphics.setColor(0);
            graphics.fillRect(0, hy, width, 8);
        }
        setClip(10, hy, 8, 8);
        graphics.drawImage(fxImage, -30, hy - 16, 20);
        setClip(20, hy, 5, 5);
        // Lives are shown as one 5-pixel digit from font row 32, starting at source x 50 + lives *
        // 5.
        graphics.drawImage(fontImage, -(50 + player.lives * 5), hy - 32, 20);
        for (int i = 0; i < player.hitsLeft; i++) {
            setClip(26 + (i << 3), hy, 8, 5);
            graphics.drawImage(fontImage, 26 + (i << 3) - 118, hy - 24, 20);
        }
        int hx = width - 30;
        // The five score digits come from player.scores. Each digit d is taken from font source x
        // 70 + d * 5.
        for (int i = 0; i < 5; i++) {
            setClip(hx, hy, 5, 5);
            graphics.drawImage(fontImage, hx - 70 - player.scores[i] * 5, hy - 32, 20);
            hx += 5;
        }
    }

    /**
     * Fills the strip above the play band and, on screens taller than 160, draws border pieces
     * along the top and the status row.
     */
    protected final void drawScreenEdges() {
        if (scrollY > 0) {
            setClip(0, 0, width, scrollY);
            graphics.fillRect(0, 0, width, scrollY);
        }
        if (height > 160) {
            int i = visibleCols;
            while (--i >= 0) {
                if (scrollY > 0) {
                    setClip(i << 4, 0, 16, 8);
                    graphics.drawImage(fontImage, (i << 4) - 80, -24, 20);
                }
                if (hudY + 10 < height) {
                    setClip(i << 4, hudY, 16, 5);
                    graphics.drawImage(fontImage, (i << 4) - 16, hudY - 32, 20);
                }
            }
            if (scrollY > 0) {
                setClip((width >> 1) - 14, 0, 28, 8);
                graphics.drawImage(fontImage, (width >> 1) - 104, -24, 20);
            }
            if (hudY + 10 < height) {
                setClip(0, hudY, 16, 5);
                graphics.drawImage(fontImage, 0, hudY - 32, 20);
                setClip(width - 16, hudY, 16, 5);
                graphics.drawImage(fontImage, width - 48, hudY - 32, 20);
            }
            setClip(10, hudY, 21, 4);
            graphics.drawImage(fontImage, -38, hudY - 33, 20);
            setClip(width - 40, hudY, 29, 4);
            graphics.drawImage(fontImage, width - 88, hudY - 37, 20);
        }
        // The flag is cleared only for view heights of 144 or more, so shorter views redraw the
        // edges every frame.
        if (viewHeight >= 144) {
            fullRepaint = false;
        }
    }

    public final void shutdown() {
        clearLists();
        System.gc();
        running = false;
    }

    protected final void setSoftKeys() {
        // Fixed key codes compared in keyPressed; a value of 0 there would disable the check.
        softKeyLeft = -6;
        softKeyRight = -7;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // Either soft key goes to the title screen, which also works as pause during play.
        if (softKeyLeft != 0 && keyCode == softKeyLeft) {
            showTitle();
        }
        if (softKeyRight != 0 && keyCode == softKeyRight) {
            showTitle();
        }
        // On the menu, '*' restarts the key ring at slot 0 and '#' checks it.
        if (state == 1) {
            if (keyCode == KEY_STAR) {
                keyIndex = 0;
            } else if (keyCode == KEY_POUND) {
                checkCheatCodes();
            }
        }
        // Game actions set direction and fire flags. Number keys below also set them, with 1, 3, 7
        // and 9 setting two directions at once.
        switch (getGameAction(keyCode)) {
            case UP:
                up = true;
                break;
            case LEFT:
                left = true;
                break;
            case RIGHT:
                right = true;
                break;
            case DOWN:
                down = true;
                break;
            case FIRE:
                fire = true;
                break;
        }
        if (keyCode == KEY_NUM1) {
            left = true;
            up = true;
            // Each digit key writes its number into the ring and moves to the next slot, wrapping
            // from 3 to 0. After '*', four presses fill slots 0 to 3 in order.
            keyBuffer[keyIndex] = 1;
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
        }
        if (keyCode == KEY_NUM2) {
            up = true;
            keyBuffer[keyIndex] = 2;
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
        }
        if (keyCode == KEY_NUM3) {
            right = true;
            up = true;
            keyBuffer[keyIndex] = 3;
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
        }
        if (keyCode == KEY_NUM4) {
            left = true;
            keyBuffer[keyIndex] = 4;
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
        }
        if (keyCode == KEY_NUM5) {
            fire = true;
            keyBuffer[keyIndex] = 5;
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
        }
        if (keyCode == KEY_NUM6) {
            right = true;
            keyBuffer[keyIndex] = 6;
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
        }
        if (keyCode == KEY_NUM7) {
            left = true;
            down = true;
            keyBuffer[keyIndex] = 7;
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
        }
        if (keyCode == KEY_NUM8) {
            down = true;
            keyBuffer[keyIndex] = 8;
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
        }
        if (keyCode == KEY_NUM9) {
            right = true;
            down = true;
            keyBuffer[keyIndex] = 9;
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        // '*' released during play goes to the title screen.
        if (keyCode == KEY_STAR && state == 3) {
            showTitle();
        }
        switch (getGameAction(keyCode)) {
            case UP:
                up = false;
                break;
            case LEFT:
                left = false;
                break;
            case RIGHT:
                right = false;
                break;
            case DOWN:
                down = false;
                break;
            // Only the FIRE game action clears fireLatched; releasing number 5 clears fire alone.
            case FIRE:
                fire = false;
                fireLatched = false;
                break;
        }
        if (keyCode == KEY_NUM1) {
            left = false;
            up = false;
        }
        if (keyCode == KEY_NUM2) {
            up = false;
        }
        if (keyCode == KEY_NUM3) {
            right = false;
            up = false;
        }
        if (keyCode == KEY_NUM4) {
            left = false;
        }
        if (keyCode == KEY_NUM5) {
            fire = false;
        }
        if (keyCode == KEY_NUM6) {
            right = false;
        }
        if (keyCode == KEY_NUM7) {
            left = false;
            down = false;
        }
        if (keyCode == KEY_NUM8) {
            down = false;
        }
        if (keyCode == KEY_NUM9) {
            right = false;
            down = false;
        }
    }

    @Override
    protected final void hideNotify() {
        super.hideNotify();
        stopThread();
    }

    @Override
    protected final void showNotify() {
        super.showNotify();
        startThread();
    }

    /**
     * If fire is still held when play returns to the menu, it is latched. Otherwise the held press
     * would at once select entry 0, which is UNPAUSE.
     */
    public final void pauseGame() {
        fullRepaint = true;
        if (state == 3) {
            showTitle();
            if (fire) {
                fireLatched = true;
            }
        }
    }

    public static final void drawBullets() {
        // World-to-screen offsets: screen x is world x - (tileX * 16 - pixelOffsetX), and likewise
        // for y, plus scrollY.
        int offsetX = (tileX << 4) - pixelOffsetX;
        int offsetY = (tileY << 4) - pixelOffsetY;
        int i = bullets.size;
        // Iterates from the end so remove(i) never shifts an unvisited bullet.
        while (--i >= 0) {
            Bullet b;
            if ((b = (Bullet) bullets.get(i)) != null) {
                b.step(offsetX, offsetY, width, height, bullets);
                if (b.dead) {
                    bullets.remove(i);
                    continue;
                } else {
                    // Tests the bullet against a 20 x 10 box starting 2 pixels below the player's
                    // y. A bullet killed by the hit is drawn once more, then removed.
                    if (b.overlaps(player.posX, player.posY + 2, 20, 10, 1)) {
                        player.takeHit(b.delay);
                    }
                    int sx = b.posX - offsetX;
                    int sy = scrollY + b.posY - offsetY;
                    setClipClamped(sx, sy, b.hitWidth, b.hitHeight);
                    graphics.drawImage(bulletSprite, sx - b.spriteColumn, sy - b.spriteRow, 20);
                    if (b.dead) {
                        bullets.remove(i);
                    }
                }
            }
        }
    }

    public static final void drawEnemies() {
        int offsetX = (tileX << 4) - pixelOffsetX;
        int offsetY = (tileY << 4) - pixelOffsetY;
        int i = enemies.size;
        while (--i >= 0) {
            Enemy e;
            if ((e = (Enemy) enemies.get(i)) != null) {
                // An enemy that updateWithPlayer rejects is marked inactive and not drawn. Only
                // kinds below 4 take bullet damage.
                if (e.updateWithPlayer(player)) {
                    if (e.kind < 4) {
                        int j = bullets.size;
                        while (--j >= 0) {
                            Bullet b;
                            if ((b = (Bullet) bullets.get(j)) != null && b.overlaps(e.posX, e.posY, 16, 16, 0)) {
                                e.takeDamage(b.delay);
                            }
                        }
                    }
                } else {
                    e.active = false;
                }
                // Each dead enemy adds score through player.addScore and is removed from the list.
                if (e.dead) {
                    player.addScore(0, 0, 0, 2, 5);
                    enemies.remove(i);
                    continue;
                } else if (e.active) {
                    int sx = e.posX - offsetX;
                    int sy = scrollY + e.posY - offsetY;
                    setClipClamped(sx, sy, 16, 16);
                    // The frame index is animFrame + frameOffset into the 24 actor images sliced
                    // by loadStageImages.
                    graphics.drawImage(actorImages[e.animFrame + e.frameOffset], sx, sy, 20);
                }
            }
        }
    }

    public static final void drawEffects() {
        int offsetX = (tileX << 4) - pixelOffsetX;
        int offsetY = (tileY << 4) - pixelOffsetY;
        int i = effects.size;
        while (--i >= 0) {
            Effect ef;
            if ((ef = (Effect) effects.get(i)) != null) {
                // Effects that finish advancing are removed. The y offset is passed negated.
                if (!ef.advance(offsetX, -offsetY)) {
                    effects.remove(i);
                    continue;
                }
                int sx = ef.posX - offsetX;
                int sy = scrollY + ef.posY - offsetY;
                // Kinds 2 and up draw a 32 x 16 panel with an 8 x 8 icon 21 pixels in, chosen by
                // kind. Other kinds draw frame `frame` from a 16-pixel-wide strip.
                if (ef.kind >= 2) {
                    setClipClamped(sx, sy, 32, 16);
                    graphics.drawImage(fxImage, sx, sy - 16, 20);
                    sx += 21;
                    sy += 2;
                    setClipClamped(sx, sy, 8, 8);
                    switch (ef.kind) {
                        default:
                            break;
                        case 2:
                            graphics.drawImage(fxImage, sx - 32, sy - 16, 20);
                            break;
                        case 3:
                            graphics.drawImage(fxImage, sx - 40, sy - 16, 20);
                            break;
                        case 4:
                            graphics.drawImage(fxImage, sx - 40, sy - 24, 20);
                            break;
                    }
                } else {
                    setClipClamped(sx, sy, 16, ef.size);
                    graphics.drawImage(fxImage, sx - (ef.frame << 4), sy - ef.offsetY, 20);
                }
            }
        }
    }

    public static final void clearLists() {
        bullets.clear();
        enemies.clear();
        effects.clear();
        System.gc();
    }

    /**
     * x = -1 centres the text. "QUIT" at width 128 starts cx at 64 + 12 - 4 = 72 and draws letters
     * at 72, 64, 56, 48, spanning 48 to 80. Any other x puts the first character at x + 8.
     */
    public static final void drawText(String text, int x, int y) {
        int cx;
        if (x == -1) {
            cx = (width >> 1) + (text.length() - 1 << 2) - 4;
        } else {
            cx = x + (text.length() << 3);
        }
        int i = text.length();
        while (--i >= 0) {
            char c;
            // Spaces and newlines draw nothing but still take an 8-pixel cell.
            if ((c = text.charAt(i)) != '\n' && c != ' ') {
                // Characters above '@' move down by 33 and the rest by 32, so 'A' uses cell 32 and
                // '0' uses cell 16. A cell's column is c & 15 and its row is c >> 4, at 8 pixels
                // each.
                if (c > '@') {
                    c -= 33;
                } else {
                    c -= ' ';
                }
                graphics.setClip(cx, y, 8, 8);
                graphics.drawImage(fontImage, cx - ((c & 0xf) << 3), y - (c >> 4 << 3), 20);
            }
            cx -= 8;
        }
    }

    public static final void loadBackground() {
        resources.drawResource("/para1", bgImage, 0, 0);
        System.gc();
    }

    /**
     * bgImage serves as scratch space. The tile sheet is drawn into it and sliced, then the actor
     * sheet, and the background is drawn last so bgImage ends up holding it.
     */
    public static final void loadStageImages() {
        System.gc();
        resources.drawResource("/t" + stage, bgImage, 0, 0);
        int idx = 0;
        int row = 0;
        // The 128 x 80 image gives 8 columns by 5 rows, filling all 40 tileImages in row-major
        // order.
        while (row < bgImage.getHeight() >> 4) {
            int col = 0;
            while (col < bgImage.getWidth() >> 4) {
                tileImages[idx].getGraphics().drawImage(bgImage, -(col << 4), -(row << 4), 20);
                col++;
                idx++;
            }
            row++;
        }
        resources.drawResource("/a" + stage, bgImage, 0, 0);
        idx = 0;
        row = 0;
        // 3 rows of 8 fill the 24 actorImages.
        while (row < 3) {
            int col = 0;
            while (col < 8) {
                actorImages[idx].getGraphics().drawImage(bgImage, -(col << 4), -(row << 4), 20);
                col++;
                idx++;
            }
            row++;
        }
        loadBackground();
        System.gc();
    }

    public static final void loadStageMap() {
        InputStream is = new String().getClass().getResourceAsStream("/m" + stage + level);
        // Level 1 copies source rows 0 to 128, the whole 129-row map. Other levels are assembled
        // from row ranges.
        if (level == 1) {
            loadMapRows(0, 128, 0);
        } else {
            try {
                int row = 0;
                // The first byte of the level file is skipped.
                is.read();
                // The level file lists start/end pairs of map segments to stack up
                int rangeStart;
                while ((rangeStart = is.read()) >= 0) {
                    int rangeEnd = is.read();
                    loadMapRows(rangeStart, rangeEnd, row);
                    // Ranges are stacked back to back: pairs (0, 9) and (40, 49) fill map rows 0
                    // to 9 and then 10 to 19.
                    row += rangeEnd - rangeStart + 1;
                }
                is.close();
            } catch (IOException ioe) {
                try {
                    is.close();
                } catch (IOException closeError) {
                }
            }
        }
        animTick = 0;
        // posX is set before spawnAt, which receives tile 2, row -4.
        player.posX = -99;
        player.spawnAt(2, -4);
    }

    // Copies the 16-byte rows firstRow..lastRow of the stage map into map, starting at row toRow
    public static final void loadMapRows(int firstRow, int lastRow, int toRow) {
        // Reads the stage map byte by byte, counting 16 bytes per source row. Only rows inside the
        // range are written, and the target row advances after each column 15. For rows 40 to 49
        // into row 10, byte 640 lands at map[160].
        int sourceRow = 0;
        int col = 0;
        int row = toRow;
        InputStream is = null;
        try {
            is = new String().getClass().getResourceAsStream("/m" + stage + ".map");
            int b;
            while ((b = is.read()) >= 0) {
                if (sourceRow >= firstRow && sourceRow <= lastRow) {
                    map[col + (row << 4)] = (byte) b;
                    if (col == 15) {
                        row++;
                    }
                }
                if (++col == 16) {
                    col = 0;
                    sourceRow++;
                }
            }
            is.close();
        } catch (IOException ioe) {
            try {
                is.close();
            } catch (IOException closeError) {
            }
        }
    }

    public static final void clearScreen() {
        setClip(0, 0, width, height);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Record layout: five (int score, UTF name) pairs, then best stage, best level, last stage,
     * last level, and the graphics flag. Names are lowercased on load and uppercased for display.
     */
    public static final void loadHighScores() {
        ScoreStore store = new ScoreStore("SlipGateHS");
        highScores = new int[5];
        highScoreNames = new String[5];
        highScoreIndex = 0;
        try {
            if (store.exists()) {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = store.input.readInt();
                    highScoreNames[i] = store.input.readUTF().toLowerCase();
                }
                bestStage = store.input.readInt();
                bestLevel = store.input.readInt();
                lastStage = store.input.readInt();
                lastLevel = store.input.readInt();
                highGraphics = store.input.readBoolean();
            } else {
                // On first run, defaults are written in the same layout and saved, and the fields
                // are set to match.
                for (int i = 0; i < 5; i++) {
                    highScores[i] = 1000;
                    highScoreNames[i] = "pix";
                    store.output.writeInt(1000);
                    store.output.writeUTF("pix");
                }
                store.output.writeInt(1);
                store.output.writeInt(1);
                store.output.writeInt(1);
                store.output.writeInt(1);
                store.output.writeBoolean(true);
                store.save();
                bestStage = 1;
                bestLevel = 1;
                lastStage = 1;
                lastLevel = 1;
                highGraphics = true;
            }
        } catch (Exception e) {
            return;
        }
    }

    public static final void saveHighScores() {
        // Outside skirmish, best stage rises when the current stage reaches it, but best level
        // only ever increases. The last position is kept for LOAD GAME.
        if (stage >= bestStage && !skirmish) {
            bestStage = stage;
            if (level > bestLevel) {
                bestLevel = level;
            }
        }
        if (!skirmish) {
            lastStage = stage;
            lastLevel = level;
        }
        ScoreStore store = new ScoreStore("SlipGateHS");
        try {
            for (int i = 0; i < 5; i++) {
                store.output.writeInt(highScores[i]);
                store.output.writeUTF(highScoreNames[i]);
            }
            store.output.writeInt(bestStage);
            store.output.writeInt(bestLevel);
            store.output.writeInt(lastStage);
            store.output.writeInt(lastLevel);
            store.output.writeBoolean(highGraphics);
            store.save();
        } catch (Exception e) {
            return;
        }
    }

    public static final void drawHighScores() {
        drawText("HI-SCORES:", -1, 3);
        int i = 5;
        while (--i >= 0) {
            // The row at highScoreIndex is hidden while blinkTimer is 15 or more, 10 frames of
            // each 25.
            if (i != highScoreIndex || blinkTimer < 15) {
                String score = Integer.toString(highScores[i]);
                // Pads to 7 digits, so 1000 shows as "0001000...PIX".
                while (score.length() < 7) {
                    score = "0" + score;
                }
                score = score + "..." + highScoreNames[i];
                drawText(score.toUpperCase(), -1, 12 + (i << 3));
            }
        }
    }

    public static final void checkHighScore() {
        highScoreIndex = 10;
        int newHigh = 0;
        gameInProgress = false;
        int i = 4;
        // Scans from the bottom, ending on the highest row the score meets. With 5000, 4000, 3000,
        // 2000, 1000 and a score of 3500, rows 4, 3 and 2 qualify and the index ends at 2.
        while (i >= 0) {
            if (player.score >= highScores[i]) {
                newHigh = 1;
                highScoreIndex = i;
            }
            i--;
        }
        if (newHigh != 0) {
            // Shifts lower rows down one, dropping the fifth. The blank name at the new row is
            // then filled in on the name-entry screen, with timer 29 selecting 'A'.
            for (i = 3; i >= highScoreIndex; i--) {
                highScores[i + 1] = highScores[i];
                highScoreNames[i + 1] = highScoreNames[i];
            }
            highScores[highScoreIndex] = player.score;
            highScoreNames[highScoreIndex] = "";
            timer = 29;
            scoreText = new StringBuffer(Integer.toString(highScores[highScoreIndex]));
            state = 4;
        } else {
            saveHighScores();
            showTitle();
        }
    }

    /**
     * Keeps sprite clips inside the play band, from scrollY to scrollY + viewHeight. A rectangle
     * starting at or below the band's bottom returns early and leaves the clip unchanged.
     */
    public static final void setClipClamped(int x, int y, int w, int h) {
        int vb = viewHeight + scrollY;
        if (y >= vb) {
            return;
        }
        int cy;
        if (y < scrollY) {
            cy = scrollY;
        } else {
            cy = y;
        }
        int ch;
        if (y + h > vb) {
            ch = vb - y;
        } else {
            ch = h;
        }
        graphics.setClip(x, cy, w, ch);
    }

    public static final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Allocates blank 16 x 16 tile and actor images, filled later by loadStageImages. bgImage is
     * the shared 128 x 80 scratch and background image.
     */
    public static final void loadImages() {
        keyBuffer = new byte[4];
        noLivesLost = false;
        tileImages = new Image[40];
        int i = 40;
        while (--i >= 0) {
            tileImages[i] = Image.createImage(16, 16);
        }
        actorImages = new Image[24];
        i = 24;
        while (--i >= 0) {
            actorImages[i] = Image.createImage(16, 16);
        }
        bgImage = Image.createImage(128, 80);
        playerSprite = resources.loadImage("/player");
        bulletSprite = resources.loadImage("/bs");
        fxImage = resources.loadImage("/fx");
        fontImage = resources.loadImage("/ft");
        map = new byte[2064];
        // Width 128 gives (144 >> 4) + 1 = 10 columns, two more than fit, to cover partial tiles
        // while scrolling.
        visibleCols = (width + 16 >> 4) + 1;
        computeLayout();
        // For width 128 this is 256 - 64 - 0 = 192. The adjustment subtracts (192 & 15), which is
        // 0. Widths that are not a multiple of 16 subtract twice their leftover pixels.
        maxScrollX = 256 - (width >> 1) - (width - (width >> 4 << 4) << 1);
        if ((width & 0xf) == 0) {
            maxScrollX -= 256 - (width >> 1) & 0xf;
        }
    }

    public static final void showTitle() {
        System.gc();
        // Drawing the title picture into bgImage overwrites the background, which is why resuming
        // from the menu reloads images.
        resources.drawResource("/tit", bgImage, 0, 0);
        timer = 300;
        blinkTimer = 12;
        pixelOffsetX = 0;
        if (!gameInProgress) {
            int i = 16;
            // Lays tile 17 across map row 126 as the floor for the instructions demo.
            while (--i >= 0) {
                map[i + 2016] = 17;
            }
            // On screens of 128 or less, the title layout shifts the band down 16 pixels.
            if (height > 128) {
                scrollY = 0;
            } else {
                scrollY = 16;
            }
            animTick = 0;
            phase = -1;
            viewHeight = height;
            visibleRows = (viewHeight + 16 >> 4) + 1;
            hudY = scrollY + viewHeight;
        }
        // LOAD GAME stays hidden when saved progress is still stage 1 level 1 and no game is
        // paused.
        if (lastStage <= 1 && lastLevel <= 1 && !gameInProgress) {
            menuMin = 1;
        } else {
            menuMin = 0;
        }
        menuIndex = menuMin;
        state = 1;
        System.gc();
    }

    public static final void vibrate(int duration) {
        try {
            // Exceptions are ignored, so a missing or failing vibration device does not affect the
            // game.
            DeviceControl.startVibra(100, duration);
        } catch (Exception ignored) {
        }
    }

    public static final void pressSwitch(int col, int row) {
        int i = 16;
        // For all 16 columns and rows row - 6 to row + 6 inside the map, clears tiles 10 to 13. It
        // turns tiles above 58 into spawned enemies with a burst effect and erases them, then sets
        // the pressed cell to tile 16.
        while (--i >= 0) {
            int py = row - 7;
            while (true) {
                py++;
                if (py >= row + 7) {
                    break;
                }
                if (py >= 0 && py < 128) {
                    byte b;
                    if ((b = map[i + (py << 4)]) > 9 && b < 14) {
                        map[i + (py << 4)] = 0;
                    }
                    if (b > 58) {
                        switch (b) {
                            default:
                                break;
                            case 59:
                                enemies.add(new Enemy(i, py, (byte) 1, 0, 0, false));
                                break;
                            case 60:
                                enemies.add(new Enemy(i, py, (byte) 2, 0, 0, false));
                                break;
                            case 61:
                                enemies.add(new Enemy(i, py, (byte) 0, 0, 0, false));
                                break;
                            case 62:
                                enemies.add(new Enemy(i, py, (byte) 0, 0, 0, true));
                                break;
                        }
                        effects.add(new Effect(i << 4, py << 4, 1));
                        map[i + (py << 4)] = 0;
                    }
                }
            }
        }
        map[col + (row << 4)] = 16;
    }

    public static final void computeLayout() {
        // The view is capped at 160 pixels on screens taller than 164, and offset 16 pixels down
        // when more than 21 spare pixels remain. Height 208 gives view 160, scrollY 16 and hudY
        // 176. Height 128 gives view 128, 10 rows, and hudY 123 after the 5-pixel pull-back.
        viewHeight = height;
        scrollY = 0;
        if (viewHeight > 164) {
            viewHeight = 160;
            if (height - viewHeight > 21) {
                scrollY = 16;
            }
        }
        visibleRows = (viewHeight + 16 >> 4) + 1;
        hudY = scrollY + viewHeight;
        if (hudY >= height) {
            hudY -= 5;
        }
    }

    public final void checkCheatCodes() {
        // Compares the ring slots in order, so the sequence is '*', four digits, then '#'. A match
        // toggles noLivesLost or sets power to 8, with a short vibration.
        if (keyBuffer[0] == 4 && keyBuffer[1] == 6 && keyBuffer[2] == 3 && keyBuffer[3] == 1) {
            noLivesLost = !noLivesLost;
            vibrate(100);
        }
        if (keyBuffer[0] == 7 && keyBuffer[1] == 9 && keyBuffer[2] == 7 && keyBuffer[3] == 7) {
            player.power = 8;
            vibrate(100);
        }
    }
}
