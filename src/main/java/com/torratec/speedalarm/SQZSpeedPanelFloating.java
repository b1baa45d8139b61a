/*
 * Draws a speed panel over a translucent black background and then overlays status icons for
 * recording video, saving video and taking a picture, placed left to right from the top-left
 * corner. onMeasure sizes the icons from the panel height and rebuilds them. onDraw reads
 * recording state flags from the shared mSQZAppGlobalVars and skips the icons until they are
 * loaded, or while the dashcam activity flag is set.
 */
package com.torratec.speedalarm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

public class SQZSpeedPanelFloating extends SQZSpeedPanel {
	
	/**
	 * Set once reloadVideoRecorderBitmaps has built the icons; onDraw draws no icons before that.
	 */
	protected boolean mbFlagIconLoaded = false;
	/**
	 * Icon size in pixels, also used as the horizontal spacing between icons.
	 */
	protected int miDrawIconIncreaseStep;
	Bitmap mBitmapRecordVideo;
	Bitmap mBitmapSaveVideo;
	Bitmap mBitmapTakePicture;

	public SQZSpeedPanelFloating(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SQZSpeedPanelFloating(Context context) {
		super(context);
	}
	
	/**
	 * Decodes three drawables and scales them; the matrix built from the first bitmap's size is
	 * reused for the other two.
	 */
	protected void reloadVideoRecorderBitmaps(int iScaleToSize) {
		Resources resources = getResources();
		Bitmap bitmapTemp;
		bitmapTemp = BitmapFactory.decodeResource(resources, R.drawable.vr_record_running);
		
		Matrix matrix = new Matrix();
		// For example a 128-pixel image with iScaleToSize 32 is scaled by 0.25 in each direction.
		matrix.postScale((float)iScaleToSize / (float)bitmapTemp.getWidth(), (float)iScaleToSize / (float)bitmapTemp.getHeight());
		mBitmapRecordVideo = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), matrix, true);
		
		bitmapTemp = BitmapFactory.decodeResource(resources, R.drawable.vr_save_running);
		mBitmapSaveVideo = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), matrix, true);
		
		bitmapTemp = BitmapFactory.decodeResource(resources, R.drawable.vr_take_picture_running);
		mBitmapTakePicture = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), matrix, true);
		
		mbFlagIconLoaded = true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if(mbLandscape == true) {
			// With a panel height of 200, icons are 50 pixels in landscape and 25 in portrait.
			miDrawIconIncreaseStep = miPanelHeight / 4;
		} else {
			miDrawIconIncreaseStep = miPanelHeight / 8;  
		}
		
		// Rebuilt on every measure pass so the icon size follows the current panel height.
		reloadVideoRecorderBitmaps(miDrawIconIncreaseStep);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int iIconIncrease;
		
		// miAlpha sets the opacity of the black fill behind the panel.
		mPaint.setARGB(miAlpha, 0, 0, 0);
		mPaint.setStyle(Paint.Style.FILL);
		mRect.left = 0; mRect.top = 0; mRect.right = miWidth; mRect.bottom = miHeight;
        canvas.drawRect(mRect, mPaint);

        super.onDraw(canvas);
        
    	if(mSQZAppGlobalVars.mbFlagActivityDashcamRunning == true) return;
    	
        if(mbFlagIconLoaded == false) return;
        
        // The save icon only appears while recording; with all three flags set, icons land at x =
        // 0, one step and two steps.
        iIconIncrease = 0;
		if(mSQZAppGlobalVars.mbFlagRecordingVideo == true) {
			canvas.drawBitmap(mBitmapRecordVideo, iIconIncrease, 0, null);
			iIconIncrease += miDrawIconIncreaseStep;
			if(mSQZAppGlobalVars.mbFlagSaveVideo == true) {
				canvas.drawBitmap(mBitmapSaveVideo, iIconIncrease, 0, null);
				iIconIncrease += miDrawIconIncreaseStep;
			}
		}
		if(mSQZAppGlobalVars.mbFlagTakingPicture == true) {
			canvas.drawBitmap(mBitmapTakePicture, iIconIncrease, 0, null);
			iIconIncrease += miDrawIconIncreaseStep;
		} 
	}
}
