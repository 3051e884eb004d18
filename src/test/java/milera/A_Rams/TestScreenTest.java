/*
 * Checks with Robolectric that TestScreen's view draws the network state as its first text,
 * followed by one "can't_download " entry for each failed fetch. Each assertion reads the text
 * back by drawing the view onto a recording Canvas, not by inspecting fields. The second test
 * removes the mobile network info before the activity is created, so the first line becomes
 * "offline".
 */
package milera.A_Rams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {

	/**
	 * Renders testview into a 480x800 bitmap through a Canvas whose drawText(String, int, int,
	 * float, float, Paint) override records the drawn substring instead of painting. The result is
	 * the texts in drawing order. Only that overload is recorded, so text drawn through another
	 * drawText overload would not show up here.
	 */
	static List<String> drawn(TestScreen screen) {
		List<String> drawn = new ArrayList<>();
		screen.testview.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				drawn.add(text.substring(start, end));
			}
		});
		return drawn;
	}

	/**
	 * getActivityInfo throws PackageManager.NameNotFoundException when the activity is not in the
	 * manifest, so that lookup alone fails the test if the declaration is removed.
	 */
	@Test
	public void showsTheNetworkStateAndCantDownloadForEachFailedFetch() throws Exception {
		/* declared in the manifest, linked from nowhere */
		RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(new ComponentName("milera.a_rams", TestScreen.class.getName()), 0);
		/* the test JVM resolves no outside host, so both fetches fail */
		assertEquals(Arrays.asList("3g online", "can't_download ", "can't_download "),
				drawn(Robolectric.buildActivity(TestScreen.class).setup().get()));
	}

	@Test
	public void aDeviceWithoutMobileNetworkIsCheckedToo() {
		ActivityController<TestScreen> wifiOnly = Robolectric.buildActivity(TestScreen.class);
		// The shadow's mobile NetworkInfo is cleared on the unstarted controller's activity,
		// before setup(), so the activity sees no mobile network from its first lifecycle call.
		shadowOf(wifiOnly.get().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// Only the first drawn text, the network state, is checked here.
		assertEquals("offline", drawn(wifiOnly.setup().get()).get(0));
	}
}
