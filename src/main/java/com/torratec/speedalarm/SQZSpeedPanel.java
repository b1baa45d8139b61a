/*
 * Draws a speed display as a custom view, either as a digital readout or as an analog dial, and
 * adds a battery gauge in the top-right corner on every frame. Every value drawn is read from the
 * application object cast to SQZAppGlobalVars, so whatever updates that object decides what the
 * next frame shows. onMeasure sizes the view from the screen size and orientation. onDraw stores
 * the canvas and view size in fields and then calls the digital or analog draw methods; these
 * depend on those fields and share one Paint, so each sets its own color, style and text size
 * before drawing. A background thread started by doStartRefresh posts a message every 500 ms to a
 * Handler, which invalidates the view so it redraws until stopped.
 */
package com.torratec.speedalarm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.torratec.sqzshared.SQZAppGlobalVars;
import com.torratec.sqzshared.SQZConfig;

/**
 * Implements Runnable so the view itself is the body of the refresh thread; run() and
 * DisplayHandler together form the redraw timer.
 */
public class SQZSpeedPanel extends View implements Runnable {
	public Context mParent;
	public Activity mParentActivity;
	
	/**
	 * Application-wide state read on every frame: GPS status, speed, limit, altitude, date-time
	 * string, temperature, battery level and power flag. initVars sets it by casting the
	 * application context.
	 */
	protected SQZAppGlobalVars mSQZAppGlobalVars;
	protected SQZConfig mSQZConfig;

	/**
	 * Holds one of the SPEEDOMETER_TYPE_ constants; onDraw draws the analog dial for any value
	 * other than SPEEDOMETER_TYPE_DIGITAL.
	 */
	protected int miSpeedometerType;
	public static final int SPEEDOMETER_TYPE_DIGITAL = 0;
	public static final int SPEEDOMETER_TYPE_ANALOG = 1;
	/**
	 * When set, onDraw mirrors the canvas horizontally before anything is drawn.
	 */
	protected boolean mbFlagHUD = false;
	/**
	 * Toggled on each frame drawn over the speed limit, so the red overspeed fill appears only on
	 * every other frame; digital and analog drawing share it.
	 */
	protected boolean mbFlagLastDrawedOverSpeed = false;
	
	/**
	 * Screen size from updateScreenDim, ordered so width is the longer side in landscape and the
	 * shorter side in portrait.
	 */
	protected int miScreenWidth;
	protected int miScreenHeight;
	protected boolean mbLandscape; 
	
	/**
	 * View size copied from getWidth and getHeight at the start of onDraw; every draw method lays
	 * out against these values.
	 */
	protected int miWidth;
	protected int miHeight;

	/**
	 * Share of the screen width the view takes in landscape when the width spec is not EXACTLY.
	 */
	public final static double ANALOG_PERCENTAGE = 0.6;
	
	protected boolean mbPurchased;
	
	/**
	 * Unit strings drawn beside speed, altitude and temperature; getUnitStrings refreshes them
	 * from the options on every frame.
	 */
	public String mstrSpeedUnit;
	public String mstrAltitudeUnit;
	public String mstrTemperatureUnit;

	// paint related
	protected Canvas mCanvas;
	/**
	 * A single Paint reused by all draw methods. Settings from the previous call remain, so each
	 * call sets the color, style, stroke and text size it needs.
	 */
	protected Paint mPaint;
	protected Rect mRect;
	/**
	 * Metrics for the text size set most recently, fetched again before each text placement.
	 */
	protected Paint.FontMetricsInt mFontMetricsInt;
	
	/**
	 * Speed at the end of the dial scale; tick labels and the needle angle are fractions of it.
	 */
	protected int miMaxAnalogSpeed;

	public final static double PI = Math.PI;
	/**
	 * Dial angles in degrees as Canvas uses them: 0 points right, and angles grow clockwise
	 * because y grows downward. calculateAnalogTypeParameters sets start 162, end 378 and sweep
	 * 216, which leaves a 144 degree gap at the bottom.
	 */
	public double mdAnalogAngleStart;
	public double mdAnalogAngleEnd;
	public double mdAnalogAngleCount;
	
	/**
	 * Dial center and radius in pixels, computed again on every frame by
	 * calculateAnalogTypeParameters.
	 */
	int miMeterX;
	int miMeterY;
	int miMeterR;
	
	/**
	 * Alpha for the current frame, set by drawDigital or drawAnalog. drawBattery uses whatever
	 * value the earlier call left, and it is 0 until one of them sets it.
	 */
	int miAlpha;
	
	// panel dimension parameters
	protected int miPanelWidth;
	protected int miPanelHeight;
	
	public void setAnalogMaxSpeed(int iSpeed)
	{
		miMaxAnalogSpeed = iSpeed;		
	}
	
	public void setHUDMode(boolean bFlag)
	{
		mbFlagHUD = bFlag;		
	}	

	public void setSpeedometerType(int iType)
	{
		miSpeedometerType = iType;
	}

	public void setPurchased(boolean bPurchased)
	{
		mbPurchased = bPurchased;		
	}	

