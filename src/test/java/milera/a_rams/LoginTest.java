package milera.a_rams;

import static milera.a_rams.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void h264ModelsGetTheEncodedCredentialsAndOtherModelsTheDecodedOnes() throws Exception {
		for (int model : new int[]{DVR_MODEL_IN_FRAMEINFO.H264_CH8_DVR_7108, DVR_MODEL_IN_FRAMEINFO.MPEG4_CH4_DVR}) {
			DvrStandIn dvr = new DvrStandIn(0, model, 4, "admin", "1234");
			try {
				ScreenDisplay screen = login(listWith("Home", dvr.port(), "admin", "1234").get()).get();
				boolean h264 = model == DVR_MODEL_IN_FRAMEINFO.H264_CH8_DVR_7108;
				String id = h264 ? code("admin", true) : "admin", pw = h264 ? code("1234", true) : "1234";
				assertEquals("http://127.0.0.1:" + dvr.port() + "/cgi-bin/webapp.cgi?MODE=8&ID=" + id + "&PW=" + pw + "&VER=3000&CH=",
						screen.getIntent().getStringExtra("URL"));
				waitFor("a frame from the DVR", 10000, () -> screen.img0.getDrawable() != null);
				screen.mtm.setQuit();
			} finally {
				dvr.stop();
			}
		}
	}

	@Test
	public void aLoginAfterADvrThatNeverAnsweredStillWaitsForTheVersion() throws Exception {
		DvrStandIn near = new DvrStandIn(0, DVR_MODEL_IN_FRAMEINFO.H264_CH4_DVR_7104, 4, "guard", "night42");
		try (ServerSocket far = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			ActivityController<A_Rams> list = listWith("Far", far.getLocalPort(), "admin", "1234");
			assertNotNull(click(list.get(), R.id.login_button));
			ScreenDisplay screen = login(add(list, "Near", near.port(), "guard", "night42").get()).get();
			assertTrue(screen.getIntent().getStringExtra("URL").endsWith(
					"&ID=" + code("guard", true) + "&PW=" + code("night42", true) + "&VER=3000&CH="));
			waitFor("a frame from the DVR", 10000, () -> screen.img0.getDrawable() != null);
			screen.mtm.setQuit();
		} finally {
			near.stop();
		}
	}

	@Test
	public void anUnreachableDvrOnlyShowsCheckConnection() throws Exception {
		// Opening and closing a ServerSocket yields a port where nothing listens, so the
		// connection is refused.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		A_Rams list = listWith("Gone", port, "admin", "1234").get();
		// No activity is started, and only the "check connection" toast appears.
		assertNull(login(list));
		assertEquals("check connection", ShadowToast.getTextOfLatestToast());
	}
}
