/*
 * Runs a brick-breaker game in an applet whose bricks are tiles cut from a photo. init reads the
 * settings from applet parameters, loads the first photo and cuts it into rows×cols brick images.
 * run then loads the optional background, title, ball and paddle images and drives the game by
 * calling paint every delay milliseconds. paint both advances the game by one step (collisions,
 * ball motion, lives, level changes) and draws it double-buffered, while the mouse handlers move
 * the paddle, release the ball and press the two buttons. Clearing every brick loads the next
 * photo, cycling through the list, and raises the ball speed by one.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class PicBreakout extends Applet implements Runnable {
    /**
     * The game loop in run keeps going only while this field still names the running thread, so
     * setting it to null in stop ends the loop. paint also compares against it to tell game steps
     * from AWT repaints.
     */
    Thread thread =null;
    /**
     * Back buffer for double buffering, created on the first paint call at the full applet size
     * and reused afterwards.
     */
    Image  offscreenImage;
    
    int width, height;

    /**
     * Milliseconds slept between game steps, which sets the frame rate.
     */
    int delay = 20;
    Color backgroundColor;
    Color  foregroundColor;
    
    Color  buttonBackground;
    Color  buttonForeground;
    Color  gameBackground;
    Color  gameForeground;

    Color  ballColor;
    Color  paddleColor;

    String bounceFile, loseBallFile;

    /**
     * Defaults that init overwrites from parameters or from the ball and paddle images. paddleX is
     * the paddle's left edge in applet coordinates.
     */
    int rows = 4, cols = 4, ballWidth = 5, ballHeight = 5, paddleX = 10, paddleWidth = 20, paddleHeight = 2,
        ballSpeed = 1, speed = 1, photoCount = 4;

    AudioClip bounceSound, loseBallSound;

    /**
     * When false, run shows the timed notice screen and paint draws the corner notice while the
     * mouse is inside.
     */
    boolean registered = false;
    
    String newGameText, pauseText, ballsText, highScoreText, scoreText, levelText, finishText;

    /**
     * Once level passes this value, run opens linkUrl one time unless linkUrl is "none".
     */
    int lastLevel = 3;
    String linkUrl = "", linkTarget = "";
    boolean linkShown = false;

    /**
     * Pixel size of the current photo. It stays -1 until loadPhoto sees the photo's size.
     */
    int  imageWidth, imageHeight;

    Image photoImage;

    int titleX, titleY, gameX, gameY, gameWidth, gameHeight;

    /**
     * Ball position, paddle position and brick offsets are in applet coordinates, apart from
     * brickX and brickY, which are relative to gameX and gameY. ballDx and ballDy are the per-step
     * movement, and their sign gives the direction.
     */
    int brickWidth, brickHeight,  lives = 3, level = 1, brickCount = 0, bricksLeft = 0,
        highScore = 0, score = 0, scoreX, scoreY, ballDx = ballSpeed, ballDy = -ballSpeed,
        ballX, ballY;

    /**
     * ballStuck keeps the ball riding on the paddle until a click outside the buttons. gameOver
     * stops ball motion and hides the ball and paddle.
     */
    boolean ballStuck = true, paused = false, gameOver = false;

    Image backgroundImage, titleImage,
          gameBackgroundImage, ballImage, paddleImage, brickImages[];

    /**
     * Parallel arrays indexed by brick number, row-major. brickAlive holds 1 for a standing brick
     * and 0 for a hit one.
     */
    int brickAlive[], brickX[], brickY[];

    Font font = new Font("Helvetica", Font.BOLD, 10), largeFont = new Font("Helvetica", Font.BOLD, 20);

    /** mouseInside indicates if the player's mouse is inside
     *  the applet
     */

    boolean mouseInside = false;

    /**
     * Index into buttonRects and buttonLabels of the button under the mouse, or -1 for none.
     * mouseMove sets it and mouseDown acts on it.
     */
    int hoveredButton = -1;
    String buttonLabels[] = {"New","Pause"};
    Rectangle buttonRects[] = new Rectangle[2];

    /**
     * A value of 1 makes run paint a "Loading" message before each image load. Any other value
     * loads silently.
     */
    int loadingMode = 1;

    /**
     * ARGB pixels of the current photo, row-major with scan width imageWidth, filled by
     * grabPixels.
     */
    int pixels[];

    String backgroundImageName = "", titleImageName = "", ballImageName="", paddleImageName = "";

    /**
     * Seconds left on the notice screen. A value above zero makes paint show that screen and makes
     * clicks open a page.
     */
    int countdown = 0;

    /** applet init method
     */
    public final void init() {
        // Width and height come from the applet's size, not from parameters.
        super.init();
        width=size().width;
        height=size().height;
        
        checkRegistration();
        // Each numeric parameter goes through new Integer, so a missing or non-numeric value
        // throws and init stops partway.
        loadingMode = new Integer(getParameter("loading")).intValue();
        backgroundImageName = getParameter("bgimage");
        titleImageName = getParameter("titleimage");
        delay = new Integer(getParameter("delay")).intValue();
        speed = new Integer(getParameter("speed")).intValue();
        ballSpeed = speed;
        bounceFile = getParameter("bouncefile");
        loseBallFile = getParameter("loseaballfile");
        bounceSound = getAudioClip(getDocumentBase(), bounceFile);
        loseBallSound = getAudioClip(getDocumentBase(), loseBallFile);

        photoCount = new Integer(getParameter("npics")).intValue();
        photos = new String[photoCount];
        // Parameters are numbered from 1 (photo1, photo2, …) but stored from index 0.
        for (int i = 1; i <= photoCount; i++) {
            photos[i-1] = getParameter("photo" + i).trim();
        }

        // Colour parameters are three space-separated integers, for example "0 0 128". Only the
        // first three values are used.
        int values[] = parseInts(getParameter("mainbg"));
        backgroundColor = new Color(values[0], values[1], values[2]);
	
        values = parseInts(getParameter("mainfg"));
        foregroundColor = new Color(values[0], values[1], values[2]);
		
        values = parseInts(getParameter("gamepos"));
        gameX = values[0];
        gameY = values[1];
		
        values = parseInts(getParameter("gamesize"));
        gameWidth = values[0];
        gameHeight = values[1];

        values = parseInts(getParameter("gamebg"));
        gameBackground = new Color(values[0], values[1], values[2]);
        // Alpha 0x80 makes the game area about half transparent, so the background image or colour
        // shows through it.
        int argb = 0x80000000 | (values[0] & 0xff) << 16 | (values[1] & 0xff) << 8 | (values[2] & 0xff);
        int gamePixels[] = new int[gameWidth * gameHeight];
        for (int y = 0; y < gameHeight; y++) {
            for (int x = 0; x < gameWidth; x++) {
                gamePixels[y * gameWidth + x] = argb;
            }
        }
        gameBackgroundImage = createImage(new MemoryImageSource(gameWidth, gameHeight, gamePixels, 0, gameWidth));
        int gWidth = -1, gHeight = -1;
        // Polls until the image reports its size, so the image exists before it is drawn.
        // Memory-backed images report it quickly.
        while (gWidth < 0 || gHeight < 0) {
            gWidth = gameBackgroundImage.getWidth(this);
            gHeight = gameBackgroundImage.getHeight(this);
        }
	
        values = parseInts(getParameter("gamefg"));
        gameForeground = new Color(values[0], values[1], values[2]);

        values = parseInts(getParameter("buttonbg"));
        buttonBackground = new Color(values[0], values[1], values[2]);

        values = parseInts(getParameter("buttonfg"));
        buttonForeground = new Color(values[0], values[1], values[2]);

        lastLevel = new Integer(getParameter("lastlevel")).intValue();

        // ballsize takes priority and gives a round ball in the game foreground colour. Otherwise
        // the ball parameter is split at "|", for example "none|6 6|255 0 0" for a drawn 6×6 red
        // ball, or an image name that run loads later.
        if (getParameter("ballsize") != null) {
            ballWidth = ballHeight =  new Integer(getParameter("ballsize")).intValue();
            ballColor = gameForeground;
            makeBallImage();
        }
        else {
            String ball[] = splitTokens(getParameter("ball"));
            if (ball[0].equalsIgnoreCase("none")) {
                values = parseInts(ball[1]);
                ballWidth = values[0];
                ballHeight = values[1];
                values = parseInts(ball[2]);
                ballColor = new Color(values[0], values[1], values[2]);
                makeBallImage();
            }
            else {
                    ballImageName = ball[0];
                    // A null ballImage is the signal that run must fetch ballImageName and take
                    // ballWidth and ballHeight from the image.
                    ballImage = null;
            }
        }
        // Same scheme as the ball: padsize gives a 2-pixel-high paddle in the foreground colour.
        // Otherwise the paddle parameter is "none|width height|r g b" or an image name.
        if (getParameter("padsize") != null) {
            paddleWidth = new Integer(getParameter("padsize")).intValue();
            paddleHeight = 2;
            paddleColor = gameForeground;
            makePaddleImage();
        }
        else {
            String paddle[] = splitTokens(getParameter("paddle"));
            if (paddle[0].equalsIgnoreCase("none")) {
                values = parseInts(paddle[1]);
                paddleWidth = values[0];
                paddleHeight = values[1];
                values = parseInts(paddle[2]);
                paddleColor = new Color(values[0], values[1], values[2]);
                makePaddleImage();
            }
            else {
                    paddleImageName = paddle[0];
                    paddleImage = null;
            }
        }
        // linkto must hold a URL and a target separated by "|", or link[1] does not exist.
        String link[] = splitTokens(getParameter("linkto").trim());
        linkUrl = link[0];
        linkTarget = link[1];
			
        rows = new Integer(getParameter("row")).intValue();
	cols = new Integer(getParameter("col")).intValue();
		
        newGameText = getParameter("NewGameText");
        buttonLabels[0] = newGameText;
    	pauseText = getParameter("PauseText");
        buttonLabels[1] = pauseText;
    	ballsText = getParameter("BallsText");
    	highScoreText = getParameter("HighScoreText");
    	scoreText = getParameter("ScoreText");
    	levelText = getParameter("LevelText");
    	finishText = getParameter("FinishText");
		
        values = parseInts(getParameter("startpos"));
	// Buttons have a fixed 50×20 size. Only their positions come from parameters.
	buttonRects[0] = new Rectangle(values[0], values[1], 50, 20);
        values = parseInts(getParameter("pausepos"));
        buttonRects[1] = new Rectangle(values[0], values[1], 50, 20);
		
        values = parseInts(getParameter("titlepos"));
        titleX = values[0];
	titleY = values[1];
				
        values = parseInts(getParameter("scorepos"));
	scoreX = values[0];
	scoreY = values[1];
				
        // The order matters. loadPhoto sets imageWidth/imageHeight, setupLevel sizes the brick
        // arrays from them, grabPixels sizes and fills pixels, and buildBrickImages cuts it into
        // bricks.
        loadPhoto(photos[0]);
		
        setupLevel(imageWidth, imageHeight);

        grabPixels();
        buildBrickImages();
		
        linkShown = false;
    }

    /** start thread, called by the browser
     */
    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Builds the ball as a filled ellipse that fits the ballWidth×ballHeight box in ballColor,
     * leaving pixels outside it at 0, which is fully transparent.
     */
    public final void makeBallImage() {
        int rgb = ballColor.getRGB();
        int ballPixels[] = new int[ballWidth*ballHeight];
        int x, y;
        int midx = ballWidth / 2;
        int midy = ballHeight / 2;
        // a and b are the squared half-width and half-height, so a pixel lies inside the ellipse
        // when dx²/a + dy²/b ≤ 1, written without division as b·dx² + a·dy² ≤ a·b. For a 5×5 ball,
        // a = b = 6.25 and a·b = 39.06. The corner (dx = -2, dy = -2) gives 50 and stays
        // transparent, while (dx = -2, dy = -1) gives 31.25 and is filled.
        float a = ballWidth * ballWidth / 4f;
        float b = ballHeight * ballHeight / 4f;
        float a2b2 = a * b, e;
                                
        for (y = 0; y < ballHeight; y++) {
            for (x = 0; x < ballWidth; x++) {
                int dy = y - midy;
                int dx = x - midx;
                e = b * dx * dx + a * dy * dy;
                if (e <= a2b2)
                    ballPixels[y*ballWidth+x] = rgb;
                else
                    ballPixels[y*ballWidth+x] = 0;
            }
        }
        ballImage = createImage(new MemoryImageSource(ballWidth, ballHeight, ballPixels, 0, ballWidth));
        x = -1; y = -1;
        while (x < 0 || y < 0) {
            x = ballImage.getWidth(this);
            y = ballImage.getHeight(this);
        }
    }

    /**
     * Builds a solid paddleWidth×paddleHeight rectangle in paddleColor and waits until it reports
     * its size.
     */
    public final void makePaddleImage() {
        int rgb = paddleColor.getRGB();
        int paddlePixels[] = new int[paddleWidth*paddleHeight];

        for (int y = 0; y < paddleHeight; y++) {
            for (int x = 0; x < paddleWidth; x++) {
                paddlePixels[y*paddleWidth+x] = rgb;
            }
        }
        paddleImage = createImage(new MemoryImageSource(paddleWidth, paddleHeight, paddlePixels, 0, paddleWidth));
        int x = -1, y = -1;
        while (x < 0 || y < 0) {
            x = paddleImage.getWidth(this);
            y = paddleImage.getHeight(this);
        }
    }
    /** stop thread, called by the browser
     */
    public final void stop() {
        if (thread != null) {
            // After stopping the thread, the photo is dropped. A later start creates a new thread,
            // and because loaded is already true it goes straight to the game loop.
            if (thread.isAlive()) thread.stop();
        }
        thread = null;
        photoImage = null;
        System.gc();
    }
    /**
     * Set once at the end of the loading phase in run. paint advances and draws nothing until
     * then.
     */
    boolean loaded = false;
    
    /** run method is called when the thread is started
     */
    public final void run() {
        if (!loaded) {
            Graphics g;
            g = getGraphics();
            mediaTracker = new MediaTracker(this);
            // Any background name starting with "NONE", in any case, skips the background image.
            if (!backgroundImageName.trim().toUpperCase().startsWith("NONE")) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading background \"" + backgroundImageName + "\"..." , 4, 29);
                    backgroundImage = getImage(getDocumentBase(), backgroundImageName);
                    mediaTracker.addImage(backgroundImage, 1);
                    waitForImage(1);
                } else {
                    backgroundImage = getImage(getDocumentBase(), backgroundImageName);
                    mediaTracker.addImage(backgroundImage, 1);
                    waitForImage(1);
                }
                // A background that fails to load leaves the plain background colour.
                if (mediaTracker.isErrorID(1)) backgroundImage = null;
            }
            if (titleImageName.equalsIgnoreCase("none")) {
                titleImage = null;
            } else {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + titleImageName + "\"..." , 4, 29);
                    titleImage = getImage(getDocumentBase(), titleImageName);
                    mediaTracker.addImage(titleImage, 2);
                    waitForImage(2);
                } else {
                    titleImage = getImage(getDocumentBase(), titleImageName);
                    mediaTracker.addImage(titleImage, 2);
                    waitForImage(2);
                }
            }
            if (ballImage == null) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + ballImageName + "\"..." , 4, 29);
                    ballImage = getImage(getDocumentBase(), ballImageName);
                    mediaTracker.addImage(ballImage, 3);
                    waitForImage(3);
                    // Sizes taken from a loaded image replace the parameter defaults, so later
                    // collision and placement maths use the image's real size.
                    ballWidth = ballImage.getWidth(this);
                    ballHeight = ballImage.getHeight(this);
                } else {
                    ballImage = getImage(getDocumentBase(), ballImageName);
                    mediaTracker.addImage(ballImage, 3);
                    waitForImage(3);
                    ballWidth = ballImage.getWidth(this);
                    ballHeight = ballImage.getHeight(this);
                }
            }
            if (paddleImage == null) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + paddleImageName + "\"..." , 4, 29);
                    paddleImage = getImage(getDocumentBase(), paddleImageName);
                    mediaTracker.addImage(paddleImage, 4);
                    waitForImage(4);
                    paddleWidth = paddleImage.getWidth(this);
                    paddleHeight = paddleImage.getHeight(this);
                } else {
                    paddleImage = getImage(getDocumentBase(), paddleImageName);
                    mediaTracker.addImage(paddleImage, 4);
                    waitForImage(4);
                    paddleWidth = paddleImage.getWidth(this);
                    paddleHeight = paddleImage.getHeight(this);
                }
            }
            resize(width, height);
            repaint();
            // Places the paddle by the photo's half width and centres the ball on it, resting on
            // top of the paddle.
            paddleX = gameX + imageWidth/2;
            ballX = paddleX + (paddleWidth - ballWidth)/2;
            ballY = gameY + gameHeight - ballHeight - paddleHeight;
            loaded = true;
        }

        System.gc();
        Graphics g = getGraphics();
	int ipass = 0;

    	// Each pass runs one game step and then sleeps delay ms. The link and notice checks run
    	// after the sleep.
    	while (Thread.currentThread() == thread) {		
            // garbage collect every so often
            if (ipass++ > 100) { ipass = 0; System.gc(); }
            paint(g);
            try {Thread.sleep(delay);} catch(InterruptedException e) {}
        // linkShown stops the link from opening on every later frame. resetBricks clears it, so it
        // can fire again after another level.
        if (level == lastLevel +1 && !linkShown && !linkUrl.equalsIgnoreCase("none")) {
                linkShown = true;
                try {
                        URL url = new URL(getDocumentBase(), linkUrl);
                        getAppletContext().showDocument(url, linkTarget);
                } catch (Exception e) { e.printStackTrace(); }
        }
            // In the first 20 seconds of each minute that is a multiple of ten, countdown counts
            // down from 20. For example, at :30:05 it is 15. Outside that window it is 0.
            if (!registered) {
                    Date jThisDate = new Date();
                    if (jThisDate.getMinutes()%10 == 0 && jThisDate.getSeconds() <= 20) {
                            countdown = 20 - jThisDate.getSeconds();
                            // When fewer than 3 seconds remain and the notice has not been
                            // clicked, the page is requested again on each pass through the loop.
                            if (countdown < 3 && !unregisteredClicked) {
                                    try {
                                            URL url = new URL(getDocumentBase(), "http://www.appvendor.example/cgi-bin/unregistered.cgi?p=PicBreakout");
                                            getAppletContext().showDocument(url);
                                    } catch (Exception e) { e.printStackTrace(); }							
                            }	
                    } else {
                            countdown = 0;
                    }
            }			
	}
    }

    /** build brickImages from photoImage and pixels data
     */
    private void buildBrickImages() {
        int x, y, index, x2, y2;
        int brickPixels[] = null;
        int bwidth[] = new int[brickCount], bheight[] = new int[brickCount];

        // Brick size is recomputed for each photo, because photos in the list may differ in size.
        brickWidth = imageWidth / cols;
	brickHeight = imageHeight / rows;
        brickPixels = new int[brickWidth * brickHeight];
        for (index = 0; index < brickCount; index++) {
            // offset of this brick, which follows the current photo's brick size
            x2 = brickX[index] = (index % cols) * brickWidth;
            y2 = brickY[index] = (index / cols) * brickHeight;
            for (y = 0; y < brickHeight; y++) {
                for (x = 0; x < brickWidth; x++) {
                    // index into big picture offset by brick offset
                    int n = ((y + y2)) * imageWidth + (x + x2);
                    // index into current brick
                    int m = y * brickWidth + x;
                    // just copy pixel to brick
                    brickPixels[m] = pixels[n];
                }
            }
            // create image
            brickImages[index] = createImage(new MemoryImageSource(brickWidth, brickHeight, brickPixels, 0, brickWidth));
            bwidth[index] = -1;
            bheight[index] = -1;
            // wait for image build to complete
            while (bwidth[index] < 0 || bheight[index] < 0) {
                bwidth[index] = brickImages[index].getWidth(this);
                bheight[index] = brickImages[index].getHeight(this);
            }
        }
    }

    /**
     * Must run after loadPhoto, because it reads photoImage, imageWidth and imageHeight.
     */
    private void grabPixels() {
        // This sizes the pixels array for the current photo and fills it, with scan size
        // imageWidth. An interrupt leaves the array partly filled.
        pixels = new int[imageWidth * imageHeight];
        PixelGrabber pixelGrabber = new PixelGrabber(photoImage, 0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
        try {
            //start grabbing pixels...
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {}
    }

    /**
     * Polls every 20 ms until the photo reports both dimensions, and the status bar shows the
     * progress. It blocks the caller, so a level change from paint stalls the game until the photo
     * is in.
     */
    public final void loadPhoto(String p) {
        showStatus("Reading image " + p);
        photoImage = getImage(getDocumentBase(), p);
        imageWidth = -1;
	imageHeight = -1;
        while (imageWidth < 0 || imageHeight < 0) {
            imageWidth = photoImage.getWidth(this);
            imageHeight = photoImage.getHeight(this);
            try {Thread.sleep(20);} catch (Exception e) {}
        }
        showStatus("Photo " + p + " (" + imageWidth +"x" + imageHeight + ") ready");
    }

    /**
     * Photo file names from the photo1…photoN parameters. Levels past the end cycle back through
     * them.
     */
    String[] photos;

    /** split int numbers from one string into array
     */
    final int[] parseInts(String number) {
        //get number of values and create array
        StringTokenizer st = new StringTokenizer(number, " ");
        int values[] = new int[st.countTokens()];

        //get values and convert to ints
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(st.nextToken());
        }
        return values;
    }
    /** split a parameter value at "|" into an array of strings
     */
    final String[] splitTokens(String toks) {
        //get number of values and create array
        StringTokenizer st = new StringTokenizer(toks, "|");
        String tokens[] = new String[st.countTokens()];

        //get values
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = st.nextToken();
        }
        return tokens;
    }

    public final Dimension preferredSize() {
        return new Dimension(width, height);
    }

    /**
     * Resets the ball speed to its starting value and sizes the brick arrays to rows·cols. The
     * parameters shadow the fields of the same name. Only init calls it, so brickCount stays fixed
     * for the whole run while photos change.
     */
    public final void setupLevel(int imageWidth, int imageHeight) {
        // set up initial speed and direction of ball
        ballSpeed = speed;
	ballDx = ballSpeed;
	ballDy = -ballSpeed;

        // set brick size
	brickWidth = imageWidth / cols;
	brickHeight = imageHeight / rows;

        // set brick count
	brickCount = rows * cols;

        // allocate brick arrays
        brickAlive = null;
	brickAlive = new int[brickCount];
        brickX = null;
 	brickX = new int[brickCount];
        brickY = null;
	brickY = new int[brickCount];

        resetBricks();

        // grabPixels sizes pixels, and buildBrickImages sets the brick offsets, for each photo.
        brickImages = new Image[brickCount];
    }

    /**
     * Marks every brick as standing and clears linkShown, so the level-end link can open again.
     */
    public final void resetBricks() {
    	linkShown = false;
	bricksLeft = brickCount;
	//reset all bricks to alive
	for (int i = 0; i < brickCount; i++) {
            brickAlive[i] = 1;
        }
    }

    /**
     * Puts the ball back on top of the paddle, heading upward at the current ballSpeed, and clears
     * pause and game over. ballX is re-centred on the paddle by paint while the ball is stuck.
     */
    public final void resetBall() {
        ballY = gameY + gameHeight - ballHeight - paddleHeight;
        ballDy = -ballSpeed;
        ballStuck = true; gameOver = false;paused = false;
    }

    /** prevent flicker
     */
    public final void update(Graphics g) {
        paint(g);
    }

    Graphics offscreenGraphics;

    /** applet paint method
     */
    public final void paint(Graphics g) {
		// create offscreen image for double-buffering
        if (offscreenGraphics == null) {
            offscreenImage = createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
        }
		
        // The game state (collisions, ball motion, lives, level changes) advances only inside
        // paint, so each call from the game thread moves the game one step. Nothing moves before
        // loading ends.
        if (!loaded) return;
        // A repaint from AWT shows the last frame again and leaves the game to its thread.
        if (Thread.currentThread() != thread) {
            g.drawImage(offscreenImage, 0, 0, this);
            return;
        }

	// While the notice countdown runs, a centred four-line notice replaces the game and the game
	// does not advance.
	if (countdown >0) {
		offscreenGraphics.setColor(Color.black);
		offscreenGraphics.fillRect(0,0,width,height);
		offscreenGraphics.setColor(Color.white);
		final Font counterfont = new Font("Helvetica", Font.BOLD, 14);
		final Font labelfont = new Font("Helvetica", Font.BOLD, 11);
		
            String counter[] = {
            	"\"PicBreakout\"",
            	"by",
            	"www.appvendor.example",
            	"Click to register: " + countdown};
            int yy = height/2 - 30;
            for (int ii = 0; ii < 4; ii++) {
            	if (ii == 0) { // first line
                	offscreenGraphics.setFont(counterfont);
                } else {
                	offscreenGraphics.setFont(labelfont);
                }
		int xx = (width - offscreenGraphics.getFontMetrics().stringWidth(counter[ii]))/2;
		offscreenGraphics.drawString(counter[ii], xx, yy);
		if (ii == 0) {
			yy+=16;
		} else {
			if (ii == 2) {
				offscreenGraphics.setColor(Color.yellow);
				yy+=20;
			} else 
				yy+=13;
		}
            }
            g.drawImage(offscreenImage, 0, 0, this);
            return;
        }
        // While paused the game does not advance and nothing new is drawn, so the screen keeps the
        // last frame.
        if (paused) return;
		
        // clear offscreen image
        if (backgroundImage == null) {
            offscreenGraphics.setColor(backgroundColor);
            offscreenGraphics.fillRect(0,0,width,height);
        } else {
            // Tiles the background image from the top-left corner until it covers the applet.
            for (int yy = 0; yy < height-1; yy+=backgroundImage.getHeight(this)) {
                for (int xx = 0; xx < width-1; xx+=backgroundImage.getWidth(this)) {
                    offscreenGraphics.drawImage(backgroundImage, xx, yy, this);
                }
            }
        }
        
        if (titleImage != null) {
            offscreenGraphics.drawImage(titleImage, titleX, titleY, this);
        }
        offscreenGraphics.drawImage(gameBackgroundImage, gameX, gameY, this);

	// draw bricks
        boolean bounceX, bounceY;
        bounceX = bounceY = false;
	for (int i = 0; i < brickCount; i++) {
            //paint the brick if alive
            if (brickAlive[i] != 0) {
        	//check if ball hit the brick since last
                // screen display and reflect it off the nearest side if so
		if (ballX >= gameX + brickX[i] &&
                    ballX <= (gameX + brickX[i] + brickWidth) &&
                    ballY >= gameY + brickY[i] &&
                    ballY <= gameY + brickY[i] + brickHeight) {
                    //figure out which side is nearest to the hit point 
                    //and reflect the ball off that wall
                    int dx = ballX - gameX - brickX[i];
                    if (dx > gameX + brickX[i] + brickWidth - ballX) {
                        dx = gameX + brickX[i] + brickWidth - ballX;
                    }
                    int dy = ballY - gameY - brickY[i];
                    if (dy > gameY + brickY[i] + brickHeight - ballY) {
                        dy = gameY + brickY[i] + brickHeight - ballY;
                    }
                    //reflect off x or y, depending on distance from brick
                    if (dx < dy) {
                        // Flags rather than immediate reversals, so hitting two bricks on the same
                        // axis in one step reverses only once.
                        bounceX = true;
                    } else {
                        bounceY = true;
                    }
                    brickAlive[i] = 0;
                    bricksLeft--;
                    score++;
                    if (score > highScore)
                    	highScore = score;
                    // Clearing the last brick starts the next level: bricks reset, the speed rises
                    // by one, the ball goes back on the paddle, a life is added, and the next
                    // photo is loaded and cut.
                    if (bricksLeft == 0) {
			resetBricks();
                        ballSpeed++;
                        resetBall();
                        lives++;
                        level++;
                        // Both branches pick photos[(level-1) mod photoCount]. With photoCount = 4
                        // and level = 6, the index is 5 - 1·4 = 1.
                        if (level <= photoCount)
                            loadPhoto(photos[level-1]);
                        else
                            loadPhoto(photos[level-1-(level-1)/photoCount*photoCount]);
                        grabPixels();
                        buildBrickImages();
                    }
                } else {
                    offscreenGraphics.drawImage(brickImages[i], gameX + brickX[i], gameY + brickY[i], this);
                    offscreenGraphics.setColor(gameBackground);
                    offscreenGraphics.draw3DRect(gameX + brickX[i], gameY + brickY[i], brickWidth-1, brickHeight-1, true);
                }
            }
        }
	
	// The ball moves only when released and the game is not over. Otherwise it stays centred on
	// the paddle.
	if (!ballStuck && !gameOver) {
            // Reverses x when a brick asked for it or when the next step would cross the left edge
            // or the right edge at gameX+gameWidth-1.
            if (bounceX || (ballX + ballWidth + ballDx > gameX + gameWidth - 1) 
                || (ballX + ballDx < gameX)) {
                ballDx = -ballDx;
		if (!gameOver && bounceSound != null) { bounceSound.stop(); bounceSound.play(); }
            }
            ballX += ballDx;

            //check y bounds, same as x
            if (!bounceY && (ballY + ballDy >= gameY)) {
                if (ballY + ballHeight + paddleHeight + ballDy > gameY + gameHeight - 1) {
                    // Bounces off the paddle only when the ball has not yet sunk below the
                    // paddle's top and its left edge lies between paddleX and paddleX+paddleWidth.
                    // Otherwise it keeps falling until it leaves the field.
                    if (ballY <=  gameY + gameHeight - paddleHeight - ballHeight && ballX >= paddleX && ballX <= paddleX + paddleWidth) {
                        ballDy = -ballDy;
                        if (!gameOver && bounceSound != null) {bounceSound.stop();bounceSound.play();}
                    } else {
			if (ballY + ballHeight + ballDy > gameY + gameHeight - 1) {
                            if (!gameOver) {
				if (loseBallSound != null) {loseBallSound.stop();loseBallSound.play();}
				// With more than one life, one is taken and the ball returns to the paddle. Losing
				// the last life sets gameOver, stops the ball and moves it below the field.
				if (lives > 1) {
                                    
                                    lives--;
                                    resetBall();	
				} else {
                                    if (!gameOver) {
                                        lives = 0;
                                    }
                                    gameOver = true;
                                    ballDy = 0;	// stop the ball
                                    ballY = gameY + gameHeight + ballHeight;
			}
                    	    }
                    	}
                    }
                }
            } else {
                    ballDy = -ballDy;
                    if (!gameOver && bounceSound != null) {
					bounceSound.stop();
					bounceSound.play();
			}
            }
            ballY += ballDy;
	} else {
            ballX = paddleX + (paddleWidth - ballWidth)/2;
	}
	// draw ball and paddle
        if (!gameOver) {
            offscreenGraphics.drawImage(ballImage, ballX, ballY, this);
            offscreenGraphics.drawImage(paddleImage, paddleX, gameY + gameHeight - paddleHeight, this);
        }	
		
	// paint the buttons to the offscreen page
        offscreenGraphics.setColor(buttonForeground);
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        // The hovered button gets a red border. Labels are centred horizontally, with the baseline
        // 5 pixels below the button's middle.
        for (int i = 0; i < buttonRects.length; i++) {
            // draw background
            offscreenGraphics.setColor(buttonBackground);
            offscreenGraphics.fillRoundRect(buttonRects[i].x, buttonRects[i].y, buttonRects[i].width, buttonRects[i].height, 10, 10);
            // draw border and text
            if (i == hoveredButton)
		offscreenGraphics.setColor(Color.red);
            else
		offscreenGraphics.setColor(buttonForeground);
            offscreenGraphics.drawRoundRect(buttonRects[i].x, buttonRects[i].y, buttonRects[i].width, buttonRects[i].height, 10, 10);
            offscreenGraphics.drawString(buttonLabels[i], buttonRects[i].x + (buttonRects[i].width - offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[i]))/2, buttonRects[i].y + buttonRects[i].height/2 + 5);
	}

        //draw game status
	offscreenGraphics.setColor(foregroundColor);
	offscreenGraphics.setFont(font);
	// Each status label is followed directly by its value, so any spacing must be part of the
	// label parameters.
	String status = levelText + level + "  " + ballsText+ lives + "  " + highScoreText + highScore + "  " + scoreText + score;
	offscreenGraphics.drawString(status, scoreX, scoreY);
		
        //draw game over when all lives are lost
        if (gameOver) {
            offscreenGraphics.setFont(largeFont);
            int strlen = offscreenGraphics.getFontMetrics().stringWidth(finishText);
            int textX = gameX + (gameWidth - strlen)/2;
            int textY = gameY + gameHeight/2 - 10;
            offscreenGraphics.setColor(Color.blue);
            // Four copies offset by one pixel diagonally make a blue outline behind the white
            // text.
            offscreenGraphics.drawString(finishText, textX-1, textY-1);
            offscreenGraphics.drawString(finishText, textX-1, textY+1);
            offscreenGraphics.drawString(finishText, textX+1, textY-1);
            offscreenGraphics.drawString(finishText, textX+1, textY+1);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(finishText, textX, textY);
        }
        // The corner notice is drawn with the same outline trick, in black under white.
        if (!registered && mouseInside) {
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String regtext = "PicBreakout (C) appvendor.example 2006";
            int xpos = width - offscreenGraphics.getFontMetrics().stringWidth(regtext) - 4;
    	    offscreenGraphics.setColor(Color.black);
    	    offscreenGraphics.drawString(regtext, xpos, 14);
    	    offscreenGraphics.drawString(regtext, xpos, 16);
    	    offscreenGraphics.drawString(regtext, xpos-1, 15);
    	    offscreenGraphics.drawString(regtext, xpos+1, 15);
    	    offscreenGraphics.setColor(Color.white);
    	    offscreenGraphics.drawString(regtext, xpos, 15);
    	}
	// now transfer the offscreen image to the screen
        g.drawImage(offscreenImage, 0, 0, this);		
    }

    /**
     * Created in run and used by waitForImage. IDs 1 to 4 stand for background, title, ball and
     * paddle.
     */
    MediaTracker mediaTracker;

    // decode a base-36 string: each character is shifted back by the
    // digit value of the matching key character

    private String transformCode(String targetString, String key) {
        String result = "";
        char c;
        int index = 0, keyValue = 0;

        int keyLen = key.length();
        String upperCaseTarget = targetString.toUpperCase();
        String upperCaseKey = key.toUpperCase();
        for (int i = 0; i < upperCaseTarget.length(); i++) {
            c = upperCaseKey.charAt(index);
            if ((c >= '0') && (c <= '9')) 
                keyValue = (int) (c - '0');
            else if ((c >= 'A') && (c <= 'Z'))
                keyValue = (int) (c - 'A' + 10);
            c = upperCaseTarget.charAt(i);
            int j = 0;
            char actualChar;
            while (true) {
                int actualValue = (j + keyValue) % 36;
                if (actualValue < 10)
                    actualChar = (char) ('0' + actualValue);
                else
                    actualChar = (char) ('A' + actualValue - 10);
                if (actualChar == c)
                    break;
                j++;
            }
            if (j < 10)
                result = result + "" + j;
            else
                result = result + (char)('A' + j - 10);
            index = (index + 1) % keyLen;
        } // for
        return(result);
    }

    // sum the base-36 digit values of the last "seed" alphanumeric characters

    private int computeChecksum(String targetString, int seed) {
        int num = 0;
		
        char c1;
        int n, a = 0;
	
	c1 = ' ';
	
	for (n = targetString.length() - 1; n >= 0; n--) {
		if ((targetString.charAt(n) >= 'A') && (targetString.charAt(n) <= 'Z')) {
			c1 = (char)(targetString.charAt(n) - 'A' + 10);
			num += c1;
			a++;
		}
		else if ((targetString.charAt(n) >= '0') && (targetString.charAt(n) <= '9')) {
			c1 = (char)(targetString.charAt(n) - '0');
			num += c1;
			a++;
		}
		if (a >= seed) break;
	}
	return(num);
    }
							
    // check for registration and set the registered flag if so

    private void checkRegistration() { 
        String target = "";
        String code = "";
        String proginfo = getParameter("regcode").trim();
        // The host is uppercased so that computeChecksum, which counts only uppercase letters and
        // digits, sees every letter.
        String dstring = getDocumentBase().getHost().toUpperCase();
        if ((target.length() > 5) && target.compareTo(proginfo) == 0)
            registered = true;
        else if (computeChecksum(dstring, 12) == 230)
            registered = true;
        else if (proginfo.length() == 20) {
            int tlen = 0, cseed = 0, ctrim = 0, cregs = 0, thex = 0, codeCS = 0;

            proginfo = code = transformCode(proginfo, "PicBreakout");
            tlen = new Integer(code.substring(0, 2)).intValue();
            cseed = new Integer(code.substring(2, 5)).intValue();
            ctrim = new Integer(code.substring(5, 7)).intValue();
            cregs = new Integer(code.substring(7, 10)).intValue();
            thex = new Integer(code.substring(10, 16)).intValue();
            codeCS = new Integer(code.substring(16, 20)).intValue();
            int tcs = 0;
            if (dstring.length() > 0) 
                tcs = computeChecksum(dstring, tlen);
            else
                codeCS = 4444;
            if (cregs == 134 && codeCS == (cregs * tcs + 4444) % 10000) 
                registered = true;
        } // if
        System.out.println("proginfo: " + dstring + " " + proginfo);
    }		

    /**
     * During the notice countdown a click opens the page in a new window and sets
     * unregisteredClicked, which stops run from opening it again. Otherwise a click acts on the
     * hovered button, and anywhere else releases the ball.
     */
    public final boolean mouseDown(Event e, int x, int y) {
        if (countdown > 0) {
		try {
			URL url = new URL(getDocumentBase(), "http://www.appvendor.example/cgi-bin/unregistered.cgi?p=PicBreakout");
			getAppletContext().showDocument(url, "_blank");
		} catch (Exception ee) { ee.printStackTrace(); }
			
        	unregisteredClicked = true;
		return true;
        }	
        // A new game restarts at level 1 with the first photo, 3 lives, score 0 and the starting
        // speed, and puts the ball back on the paddle. The high score is kept.
        if (hoveredButton == 0) {
            ballSpeed = speed;
            ballDx = ballSpeed;
            lives = 3;score = 0;level = 1;
            loadPhoto(photos[0]);                        
            grabPixels();
            buildBrickImages();
            resetBricks();
            resetBall();
        } else if (hoveredButton == 1) {
            paused = !paused;
	} else
            ballStuck = false;
	return true;
    }
									
    /**
     * Clears mouseInside, so paint stops drawing the corner notice.
     */
    final public boolean mouseExit(Event e, int x, int y) {
        mouseInside = false;
        if (!registered)
            showStatus("PicBreakout (C) appvendor.example 2006");
        else
            showStatus("");
        return true;
    }

    /** mouseMove method is called when the player moves the mouse
     */
    final public boolean mouseMove(Event e, int x, int y) {
        if (x > gameX + gameWidth - paddleWidth) 
            paddleX = gameX + gameWidth - paddleWidth;
	else if (x < gameX)
            paddleX = gameX;
	else
            paddleX = x;
	if (ballStuck) {
            ballX = paddleX;
            ballY = gameY + gameHeight - ballHeight - paddleHeight;
	}
        mouseInside = true;
        if (!registered)
            showStatus("PicBreakout (C) appvendor.example 2006");
        else
            showStatus("");
   	// Any button containing the point becomes the hovered one. When none does, it stays -1, so a
   	// click releases the ball.
   	hoveredButton = -1;
        // check if mouse has rolled over a button and if so paint it
        for (int i = 0; i < buttonRects.length; i++) {
            if (buttonRects[i].inside(x,y)) {
                hoveredButton = i;
                break;
            }
        }
	return true;
    }
    /** waits for image to load
    */
    private void waitForImage(int imageID) {
        while (!mediaTracker.checkID(imageID, true)) {
            try {Thread.sleep(20);} catch (Exception e) {}
        }
    }
	
/**
 * Set by the first click on the notice screen. It stops run from opening the page again.
 */
boolean unregisteredClicked = false;
}
