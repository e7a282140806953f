package renvelin.games.gravity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs GravityActivity as a user would. The host's part is done here: Robolectric never creates
 * the surface (surfaceCreated is called on the fake holder's callbacks) and its holder gives no
 * canvas, so each frame is drawn with Panel.onDraw on a canvas over a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GravityActivityTest {
	private ActivityController<GravityActivity> controller;
	private GravityActivity activity;
	private GravityActivity.Panel panel;

	/** A canvas that also notes the texts and pictures drawn on it. */
	class Frame extends Canvas {
		final Bitmap bitmap;
		final List<String> texts = new ArrayList<String>();
		final List<Bitmap> pictures = new ArrayList<Bitmap>();
		final List<Rect> places = new ArrayList<Rect>();

		Frame(Bitmap bitmap) {
			super(bitmap);
			this.bitmap = bitmap;
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawBitmap(Bitmap picture, float x, float y, Paint paint) {
			pictures.add(picture);
			places.add(new Rect((int) x, (int) y, (int) x + picture.getWidth(), (int) y + picture.getHeight()));
			super.drawBitmap(picture, x, y, paint);
		}

		/** Where the pictures of these drawables were drawn. */
		List<Rect> placesOf(int... drawables) {
			List<Rect> found = new ArrayList<Rect>();
			for (int d : drawables) {
				Bitmap art = BitmapFactory.decodeResource(activity.getResources(), d);
				for (int i = 0; i < pictures.size(); i++)
					if (pictures.get(i).sameAs(art))
						found.add(places.get(i));
			}
			return found;
		}

		@Override
		public String toString() {
			return texts + " " + places;
		}
	}

	@Before
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(GravityActivity.class).setup();
		activity = controller.get();
		panel = (GravityActivity.Panel) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (SurfaceHolder.Callback c : shadowOf(panel).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(panel.getHolder());
		frame();
		advance(600); // a picture can't be hit in its first 500 ms
	}

	@After
	public void stop() {
		panel.surfaceDestroyed(panel.getHolder());
	}

	Frame frame() {
		Frame f = new Frame(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888));
		synchronized (panel.getHolder()) {
			panel.onDraw(f);
		}
		return f;
	}

	/** Moves the clock on and waits until the game thread has caught up. */
	void advance(long ms) throws InterruptedException {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		String last, now = frame().toString();
		do {
			last = now;
			Thread.sleep(100);
			now = frame().toString();
		} while (!now.equals(last));
	}

	void tap(float x, float y) {
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void startShowsMenu() {
		Frame f = frame();
		assertEquals(List.of(new Rect(70, 30, 250, 130)), f.placesOf(R.drawable.gamemode));
		assertEquals(List.of(new Rect(70, 150, 250, 250)), f.placesOf(R.drawable.toddlermode));
		assertEquals(List.of(new Rect(70, 270, 250, 370)), f.placesOf(R.drawable.timedmode));
		assertEquals(List.of(new Rect(0, 0, 48, 48)), f.placesOf(R.drawable.renvelin_info));
		assertEquals(List.of(new Rect(255, 10, 315, 70)), f.placesOf(R.drawable.notmute));
		assertEquals(List.of(activity.getString(R.string.references)), f.texts);
		// every placeholder shows in its own colour over the background
		int[][] pixels = {{160, 400, 0xff102040}, {75, 80, 0xff2e7d32}, {75, 200, 0xffef6c00},
				{75, 320, 0xff6a1b9a}, {24, 4, 0xff1565c0}, {258, 40, 0xff2e7d32}};
		for (int[] p : pixels)
			assertEquals(Integer.toHexString(p[2]), Integer.toHexString(f.bitmap.getPixel(p[0], p[1])));
		assertTrue(panel.mp.isPlaying());
	}

	@Test
	public void menuButtonsChooseTheirMode() {
		// a tap near a far corner of each button, as surfaceCreated placed them
		float[][] taps = {{245, 125}, {75, 245}, {245, 365}};
		List<List<String>> texts = List.of(List.of("Score: 0"), List.of(), List.of("Score: 0", "Lives: 10"));
		for (int i = 0; i < taps.length; i++) {
			tap(taps[i][0], taps[i][1]);
			Frame f = frame();
			assertEquals(texts.get(i), f.texts);
			assertEquals(List.of(), f.placesOf(R.drawable.gamemode, R.drawable.toddlermode, R.drawable.timedmode));
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}
}
