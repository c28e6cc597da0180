import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.LocalTime;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs PicBreakout in the stand-in host on web/PicBreakout.html, unregistered. The game
 *  stands still during the registration notice, so every wait outlasts it.
 */
class PicBreakoutTest {
    // web/PicBreakout.html: game area 20 60 360x340, bricks 60x40 in 4 rows of 6,
    // paddle 60x6, ball 8x8; photo1 is 0xd07030, photo2 0x3090c0
    static final int BOTTOM = 400, PHOTO1 = 0xd07030, PHOTO2 = 0x3090c0;
    URL page;
    AppletViewer viewer;
    PicBreakout game;

    /** start the applet on the page, with some params changed, and wait for loading
     */
    void open(String... params) throws Exception {
        // Tests open more than one page, so any earlier applet is held and closed first and its
        // thread does not run on.
        close();
        page = new File("web/PicBreakout.html").toURI().toURL();
        viewer = new AppletViewer(page);
        // Params come as name/value pairs and go into the map as given, while the host looks names
        // up in lower case, so names here must be lower case. A null value reads back as a missing
        // param.
        for (int i = 0; i < params.length; i += 2)
            viewer.params.put(params[i], params[i + 1]);
        viewer.open();
        game = (PicBreakout) viewer.applet;
        waitFor(() -> game.loaded);
    }

    /** stop() kills the game thread where it is: one killed while drawing holds AWT's lock
     *  for good, so the game is held still first, away from the notice, which draws
     */
    @AfterEach
    void close() {
        if (viewer == null) return;
        hold();
        viewer.close();
        viewer = null;
    }

    void hold() {
        awayFromNotice();
        still();
    }

    /** pause the game and let a step under way end
     */
    void still() {
        game.paused = true;
        sleep(100);
    }

