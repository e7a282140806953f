/*
 * Checks when a graphic object counts as hit. For its first 500 ms it can't be hit. After that, a
 * plain point hits only strictly inside the picture. A touch point hits within a band widened by
 * 75 on every side. A popped object is never hit.
 */
package renvelin.games.gravity;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GraphicObjectTest {
	@Test
	public void hitRules() {
		// 60 wide and 20 tall, its top left corner at (100, 50)
		GraphicObject o = new GraphicObject(Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888), 0);
		o.getCoordinates().setX(100);
		o.getCoordinates().setY(50);
		// 499 ms then 1 more puts the clock on each side of the 500 ms protection, so the later
		// asserts run exactly at its end.
		ShadowSystemClock.advanceBy(Duration.ofMillis(499));
		assertFalse("protected in its first 500 ms", o.getIsHitBy(130, 60, false));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));

		// Just inside the far corner: 100 + 60 = 160 and 50 + 20 = 70, and both bounds are
		// exclusive.
		assertTrue(o.getIsHitBy(159.9f, 69.9f, false));
		assertFalse("left edge", o.getIsHitBy(100, 60, false));
		assertFalse("right edge", o.getIsHitBy(160, 60, false));
		assertFalse("top edge", o.getIsHitBy(130, 50, false));
		assertFalse("bottom edge", o.getIsHitBy(130, 70, false));
		assertFalse("outside", o.getIsHitBy(200, 60, false));

		// a touch reaches 75 further on each side
		assertTrue(o.getIsHitBy(26, -24, true));
		// The touch band is exclusive too: it runs past 25 to under 235 across, and past -25 to
		// under 145 down.
		assertTrue(o.getIsHitBy(234, 144, true));
		assertFalse(o.getIsHitBy(25, 60, true));
		assertFalse(o.getIsHitBy(235, 60, true));
		assertFalse(o.getIsHitBy(130, -25, true));
		assertFalse(o.getIsHitBy(130, 145, true));

		o.setIsPopped(true);
		assertFalse("popped", o.getIsHitBy(130, 60, true));
	}
}
