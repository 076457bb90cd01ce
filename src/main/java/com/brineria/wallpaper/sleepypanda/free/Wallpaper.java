/*
 * Renders an animated live wallpaper: a panda over a scaled background, with a swaying branch and
 * petals drifting across the screen in two layers. The service reads the display density, and each
 * engine reads its settings from the "wallpapersettings" preferences. An engine decodes and scales
 * its sprites against the longer screen side in onSurfaceChanged. drawFrame locks the canvas, and
 * drawBackground advances the timers, branch, ear and petals by the milliseconds since the
 * previous frame; while visible, the next frame is posted 15 ms later on the shared Handler.
 * onSurfaceDestroyed recycles every bitmap, so onSurfaceChanged must run before the next draw.
 */
package com.brineria.wallpaper.sleepypanda.free;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

/**
 * Hands out WallpaperEngine instances; because the engine is an inner class, the fields declared
 * here are shared by every engine this service creates.
 */
public class Wallpaper extends WallpaperService {
	Display display;
	/**
	 * Created with the service, this Handler queues every engine's redraw callbacks, and each
	 * engine removes its own callback when it stops.
	 */
	private final Handler mHandler = new Handler();

	boolean checksBattery = false;
	boolean checksSignal = false;
	boolean usesTouch = true;
	boolean doubleTap = true;
	/**
	 * Milliseconds of drawn-frame time since the last ACTION_UP; drawBackground adds to it each
	 * frame and onTouchEvent compares it with 300.
	 */
	long timeSinceLastTap = 0;

