/*
 * Drives the game activity under Robolectric. Before each test it builds the activity, fires the
 * surface callbacks and lets 600 ms of game time pass. Each test draws frames onto a recording
 * canvas and compares the texts, picture places and pixels with the expected layout. Timing tests
 * move the shadow clock and wait for the game thread to settle. Rule tests stop the thread and
 * call addNew and updatePhysics directly, reading and writing private panel fields by reflection.
 */
package renvelin.games.gravity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs GravityActivity as a user would. The host's part is done here: Robolectric never creates
 * the surface (surfaceCreated is called on the fake holder's callbacks) and its holder gives no
 * canvas, so each frame is drawn with Panel.onDraw on a canvas over a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GravityActivityTest {
	/**
	 * Kept so tests can pause, resume, stop and destroy the activity as the system would.
	 */
	private ActivityController<GravityActivity> controller;
	private GravityActivity activity;
	/**
	 * The panel is the first child of the content view, found in start.
	 */
	private GravityActivity.Panel panel;

	/**
	 * Unpopped bubble pictures, in the same order as their popped forms in POPS.
	 */
	static final int[] BUBBLES = {R.drawable.tinybubble, R.drawable.smallbubble, R.drawable.largebubble,
			R.drawable.smallbubblered, R.drawable.largebubblered};
	static final int[] POPS = {R.drawable.tinypop, R.drawable.smallpop, R.drawable.largepop,
			R.drawable.redsmallpop, R.drawable.redlargepop};

	/** A canvas that also notes the texts and pictures drawn on it. */
	class Frame extends Canvas {
		/**
		 * Kept so tests can read pixels after the panel has drawn.
		 */
		final Bitmap bitmap;
		final List<String> texts = new ArrayList<String>();
		final List<Bitmap> pictures = new ArrayList<Bitmap>();
		/**
		 * Runs parallel to pictures: index i holds the bounds of picture i, as truncated x and y
		 * plus its size.
		 */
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
			// For example, a 180 by 100 picture drawn at (150, 30) is noted as Rect(150, 30, 330,
			// 130).
			places.add(new Rect((int) x, (int) y, (int) x + picture.getWidth(), (int) y + picture.getHeight()));
			super.drawBitmap(picture, x, y, paint);
		}

		/** Where the pictures of these drawables were drawn. */
		List<Rect> placesOf(int... drawables) {
			// Each drawable is decoded afresh and matched by pixel content with sameAs, because
			// the panel draws its own bitmap objects. Results come grouped by drawable in argument
			// order, then in drawing order. A picture drawn twice yields two entries.
			List<Rect> found = new ArrayList<Rect>();
			for (int d : drawables) {
				Bitmap art = art(d);
				for (int i = 0; i < pictures.size(); i++)
					if (pictures.get(i).sameAs(art))
						found.add(places.get(i));
			}
			return found;
		}

		@Override
		public String toString() {
			// settle compares these strings, so two frames count as equal when they drew the same
			// texts at the same places.
			return texts + " " + places;
		}
	}

	@Before
	public void start() throws Exception {
		// Every media file reports a 60000 ms length. Each file descriptor becomes a data source
		// named by its offset, which the sound test reads back.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "music at " + offset);
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(GravityActivity.class).setup();
		activity = controller.get();
		panel = (GravityActivity.Panel) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The menu buttons that the tests tap get their places from this call.
		for (SurfaceHolder.Callback c : shadowOf(panel).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(panel.getHolder());
		advance(600); // a picture can't be hit in its first 500 ms; the frames drawn place the sound icon
	}

	@After
	public void stop() {
		// play and the sound test also call this mid-test, to halt the game thread before taking
		// its place.
		panel.surfaceDestroyed(panel.getHolder());
	}

	Frame frame() {
		Frame f = new Frame(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888));
		// Holding the holder's lock keeps this draw from interleaving with any code that
		// synchronizes on the same holder.
		synchronized (panel.getHolder()) {
			panel.onDraw(f);
		}
		return f;
	}

	/** Moves the clock on once a new game thread has read it, and waits until the thread has caught up. */
	void advance(long ms) throws InterruptedException {
		settle();
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		settle();
	}

	void settle() throws InterruptedException {
		// Real time passes during the sleep while the shadow clock stands still. The loop goes on
		// as long as two frames 100 ms apart differ.
		String last, now = frame().toString();
		do {
			last = now;
			Thread.sleep(100);
			now = frame().toString();
		} while (!now.equals(last));
	}

	Bitmap art(int drawable) {
		return BitmapFactory.decodeResource(activity.getResources(), drawable);
	}

	void tap(float x, float y) {
		// A single ACTION_UP with no preceding down is what these tests send as a tap.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	void back() {
		// Both key down and key up are sent, so the activity sees a full back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static Object get(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass is not found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** For the rules: the game thread is stopped and the test takes its place. */
	@SuppressWarnings("unchecked")
	List<GraphicObject> play(GravityActivity.GameMode mode) throws Exception {
		stop();
		set(panel, "mCurrentMode", mode);
		// The list returned is the panel's own, so what addNew and updatePhysics do to it shows at
		// once in the test.
		return (List<GraphicObject>) get(panel, "_graphics");
	}

	@Test
	public void startShowsMenu() {
		Frame f = frame();
		// The three mode buttons are 180 by 100 at x 150, with 20 pixels between them. The info
		// icon sits at the origin, and the sound icon is 60 pixels wide near the right.
		assertEquals(List.of(new Rect(150, 30, 330, 130)), f.placesOf(R.drawable.gamemode));
		assertEquals(List.of(new Rect(150, 150, 330, 250)), f.placesOf(R.drawable.toddlermode));
		assertEquals(List.of(new Rect(150, 270, 330, 370)), f.placesOf(R.drawable.timedmode));
		assertEquals(List.of(new Rect(0, 0, 48, 48)), f.placesOf(R.drawable.renvelin_info));
		assertEquals(List.of(new Rect(415, 10, 475, 70)), f.placesOf(R.drawable.notmute));
		assertEquals(List.of(activity.getString(R.string.references)), f.texts);
		// every placeholder shows in its own colour over the background
		int[][] pixels = {{240, 600, 0xff102040}, {155, 80, 0xff2e7d32}, {155, 200, 0xffef6c00},
				{155, 320, 0xff6a1b9a}, {24, 4, 0xff1565c0}, {418, 40, 0xff2e7d32}};
		// The first point lies outside every picture. Each of the others lies inside one of the
		// pictures checked above.
		for (int[] p : pixels)
			assertEquals(Integer.toHexString(p[2]), Integer.toHexString(f.bitmap.getPixel(p[0], p[1])));
		// Music starts with the menu.
		assertTrue(panel.mp.isPlaying());
	}

	@Test
	public void menuButtonsChooseTheirMode() {
		// a tap near a far corner of each button, as surfaceCreated placed them
		float[][] taps = {{325, 125}, {155, 245}, {325, 365}};
		// Expected texts per mode: game mode shows the score, toddler mode shows nothing, timed
		// mode shows score and lives.
		List<List<String>> texts = List.of(List.of("Score: 0"), List.of(), List.of("Score: 0", "Lives: 10"));
		for (int i = 0; i < taps.length; i++) {
			tap(taps[i][0], taps[i][1]);
			Frame f = frame();
			assertEquals(texts.get(i), f.texts);
			assertEquals(List.of(), f.placesOf(R.drawable.gamemode, R.drawable.toddlermode, R.drawable.timedmode));
			// Back returns to the menu, so the next button can be tapped.
			back();
		}
	}

	@Test
	public void soundIconTurnsMusicOffAndOnAndTheChoiceIsKept() throws Exception {
		// (445, 40) is the centre of the sound icon's Rect(415, 10, 475, 70).
		tap(445, 40);
		assertFalse(panel.mp.isPlaying());
		assertEquals(List.of(new Rect(415, 10, 475, 70)), frame().placesOf(R.drawable.mute));
		tap(445, 40);
		assertTrue(panel.mp.isPlaying());
		// While the music is on, pausing stops it and resuming starts it again.
		controller.pause();
		assertFalse(panel.mp.isPlaying());
		controller.resume();
		assertTrue(panel.mp.isPlaying());

		tap(445, 40);
		// Once it is turned off, a pause and resume leave it off.
		controller.pause().resume();
		assertFalse(panel.mp.isPlaying());
		stop();
		// The activity is destroyed and start builds a new one, yet the music stays off and the
		// mute icon shows, so the choice outlives the activity instance.
		controller.stop().destroy();
		start();
		assertFalse(panel.mp.isPlaying());
		assertEquals(1, frame().placesOf(R.drawable.mute).size());

		// the music is read where it lies in the package
		try (AssetFileDescriptor music = activity.getAssets().openFd("poppingbubbles.mp3")) {
			// The expected string is built by the transform installed in start, from the asset's
			// start offset within the package.
			assertEquals(DataSource.toDataSource("music at " + music.getStartOffset()), shadowOf(panel.mp).getDataSource());
		}
	}

	@Test
	public void gameModeBubblesFallPopAndLand() throws Exception {
		tap(240, 80);
		advance(600);
		Rect spawned = frame().placesOf(BUBBLES).get(0);
		assertEquals(30, spawned.top); // one pixel a tick, 50 ticks a second
		advance(600);
		Rect fallen = frame().placesOf(BUBBLES).get(0);
		// 600 ms more is 30 more ticks, so the top moves from 30 to 60.
		assertEquals(60, fallen.top);

		// 10 pixels inside the bubble's corner; it is older than 500 ms, so it can be hit.
		tap(fallen.left + 10, fallen.top + 10);
		Frame f = frame();
		// The popped picture takes exactly the bubble's place.
		assertEquals(List.of(fallen), f.placesOf(POPS));
		assertEquals(List.of("Score: 1"), f.texts);
		assertTrue(shadowOf((SoundPool) get(activity, "soundPool")).wasResourcePlayed(R.raw.pop));

		advance(20000); // the next bubble lands
		f = frame();
		// The landed bubble shows popped on the floor. Landing cost the point just won, so the
		// score goes from 1 to 0.
		assertEquals(panel.getHeight(), f.placesOf(POPS).get(0).bottom);
		assertEquals(List.of("Score: 0"), f.texts);
		advance(20000);
		// A second landing takes the score below 0, which ends game mode.
		assertEquals("Game Over!", frame().texts.get(0));
	}

	@Test
	public void toddlerModeHasBigTouchesNoScoreAndNoEnd() throws Exception {
		tap(240, 200);
		advance(600);
		advance(600);
		Rect b = frame().placesOf(BUBBLES).get(0);
		// The tap lands 70 pixels beside the bubble, to its left if there is room, else to its
		// right. That is within the 75 pixel touch reach but outside the picture. For example,
		// with left at 100 the tap is at x 30.
		tap(b.left > 80 ? b.left - 70 : b.right + 70, b.top + 10);
		assertEquals(List.of(b), frame().placesOf(POPS));
		advance(20000); // the next bubble lands: a point below 0
		Frame f = frame();
		// With no texts drawn, there is neither a score nor a Game Over, though the landing put
		// the score below 0.
		assertEquals(List.of(), f.texts);
		assertEquals(1, f.placesOf(POPS).size());
	}

	@Test
	public void timedModeCountsLivesAndEndsAfterAMinute() throws Exception {
		tap(240, 320);
		assertEquals(List.of("Score: 0", "Lives: 10"), frame().texts);
		advance(20000);
		// In timed mode a landing costs a life rather than a point, so the score stays 0.
		assertEquals(List.of("Score: 0", "Lives: 9"), frame().texts);
		advance(39000);
		assertEquals(List.of("Score: 0", "Lives: 8"), frame().texts);
		// The tap started a one-minute game, and 61000 ms have passed since then. The end screen
		// adds the references text.
		advance(2000);
		assertEquals(List.of("Game Over!", "Score: 0", activity.getString(R.string.references)), frame().texts);
	}

	@Test
	public void gameOverTapGoesBackToTheMenu() throws Exception {
		tap(240, 80);
		advance(20000);
		Frame f = frame();
		assertEquals("Game Over!", f.texts.get(0));
		// Bubbles are no longer drawn once the game is over.
		assertEquals(List.of(), f.placesOf(BUBBLES));
		// Any tap on the end screen goes back to the menu; this one, on the toddler button's
		// place, does not start toddler mode.
		tap(240, 200);
		assertEquals(1, frame().placesOf(R.drawable.gamemode).size());
		tap(240, 80);
		advance(1200); // the last game's bubble set the next spawn 1000 ms on
		assertEquals(1, frame().placesOf(BUBBLES).size());
	}

	@Test
	public void infoIconAndReferencesOpenTheirPages() throws Exception {
		// The text near the bottom and the info icon at the origin each start an activity for
		// their own page.
		tap(240, 780);
		assertEquals("http://partner.example", shadowOf(activity).getNextStartedActivity().getDataString());
		tap(20, 20);
		assertEquals("http://www.developer.example/#bubbles", shadowOf(activity).getNextStartedActivity().getDataString());

		tap(240, 80);
		advance(20000);
		// Both links still work on the end screen, and tapping them leaves it in place.
		tap(240, 780);
		assertEquals("http://partner.example", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("Game Over!", frame().texts.get(0));
		tap(20, 20);
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.developer.example/#bubbles", i.getDataString());
	}

	@Test
	public void backEndsAGameAndAtTheMenuLeavesTheActivity() throws Exception {
		tap(240, 80);
		advance(600);
		// During a game, back returns to the menu with no bubbles left, and the activity does not
		// finish.
		back();
		assertFalse(activity.isFinishing());
		Frame f = frame();
		assertEquals(List.of(), f.placesOf(BUBBLES));
		assertEquals(1, f.placesOf(R.drawable.gamemode).size());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gameModeScoreBandsSetSpawnDelayAndSpeed() throws Exception {
		List<GraphicObject> bubbles = play(GravityActivity.GameMode.GameMode);
		// Each row is a score, the expected spawn delay in ms and the expected fall speed. For
		// example, score 10 gives 800 ms and speed 3. Scores 9 and 149 show each band keeping its
		// values up to the next.
		long[][] bands = {{0, 1000, 1}, {9, 1000, 1}, {10, 800, 3}, {50, 750, 4}, {75, 500, 5},
				{100, 400, 6}, {125, 250, 7}, {149, 250, 7}, {150, 150, 9}};
		for (long[] band : bands) {
			set(panel, "mScore", band[0]);
			// 1001 ms is past the longest delay, so each addNew spawns.
			ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
			panel.addNew();
			// The spawn stores its next allowed time in _timeToProtected, so subtracting now gives
			// the delay it chose.
			long delay = (Long) get(panel, "_timeToProtected") - ShadowSystem.currentTimeMillis();
			assertEquals("delay at " + band[0], band[1], delay);
			assertEquals("speed at " + band[0], band[2], bubbles.get(bubbles.size() - 1).getSpeed().getY());
		}
		// The last delay, 150 ms, has not passed, so this call adds nothing.
		panel.addNew();
		assertEquals("no bubble before the delay is over", bands.length, bubbles.size());
	}

	@Test
	public void spawnOdds() throws Exception {
		int[] l = {R.drawable.largebubble, R.drawable.largepop}, t = {R.drawable.tinybubble, R.drawable.tinypop},
				s = {R.drawable.smallbubble, R.drawable.smallpop},
				sr = {R.drawable.smallbubblered, R.drawable.redsmallpop},
				lr = {R.drawable.largebubblered, R.drawable.redlargepop};
		// the bubble and its popped picture for each value 0..9 that the generator gives
		Object[][] odds = {{GravityActivity.GameMode.GameMode, new int[][] {l, t, t, t, t, t, s, s, s, s}},
				{GravityActivity.GameMode.ToddlerMode, new int[][] {sr, sr, sr, s, s, lr, lr, l, l, l}}};
		for (Object[] mode : odds) {
			List<GraphicObject> bubbles = play((GravityActivity.GameMode) mode[0]);
			for (int g = 0; g < 10; g++) {
				final int value = g;
				set(panel, "generator", new Random() {
					@Override
					public int nextInt(int bound) {
						return Math.min(value, bound - 1);
					}
				});
				// 2001 ms is past any spawn delay, so each addNew spawns.
				ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
				panel.addNew();
				GraphicObject b = bubbles.get(bubbles.size() - 1);
				int[] kind = ((int[][]) mode[1])[g];
				assertTrue(mode[0] + " at " + g, b.getGraphic().sameAs(art(kind[0])));
				// Popping swaps the graphic for the matching popped picture.
				b.setIsPopped(true);
				assertTrue(mode[0] + " popped at " + g, b.getGraphic().sameAs(art(kind[1])));
			}
		}
	}

	@Test
	public void wallsAndFloor() throws Exception {
		List<GraphicObject> bubbles = play(GravityActivity.GameMode.GameMode);
		panel.addNew();
		GraphicObject b = bubbles.get(0);
		int w = b.getWidth(), h = b.getHeight();
		b.getSpeed().setX(2);
		// At x 1 with speed 2, the bubble would reach -1. It ends at 1 and turns right.
		b.getCoordinates().setX(1); // moves left past the wall and is mirrored
		b.getSpeed().setXDirection(GraphicObject.Speed.X_DIRECTION_LEFT);
		panel.updatePhysics();
		assertEquals(1, b.getCoordinates().getX());
		assertEquals(GraphicObject.Speed.X_DIRECTION_RIGHT, b.getSpeed().getXDirection());
		// One pixel short of the right wall with speed 2, it would pass by 1. It is held at width
		// - w and turns left.
		b.getCoordinates().setX(panel.getWidth() - w - 1); // moves right past the wall and is held there
		panel.updatePhysics();
		assertEquals(panel.getWidth() - w, b.getCoordinates().getX());
		assertEquals(GraphicObject.Speed.X_DIRECTION_LEFT, b.getSpeed().getXDirection());

		b.getSpeed().setY(9); // a fast bubble bounces on the floor once, slower
		b.getCoordinates().setY(panel.getHeight() - h - 1);
		panel.updatePhysics();
		assertEquals(panel.getHeight() - h, b.getCoordinates().getY());
		// Hitting the floor at speed 9 leaves a bounce speed of 4.
		assertEquals(4, b.getSpeed().getY());
		assertFalse(b.getAtRest());
		assertEquals(0L, get(panel, "mScore"));
		panel.updatePhysics(); // then comes to rest: popped, a point lost
		assertTrue(b.getAtRest() && b.getIsPopped());
		assertEquals(-1L, get(panel, "mScore"));
		// The popped bubble stays in the list for exactly 1000 ms and is removed 1 ms later.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		panel.updatePhysics();
		assertEquals(List.of(b), bubbles);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		panel.updatePhysics();
		assertEquals(List.of(), bubbles);
	}

	@Test
	public void endRules() throws Exception {
		play(GravityActivity.GameMode.GameMode);
		panel.updatePhysics();
		assertFalse("game at 0", panel.mGameOver);
		set(panel, "mScore", -1L);
		panel.updatePhysics();
		assertTrue("game below 0", panel.mGameOver);

		panel.mGameOver = false;
		// mScore is still -1 here, yet toddler mode does not end.
		play(GravityActivity.GameMode.ToddlerMode);
		panel.updatePhysics();
		assertFalse("toddler never ends", panel.mGameOver);

		play(GravityActivity.GameMode.TimedMode);
		set(panel, "mTimedModeEnd", SystemClock.uptimeMillis());
		set(panel, "mLives", 1);
		panel.updatePhysics();
		assertFalse("timed with a life left, at the end time", panel.mGameOver);
		set(panel, "mLives", 0);
		panel.updatePhysics();
		assertTrue("timed at 0 lives", panel.mGameOver);
		panel.mGameOver = false;
		set(panel, "mLives", 1);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		panel.updatePhysics();
		assertTrue("timed after the end time", panel.mGameOver);
	}
}
