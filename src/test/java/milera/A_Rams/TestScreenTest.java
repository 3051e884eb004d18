package milera.A_Rams;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {

	@Test
	public void showsTheNetworkStateAndCantDownloadForEachFailedFetch() throws Exception {
		/* declared in the manifest, linked from nowhere */
		RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(new ComponentName("milera.a_rams", TestScreen.class.getName()), 0);
		TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		List<String> drawn = new ArrayList<>();
		screen.testview.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				drawn.add(text.substring(start, end));
			}
		});
		/* the test JVM resolves no outside host, so both fetches fail */
		assertEquals(Arrays.asList("3g online", "can't_download ", "can't_download "), drawn);
	}
}