    static void waitFor(BooleanSupplier done) {
        // 40 s outlasts the longest wait in awayFromNotice, which is 31 s, from m9:50 to m0:21.
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            sleep(5);
        }
    }

    static void sleep(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) {}
    }

    /** wait out the registration notice, and stay 10 s clear of the next one
     */
    void awayFromNotice() {
        waitFor(() -> {
            LocalTime t = LocalTime.now();
            // This is false from second 50 of minutes 9, 19, 29 and so on until second 21 of the
            // next minute. At 12:09:55 it waits until 12:10:22.
            return game.countdown == 0 && !(t.getMinute() % 10 == 0 && t.getSecond() <= 21)
                && !(t.getMinute() % 10 == 9 && t.getSecond() >= 50);
        });
    }

    /** the notice takes a click while it shows
     */
    void click(int x, int y) {
        awayFromNotice();
        game.mouseMove(null, x, y);
        game.mouseDown(null, x, y);
    }

    /** set the ball moving from x y, with the game held between two steps
     */
    void place(int x, int y, int dx, int dy) {
        // The game is paused first so that a step under way cannot overwrite a half-set ball. It
        // is unpaused last.
        still();
        // A stuck ball rides on the paddle, as paddleFollowsTheMouseInsideTheArea shows.
        game.ballStuck = false;
        game.ballX = x;
        game.ballY = y;
        game.ballDx = dx;
        game.ballDy = dy;
        game.paused = false;
    }

    /** kill every brick but 19 (row 3, column 1) and send the ball up into it
     */
    void clearLevel() {
        still();
        // Brick 19 is row 3 × 6 + column 1. The array holds 1 for a live brick and 0 for a gone
        // one.
        for (int i = 0; i < game.brickCount; i++) game.brickAlive[i] = i == 19 ? 1 : 0;
        game.bricksLeft = 1;
        int level = game.level;
        // Brick 19 sits at 60,120, so the ball starts at 20+60+30 = 110, 60+4+120+40 = 224. That
        // is 4 px under the brick's bottom edge, moving up.
        place(game.gameX + game.brickX[19] + game.brickWidth / 2, game.gameY + 4 + game.brickY[19] + game.brickHeight, 2, -2);
        waitFor(() -> game.level == level + 1);
    }

    int photoColour() {
        // Alpha is masked off so the pixel compares with the 24-bit PHOTO values.
        return game.pixels[0] & 0xffffff;
    }

    @Test
    void startLoadsThePage() throws Exception {
        open();
        assertEquals(24, game.brickCount);
        assertEquals(360 / 6, game.brickWidth);
        assertEquals(360, game.imageWidth);
        assertEquals(1, game.level);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        // a background that fails to load leaves the plain colour, and the game goes on
        open("bgimage", "missing.gif");
        assertNull(game.backgroundImage);
        place(200, 300, 2, -2);
        waitFor(() -> game.ballX != 200);
    }

    @Test
    void paddleFollowsTheMouseInsideTheArea() throws Exception {
        open();
        game.mouseMove(null, 0, 300);
        assertEquals(20, game.paddleX);
        game.mouseMove(null, 1000, 300);
        assertEquals(380 - 60, game.paddleX);
        game.mouseMove(null, 100, 300);
        assertEquals(100, game.paddleX);
        // The stuck ball is centred on the paddle at 100 + (60 - 8) / 2 = 126 and rests on it at
        // 400 - 8 - 6 = 386.
        waitFor(() -> game.ballX == 100 + (60 - 8) / 2);
        assertEquals(BOTTOM - 8 - 6, game.ballY);
    }

    @Test
    void launchedBallTurnsAtWallsTopAndPaddle() throws Exception {
        // a page with no bounce sound plays on without it
        open("bouncefile", null);
        click(100, 300);
        assertFalse(game.ballStuck);
        // The ball's right edge, 368 + 8 = 376, is 4 px from the wall at 380.
        place(368, 300, 2, -2);
        waitFor(() -> game.ballDx < 0);
        place(22, 300, -2, -2);
        waitFor(() -> game.ballDx > 0);
        // an empty first column lets the ball reach the top
        for (int i = 0; i < 24; i += 6) game.brickAlive[i] = 0;
        // The paddle spans 20-80, under the ball's x of 40, so the ball comes back onto it.
        game.mouseMove(null, 0, 300);
        int score = game.score;
        place(40, 250, 0, -2);
        waitFor(() -> game.ballDy > 0);
        assertEquals(score, game.score);
        // The ball turned within 20 px of the area's top at y 60.
        assertTrue(game.ballY >= 60 && game.ballY < 80);
        waitFor(() -> game.ballDy < 0);
        assertEquals(3, game.lives);
        assertTrue(game.ballY > 370);
    }

    @Test
    void brickHitScoresAndTurnsTheBall() throws Exception {
        open();
        place(110, 224, 2, -2);
        waitFor(() -> game.brickAlive[19] == 0);
        assertEquals(1, game.score);
        assertEquals(1, game.highScore);
        assertEquals(23, game.bricksLeft);
        // the bottom edge was nearer than the sides
        assertEquals(2, game.ballDy);
        assertEquals(2, game.ballDx);
    }

    @Test
    void lostBallsCostBallsThenEndTheGame() throws Exception {
        // with the page's lose-ball sound, and with none
        for (String sound : new String[] {"loseball.au", null}) {
            open("loseaballfile", sound);
            game.mouseMove(null, 0, 300);
            // The game starts with three lives: two losses leave 2 and then 1, and the third ends
            // the game.
            for (int lives = 2; lives >= 1; lives--) {
                // The ball goes straight down at x 300, wide of the paddle at 20-80.
                place(300, 370, 0, 2);
                int left = lives;
                waitFor(() -> game.lives == left && game.ballStuck);
                waitFor(() -> game.ballX == game.paddleX + (60 - 8) / 2);
                assertTrue(game.ballY > 370 && game.ballY <= BOTTOM - 8 - 6);
            }
            place(300, 370, 0, 2);
            waitFor(() -> game.gameOver);
            assertEquals(0, game.lives);
            assertEquals(0, game.ballDy);
            assertTrue(game.ballY > BOTTOM);
        }
    }

    @Test
    void clearedLevelsBringTheNextPhotoThenTheFirst() throws Exception {
        open();
        clearLevel();
        assertEquals(2, game.level);
        assertEquals(4, game.lives);
        assertEquals(24, game.bricksLeft);
        for (int i = 0; i < 24; i++) assertEquals(1, game.brickAlive[i]);
        // the photo is grabbed after the level is counted
        waitFor(() -> photoColour() == PHOTO2);
        clearLevel();
        assertEquals(3, game.level);
        waitFor(() -> photoColour() == PHOTO1);
        // a later photo of another size than the first gets bricks of its own size
        open("photo1", "title.gif");
        clearLevel();
        // title.gif is 200x40, as ballAndPaddleComeFromThePage reads it, so these 60x40 brick
        // places come from photo2.
        waitFor(() -> game.brickY[23] == 3 * 40);
        assertEquals(60, game.brickX[1]);
        assertEquals(PHOTO2, photoColour());
    }

    @Test
    void newGameRestartsButKeepsTheHighScore() throws Exception {
        open();
        clearLevel();
        click(295, 35);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        assertEquals(1, game.level);
        assertEquals(1, game.highScore);
        assertEquals(24, game.bricksLeft);
        assertEquals(PHOTO1, photoColour());
    }

    @Test
    void pauseHoldsTheBallAndResumes() throws Exception {
        open();
        click(100, 300);
        place(200, 300, 2, -2);
        click(355, 35);
        sleep(100);
        int x = game.ballX, y = game.ballY;
        sleep(300);
        assertEquals(x, game.ballX);
        assertEquals(y, game.ballY);
        click(355, 35);
        waitFor(() -> game.ballX != x);
    }

    @Test
    void linkShowsOnceAfterTheLastLevel() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // The host prints showDocument calls, so the link is read from standard output.
        System.setOut(new PrintStream(shown, true));
        try {
            open("lastlevel", "1");
            clearLevel();
            sleep(500);
            assertEquals("showDocument " + new URL(page, "links.html") + " _blank", links(shown));
            shown.reset();
            open("lastlevel", "1", "linkto", "none|_blank");
            clearLevel();
            sleep(500);
            assertEquals("", links(shown));
        } finally {
            System.setOut(out);
        }
    }

    /** the page's own links, not the registration page
     */
    static String links(ByteArrayOutputStream shown) {
        StringBuilder s = new StringBuilder();
        for (String line : shown.toString().split("\n"))
            if (line.startsWith("showDocument file:")) s.append(line);
        return s.toString();
    }

    @Test
    void ballAndPaddleComeFromThePage() throws Exception {
        open("ball", "none|5 5|255 0 0", "paddle", "none|30 4|0 255 0");
        int ball[] = grab(game.ballImage, 5, 5);
        // The corners of the 5x5 ball are clear. The middles of the top, left, right and bottom
        // edges, (2,0), (0,2), (4,2) and (2,4), are red.
        for (int i : new int[] {0, 4, 20, 24}) assertEquals(0, ball[i]);
        for (int i : new int[] {2, 10, 14, 22}) assertEquals(0xffff0000, ball[i]);
        for (int p : grab(game.paddleImage, 30, 4)) assertEquals(0xff00ff00, p);
        open("ball", "tile.gif", "paddle", "title.gif");
        assertEquals(16, game.ballWidth);
        assertEquals(16, game.ballHeight);
        assertEquals(200, game.paddleWidth);
        assertEquals(40, game.paddleHeight);
    }

    static int[] grab(java.awt.Image image, int w, int h) throws Exception {
        int pixels[] = new int[w * h];
        // grabPixels gives false when the grab did not finish.
        assertTrue(new PixelGrabber(image, 0, 0, w, h, pixels, 0, w).grabPixels());
        return pixels;
    }

    @Test
    void unregisteredCopyShowsItsNotice() throws Exception {
        for (String code : new String[] {"", "WRONG-CODE"}) {
            open("regcode", code);
            assertFalse(game.registered);
            game.mouseMove(null, 100, 300);
            assertTrue(viewer.status.getText().startsWith("PicBreakout (C)"));
        }
    }

    @Test
    void stopEndsTheThreadAndStartGoesOn() throws Exception {
        open();
        // These are kept to check that the thread ends and that start reuses the same tracker.
        Thread thread = game.thread;
        Object tracker = game.mediaTracker;
        hold();
        game.stop();
        waitFor(() -> !thread.isAlive());
        place(200, 300, 2, -2);
        // With the game thread gone, unpausing moves nothing.
        sleep(200);
        assertEquals(200, game.ballX);
        // a repaint from AWT shows the last frame again, it does not move the game
        game.repaint();
        sleep(200);
        assertEquals(200, game.ballX);
        game.start();
        waitFor(() -> game.ballX != 200);
        assertSame(tracker, game.mediaTracker);
    }

    @Test
    void parsingRules() throws Exception {
        PicBreakout p = new PicBreakout();
        assertArrayEquals(new int[] {255, 128, 0}, p.parseInts(" 255  128 0"));
        assertArrayEquals(new int[0], p.parseInts(""));
        assertArrayEquals(new String[] {"none", "5 5", "255 0 0"}, p.splitTokens("none||5 5|255 0 0|"));
    }

    @Test
    void registrationRules() throws Exception {
        PicBreakout p = new PicBreakout();
        Method checksum = PicBreakout.class.getDeclaredMethod("computeChecksum", String.class, int.class);
        checksum.setAccessible(true);
        assertEquals(12, checksum.invoke(p, "AB.1", 2));
        Method transform = PicBreakout.class.getDeclaredMethod("transformCode", String.class, String.class);
        transform.setAccessible(true);
        // a key character outside 0-9/A-Z reuses the one before it
        assertEquals("GG", transform.invoke(p, "55", "P-"));
    }
}