    /**
     * Reads the default display size and swaps the two values if needed to match the configuration
     * orientation; it also sets mbLandscape from the configuration. For example, a 1080 by 1920
     * report in landscape becomes width 1920 and height 1080. Nothing changes when the window
     * service is unavailable.
     */
    protected void updateScreenDim()
    {   
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null)
        {
                miScreenWidth = wm.getDefaultDisplay().getWidth();
                miScreenHeight = wm.getDefaultDisplay().getHeight();
                if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                	if (miScreenWidth < miScreenHeight)
                	{
                		int iTemp = miScreenWidth;
                		miScreenWidth = miScreenHeight;
                		miScreenHeight = iTemp;
                	}
                	mbLandscape = true;
                }
                else
                {
                	if (miScreenWidth > miScreenHeight)
                	{
                		int iTemp = miScreenWidth;
                		miScreenWidth = miScreenHeight;
                		miScreenHeight = iTemp;
                	}
                	mbLandscape = false;
                }
        }   
    }
    /**
     * Without an EXACTLY spec, the width is 60 percent of the screen width in landscape or the
     * full width in portrait, capped by any AT_MOST size. For example, a 1920-wide landscape
     * screen under AT_MOST 1000 gives min(1152, 1000) = 1000. The result is also kept in
     * miPanelWidth.
     */
    protected int measureWidth(int measureSpec) {
        int result = 0;  
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

    	
        if (specMode == MeasureSpec.EXACTLY) //a fixed value is set   
            result = specSize;  
        else
        {
        	if (mbLandscape == true)
            result = (int)(miScreenWidth * ANALOG_PERCENTAGE);
        	else
        	result = miScreenWidth;	
            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);  
        }  
            miPanelWidth = result;
        return result;  
    }  
    /**
     * Height follows the same scheme. Without EXACTLY, landscape takes 70 percent of the screen
     * height when mbPurchased is set and 60 percent otherwise, portrait takes 40 percent, and
     * AT_MOST caps the result. A portrait screen 1920 tall gives 768.
     */
    protected int measureHeight(int measureSpec){  
        int result = 0;  
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) //a fixed value is set   
            result = specSize;  
        else
        {
        	if (mbLandscape == true)
        	{
        		if (mbPurchased)
        			result = (int)(miScreenHeight * 0.7);
        		else
        			result = (int)(miScreenHeight * 0.6);
        	}
        	else if (mbPurchased)
        		result = (int)(miScreenHeight * 0.4);
        	else
        		result = (int)(miScreenHeight * 0.4);
            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);  
        }  
            miPanelHeight = result;
        return result;  
    }  
	
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  
    {  
     // Refreshing the screen size first makes the measurements follow the current orientation. It
     // also resets mbLandscape from the configuration, replacing any value passed to setLandscape.
     updateScreenDim();
     setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }  
	public void setLandscape(boolean bLandscape)
    {    
    	mbLandscape = bLandscape;
    	// Starts a new measure pass so the landscape sizes take effect.
    	requestLayout();
    }
	
	/**
	 * Both constructors call this. The context's application object must be a SQZAppGlobalVars, or
	 * the cast fails.
	 */
	public void initVars(Context context) {
		this.mParent = context;
		mSQZAppGlobalVars = (SQZAppGlobalVars) (mParent.getApplicationContext());
		mSQZConfig = mSQZAppGlobalVars.mSQZConfig;
		
		// panel properties
		miSpeedometerType = SPEEDOMETER_TYPE_DIGITAL;
		mbFlagHUD = false;
		mbFlagLastDrawedOverSpeed = false;
		miScreenWidth = 0;
		miScreenHeight = 0;
		mbLandscape = false;
		mstrSpeedUnit = "";
		mstrAltitudeUnit = "";
		mstrTemperatureUnit = "";
		
		// Same default that initPanelByConfig uses for a missing or unparsable maximum.
		miMaxAnalogSpeed = 220;

		// paint properties
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRect = new Rect();

		// Handler() binds to the looper of the thread running the constructor, and invalidate
		// later runs on that thread. The view therefore has to be built on a thread with a looper,
		// normally the UI thread.
		mDisplayHandler = new DisplayHandler();
	}


	/**
	 * Refresh thread flags: stop ends the loop in run, pause suppresses redraw messages without
	 * ending the thread, and running prevents a second thread from starting.
	 */
	boolean mbFlagStop;
	boolean mbFlagPause;
	boolean mbFlagRunning;
	
	// starts the refresh thread unless it is already running; a thread that is still running
	// after a stop keeps going, as the flags are cleared first
	public void doStartRefresh() {
		mbFlagStop = false;
		mbFlagPause = false;
		if (mbFlagRunning == true)
			return;
		// set here, so a second call before the thread runs starts no second thread
		mbFlagRunning = true;
		// start the thread
		Thread th = new Thread(this);
		th.start();

	}
	
	/**
	 * While paused, the thread keeps sleeping and looping but posts no redraws; doResumeRefresh
	 * clears the flag.
	 */
	public void doPauseRefresh()
	{	
		mbFlagPause = true;
	}
	
	public void doResumeRefresh()
	{	
		mbFlagPause = false;
	}

	/**
	 * Only sets the flag. run checks it at the top of its next loop, so one more message can still
	 * be posted after this call.
	 */
	public void doStopRefresh() {
		mbFlagStop = true;
	}

	public SQZSpeedPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVars(context);
	}

	public SQZSpeedPanel(Context context) {
		super(context);
		initVars(context);
	}
	
	/**
	 * Steps down one size at a time from iDefaultSize and returns the first size at which strText
	 * measures at most iWidth. It works on a copy, so the caller's paint keeps its text size. For
	 * example, with a default of 40 where the text first fits at 33, it returns 33. It returns 0
	 * when no positive size fits, and iDefaultSize itself when that is 0 or less.
	 */
	public int getFontSize(String strText, Paint paint, int iDefaultSize, int iWidth)
	{
		Paint paintWork = new Paint(paint);
		int iStringWidth;
		int iSize;
		
		for(iSize = iDefaultSize; iSize > 0; iSize--)
		{
			paintWork.setTextSize(iSize);
			iStringWidth = (int) paintWork.measureText(strText);
			
			if (iStringWidth <= iWidth)
			{
				break;
			}
		}
		
		return iSize;
	}


	/**
	 * Runs at the start of every onDraw, so unit strings follow option changes without re-creating
	 * the view. Any unit option other than KPH selects mph and feet. A temperature option of 0
	 * selects the Celsius sign; anything else selects the Fahrenheit sign.
	 */
	public void getUnitStrings()
	{
	 	// get the strings by unit
		if (mSQZConfig.getOption("KEY_OPTION_UNIT",
				"KPH").equals(
				"KPH")) {
			mstrSpeedUnit = mParent.getString(R.string.common_kph);
			mstrAltitudeUnit = mParent.getString(R.string.common_meter);
		} else {
			mstrSpeedUnit = mParent.getString(R.string.common_mph);
			mstrAltitudeUnit = mParent.getString(R.string.common_feet);
		}
		if (mSQZConfig.getOption("KEY_OPTION_UNIT_TEMPERATURE",
				"0").equals(
				"0")) {
			mstrTemperatureUnit = "\u2103";
		} else {
			mstrTemperatureUnit = "\u2109";
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mCanvas = canvas;		
		
		getUnitStrings();
		
		
		if (mbFlagHUD)
		{
			canvas.translate(getWidth(), 0); //Set origin point one view width from the left side (upper right corner)
			// Together with the translate, this maps x to width minus x, so everything drawn
			// afterwards, text included, appears mirrored.
			canvas.scale(-1, 1);

		}

		// The draw methods read these fields, so they must be set before any of them run.
		miWidth = getWidth();
		miHeight = getHeight();
		
		if (miSpeedometerType == SPEEDOMETER_TYPE_DIGITAL)
		{
			drawDigital();			
		}
		else
		{
			drawAnalog();
			
		}
		// Drawn last, over the speedometer, with the miAlpha the speedometer drawing left behind.
		drawBattery();


		super.onDraw(canvas);
	}

	/**
	 * Lays out a battery in the top-right tenth of the view's width and height. It draws a small
	 * nub on the left, a body to its right, a fill whose left edge moves right as charge drops,
	 * and the percentage centered in the body. Example for a 1000 by 400 view: iLeft 900, iBottom
	 * 40, line width 4, iLineWidth 2, iPercentageWidth 86, iRight 998, iTop 2.
	 */
	public void drawBattery()
	{		
		int iLeft = (int)(miWidth * 0.9);
		int iBottom = (int)(miHeight * 0.1);
		
		int iWidth = miWidth - iLeft;
		int iHeight = iBottom;
		
		float fLineWidth = iHeight * 0.1f;

		int iLineWidth= Math.round(fLineWidth) / 2;
		
		int iPercentageWidth = (int)(iWidth * 0.9 - fLineWidth);
		
		int iRight = (int)(miWidth - Math.round(fLineWidth) / 2);
		int iTop = iLineWidth;
		
		
		mPaint.setStyle(Style.FILL);
		// The fill is green at 25 percent or more, light orange from 10 to 24, and red below 10.
		if (mSQZAppGlobalVars.miBatteryPercentage >= 25) // >= 25
			mPaint.setARGB(miAlpha, 106, 168, 79);
		else if (mSQZAppGlobalVars.miBatteryPercentage >= 10) // >= 10
			mPaint.setARGB(miAlpha, 249, 203, 156);
		else
			mPaint.setARGB(miAlpha, 255, 0, 0);
		
		// Empty share of the fill width. At 50 percent with width 86 this is 43, so in the example
		// above the fill spans 955 to 996; at 100 percent it spans 912 to 996.
		int iTemp = (100 - mSQZAppGlobalVars.miBatteryPercentage) * iPercentageWidth / 100;
		
		mCanvas.drawRect(iLeft + (int)(iWidth * 0.1) + iLineWidth + iTemp, iTop + iLineWidth, iRight - iLineWidth, iBottom - iLineWidth, mPaint);
		
		// draw power connected icon
		if (mSQZAppGlobalVars.mbFlagPowerConnected == true)
		{
			mPaint.setARGB(miAlpha, 255, 153, 0);
			mPaint.setStyle(Style.STROKE);

			mPaint.setStrokeWidth(fLineWidth);
			// Three strokes form a zigzag bolt just left of the battery, between 30 and 10 percent
			// of the battery width left of iLeft, running from the top to the bottom of the gauge.
			mCanvas.drawLine(
					(int)(miWidth * 0.9) - iWidth * 0.1f, iTop, 
					(int)(miWidth * 0.9) - iWidth * 0.3f, iHeight / 2, mPaint);
			mCanvas.drawLine(
					(int)(miWidth * 0.9) - iWidth * 0.3f,  iHeight / 2, 
					(int)(miWidth * 0.9) - iWidth * 0.1f, iHeight / 2, 
					mPaint);
			mCanvas.drawLine(
					(int)(miWidth * 0.9) - iWidth * 0.1f, iHeight / 2, 
					(int)(miWidth * 0.9) - iWidth * 0.3f, iHeight, 
					mPaint);
			
		}
		
		// The outline is orange while power is connected and white otherwise.
		if (mSQZAppGlobalVars.mbFlagPowerConnected == true)
			mPaint.setARGB(miAlpha, 255, 153, 0);
		else
			mPaint.setARGB(miAlpha, 255, 255, 255);
		mPaint.setStyle(Style.STROKE);

		mPaint.setStrokeWidth(fLineWidth);

		// The nub covers the first 10 percent of the gauge width, at 25 to 75 percent of its
		// height; the body outline covers the rest.
		mCanvas.drawRect(iLeft, iTop + (int)(iHeight * 0.25), 
					iLeft + (int)(iWidth * 0.1), iTop + (int)(iHeight * 0.75), mPaint);
		mCanvas.drawRect(iLeft + (int)(iWidth * 0.1),  iTop, 
					iRight, iBottom, mPaint);

		// draw the percentage string
		String strText = String.valueOf(mSQZAppGlobalVars.miBatteryPercentage)+"%";
		// The text may use up to 70 percent of the gauge height, and 70 percent of its width less
		// one line width.
		int iFontSize =getFontSize(strText, mPaint, (int)(iHeight * 0.7), (int)(iWidth * 0.7 - fLineWidth));
		mPaint.setTextSize(iFontSize); 
		int iTextWidth = (int)mPaint.measureText(strText);
		mFontMetricsInt = mPaint.getFontMetricsInt();
		
		int drawTextX = iLeft + (int)(iWidth * 0.1) + ((int)(iWidth * 0.9) - iTextWidth) / 2;
		// Centers the text box vertically inside the body, whose inner height is iBottom minus one
		// line width. Subtracting the negative metrics top moves from the top of the box to the
		// baseline.
		int drawTextY = (iBottom - Math.round(fLineWidth) - mFontMetricsInt.bottom + mFontMetricsInt.top) / 2 - mFontMetricsInt.top + iTop;
		
		mPaint.setARGB(miAlpha, 255, 255, 255);
		mPaint.setStyle(Style.FILL);
		mCanvas.drawText(strText, drawTextX, drawTextY, mPaint);

	}
	
	
	
	/**
	 * Draws strText in the middle band, from a quarter to three quarters of the height, sized to
	 * at most half the height and 80 percent of the width. With miHeight 400, metrics top -80 and
	 * bottom 20, the baseline is 100 + (200 - 100) / 2 + 80 = 230. That puts the text box at 150
	 * to 250, centered in the band from 100 to 300.
	 */
	public void drawCenterTextDigital(String strText)
	{
		int iFontSize =getFontSize(strText, mPaint, miHeight / 2, (int)(miWidth * 0.8));
		mPaint.setTextSize(iFontSize); // get the max font size to display the full string
		mPaint.setStyle(Style.FILL);
		int iTextWidth = (int)mPaint.measureText(strText);
		mFontMetricsInt = mPaint.getFontMetricsInt();
		
		int drawTextX = (miWidth - iTextWidth) / 2;
		int drawTextY = miHeight / 4 + (miHeight / 2 - mFontMetricsInt.bottom + mFontMetricsInt.top) / 2 - mFontMetricsInt.top;
		
		mPaint.setARGB(miAlpha, 255, 255, 255);
		mPaint.setStyle(Style.FILL);
		mCanvas.drawText(strText, drawTextX, drawTextY, mPaint);

	}
	/**
	 * Fills the middle band from the left edge in proportion to speed over the limit, before the
	 * speed text is drawn over it; nothing is drawn while the limit is 0. Truncated speed decides
	 * within versus over, so 100.7 against a limit of 100 counts as within, shown orange with a
	 * bar 1.007 times the width.
	 */
	public void drawDigitalPercentage()
	{
		if (mSQZAppGlobalVars.miGPSCurrentSpeedLimit != 0)
		{
			mRect.left = 0;
			mRect.top = miHeight / 4;
			mRect.bottom = mRect.top + miHeight / 2;
			double dPercentage = mSQZAppGlobalVars.mdGPSCurrentSpeed / (mSQZAppGlobalVars.miGPSCurrentSpeedLimit);
			if ((int)(mSQZAppGlobalVars.mdGPSCurrentSpeed) <= mSQZAppGlobalVars.miGPSCurrentSpeedLimit)
			{
				if (dPercentage >= 0.95) // over 95%, draw in orange to warn the driver
					mPaint.setARGB(255, 255, 153, 0);
				else
					mPaint.setARGB(255, 0, 102, 0);
				// Example: with a limit of 100, speed 96 gives 0.96, an orange bar 96 percent
				// wide; speed 80 gives a green bar 80 percent wide.
				mRect.right = (int)(miWidth * dPercentage);	
			}
			else
			{
				if (mbFlagLastDrawedOverSpeed) // fast red flash
				{
					mbFlagLastDrawedOverSpeed = false;
					return; // skip drawing
				}
				// The next over-limit frame takes the early return above, so the full-width red
				// bar shows only on alternate frames.
				mbFlagLastDrawedOverSpeed = true;
				mRect.right = miWidth;	
				mPaint.setARGB(255, 255, 0, 0);
			}
			mPaint.setStyle(Style.FILL);
			mCanvas.drawRect(mRect, mPaint);
						
		}
	}
	
	/**
	 * Fits the date-time string into the top quarter band, at most a quarter of the height tall
	 * and 75 percent of the width wide, centered both ways. Nothing is drawn when the string is
	 * null.
	 */
	public void drawDigitalDateTime()
	{
		// top quarter
		if (mSQZAppGlobalVars.mstrGPSCurrentDateTime != null)
		{
			String strText = mSQZAppGlobalVars.mstrGPSCurrentDateTime;
			
			int iFontSize =getFontSize(strText, mPaint, miHeight / 4, (int)(miWidth * 0.75));
			mPaint.setTextSize(iFontSize); // get the max font size to display the full string
						
			int iTextWidth = (int)mPaint.measureText(strText);
			mFontMetricsInt = mPaint.getFontMetricsInt();
			
			int drawTextX = (miWidth - iTextWidth) / 2;
			int drawTextY = (miHeight / 4 - mFontMetricsInt.bottom + mFontMetricsInt.top) / 2 - mFontMetricsInt.top;
			
			mPaint.setARGB(255, 255, 255, 255);
			mPaint.setStyle(Style.FILL);
			mCanvas.drawText(strText, drawTextX, drawTextY, mPaint);
		}
	}

	/**
	 * Builds the bottom-quarter text: in GPS status 3, an altitude label with the whole-number
	 * altitude and unit, otherwise empty. When a sensor is present, two spaces and the temperature
	 * with one decimal follow, so a temperature-only text starts with those spaces.
	 */
	public void drawDigitalAltitude()
	{
		String strText;
		
		if (mSQZAppGlobalVars.miGPSCurrentStatus != 3)
			strText = "";
		else		
			strText = String.format("%s %d%s", 
					mParent.getString(R.string.common_altitude),
					(int)(mSQZAppGlobalVars.mdGPSCurrentAltitude), 
					mstrAltitudeUnit);
		if (mSQZAppGlobalVars.mbFlagHaveTemperatureSensor == true)
		{
			strText += "  " + String.format("%.1f%s", 
					mSQZAppGlobalVars.mfTemperature,
					mstrTemperatureUnit);
		}
		
		int iFontSize =getFontSize(strText, mPaint, miHeight / 4, (int)(miWidth * 0.8));
		mPaint.setTextSize(iFontSize); // get the max font size to display the full string
		
		int iTextWidth = (int)mPaint.measureText(strText);
		mFontMetricsInt = mPaint.getFontMetricsInt();
	
		int drawTextX = (miWidth - iTextWidth) / 2;
		int drawTextBottomY = miHeight - mFontMetricsInt.bottom - ((miHeight / 4 - iFontSize) / 2);
		// Centers the text in the bottom quarter band, which starts at three quarters of the
		// height.
		int drawTextY = miHeight / 4 + miHeight / 2 + (miHeight / 4 - mFontMetricsInt.bottom + mFontMetricsInt.top) / 2 - mFontMetricsInt.top;
		
		mPaint.setARGB(255, 255, 255, 255);
		mPaint.setStyle(Style.FILL);
		mCanvas.drawText(strText, drawTextX, drawTextY, mPaint);
		
	}

	
	/**
	 * Draws the whole-number speed large with the unit small beside it, centered as a pair in the
	 * middle band; it draws only in GPS status 3.
	 */
	public void drawDigitalSpeed()
	{
		if (mSQZAppGlobalVars.miGPSCurrentStatus == 3)
		{
			int iFontSizeLarge = miHeight / 2;
			int iFontSizeSmall = miHeight / 8;
			// string drawn with bigger font is large
			String strTextLarge = String.valueOf((int)(mSQZAppGlobalVars.mdGPSCurrentSpeed));
			String strTextSmall = mstrSpeedUnit;
			
			
			// set the font size first
			mPaint.setTextSize(iFontSizeLarge);
			int iTextWidthLarge = (int)mPaint.measureText(strTextLarge);
			mPaint.setTextSize(iFontSizeSmall);
			int iTextWidthSmall = (int)mPaint.measureText(strTextSmall);

			// resize to fit the speed
			int iResizedFontSize;
			final double FONT_WIDTH_PERCENTAGE = 0.8;
			// The two sizes start at a half and an eighth of the height and drop by one together
			// until the pair is at most 80 percent of the width. The counter limits the loop to
			// height / 2 steps; for a 400-tall view the sizes start at 200 and 50.
			for(iResizedFontSize = miHeight / 2; iResizedFontSize > 0; iResizedFontSize--)
			{
				mPaint.setTextSize(iFontSizeLarge);
				iTextWidthLarge = (int)mPaint.measureText(strTextLarge);
				mPaint.setTextSize(iFontSizeSmall);
				iTextWidthSmall = (int)mPaint.measureText(strTextSmall);
				if (((iTextWidthLarge + iTextWidthSmall) <= (miWidth * FONT_WIDTH_PERCENTAGE))) // make sure there's some margin
					break;
				iFontSizeLarge--;
				iFontSizeSmall--;
			}
			// If no size within those steps fitted, nothing is drawn.
			if (iResizedFontSize <= 0)
				return;
			
			
			int iTextWidth = iTextWidthLarge + iTextWidthSmall;
			
			
			// draw the large string
			int drawTextX;
			int drawTextY;
			mPaint.setARGB(255, 255, 255, 255);
			mPaint.setTextSize(iFontSizeLarge);

			mFontMetricsInt = mPaint.getFontMetricsInt();
			
			drawTextX = (miWidth - iTextWidth) / 2;
			// Each string is centered vertically in the middle band using its own metrics, so the
			// two baselines differ.
			drawTextY = miHeight / 4 + (miHeight / 2 - mFontMetricsInt.bottom + mFontMetricsInt.top) / 2 - mFontMetricsInt.top;

			
			mPaint.setStyle(Style.FILL);
						
			mCanvas.drawText(strTextLarge, drawTextX, drawTextY, mPaint);

			// draw the small string
			mPaint.setTextSize(iFontSizeSmall);

			mFontMetricsInt = mPaint.getFontMetricsInt();
			// The unit starts one space width after the end of the speed text.
			drawTextX = (miWidth - iTextWidth) / 2 + iTextWidthLarge + (int)mPaint.measureText(" ");
			
			drawTextY = miHeight / 4 + (miHeight / 2 - mFontMetricsInt.bottom + mFontMetricsInt.top) / 2 - mFontMetricsInt.top;
			
			mPaint.setStyle(Style.FILL);
			mCanvas.drawText(strTextSmall, drawTextX, drawTextY, mPaint);
		}		
	}
	
	DisplayHandler mDisplayHandler;  
	/**
	 * Lays the view out in quarters: date-time on top, speed or a message in the middle half,
	 * altitude and temperature at the bottom. Status 3 draws the limit bar first so the text lies
	 * over it. Statuses 0 and 2 show the ready and seek-GPS strings in the middle. Any other
	 * status draws nothing here.
	 */
	public void drawDigital() {
		// rect left, top, right, bottom
		mRect.left = 0;
		mRect.top = 0;
		mRect.bottom = miHeight;
		mRect.right = miWidth;

		mPaint.setARGB(255, 255, 255, 255);
		// Digital drawing is always fully opaque, and the battery then uses this alpha too.
		miAlpha = 255;

			switch (mSQZAppGlobalVars.miGPSCurrentStatus) {
			case 3:
				drawDigitalPercentage();

				drawDigitalDateTime();

				drawDigitalSpeed();
				drawDigitalAltitude();
				break;
			case 0:
				drawDigitalDateTime();

				drawCenterTextDigital(mParent.getString(R.string.common_ready));
				drawDigitalAltitude();
				break;
			case 2:
				drawDigitalDateTime();
				drawCenterTextDigital(mParent.getString(R.string.activity_main_seek_gps));
				drawDigitalAltitude();
				break;
			default:
				break;
		}

	}
	
	/**
	 * Recomputes the dial geometry on every frame, then draws the same dial parts for statuses 0,
	 * 2 and 3. Status 2 draws them faint at alpha 32 and overlays the seek-GPS message at full
	 * alpha in the middle band. Other statuses draw nothing and leave miAlpha unchanged.
	 */
	public void drawAnalog()
	{
		calculateAnalogTypeParameters();
		switch (mSQZAppGlobalVars.miGPSCurrentStatus) {
		case 3:
				miAlpha = 255;
				drawAnalogBasicPanel();
				drawAnalogDateTime();
				drawAnalogAltitude();
				drawAnalogSpeed();
				
				break;
				
			case 2:
				miAlpha = 32;
				drawAnalogBasicPanel();
				drawAnalogDateTime();
				drawAnalogAltitude();
				drawAnalogSpeed();
				
				miAlpha = 255;
				drawCenterTextDigital(mParent.getString(R.string.activity_main_seek_gps));

				break;

			case 0:
				miAlpha = 255;
				drawAnalogBasicPanel();
				drawAnalogDateTime();
				drawAnalogAltitude();
				drawAnalogSpeed();
				break;

			default:
				break;
		}
	}
	/**
	 * The radius is 95 percent of the smaller of three quarters of the height and half the width.
	 * The center sits at half the width and three quarters of the height, so the lower part of the
	 * circle can extend below the view. Example, 1000 by 400: half the width (500) exceeds 300, so
	 * the radius is 285 and the center is (500, 300).
	 */
	public void calculateAnalogTypeParameters()
	{
		// the meter will be a full circle =)
		if (miWidth / 2 > (int)(miHeight * 0.75))
		{
			miMeterY = (int)(miHeight * 0.75);
			miMeterR = (int)(miMeterY * 0.95);
		}
		else
		{
			miMeterR = (int)((miWidth / 2) * 0.95);
		}

		miMeterX = miWidth / 2;
		miMeterY = (int)(miHeight * 0.75);

		// Start at 162 degrees is a little below the left horizontal; adding 216 gives 378, which
		// is 18 degrees below the right horizontal, so the scale sweeps over the top.
		this.mdAnalogAngleStart = 180 * 0.9;
		mdAnalogAngleEnd = mdAnalogAngleStart + 180 * 1.2;
		mdAnalogAngleCount = mdAnalogAngleEnd - mdAnalogAngleStart;
		
	}

	/**
	 * Draws the dial face: an alternating red overspeed background, the circle border, 45 ticks
	 * with speed labels on every fourth, the red arc and orange marker for the limit, the red
	 * center hub and the speed unit. The over-limit test compares truncated speed, as the digital
	 * bar does.
	 */
	public void drawAnalogBasicPanel()
	{
		// rect left, top, right, bottom
		if (mSQZAppGlobalVars.miGPSCurrentSpeedLimit > 0)
		{
			double dPercentage = mSQZAppGlobalVars.mdGPSCurrentSpeed / mSQZAppGlobalVars.miGPSCurrentSpeedLimit;
			
			if ((int)(mSQZAppGlobalVars.mdGPSCurrentSpeed) <= mSQZAppGlobalVars.miGPSCurrentSpeedLimit)
			{	
				if (dPercentage >= 0.95)
				{
					mRect.left = 0;
					mRect.right = miWidth;
					mRect.top = 0;
					mRect.bottom = miHeight;
				}
				
			}
			else
			{
				if (mbFlagLastDrawedOverSpeed) // fast red flash
				{
					mbFlagLastDrawedOverSpeed = false;
				}
				else
				{
					mbFlagLastDrawedOverSpeed = true;
					mRect.left = 0;
					mRect.right = miWidth;
					mRect.top = 0;
					mRect.bottom = miHeight;
					
					// Red at 80 percent of miAlpha over the whole view, on alternate over-limit
					// frames.
					mPaint.setARGB((int)(miAlpha * 0.8), 255, 0, 0);
					mCanvas.drawRect(mRect, mPaint);
				}
				
			}
			
			
		}
		
		// draw the border
		mPaint.setStyle(Paint.Style.STROKE);
		// Stroke widths scale with the radius using integer division and fall back to 1 pixel on
		// small dials; with radius 285 the border is 9 pixels wide.
		if ((int)(miMeterR / 30) == 0)
			mPaint.setStrokeWidth(1);
		else
			mPaint.setStrokeWidth(miMeterR/30);
		mPaint.setARGB(miAlpha, 255, 255, 255);
		mCanvas.drawCircle(miMeterX, miMeterY, miMeterR, mPaint);
		
		mPaint.setARGB(miAlpha, 255, 255, 255);
		// i runs from 0 to 44, giving 45 ticks spread evenly over the 216 degree sweep, about 4.9
		// degrees apart. All ticks start on the circle. Every fourth tick is long, ending at 0.9
		// radius; other even ticks end at 0.91, and odd ticks at 0.95.
		for (int i = 0; i <= 44; i++)
		{
			double dAngle = mdAnalogAngleStart + mdAnalogAngleCount * ( ((double)i) / 44);
			double dRad =  PI * dAngle / 180;
			double dX = miMeterX + miMeterR * Math.cos(dRad);
			double dY = miMeterY + miMeterR * Math.sin(dRad);
			double dColorX;
			double dColorY;
			
			if (i % 4 == 0)
			{
				dColorX = miMeterX + miMeterR * 0.9 * Math.cos(dRad);
				dColorY = miMeterY + miMeterR * 0.9 * Math.sin(dRad);
				if ((int)(miMeterR / 40) == 0)
					mPaint.setStrokeWidth(1);
				else
					mPaint.setStrokeWidth(miMeterR/40);
			}
			else if (i % 2 == 0)
			{
				dColorX = miMeterX + miMeterR * 0.91 * Math.cos(dRad);
				dColorY = miMeterY + miMeterR * 0.91 * Math.sin(dRad);
				if ((int)(miMeterR / 60) == 0)
					mPaint.setStrokeWidth(1);
				else
					mPaint.setStrokeWidth(miMeterR/60);
			}
			else
			{
				dColorX = miMeterX + miMeterR * 0.95 * Math.cos(dRad);
				dColorY = miMeterY + miMeterR * 0.95 * Math.sin(dRad);
				if ((int)(miMeterR / 100) == 0)
					mPaint.setStrokeWidth(1);
				else
					mPaint.setStrokeWidth(miMeterR/100);
			}
			
			mCanvas.drawLine((float)dX, (float)dY, (float)dColorX, (float)dColorY, mPaint);
			
			if ( i % 4 == 0)
			{
				// draw text
				
				int iDrawSpeed = (int)((double)miMaxAnalogSpeed * i / 44.0 * 10.0 / 10.0);
				double dFontSize = miMeterR * 0.15;
				mPaint.setTextSize((float)dFontSize);
				int iSpeedStringWidth;
				
				dColorX = miMeterX + miMeterR * 0.88 * Math.cos(dRad);
				dColorY = miMeterY + miMeterR * 0.88 * Math.sin(dRad);
				
				String strSpeed = String.valueOf(iDrawSpeed);
				iSpeedStringWidth = (int)mPaint.measureText(strSpeed);
				mFontMetricsInt = mPaint.getFontMetricsInt();

				double drawTextX;
				double drawTextY;

				// Maps the label to -1 at 0, 0 at half the maximum and +1 at the maximum. Its
				// absolute value picks one of six bands of width 2/11, and the sign picks the
				// horizontal shift from the anchor at 0.88 radius. Example, maximum 220, label
				// 200: (200 - 110) / 110 is about 0.82, which falls in the 8/11 to 10/11 band, so
				// the text ends at the anchor and sits half a font size lower.
				double dSpeedPercentage = (double)(iDrawSpeed - (miMaxAnalogSpeed / 2)) / (miMaxAnalogSpeed / 2);
				
				double dSpeedPercentageAbs = Math.abs(dSpeedPercentage);
				if (dSpeedPercentageAbs <= (2.0f / 11))
				{
					if (dSpeedPercentage > 0)
						drawTextX = dColorX - iSpeedStringWidth * 0.5;
					else
						drawTextX = dColorX - iSpeedStringWidth * 0.5;
					drawTextY = dColorY + dFontSize * 0.8;
				}
				else if (dSpeedPercentageAbs >= (2.0f / 11) 
						&& dSpeedPercentageAbs <= (4.0f / 11))
				{
					if (dSpeedPercentage > 0)
						drawTextX = dColorX - iSpeedStringWidth * 0.6;
					else
						drawTextX = dColorX - iSpeedStringWidth * 0.2;
					drawTextY = dColorY + dFontSize * 1.0;
				}
				else if (dSpeedPercentageAbs >= (4.0f / 11) 
						&& dSpeedPercentageAbs <= (6.0f / 11))
				{
					if (dSpeedPercentage > 0)
						drawTextX = dColorX - iSpeedStringWidth * 0.8;
					else
						drawTextX = dColorX - iSpeedStringWidth * 0.1;
					drawTextY = dColorY + dFontSize * 0.9;
				}
				else if (dSpeedPercentageAbs >= (6.0f / 11) 
						&& dSpeedPercentageAbs <= (8.0f / 11))
				{
					if (dSpeedPercentage > 0)
						drawTextX = dColorX - iSpeedStringWidth * 1.05;
					else
						drawTextX = dColorX;
					drawTextY = dColorY + dFontSize * 0.7;
				}
				else if (dSpeedPercentageAbs >= (8.0f / 11) 
						&& dSpeedPercentageAbs <= (10.0f / 11))
				{
					if (dSpeedPercentage > 0)
						drawTextX = dColorX - (double)iSpeedStringWidth;
					else
						drawTextX = dColorX;
					drawTextY = dColorY + dFontSize * 0.5;
				}
				else
				{
					if (dSpeedPercentage > 0)
						drawTextX = dColorX - iSpeedStringWidth * 1.1;
					else
						drawTextX = dColorX + iSpeedStringWidth * 0.1;
					drawTextY = dColorY + dFontSize * 0.5;
				}
				mPaint.setStrokeWidth(1);
				mPaint.setStyle(Style.FILL);
				mCanvas.drawText(strSpeed, (float)drawTextX, (float)drawTextY, mPaint);
			}
		}
		// The red arc runs at 0.95 radius from the limit's angle to the end of the scale, and is
		// drawn only for a limit above 0 and not past the maximum. With maximum 220 and limit 110,
		// it starts at 270 degrees (straight up) and sweeps 108 degrees.
		if ((mSQZAppGlobalVars.miGPSCurrentSpeedLimit > 0)
				&& mSQZAppGlobalVars.miGPSCurrentSpeedLimit <= miMaxAnalogSpeed)
		{
			double dAngle = mdAnalogAngleStart + mdAnalogAngleCount * ( ((double)mSQZAppGlobalVars.miGPSCurrentSpeedLimit) / miMaxAnalogSpeed);
			// draw the arc above the speed limit
			mPaint.setStyle(Style.STROKE);
			mPaint.setStrokeWidth(miMeterR/28);				
			RectF rctF = new RectF(
					miMeterX - (int)(miMeterR * 0.95), miMeterY - (int)(miMeterR * 0.95)
					, miMeterX + (int)(miMeterR * 0.95), miMeterY + (int)(miMeterR * 0.95));
			mPaint.setARGB(miAlpha, 255, 0, 0);
			mCanvas.drawArc(rctF, (float)dAngle, (float)(mdAnalogAngleStart + mdAnalogAngleCount - dAngle), false, mPaint);
		}
		
		// The orange marker at the limit, drawn only for a known limit, as the arc above.
		if ((mSQZAppGlobalVars.miGPSCurrentSpeedLimit > 0)
				&& mSQZAppGlobalVars.miGPSCurrentSpeedLimit <= miMaxAnalogSpeed)
		{
			// The marker is a wide orange line at the limit's angle, from the rim in to 0.9
			// radius.
			double dAngle = mdAnalogAngleStart + mdAnalogAngleCount * ( ((double)mSQZAppGlobalVars.miGPSCurrentSpeedLimit) / miMaxAnalogSpeed);
			double dRad =  PI * dAngle / 180;
			double dX = miMeterX + miMeterR * Math.cos(dRad);
			double dY = miMeterY + miMeterR * Math.sin(dRad);
			double dColorX;
			double dColorY;
			
			dColorX = miMeterX + miMeterR * 0.9 * Math.cos(dRad);
			dColorY = miMeterY + miMeterR * 0.9 * Math.sin(dRad);
			mPaint.setARGB(miAlpha, 255, 95, 0);
			if ((int)(miMeterR / 20) == 0)
				mPaint.setStrokeWidth(1);
			else
				mPaint.setStrokeWidth(miMeterR/20);
			mCanvas.drawLine((float)dX, (float)dY, (float)dColorX, (float)dColorY, mPaint);
			
		}
		
		mPaint.setStyle(Style.FILL);
		mPaint.setARGB(miAlpha, 255, 0, 0);
		// The hub radius is one fifteenth of the dial radius; the needle from drawAnalogSpeed ends
		// at its center.
		mCanvas.drawCircle(miMeterX, miMeterY, miMeterR/15, mPaint);

		// draw the speed unit		
		drawAnalogSpeedUnit();		
	}
	
	/**
	 * The needle runs from 0.95 radius to the center, at an angle proportional to speed over
	 * miMaxAnalogSpeed. The angle is not clamped, so a speed above the maximum points past the
	 * last tick. Example, maximum 220, speed 55: 162 + 216 * 0.25 = 216 degrees, up and to the
	 * left. It is drawn after the face, so it lies on top.
	 */
	public void drawAnalogSpeed()
	{
		// draw the pin 
		double dPercentage = mSQZAppGlobalVars.mdGPSCurrentSpeed / miMaxAnalogSpeed;
		double dAngle = mdAnalogAngleStart + mdAnalogAngleCount * dPercentage;
		double dRad = ( PI * dAngle) / 180;
		int iStartX;
		int iStartY;

		iStartX = miMeterX + (int)(miMeterR * 0.95 * Math.cos(dRad));
		iStartY = miMeterY + (int)(miMeterR * 0.95 * Math.sin(dRad));
		
		mPaint.setARGB(miAlpha, 255, 0, 0);
		double dWidth;
		dWidth = miMeterR/25;
		if (dWidth < 1)
			mPaint.setStrokeWidth(1);
		else
			mPaint.setStrokeWidth((int)dWidth);
		
		mCanvas.drawLine(iStartX, iStartY, miMeterX, miMeterY, mPaint);
	}

	/**
	 * Fits the date-time string below the dial center, at most 70 percent of the space below the
	 * center tall and 1.1 radius wide. The baseline centers it in a quarter-height band starting
	 * at the center, moved down by half the hub radius; nothing is drawn when the string is null.
	 */
	public void drawAnalogDateTime()
	{
		// below the meter center
		if (mSQZAppGlobalVars.mstrGPSCurrentDateTime != null)
		{
			String strText = mSQZAppGlobalVars.mstrGPSCurrentDateTime;
						
			int iFontSize =getFontSize(strText, mPaint, (int)((miHeight - miMeterY) * 0.7), (int)(miMeterR * 1.1));
			mPaint.setTextSize(iFontSize); // get the max font size to display the full string
						
			int iTextWidth = (int)mPaint.measureText(strText);
			mFontMetricsInt = mPaint.getFontMetricsInt();
			
			int drawTextX = (miWidth - iTextWidth) / 2;
			int drawTextY = miMeterY + (((miHeight / 4 - mFontMetricsInt.bottom + mFontMetricsInt.top) + miMeterR / 15) / 2) - mFontMetricsInt.top;
			
			mPaint.setARGB(miAlpha, 255, 255, 255);
			mPaint.setStyle(Style.FILL);
			mCanvas.drawText(strText, drawTextX, drawTextY, mPaint);
		}
	}
	/**
	 * Draws the speed unit centered above the hub, with its baseline half a radius above the
	 * center; it is at most an eighth of the radius tall and one radius wide.
	 */
	public void drawAnalogSpeedUnit()
	{
		String strText = mstrSpeedUnit;
		
		int iFontSize =getFontSize(strText, mPaint, miMeterR / 8, miMeterR);
		mPaint.setTextSize(iFontSize); // get the max font size to display the full string
		
		int iTextWidth = (int)mPaint.measureText(strText);
		mFontMetricsInt = mPaint.getFontMetricsInt();
		
		int drawTextX = (miWidth - iTextWidth) / 2;
		int drawTextY = miMeterY - miMeterR + (int)(miMeterR * 0.5);
		
		mPaint.setARGB(miAlpha, 255, 255, 255);
		mPaint.setStyle(Style.FILL);
		mCanvas.drawText(strText, drawTextX, drawTextY, mPaint);	
	}

	/**
	 * In status 3, builds the whole-number altitude and unit, appending the temperature when a
	 * sensor is present. The text is centered with its baseline one sixth of the radius above the
	 * center, between the unit label and the hub.
	 */
	public void drawAnalogAltitude()
	{
		String strText;
		
		if (mSQZAppGlobalVars.miGPSCurrentStatus != 3)
			strText = "";
		else
		{
			String strAltitude;
			strAltitude = String.format("%s %d%s", 
					mParent.getString(R.string.common_altitude),
					(int)(mSQZAppGlobalVars.mdGPSCurrentAltitude), 
					mstrAltitudeUnit);
			strText = String.format("%d%s",
					(int)(mSQZAppGlobalVars.mdGPSCurrentAltitude), 
					mstrAltitudeUnit);
		}
		if (mSQZAppGlobalVars.mbFlagHaveTemperatureSensor == true)
		{
			strText += "  " + String.format("%.1f%s", 
					mSQZAppGlobalVars.mfTemperature,
					mstrTemperatureUnit);
		}
		
		int iFontSize =getFontSize(strText, mPaint, miMeterR / 5, (int)(miMeterR * 0.9));
		mPaint.setTextSize(iFontSize); // get the max font size to display the full string

		int iTextWidth = (int)mPaint.measureText(strText);
		mFontMetricsInt = mPaint.getFontMetricsInt();

		int drawTextX = (miWidth - iTextWidth) / 2;
		int drawTextBottomY = miMeterY - iFontSize * 2 - ((mFontMetricsInt.bottom - mFontMetricsInt.top) / 2) - mFontMetricsInt.top;
		int drawTextY = miMeterY - miMeterR / 6;
		
		mPaint.setARGB(miAlpha, 255, 255, 255);
		mPaint.setStyle(Style.FILL);
		mCanvas.drawText(strText, drawTextX, drawTextY, mPaint);
		
	}
	/**
	 * Applies stored options to a panel: speedometer type, analog maximum, HUD mirroring,
	 * purchased flag, and speed and altitude units. The type is parsed without a catch, so a
	 * non-numeric stored type throws NumberFormatException; an unparsable maximum falls back to
	 * 220. getUnitStrings replaces the units set here on the next onDraw.
	 */
	public static void initPanelByConfig(Context context, SQZSpeedPanel sqzSpeedPanel, SQZConfig iSQZConfig)
	{
		sqzSpeedPanel.setSpeedometerType(Integer.valueOf(iSQZConfig.getOption(
				"KEY_OPTION_SPEEDOMETER_TYPE",
				String.valueOf(SQZSpeedPanel.SPEEDOMETER_TYPE_DIGITAL))));
	
		// default
		int iMaxSpeed = 220;
		try
		{	
			iMaxSpeed = Integer.valueOf(iSQZConfig.getOption(
				"KEY_OPTION_ANALOG_MAX_SPEED",
				"220"));
		}
		catch(Exception e){}
		
		// max speed for analog speedometer
		sqzSpeedPanel.setAnalogMaxSpeed(
				iMaxSpeed);

		// apply HUD mode
		if (iSQZConfig.getOption(
				"KEY_OPTION_HUD_MODE",
				"DISABLED").equals(
						"ENABLED"))
			sqzSpeedPanel.setHUDMode(true);
		else
			sqzSpeedPanel.setHUDMode(false);

		if (iSQZConfig.getOption(
				"KEY_OPTION_HUD_MODE",
				"DISABLED").equals(
						"ENABLED"))
			sqzSpeedPanel.setHUDMode(true);
		else
			sqzSpeedPanel.setHUDMode(false);
				
		// payed product mode
		if (iSQZConfig.getOption(
				"KEY_OPTION_PURCHASED",
				"DISABLED").equals(
						"ENABLED"))
			sqzSpeedPanel.setPurchased(true);
		else
			sqzSpeedPanel.setPurchased(false);

		if (iSQZConfig.getOption("KEY_OPTION_UNIT",
				"KPH").equals(
				"KPH"))
		{
			sqzSpeedPanel.mstrSpeedUnit = context.getString(R.string.common_kph);
			sqzSpeedPanel.mstrAltitudeUnit = context.getString(R.string.common_meter);
		}
		else
		{
			sqzSpeedPanel.mstrSpeedUnit = context.getString(R.string.common_mph);
			sqzSpeedPanel.mstrAltitudeUnit = context.getString(R.string.common_feet);
		}
	}

	/**
	 * Each loop checks stop, sleeps 500 ms, then posts a redraw message unless paused. A stop set
	 * during the sleep still lets that one message go out, and an interrupt only cuts the sleep
	 * short. Clearing mbFlagRunning on exit lets doStartRefresh start a new thread.
	 */
	public void run() {
		mbFlagRunning = true;

			// request a redraw every 500 ms until stopped
			while (true) {
				if (mbFlagStop)
					break;
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				if ( ! mbFlagPause)
					this.mDisplayHandler.sendMessage(new Message());
			}
		
		mbFlagRunning = false;
	}

	/**
	 * Runs on the thread whose looper it was created with, where invalidate schedules onDraw.
	 * Every message has what 0, so removeMessages drops any further queued redraw requests and a
	 * backlog collapses into one redraw.
	 */
	class DisplayHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
			removeMessages(msg.what);
		}
	}
}
