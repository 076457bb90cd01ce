package com.brineria.wallpaper.sleepypanda.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the live-wallpaper picker's part in Robolectric, which plays Android. It starts
 * the wallpaper, draws its scene in portrait and landscape, opens its settings screen, and writes
 * the three pictures under target/. Left out of the plain test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWallpaper {

	/** Starts the service and hands its engine a surface of the given size, as the picker does. */
	static Wallpaper.WallpaperEngine startEngine(int width, int height) {
		Wallpaper service = Robolectric.setupService(Wallpaper.class);
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 1, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Robolectric's surfaces give no canvas: lets the clock run, then draws a frame onto a bitmap. */
	static Bitmap drawFrame(Wallpaper.WallpaperEngine engine, long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Bitmap frame = Bitmap.createBitmap(engine.screen_width, engine.screen_height, Bitmap.Config.ARGB_8888);
		engine.drawBackground(new Canvas(frame));
		return frame;
	}

	@Test
	public void start() throws IOException {
		File portrait = write(scene(480, 800), "wallpaper-portrait.png");
		File landscape = write(scene(800, 480), "wallpaper-landscape.png");
		View screen = Robolectric.buildActivity(WallpaperSettings.class).setup().get().getWindow().getDecorView();
		Bitmap settings = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(settings));
		File settingsFile = write(settings, "settings.png");
		System.out.println("Wallpaper, portrait:  " + portrait.getAbsolutePath());
		System.out.println("Wallpaper, landscape: " + landscape.getAbsolutePath());
		System.out.println("Settings screen:      " + settingsFile.getAbsolutePath());
	}

	private static Bitmap scene(int width, int height) {
		Wallpaper.WallpaperEngine engine = startEngine(width, height);
		Bitmap frame = null;
		for (int i = 0; i < 40; i++) {
			frame = drawFrame(engine, 50);
		}
		return frame;
	}

	private static File write(Bitmap bitmap, String name) throws IOException {
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
