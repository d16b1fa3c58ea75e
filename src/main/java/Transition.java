/*
 * Static screen effects, advanced once per tick by update and drawn by render: a timed pattern
 * flag, a fade overlay that steps between 0 and 10, a flash countdown and a colour step sequence.
 * Separate helpers drive shutter bars at the top and bottom edges, a frame surrounded by panels,
 * and a shrinking red border pulse over the 400 by 188 area.
 */
import javax.microedition.lcdui.Graphics;

final class Transition
{

    Transition()
    {
    }

    static void startPattern(int patternId)
    {
        // update clears active once phase reaches patterns[patternId].length, so patternId must be
        // 0 to 3 or update throws.
        phase = 0;
        active = true;
        mode = 1;
        patternIndex = patternId;
    }

    static void init()
    {
    	GameCanvas.prepareTables();
    	table = new int[2400];
        for (int i = 0; i < table.length; i++)
        {
			// Every entry starts as black with alpha 0xcc.
			table[i] = 0xcc000000;
		}
        buckets = new int[6][];
        buckets[0] = new int[1];
        buckets[1] = new int[1];
        buckets[2] = new int[2];
        buckets[3] = new int[10];
        buckets[4] = new int[1];
        buckets[5] = new int[1];
    }

    static void reset()
    {
    	GameCanvas.clearState();
    	fadeState = fadeLevel = 0;
    	shutterHeight = 0;
    	// A direction of -1 makes drawShutter draw nothing.
    	direction = -1;
    	pulseTimer = 0;
    	GameScreen.hasActiveUnit = false;
    }

    static void update()
    {
    	if(active)
    	{
	    	switch (mode)
			{
			case 1:
	            if(phase >= patterns[patternIndex].length)
	                active = false;
				break;
			}
    	}
		if(fadeState != 0)
		{
			// State 1 raises fadeLevel by one per tick and state 2 lowers it by one; either stops
			// at its limit and returns to state 0, so a full ramp takes 10 ticks.
			if(fadeState == 1)
            {
				++fadeLevel;
                if(fadeLevel >= 10)
                {
                    fadeLevel = 10;
                    fadeState = 0;
                }
            } else
			if(fadeState == 2)
            {
				--fadeLevel;
                if(fadeLevel <= 0)
                {
                    fadeLevel = 0;
                    fadeState = 0;
                }
            }
        }
		// After startFlash sets 4, four updates bring the timer to 0. The fifth calls startEffect
		// and leaves -1, which isFlashFinished reports as done.
		if(flashTimer >= 0)
		{
			if(flashTimer == 0)
				GameCanvas.startEffect(0, false);
			--flashTimer;
		}
		if(stepCounter <= 0)
        {
			GameCanvas.startEffect(4, true);
        } else
        {
			// A counter of 16 reads index 0 and a counter of 1 reads index 15, so the colours play
			// from first to last; a counter above 16 would give a negative index.
			stepColor = stepColors[stepColors.length - stepCounter];
			stepCounter--;
        }
		GameCanvas.applyMode(GameCanvas.stateMode);
    }

    static void render(Graphics g)
    {
        if(fadeLevel > 0)
        {
        	GameCanvas.clipArea(g, 0, 0, 400, 188);
            // The maximum alpha is 76: level 10 gives 760 / 10 = 76, and level 5 gives 38. The
            // shift puts this value in the top byte, and the low bits hold the RGB.
            int argb = (fadeLevel * 76) / 10;
            argb <<= 24;
            argb |= 0xe73;
            GameCanvas.setOverlayColor(argb);
            GameCanvas.fillOverlay(g, 0, 0, 400, 188);
        }
        if(flashTimer >= 0)
        {
        	GameCanvas.drawFlash(g);
        }
        if(stepCounter > 0)
        {
        	GameCanvas.drawStep(g, stepColor);
        }
    }

    static void startFlash(int low, int high, int period, int ticks)
    {
    	GameCanvas.setFlash(0, true);
    	GameCanvas.setFlashRegion(0, 0, 400, 188);
		GameCanvas.setPulse(0, 100, 1);
    	// Four ticks of countdown, traced at update.
    	flashTimer = 4;
    }

    static boolean isFlashFinished()
    {
    	if(flashTimer < 0)
    		return true;
        return false;
    }

