package lt.jalvazo.fuelprice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Not a test: the app's start on the Robolectric device (./run.sh app). It launches MainActivity
 * as the launcher does, lets the daily refresh run, opens the tab given by -Dtab (1, Prices, by
 * default) and writes the screen to the PNG file given by -Dscreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppRun {
	@Before public void setUp() { Device.setUp(); }
	@After public void tearDown() throws Exception { Device.tearDown(); }

	@Test
	public void run() throws Exception {
		final MainActivity a = Device.launch();
		a.mViewPager.setCurrentItem(Integer.getInteger("tab", 1), false);
		// five seconds for the tab to scroll in and its data to load
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View root = a.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File file = new File(System.getProperty("screen", "target/screen.png"));
		try (OutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + file.getAbsolutePath());
	}
}
