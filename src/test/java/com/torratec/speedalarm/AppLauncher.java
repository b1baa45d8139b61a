/*
 * Draws the launched main screen into a bitmap and saves it as target/ActivityMain.png.
 */
package com.torratec.speedalarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android's launcher does, with Robolectric as the host, and writes a PNG
 * of the first screen to target/. Not part of the suite: run it with `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("com.torratec.speedalarm", ActivityMain.class.getName());
		// Carrying the screen up to visible attaches its window, so the decor view has a size to
		// draw at.
		Activity activity = Robolectric.buildActivity(ActivityMain.class, intent).create().start().resume().visible().get();
		
		View viewRoot = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid out size; ARGB_8888 keeps full color and alpha.
		Bitmap bitmap = Bitmap.createBitmap(viewRoot.getWidth(), viewRoot.getHeight(), Bitmap.Config.ARGB_8888);
		viewRoot.draw(new Canvas(bitmap));
		File file = new File("target/ActivityMain.png");
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		fileOutputStream.close();
		System.out.println("Screen of ActivityMain written to " + file.getAbsolutePath());
	}
}