	// draws a two pixel wide line by offsetting along the shorter axis
	static void drawThickLine(Graphics g, int style, int x1, int y1, int x2, int y2, int color, int penSize, int image)
	{
		int distX = Math.abs(x2 - x1);
		int distY = Math.abs(y2 - y1);
		// i takes only -1 and 0, giving two passes. A mostly horizontal line is doubled in y,
		// otherwise in x.
		for(int i = -1; i < 1; i++)
		{
			if(distX > distY)
				drawLine(g, x1, y1 + i, x2, y2 + i, color);
			else
				drawLine(g, x1 + i, y1, x2 + i, y2, color);
		}
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color)
	{
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	static void setDirection(int newDirection)
	{
		direction = newDirection;
	}

	static void updateOffset()
	{
		// The shutter moves only while GameScreen.fadeMode is -1.
		if (GameScreen.fadeMode != -1)
		{
			return;
		}
		switch (direction)
		{
			case 0:
				shutterHeight += 6;
				break;
			
			case 1:
				shutterHeight -= 6;
				break;
		}
		// At 6 per call, five calls take the bars from 0 to the 30 limit.
		if (shutterHeight > 30)
		{
			shutterHeight = 30;
		} else if (shutterHeight < 0)
		{
			shutterHeight = 0;
		}
	}

	static void drawShutter(Graphics g)
	{
		if (direction == -1)
		{
			return;
		}
		GameCanvas.clipArea(g, 0, 0, 400, 188);
		g.setColor(0);
		GameCanvas.drawBar(g, 0, 0, 400, shutterHeight);
		// Bars of height shutterHeight cover the top and bottom edges.
		GameCanvas.drawBar(g, 0, 188 - shutterHeight, 400, shutterHeight);
	}

	// draws the frame and fills the screen area around its bounds with panels
	static void drawClippedFrame(Graphics g, int x, int y, int panelStyle)
	{
		if (GameScreen.altSprites[0] == null)
		{
			return;
		}
		// measure writes the sprite bounds into clipRect as left, top, right, bottom.
		GameScreen.altSprites[0].measure(GameScreen.clipRect, 0, x, y, 0);
		int x0 = GameScreen.clipRect[0];
		int y0 = GameScreen.clipRect[1];
		int x1 = GameScreen.clipRect[2];
		int y1 = GameScreen.clipRect[3];
		int left = x0;
		int right = x1;
		int top = y0;
		int bottom = y1;
		left = java.lang.Math.max(0, left);
		right = java.lang.Math.min(right, 400);
        top = java.lang.Math.max(0, top);
        bottom = java.lang.Math.min(bottom, 188);
		// The top and bottom strips span the full width, and the side strips cover only top to
		// bottom. For bounds 50..350 by -10..150, no top panel is drawn, the bottom panel starts
		// at 150 with height 38, and the side strips span rows 0..150.
		if (top > 0)
		{
            GameScreen.drawPanel(g, 0, 0, 400, top, -1, panelStyle);
		}
		if (bottom < 188)
		{
            GameScreen.drawPanel(g, 0, bottom, 400, 188 - bottom, -1, panelStyle);
		}
		if (left > 0)
		{
            GameScreen.drawPanel(g, 0, top, left, bottom - top, -1, panelStyle);
		}
		if (right < 400)
		{
            GameScreen.drawPanel(g, right, top, 400 - right, bottom - top, -1, panelStyle);
		}
		GameScreen.altSprites[0].paint(g, 0, x, y, 0);
	}

	static void startPulse()
	{
		pulseTimer = 20;
	}

	static void tickPulse()
	{
		if (pulseTimer > 0)
		{
			pulseTimer--;
		}
	}

	static void drawPulse(Graphics g)
	{
		if (pulseTimer <= 0)
		{
			return;
		}
		for (int j = 0; j < pulseTimer; j++)
		{
			// Each ring lowers red by 0x11 for every two steps inward: j 0 gives 0xFF0000, and j
			// 19 gives 0x660000. Ring j is inset j pixels from each edge.
			g.setColor(16711680 - j / 2 * 1048576 - (j / 2 << 16));
			GameCanvas.drawOutline(g, 0 + j, 0 + j, 400 - (j << 1), 188 - (j << 1));
		}
	}

    private static boolean active = false;
    private static int phase = 0;
    private static int mode = 0;
	private static int patternIndex = 0;
    static final int patterns[][] = {
    	{0,1,1,0,0,1},
    	{0,1,0,1,0,1,1,1},
    	{0,1,1,0,1},
    	{0,1}
    };
	private static int[][] buckets;
    private static int[] table;
	private static int stepColor;
	private static int stepCounter = -1;

	/**
	 * Sixteen colours, read by update as stepCounter counts down.
	 */
	private static int[] stepColors = {
		  286331153,  286331153,  286331153,
          286331153,  572662306, 1145324612,
        -2004318072, -1431655766, -572662307,
         -572662307, -572662307, -1431655766,
        -2004318072, 1717986918, 1145324612,
         572662306
    };
	private static int pulseTimer;
    private static int shutterHeight;
    private static int direction = -1;
    /**
     * -1 means no flash is running.
     */
    private static int flashTimer = -1;
	/**
	 * 0 is idle, 1 fades in and 2 fades out.
	 */
	static int fadeState = 0;
    static int fadeLevel = 0;
}
