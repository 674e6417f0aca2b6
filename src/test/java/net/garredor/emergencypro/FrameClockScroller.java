package net.garredor.emergencypro;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.SystemClock;
import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A frame's time passes at each step of a running scroll (named in robolectric.properties). Robolectric's paused
 * looper keeps its clock still while it runs, and the banner Gallery's scroll posts itself again until its
 * Scroller's time is up: without this, a banner turn would never end.
 */
@Implements(Scroller.class)
public class FrameClockScroller {
	@RealObject
	private Scroller scroller;

	@Implementation
	protected boolean computeScrollOffset() {
		if (!scroller.isFinished()) {
			SystemClock.sleep(16);
		}
		// Only a running scroll moves the clock on; a finished Scroller adds no time. @Direct
		// calls Scroller's own computeScrollOffset rather than this shadow again, so it reads the
		// 16 ms just added.
		return reflector(ScrollerReflector.class, scroller).computeScrollOffset();
	}

	@ForType(Scroller.class)
	interface ScrollerReflector {
		@Direct
		boolean computeScrollOffset();
	}
}
