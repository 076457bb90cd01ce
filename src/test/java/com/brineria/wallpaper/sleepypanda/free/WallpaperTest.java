/*
 * These tests run the wallpaper engine under Robolectric, using the StartWallpaper helpers to open
 * a surface of a given size and to draw frames after moving the main looper's clock forward. They
 * check drawn pixels and engine fields such as particles, branchRot and offsetY, and they read
 * started activities from the shadow application. Preference writes persist for the rest of a
 * test, so the order of steps inside each test matters.
 */
package com.brineria.wallpaper.sleepypanda.free;

import static com.brineria.wallpaper.sleepypanda.free.StartWallpaper.drawFrame;
import static com.brineria.wallpaper.sleepypanda.free.StartWallpaper.startEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/**
	 * The application supplies permissions, both shared-preference stores, display density and the
	 * record of started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private void touch(Wallpaper.WallpaperEngine engine, int action) {
		// The touch lands at (240, 400), the centre of the 480 by 800 surface most tests use, with
		// down and event times of zero.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, 240, 400, 0));
	}

	private boolean animating(Wallpaper.WallpaperEngine engine) {
		// True while any one of the three touch animations is still running.
		return engine.showMouth || engine.showEyes || engine.twitchEar;
	}

	@Test
	public void drawsTheSceneWithMovingPetals() {
		Wallpaper.WallpaperEngine engine = startEngine(480, 800);
		assertEquals(87, engine.ear.getWidth());
		assertEquals(185, engine.ear.getHeight());
		assertEquals(800, engine.background.getHeight());
		assertNotNull(engine.typeFace);
		Bitmap frame = drawFrame(engine, 15);
		// After a 15 ms frame, the test expects the centre pixel to be white.
		assertEquals(Color.WHITE, frame.getPixel(240, 400));
		assertEquals(Color.BLACK, frame.getPixel(420, 200)); // the ear, behind the panda's top right
		float x = engine.particles[0].position.x;
		drawFrame(engine, 100);
		assertTrue(engine.particles[0].position.x > x);

		// Destroying and then recreating the surface at the same size must leave the engine able
		// to draw the same scene.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 1, 480, 800);
		assertEquals(Color.WHITE, drawFrame(engine, 15).getPixel(240, 400));
	}

	@Test
	public void settingsScreenChangesTheRunningWallpaper() {
		Wallpaper.WallpaperEngine engine = startEngine(480, 800);
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		ListPreference petals = (ListPreference) settings.findPreference("prefPetals");
		ListPreference background = (ListPreference) settings.findPreference("prefBackground");
		CheckBoxPreference breeze = (CheckBoxPreference) settings.findPreference("prefBreeze");
		assertEquals("Few", petals.getValue());
		assertEquals("Orange", background.getValue());
		assertTrue(breeze.isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("prefTap")).isChecked());

		// The preference writes to the file the engine listens to, but the petal count of 10 is
		// checked only after the next frame is drawn.
		petals.setValue("Many");
		drawFrame(engine, 15);
		assertEquals(10, engine.particles.length);
		// No frame is drawn before this check, so the engine must react inside its preference
		// listener.
		petals.setValue("None");
		assertFalse(engine.showPetals);
		background.setValue("Blue");
		// The background bitmap must also be rebuilt at once, with blue outweighing red at its
		// corner.
		int pixel = engine.background.getPixel(0, 0);
		assertTrue(Color.blue(pixel) > Color.red(pixel));
		breeze.setChecked(false);
		assertFalse(engine.rotateBranch);
	}

	@Test
	public void doubleTapOpensTheSettingsScreen() throws Exception {
		// setWallpaperComponent requires this permission, and the test sets this wallpaper as the
		// current one.
		shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
		WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, Wallpaper.class));
		Wallpaper.WallpaperEngine engine = startEngine(480, 800);
		drawFrame(engine, 500);
		// A single tap 500 ms after start opens nothing, while a second tap 100 ms later counts as
		// a double tap.
		touch(engine, MotionEvent.ACTION_UP);
		assertNull(shadowOf(app).getNextStartedActivity());
		drawFrame(engine, 100);
		touch(engine, MotionEvent.ACTION_UP);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperSettings.class.getName(), started.getComponent().getClassName());

		// The value is written straight into the file, and two quick taps then start no activity.
		app.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE).edit().putBoolean("prefTap", false).commit();
		touch(engine, MotionEvent.ACTION_UP);
		touch(engine, MotionEvent.ACTION_UP);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void touchAnimationsArePaidFeatures() {
		Wallpaper.WallpaperEngine engine = startEngine(480, 800);
		touch(engine, MotionEvent.ACTION_DOWN);
		// lwpPremium is unset here, so a press starts no animation.
		assertFalse(animating(engine));

		// The flag goes into the default preferences, and a fresh engine is started to read it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lwpPremium", true).commit();
		engine = startEngine(480, 800);
		drawFrame(engine, 15);
		touch(engine, MotionEvent.ACTION_DOWN);
		assertTrue(animating(engine));
		for (int i = 0; i < 5; i++) {
			// Five frames 900 ms apart give 4.5 s of clock time, within which every animation must
			// end.
			drawFrame(engine, 900);
		}
		assertFalse(animating(engine));
	}

	@Test
	public void moreAppsButtonsOpenTheirStorePages() {
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		// The fifth row (position 4) is the prefApps button, and clicking it opens its dialog.
		settings.getListView().performItemClick(null, 4, 0);
		Dialog dialog = ((ButtonPreference) settings.findPreference("prefApps")).getDialog();
		// The dialog's custom container holds a scroll view whose first child holds the rows, and
		// the second child of each row is clicked.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		ViewGroup rows = (ViewGroup) scroll.getChildAt(0);
		String[] apps = { "com.brineria.galaxybowl.free", "com.brineria.wallpaper.starlight.free",
				"com.brineria.wallpaper.nightfall.free", "com.endpermian.wallpaper.bobblepanda.free" };
		for (int i = 0; i < apps.length; i++) {
			((ViewGroup) rows.getChildAt(i)).getChildAt(1).performClick();
			Intent started = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals("market://details?id=" + apps[i], started.getDataString());
		}
	}

	@Test
	public void petalsLeavingTheScreenAreReplacedAndLongGapsCountAsNoTime() {
		Wallpaper.WallpaperEngine engine = startEngine(480, 800);
		drawFrame(engine, 15);
		Wallpaper.WallpaperEngine.Particle right = engine.particles[0];
		Wallpaper.WallpaperEngine.Particle below = engine.particles[1];
		// x 501 lies past the right edge of 480 and y 821 past the bottom of 800, so both petals
		// must be replaced by new objects.
		right.position.x = 501;
		below.position.y = 821;
		drawFrame(engine, 15);
		assertNotSame(right, engine.particles[0]);
		assertNotSame(below, engine.particles[1]);

		float x = engine.particles[2].position.x;
		float branchRot = engine.branchRot;
		// The test expects a 1500 ms gap to be treated as no time, leaving both petals and branch
		// where they were.
		drawFrame(engine, 1500);
		assertEquals(x, engine.particles[2].position.x, 0f);
		assertEquals(branchRot, engine.branchRot, 0f);
	}

	@Test
	public void branchTurnsBackAtItsLimitsAndLandscapeShiftsTheScene() {
		Wallpaper.WallpaperEngine engine = startEngine(480, 800);
		drawFrame(engine, 15);
		// From 9.99, 100 ms clamps the rotation to 10, and the next 100 ms turns it back to 9.8, a
		// step of 0.2.
		engine.branchRot = 9.99f;
		drawFrame(engine, 100);
		assertEquals(10f, engine.branchRot, 0f);
		drawFrame(engine, 100);
		assertEquals(9.8f, engine.branchRot, 0.001f);
		engine.branchRot = -9.99f;
		drawFrame(engine, 100);
		assertEquals(-10f, engine.branchRot, 0f);
		assertEquals(0f, engine.offsetY, 0f);

		engine = startEngine(800, 480);
		drawFrame(engine, 15);
		// In landscape the scene shifts down 25 dp (25 times the density), while the background
		// keeps a height of 800.
		assertEquals(25f * app.getResources().getDisplayMetrics().density, engine.offsetY, 0f);
		assertEquals(800, engine.background.getHeight());
	}
}