	/**
	 * Stays 1.0 until onCreate reads the real metrics; it scales petal speeds and the landscape
	 * vertical shift.
	 */
	float density = 1.0f;

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Runs before onCreateEngine, so field initialisers in new engines, such as offsetY, see the
	 * real density.
	 */
	public void onCreate() {
		super.onCreate();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		density = metrics.density;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	/**
	 * Each engine also listens to its preferences file and reloads the background whenever any key
	 * changes.
	 */
	public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final Paint mPaint = new Paint();
		private float mOffset;
		private float mTouchX = -1;
		private float mTouchY = -1;
		private float mCenterX;
		private float mCenterY;
		private boolean mVisible;
		private long mStartTime;
		/**
		 * RGB_565 has no alpha channel and takes 2 bytes per pixel; it is used only for the
		 * background.
		 */
		public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;

		boolean isLandscape = false;

		float textWidth = 0;
		float textHeight = 0;

		int screen_height = 0;
		int screen_width = 0;
		long last = 0;

		/**
		 * Durations in milliseconds: the mouth shows for 3000, the ear twitches for 200 and the
		 * eyes show for 4000; the elapsed counters restart on each triggering touch.
		 */
		int particleCount = 7;
		int mouthTime = 3000;
		int mouthElapsed = 0;
		int earTime = 200;
		int earElapsed = 0;
		int eyeTime = 4000;
		int eyeElapsed = 0;

		boolean showMouth = false;
		boolean showEyes = false;
		boolean twitchEar = false;

		/**
		 * The ear angle in degrees stays within -9 to 4; at 0.5 degrees per ms, one 15 ms frame
		 * turns it 7.5 degrees.
		 */
		float earRot = 0;
		float earRotMax = 4.0f;
		float earRotMin = -9.0f;
		float earRotSpeed = 0.5f;
		float earDirection = 1f;

		float branchRot = 0;
		float branchRotMax = 10f;
		float branchRotMin = -10f;
		/**
		 * At 0.002 degrees per ms, one sweep across the 20 degree range takes 10000 ms.
		 */
		float branchRotSpeed = 0.002f;
		float branchDirection = 1f;

		boolean showPetals = true;
		boolean rotateBranch = true;
		/**
		 * Set by the listener and cleared in drawBackground, which rebuilds the particle array on
		 * the drawing path.
		 */
		boolean prefsChanged = false;

		Bitmap background;
		Bitmap ear;
		Bitmap eyes;
		Bitmap mouth;
		Bitmap panda;
		Bitmap petal1;
		Bitmap petal2;
		Bitmap petal3;
		Bitmap branch;
		Random random = new Random();

		Particle[] particles;

		Resources res;
		Typeface typeFace;
		float offsetY = 25f * density;

		SharedPreferences preferences;

		boolean isPremium = false;

		/**
		 * res must be assigned before the listener is first called, because that call loads the
		 * background through it. At that point screen_width is still 0, so the background stays at
		 * its intrinsic size.
		 */
		WallpaperEngine() {
			// Create a Paint to draw the lines for our sprites
			mPaint.setAntiAlias(true);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStyle(Paint.Style.STROKE);			

			res = getResources();
			System.gc();
			mStartTime = SystemClock.elapsedRealtime();

			// Look for a nicer font
			try {
				// If loading fails, the exception is swallowed and the paint keeps its default
				// typeface.
				typeFace = Typeface.createFromAsset(getAssets(), "fonts/ARIAL.TTF");
				mPaint.setTypeface(typeFace);
			} catch (Exception e) {	}

			preferences = getSharedPreferences("wallpapersettings", MODE_PRIVATE);
			preferences.registerOnSharedPreferenceChangeListener(this);
			// Calling the listener directly with a null key loads every setting and the background
			// once.
			onSharedPreferenceChanged(preferences, null);

			mPaint.setFakeBoldText(false);
			mPaint.setStrokeWidth(0);
			mPaint.setTextSize(16);
		}

		/**
		 * Needs petal1 to be decoded, so it works only after onSurfaceChanged. Each petal starts
		 * one petal1-size away from the top-left corner. With density 2, x speed falls in [0.04,
		 * 0.20) px per ms and y speed in [0.04, 0.30).
		 */
		Particle getNewParticle()
		{
			Particle p = new Particle();
			p.position = new Vector2(petal1.getWidth(), petal1.getHeight());
			p.type = random.nextInt(3); // 3 is number of different images
			// Layer 0 is drawn behind the panda and layer 1 in front of it.
			p.layer = random.nextBoolean() == true? 0 : 1;
			p.speed = new Vector2(((random.nextFloat() * 0.08f) + 0.02f) * density, ((random.nextFloat() * 0.13f) + 0.02f) * density);
			p.rotationSpeed = random.nextFloat() * 0.1f * density;
			p.rotation = random.nextFloat() * 360f;

			return p;
		}

		/**
		 * Draws a drawable at its intrinsic size into a new bitmap.
		 *
		 * @param drawable The drawable to render
		 * @param f The desired output format of the bitmap
		 *
		 * @return the new bitmap in the desired format
		 */
		public Bitmap loadBitmap(Drawable drawable, Bitmap.Config f) {
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();

			Bitmap dst = Bitmap.createBitmap(w, h, f);
			Canvas canvas = new Canvas(dst);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);

			return dst;
		}

