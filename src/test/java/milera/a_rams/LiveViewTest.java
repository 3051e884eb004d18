package milera.a_rams;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static milera.a_rams.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	final List<DvrStandIn> dvrs = new ArrayList<>();
	final List<ScreenDisplay> screens = new ArrayList<>();
	DvrStandIn dvr;
	ActivityController<ScreenDisplay> controller;
	ScreenDisplay screen;
	ServerSocket raw;
	/**
	 * This list is written by the accept thread while the test thread reads it, hence the
	 * copy-on-write list.
	 */
	final List<Socket> streams = new CopyOnWriteArrayList<>();

	/** Login through the DVR list to a stand-in with that many channels. */
	void open(int channels, String pw) throws Exception {
		dvrs.add(dvr = new DvrStandIn(0, DVR_MODEL_IN_FRAMEINFO.MPEG4_CH16_DVR, channels, "admin", "1234"));
		controller = login(listWith("Home", dvr.port(), "admin", pw).get());
		screens.add(screen = controller.get());
	}

	@After
	public void quit() throws Exception {
		for (ScreenDisplay s : screens)
			if (s.mtm != null)
				s.mtm.setQuit();
		for (DvrStandIn d : dvrs)
			d.stop();
		for (Socket s : streams)
			s.close();
		if (raw != null)
			raw.close();
	}

	/** Opens the live view on a DVR that answers each stream with its headers, then these packets 100 ms apart. */
	void openRaw(byte[]... packets) throws Exception {
		// Listens on a free loopback port with a backlog of 5.
		raw = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Serves one connection at a time: the HTTP header, then each packet 100 ms apart. The
		// socket is then left open and silent while the thread waits for the next connection.
		// Closing raw makes accept throw, which ends the thread.
		new Thread(() -> {
			try {
				while (true) {
					Socket s = raw.accept();
					streams.add(s);
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
					for (byte[] packet : packets) {
						out.write(packet);
						Thread.sleep(100);
					}
				}
			} catch (IOException | InterruptedException e) {
				/* the test is over */
			}
		}).start();
		// Builds the same URL form that login puts in the intent, with an empty CH value, but
		// points it at the raw server.
		Intent live = new Intent().putExtra("URL", "http://127.0.0.1:" + raw.getLocalPort() + "/cgi-bin/webapp.cgi?MODE=8&ID=admin&PW=1234&VER=3000&CH=");
		screens.add(screen = Robolectric.buildActivity(ScreenDisplay.class, live).setup().get());
	}

	/**
	 * Returns false until a bitmap is set. Each colour component of the centre pixel may differ by
	 * less than 8 from the channel colour, which allows for JPEG loss.
	 */
	static boolean shows(ImageView view, int channel) {
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int got = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2), want = DvrStandIn.colour(channel).getRGB();
		return Math.abs(Color.red(got) - Color.red(want)) < 8 && Math.abs(Color.green(got) - Color.green(want)) < 8
				&& Math.abs(Color.blue(got) - Color.blue(want)) < 8;
	}

	/**
	 * Waits until the four images show channels first to first+3.
	 */
	void showsPage(int first) throws InterruptedException {
		waitFor("channels " + first + " to " + (first + 3), 5000, () -> shows(screen.img0, first)
				&& shows(screen.img1, first + 1) && shows(screen.img2, first + 2) && shows(screen.img3, first + 3));
	}

	/**
	 * Only the last recorded command is compared, so an earlier matching line does not satisfy the
	 * wait.
	 */
	void received(String command) throws InterruptedException {
		String line = "CID=" + screen.mtm.getCID() + " " + command;
		waitFor(line, 5000, () -> !dvr.commands.isEmpty() && dvr.commands.get(dvr.commands.size() - 1).equals(line));
	}

	/** Opens the live view and taps image 2: the DVR is asked for channel 2 alone and that view is shown by itself. */
	void openSingleView() throws Exception {
		open(4, "1234");
		showsPage(0);
		touch(screen.img2, ACTION_DOWN);
		// The mask 0004 has only bit 2 set, so only channel 2 is requested.
		received("OP=3 CH=0004 REQ=");
		waitFor("image 2 alone", 5000, () -> screen.img2.getVisibility() == View.VISIBLE
				&& screen.img0.getVisibility() == View.GONE && screen.img1.getVisibility() == View.GONE
				&& screen.img3.getVisibility() == View.GONE);
		Thread.sleep(300); /* frames of the quad page still on the way have arrived */
		// The frames that arrived during the sleep are applied before the caller continues.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * At four channels per page, ten channels need three pages, so imgBt3 is shown and imgBt4 is
	 * not.
	 */
	@Test
	public void framesLandInTheirViewsAndTenChannelsShowThreePageButtons() throws Exception {
		open(10, "1234");
		showsPage(0);
		assertEquals(View.VISIBLE, screen.imgBt3.getVisibility());
		assertEquals(View.GONE, screen.imgBt4.getVisibility());
	}

	@Test
	public void aDvrErrorShowsItsMessageAndClosesTheScreen() throws Exception {
		open(4, "wrong");
		waitFor("the screen to close", 5000, () -> screen.isFinishing());
		assertEquals("password mismatched", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStreamThatCannotBeOpenedOrNoStreamAddressShowsTheMessageAndCloses() throws Exception {
		dvrs.add(dvr = new DvrStandIn(0, DVR_MODEL_IN_FRAMEINFO.MPEG4_CH4_DVR, 4, "admin", "1234"));
		Intent live = click(listWith("Home", dvr.port(), "admin", "1234").get(), R.id.login_button);
		dvr.stop();
		for (Intent intent : new Intent[]{live, new Intent()}) {
			ShadowToast.reset();
			ScreenDisplay closed = Robolectric.buildActivity(ScreenDisplay.class, intent).setup().get();
			assertEquals("check dvr-login information or internet", ShadowToast.getTextOfLatestToast());
			assertTrue(closed.isFinishing());
		}
	}

	@Test
	public void aDvrThatStopsSendingIsStreamedAgainAfterTenSeconds() throws Exception {
		open(0, "1234");
		Thread.sleep(5000);
		assertEquals(1, dvr.clients.get());
		waitFor("a second stream", 10000, () -> dvr.clients.get() == 2);
	}

	/**
	 * openRaw with no packets sends only the HTTP header.
	 */
	@Test
	public void tenSecondsWithoutDataCloseTheStreamAndOpenANewOne() throws Exception {
		openRaw();
		Thread.sleep(5000);
		assertEquals(1, streams.size());
		waitFor("a second stream", 10000, () -> streams.size() == 2);
		// The timeout makes the read throw rather than hang if the app never closes the first
		// stream.
		streams.get(0).setSoTimeout(5000);
		streams.get(0).getInputStream().readAllBytes(); /* returns once the app has closed the first stream */
	}

	@Test
	public void framesGoOnAfterAResponsePacketInTheStream() throws Exception {
		dvrs.add(dvr = new DvrStandIn(0, DVR_MODEL_IN_FRAMEINFO.MPEG4_CH4_DVR, 4, "admin", "1234"));
		// The frame body is 76 zero bytes followed by the JPEG. Byte 52, the channel, stays 0, so
		// each frame is for channel 0.
		byte[] jpeg = dvr.jpeg(0), image = new byte[76 + jpeg.length];
		System.arraycopy(jpeg, 0, image, 76, jpeg.length);
		byte[] frame = DvrStandIn.packet(1, DvrStandIn.IMAGE, image);
		/* code 10 is no error the screen knows */
		openRaw(DvrStandIn.packet(1, DvrStandIn.DVR_INFO, new byte[]{4}), DvrStandIn.packet(1, DvrStandIn.RESPONSE, new byte[]{10}),
				frame, frame, frame, frame, frame, frame, frame, frame, frame, frame);
		waitFor("a frame after the response", 5000, () -> shows(screen.img0, 0));
		assertFalse(screen.isFinishing());
	}

	/**
	 * The mask 00f0 sets bits 4 to 7, which are channels 4 to 7.
	 */
	@Test
	public void pageButtonTwoAsksForChannelsFourToSeven() throws Exception {
		open(10, "1234");
		showsPage(0);
		touch(screen.imgBt2, ACTION_DOWN);
		received("OP=3 CH=00f0 REQ=");
		showsPage(4);
	}

	@Test
	public void tappingAnImageShowsItAloneAndTappingAgainShowsFour() throws Exception {
		openSingleView();
		touch(screen.img2, ACTION_DOWN);
		// The mask 000f asks again for channels 0 to 3.
		received("OP=3 CH=000f REQ=");
		waitFor("four images", 5000, () -> screen.img0.getVisibility() == View.VISIBLE
				&& screen.img1.getVisibility() == View.VISIBLE && screen.img3.getVisibility() == View.VISIBLE);
	}

	/**
	 * The first row of codes (left 5, right 4, up 6, down 7) is for pan/tilt mode. The second row
	 * (0, 1, 3, 2) is sent after pantilt switches to zoom/focus. Each release sends 8, and CH=2 is
	 * the channel shown alone.
	 */
	@Test
	public void ptzArrowsSendPanTiltOrZoomFocusCodesAndStopOnRelease() throws Exception {
		openSingleView();
		touch(screen.ptzOn, ACTION_DOWN);
		ImageView[] arrows = {screen.left, screen.right, screen.up, screen.down};
		for (ImageView arrow : arrows)
			assertEquals(View.VISIBLE, arrow.getVisibility());
		assertEquals(View.VISIBLE, screen.pantilt.getVisibility());
		assertEquals(View.VISIBLE, screen.presetset.getVisibility());

		String[][] codes = {{"5", "4", "6", "7"}, {"0", "1", "3", "2"}};
		for (String[] mode : codes) {
			for (int i = 0; i < arrows.length; i++) {
				touch(arrows[i], ACTION_DOWN);
				received("OP=7 CH=2 REQ=" + mode[i]);
				touch(arrows[i], ACTION_UP);
				received("OP=7 CH=2 REQ=8");
			}
			touch(screen.pantilt, ACTION_DOWN);
			assertEquals(View.VISIBLE, screen.zoomfocus.getVisibility());
			assertEquals(View.GONE, screen.pantilt.getVisibility());
		}
		touch(screen.zoomfocus, ACTION_DOWN);
		assertEquals(View.VISIBLE, screen.pantilt.getVisibility());
		assertEquals(View.GONE, screen.zoomfocus.getVisibility());
	}

	/**
	 * The preset list has 99 entries, and position 6 is preset 7. Set sends 9s7 and Go sends 9g7,
	 * and either one hides the presets and shows the video again.
	 */
	@Test
	public void presetSevenIsSetAndGoneToThenTheVideoReturns() throws Exception {
		openSingleView();
		touch(screen.ptzOn, ACTION_DOWN);
		View video = screen.findViewById(R.id.screenLayout), presets = screen.findViewById(R.id.PresetLayout);
		for (String req : new String[]{"9s7", "9g7"}) {
			touch(screen.presetset, ACTION_DOWN);
			assertEquals(View.VISIBLE, presets.getVisibility());
			assertEquals(View.INVISIBLE, video.getVisibility());
			ListView list = screen.findViewById(R.id.presetListView);
			assertEquals(99, list.getAdapter().getCount());
			list.performItemClick(null, 6, 6);
			screen.findViewById(req.startsWith("9s") ? R.id.setButton : R.id.goButton).performClick();
			received("OP=7 CH=2 REQ=" + req);
			assertEquals(View.VISIBLE, video.getVisibility());
			assertEquals(View.INVISIBLE, presets.getVisibility());
		}
	}

	/**
	 * The first pass has storage removed and must only show the toast, without creating the
	 * folder. The second pass, with storage mounted, must save one shot<digits>.jpg equal to
	 * channel 2's JPEG, the last frame received. setQuit stops each pass's stream before the next
	 * one starts.
	 */
	@Test
	public void screenshotSavesTheLastFrameOnlyWithMountedStorage() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "A_Rams");
		for (String state : new String[]{Environment.MEDIA_REMOVED, Environment.MEDIA_MOUNTED}) {
			ShadowEnvironment.setExternalStorageState(state);
			openSingleView();
			touch(screen.screenshotBt, ACTION_DOWN);
			screen.mtm.setQuit();
			if (state.equals(Environment.MEDIA_REMOVED)) {
				assertEquals("to capture screen, you have to insert sdcard", ShadowToast.getTextOfLatestToast());
				assertFalse(folder.exists());
			}
		}
		assertEquals("Taken Picture", ShadowToast.getTextOfLatestToast());
		File[] shots = folder.listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName(), shots[0].getName().matches("shot\\d+\\.jpg"));
		assertArrayEquals(dvr.jpeg(2), Files.readAllBytes(shots[0].toPath()));
	}

	@Test
	public void quitEndsTheStreamAndClosesTheScreen() throws Exception {
		open(4, "1234");
		showsPage(0);
		touch(screen.quit, ACTION_DOWN);
		assertTrue(screen.isFinishing());
		waitFor("the stream to end", 5000, () -> dvr.streams.get() == 0);
	}

	/**
	 * configurationChange must keep the same activity instance. In landscape the controls are gone
	 * and img0 is half_height wide; in portrait they return and img0 is half_width wide.
	 */
	@Test
	public void landscapeHidesTheControlsAndPortraitShowsThem() throws Exception {
		open(4, "1234");
		showsPage(0);
		View[] controls = {screen.findViewById(R.id.ptzLayout), screen.findViewById(R.id.channelLayout), screen.screenTitle};
		for (String orientation : new String[]{"+land", "+port"}) {
			RuntimeEnvironment.setQualifiers(orientation);
			controller.configurationChange();
			assertSame(screen, controller.get());
			boolean land = orientation.equals("+land");
			for (View control : controls)
				assertEquals(land ? View.GONE : View.VISIBLE, control.getVisibility());
			assertEquals(land ? screen.half_height : screen.half_width, screen.img0.getLayoutParams().width);
		}
	}
}