		/**
		 * A first pass reads only the dimensions. The comparison leaves scale at 1 either way, so
		 * the second pass decodes the resource at its full resolution.
		 */
		private Bitmap decodeBitmap(int id) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, id, options);

			int scale = 1;
			if (options.outHeight > ((isLandscape) ? screen_width : screen_height) ||
					options.outWidth > ((isLandscape) ? screen_width : screen_height)) {
				scale = 1;
			}

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			options.inPurgeable = true;
			return BitmapFactory.decodeResource(res, id, options);
		}

		/**
		 * The key is ignored and every setting is read again. For prefPetals, "Few" gives 5
		 * particles and "Many" gives 10; any other value hides the petals and sets particleCount
		 * to 1.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			String petals = prefs.getString("prefPetals", "Few");
			doubleTap = prefs.getBoolean("prefTap", true);

			if (petals.equalsIgnoreCase("Few")) {
				particleCount = 5;
				showPetals = true;
			}
			else if (petals.equalsIgnoreCase("Many")) {
				particleCount = 10;
				showPetals = true;
			}
			else {
				showPetals = false;
				particleCount = 1;
			}
			
			rotateBranch = prefs.getBoolean("prefBreeze", true);
			prefsChanged = true;
			
			if (prefs.getString("prefBackground", "Orange").equalsIgnoreCase("Orange"))
			{
				background = loadBitmap(res.getDrawable(R.drawable.background), FAST_BITMAP_CONFIG);
				// if surfaceChanged hasn't been called yet, don't re-scale the bitmap
				if (screen_width > 0)
				{
					// The background becomes a square of the longer side. On a 1080x1920 portrait
					// screen it is 1920x1920, and drawing it centred lets it overflow both sides.
					background = Bitmap.createScaledBitmap(background, (isLandscape) ? screen_width : 
						screen_height, (isLandscape) ? 
							screen_width : screen_height, true);	
					System.gc();
				}
			}
			else
			{
				background = loadBitmap(res.getDrawable(R.drawable.background2), FAST_BITMAP_CONFIG);
				// if surfaceChanged hasn't been called yet, don't re-scale the bitmap
				if (screen_width > 0)
				{
					background = Bitmap.createScaledBitmap(background, (isLandscape) ? screen_width : 
						screen_height, (isLandscape) ? 
							screen_width : screen_height, true);
					System.gc();
				}
			}

			// Premium check
			SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Read from the default preferences rather than wallpapersettings, so changing this
			// flag does not fire this listener; the flag is refreshed only when this method runs.
			isPremium = prefs2.getBoolean("lwpPremium", false);

			System.gc();
		}

		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			if (usesTouch) {
				// Without this call, onTouchEvent would receive nothing.
				setTouchEventsEnabled(true);
			}
		}
		
		/**
		 * Sizes the array by the current particleCount, so a change from "Few" to "Many" takes
		 * effect on the next frame.
		 */
		public void SetupParticles() {
			particles = new Particle[particleCount];
			for (int p = 0; p < particleCount; p++)
			{
				particles[p] = getNewParticle();
			}
		}

		public void onDestroy() {
			super.onDestroy();
			// Both steps undo work begun in the constructor and drawFrame; leaving out the first
			// would keep a posted callback drawing to a destroyed engine.
			mHandler.removeCallbacks(mDrawRunnable);
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}

		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				// drawFrame also schedules the next frame, which restarts the loop; hiding the
				// wallpaper removes the pending callback and ends it.
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawRunnable);
			}
		}

		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;

			screen_height = height;
			screen_width = width;

			// A square surface counts as portrait, so sizes then follow the height.
			if (width > height) {
				isLandscape = true;
			}
			else {
				isLandscape = false;
			}

			// onSurfaceDestroyed recycled the background, so it is loaded again from the settings.
			if (background.isRecycled()) {
				onSharedPreferenceChanged(preferences, null);
			}
			// The background is rescaled from its current bitmap each time the surface changes.
			background = Bitmap.createScaledBitmap(background, (isLandscape) ? screen_width : 
				screen_height, (isLandscape) ? 
					screen_width : screen_height, true);
			System.gc();
			
			// Load all the bitmaps
			ear = decodeBitmap(R.drawable.ear);
			// Every sprite is sized as a fraction of the longer side. On a 1920-pixel side, for
			// example, the panda becomes 0.5210 by 0.5976 of it, which is 1000x1147.
			ear = Bitmap.createScaledBitmap(ear, (isLandscape) ? (int)(screen_width * 0.1093f) : 
				(int) (screen_height * 0.1093f), (isLandscape) ? 
					(int) (screen_width * 0.232f ) : (int)(screen_height * 0.232f), true);
			System.gc();
			
			eyes = decodeBitmap(R.drawable.eyes);
			eyes = Bitmap.createScaledBitmap(eyes, (isLandscape) ? (int)(screen_width * 0.2914f) : 
				(int) (screen_height * 0.2914f), (isLandscape) ? 
					(int) (screen_width * 0.2484f) : (int) (screen_height * 0.2484f), true);
			System.gc();
			
			mouth = decodeBitmap(R.drawable.mouth);
			mouth = Bitmap.createScaledBitmap(mouth, (isLandscape) ? (int)(screen_width * 0.2945f) : 
				(int) (screen_height * 0.2945f), (isLandscape) ? 
					(int)(screen_width * 0.3015f) : (int) (screen_height * 0.3015f), true);
			System.gc();
			
			panda = decodeBitmap(R.drawable.panda);
			panda = Bitmap.createScaledBitmap(panda, (isLandscape) ? (int)(screen_width * 0.5210f) : 
				(int) (screen_height * 0.5210f), (isLandscape) ? 
					(int)(screen_width * 0.5976f) : (int) (screen_height * 0.5976f), true);
			System.gc();
			
			petal1 = decodeBitmap(R.drawable.petal);
			petal1 = Bitmap.createScaledBitmap(petal1, (isLandscape) ? (int)( screen_width * 0.05f) : 
				(int) (screen_height * 0.05f), (isLandscape) ? 
					(int)(screen_width * 0.0796f) : (int)(screen_height * 0.0796f), true);
			System.gc();
			
			petal2 = decodeBitmap(R.drawable.petal2);
			petal2 = Bitmap.createScaledBitmap(petal2, (isLandscape) ? (int)(screen_width * 0.0375f) : 
				(int) (screen_height * 0.0375f), (isLandscape) ? 
					(int)(screen_width * 0.0539f) : (int) (screen_height * 0.0539f), true);
			System.gc();
			
			petal3 = decodeBitmap(R.drawable.petal3);
			petal3 = Bitmap.createScaledBitmap(petal3, (isLandscape) ? (int)(screen_width * 0.0335f) : 
				(int) (screen_height * 0.0335f), (isLandscape) ? 
					(int)(screen_width * 0.057f) : (int) (screen_height * 0.057f), true);
			System.gc();

			branch = decodeBitmap(R.drawable.branch);
			// The branch spans the full longer side and is 0.4093 of it tall.
			branch = Bitmap.createScaledBitmap(branch, (isLandscape) ? screen_width : 
				screen_height, (isLandscape) ? (int)(screen_width * 0.4093f) : 
					(int)(screen_height * 0.4093f), true);
			System.gc();

			// Rebuilt here because getNewParticle reads petal1's new size.
			particles = new Particle[particleCount];
			for (int p = 0; p < particleCount; p++)
			{
				particles[p] = getNewParticle();
			}

			try {
				// The first draw also starts the redraw loop when visible; any exception here is
				// swallowed.
				drawFrame();
			}
			catch (Exception e) { }
		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawRunnable);
			// Every bitmap is recycled here. onSurfaceChanged loads the background and decodes the
			// sprites again before they are next drawn.
			background.recycle();
			ear.recycle();
			eyes.recycle();
			mouth.recycle();
			panda.recycle();
			petal1.recycle();
			petal2.recycle();
			petal3.recycle();
			branch.recycle();
		}

		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			mOffset = xPixelOffset * 0.3f;
		}

		/**
		 * A move clears the stored touch point; any other action records it.
		 */
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchX = -1;
				mTouchY = -1;
			} else {
				mTouchX = event.getX();
				mTouchY = event.getY();
			}
			super.onTouchEvent(event);

			// very dumb doubletap detection
			// jumps straight to wallpaper settings on a double tap
			if (doubleTap && event.getAction() == MotionEvent.ACTION_UP) {
				// A second ACTION_UP within 300 ms of drawn-frame time opens the wallpaper's
				// settings activity. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
				// started from a service context.
				if (timeSinceLastTap < 300) {
					WallpaperManager wm = (WallpaperManager)getSystemService(WALLPAPER_SERVICE);
					WallpaperInfo wi = wm.getWallpaperInfo();

					if (wi != null)	{
						String settings = wi.getSettingsActivity();
						if (settings != null) {
							String pname = wi.getPackageName();
							Intent sintent = new Intent();
							ComponentName cn = new ComponentName(pname, settings);
							sintent.setComponent(cn);
							sintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(sintent);
						}
					}					
				}
				// Resetting on every release means a third quick tap can trigger this again.
				timeSinceLastTap = 0;
			}

			// premium features
			// panda mouth, ear twitch and eye open/close
			if (isPremium && event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Each press picks one of three animations with equal odds and restarts that
				// animation's timer, even if it is already running.
				int choice = random.nextInt(3);
				switch (choice) {
					case 0:
						showMouth = true;
						mouthElapsed = 0;
						break;
					case 1:
						showEyes = true;
						eyeElapsed = 0;
						break;
					case 2:
						twitchEar = true;
						earElapsed = 0;
						break;
				}
			}
		}

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas can return null when no surface is ready, so drawing and unlocking
				// are both guarded.
				c = holder.lockCanvas();
				if (c != null) {
					drawBackground(c);
				}
			} 
			catch (Exception e) { } 
			finally {
				if (c != null) {
					try {
						holder.unlockCanvasAndPost(c);
					}
					catch (Exception e) {}
				}
			}

			try {
				// Reschedule the next redraw
				mHandler.removeCallbacks(mDrawRunnable);
				if (mVisible) {
					mHandler.postDelayed(mDrawRunnable, 15);
				}
			}
			catch (Exception e){}
		}

		private final Runnable mDrawRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		class Vector2
		{
			public Vector2(float x, float y)
			{
				this.x = x;
				this.y = y;
			}
			float x;
			float y;
		}

		class Particle
		{
			/**
			 * Moves by speed times delta. For example, a y speed of 0.1 px per ms over a 15 ms
			 * frame moves the petal 1.5 px. The particle is marked invisible once it is 20 px past
			 * the right or bottom edge.
			 */
			public void update(long delta)
			{
				position.x += speed.x * delta;
				position.y += speed.y * delta;
				rotation += rotationSpeed * delta;
				
				if (position.x - 20.0f > screen_width || position.y - 20.0f > screen_height)
					isVisible = false;
			}
			boolean isVisible = true;
			Vector2 position;
			Vector2 speed;
			float rotation;
			float rotationSpeed;
			int type = 0;
			int layer = 0;
		}

		/**
		 * Draws one frame in back-to-front order: background, branch, back petals, ear, panda,
		 * eyes, mouth and front petals. It then advances the animation state.
		 */
		void drawBackground(Canvas c) {
			long now = SystemClock.elapsedRealtime();
			long delta = now - last;
			timeSinceLastTap += delta;

			if (prefsChanged)
			{
				SetupParticles();
				prefsChanged = false;
			}

			// Delta is zeroed on the first frame and after gaps longer than 1000 ms, so resuming
			// after being hidden does not make the animations jump.
			if (last == 0) {
				delta = 0;
			}

			if (delta > 1000) {
				delta = 0;
			}

			if (isLandscape) {
				// In landscape, the whole scene shifts down by 25 dp.
				offsetY = 25f * density;
			}
			else {
				offsetY = 0;
			}

            // premium features
			// panda mouth, ear twitch and eye open/close
			if (showMouth) {
				// For example, the mouth stays visible for as many frames as it takes mouthElapsed
				// to reach 3000.
				mouthElapsed += delta;
				if (mouthElapsed >= mouthTime) {
					showMouth = false;
				}
			}

			if (showEyes) {
				eyeElapsed += delta;
				if (eyeElapsed >= eyeTime) {
					showEyes = false;
				}
			}

			if (twitchEar) {
				earElapsed += delta;
				if (earElapsed >= earTime) {
					twitchEar = false;
				}
			}

			// draw 'background'
			c.drawBitmap(background, mCenterX - (background.getWidth() / 2), mCenterY - (background.getHeight() / 2) + offsetY, mPaint);

			// Update branch rotation
			branchRot += delta * (branchRotSpeed * branchDirection);

			// The angle is clamped at each limit and its direction reversed, which gives a
			// back-and-forth sway.
			if (branchRot > branchRotMax)
			{
				branchRot = branchRotMax;
				branchDirection = -1.0f;
			}
			else if (branchRot < branchRotMin)
			{
				branchRot = branchRotMin;
				branchDirection = 1.0f;
			}

			// draw tree branch
			if (rotateBranch) {
				c.save();
				c.translate(0f, 0f);
				// The rotation is about the canvas origin, because translate(0, 0) moves nothing.
				c.rotate(branchRot);
				// The branch shares the background's top-left corner.
				c.drawBitmap(branch, mCenterX - (background.getWidth() / 2), mCenterY - (background.getHeight() / 2) + offsetY, mPaint);
				c.restore();				
			}
			else {
				c.drawBitmap(branch, mCenterX - (background.getWidth() / 2), mCenterY - (background.getHeight() / 2) + offsetY, mPaint);
			}

			if (showPetals) {
				//petals behind panda
				for (Particle p1 : particles)
				{
					// Only visible particles are updated, so while petals are hidden the particles
					// never move and are never replaced.
					if (p1.isVisible && p1.layer == 0)
					{
						c.save();
						p1.update(delta);
						c.translate(p1.position.x, p1.position.y);
						c.rotate(p1.rotation);
						switch (p1.type) {
							case 0:
								c.drawBitmap(petal1, 0, 0, mPaint);
								break;
							case 1:
								c.drawBitmap(petal2, 0, 0, mPaint);
								break;
							case 2:
								c.drawBitmap(petal3, 0, 0, mPaint);
								break;
						}
						c.restore();
					}
				}
			}

			//update panda ear rotation
			if (twitchEar == true) {
				// earRot is not reset when the twitch ends, so the ear keeps the angle it reached.
				earRot += delta * (earRotSpeed * earDirection);
				if (earRot > earRotMax)
				{
					earRot = earRotMax;
					earDirection = -1.0f;
				}
				else if (earRot < earRotMin)
				{
					earRot = earRotMin;
					earDirection = 1.0f;
				}
			}

			//draw rotate panda ear
			c.save();
			// Moving to the screen centre first makes the ear rotate about the centre of the
			// screen.
			c.translate(mCenterX, mCenterY);
			c.rotate(earRot);
			c.drawBitmap(ear, (panda.getWidth() / 2) - ear.getWidth(), -(panda.getHeight() / 2) + offsetY, mPaint);
			c.restore();

			//draw panda
			c.drawBitmap(panda, mCenterX - (panda.getWidth() / 2), mCenterY - (panda.getHeight() / 2) + offsetY, mPaint);

			//draw eyes
			if (showEyes) {
				// The eyes and the mouth are both aligned to the panda's top-right corner.
				c.drawBitmap(eyes, mCenterX + (panda.getWidth() / 2) - eyes.getWidth(), 
						mCenterY - (panda.getHeight() / 2) + offsetY, mPaint);
			}

			//draw mouth
			if (showMouth) {
				c.drawBitmap(mouth, mCenterX + (panda.getWidth() / 2) - mouth.getWidth(), 
						mCenterY - (panda.getHeight() / 2) + offsetY, mPaint);
			}

			if (showPetals) {
				//draw petals in front of panda
				for (Particle p1 : particles)
				{ 
					if (p1.isVisible && p1.layer == 1)
					{
						c.save();
						p1.update(delta);
						c.translate(p1.position.x, p1.position.y);
						c.rotate(p1.rotation);					
						switch (p1.type) {
							case 0:
								c.drawBitmap(petal1, 0, 0, mPaint);
								break;
							case 1:
								c.drawBitmap(petal2, 0, 0, mPaint);
								break;
							case 2:
								c.drawBitmap(petal3, 0, 0, mPaint);
								break;
						}
						c.restore();
					}
				}
			}

			//replace petals that have left the screen
			for (int p = 0; p < particleCount; p++)
			{
				// Replacement fills the same slot, so the petal count stays at particleCount.
				if (particles[p].isVisible == false)
					particles[p] = getNewParticle();
			}

			// The frame time is stored only after drawing, and the next frame measures its delta
			// from it.
			last = now;
		}
	}	
}
