package milera.a_rams;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app's screens as a user does. */
final class Screens {

	/**
	 * The condition is checked before the first sleep, so one that is already true returns at
	 * once. Otherwise it is polled every 20 ms, with the main looper idled before each check. Once
	 * the deadline passes, the test fails with "timed out waiting for" followed by the
	 * description.
	 */
	static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs Encryption over s, encoding when encode is true and decoding when it is false, and
	 * returns the whole of dest_buf as a String.
	 */
	static String code(String s, boolean encode) {
		Encryption ec = new Encryption(s, encode);
		ec.UTIL_EncryptionContent();
		return String.copyValueOf(ec.dest_buf);
	}

	static void fill(Activity a, String name, String addr, String port, String id, String pw) {
		((EditText) a.findViewById(R.id.edit_dvr_name)).setText(name);
		((EditText) a.findViewById(R.id.edit_ip_addr)).setText(addr);
		((EditText) a.findViewById(R.id.edit_port)).setText(port);
		((EditText) a.findViewById(R.id.edit_id)).setText(id);
		((EditText) a.findViewById(R.id.edit_passwd)).setText(pw);
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the intent of the next activity the click started, or null when it started none.
	 * login() depends on that null.
	 */
	static Intent click(Activity a, int button) {
		a.findViewById(button).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Sends a single event at (0, 0) with zero times, so the view's touch handling sees only this
	 * action.
	 */
	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** The DVR list with a DVR added on 127.0.0.1 through the Add screen, that DVR checked. */
	static ActivityController<A_Rams> listWith(String name, int port, String id, String pw) {
		return add(Robolectric.buildActivity(A_Rams.class).setup(), name, port, id, pw);
	}

	/** Adds a DVR on 127.0.0.1 to the list through the Add screen and checks it. */
	static ActivityController<A_Rams> add(ActivityController<A_Rams> list, String name, int port, String id, String pw) {
		// The Add screen is built from the intent the Add button started. After filling it,
		// list_modify saves the DVR.
		Activity add = Robolectric.buildActivity(AddListScreen.class, click(list.get(), R.id.add_button)).setup().get();
		fill(add, name, "127.0.0.1", String.valueOf(port), id, pw);
		add.findViewById(R.id.list_modify).performClick();
		// The list is paused and resumed so that the new row appears in the ListView before it is
		// checked.
		list.pause().resume();
		ListView view = list.get().findViewById(R.id.listview);
		// The last item is checked, since the tests expect the new DVR at the end of the list.
		view.setItemChecked(view.getAdapter().getCount() - 1, true);
		return list;
	}

	/** Login on the checked DVR; the live view it opens, or null. */
	static ActivityController<ScreenDisplay> login(A_Rams list) {
		// A null intent means the login opened no live view, and then no ScreenDisplay is built.
		Intent live = click(list, R.id.login_button);
		return live == null ? null : Robolectric.buildActivity(ScreenDisplay.class, live).setup();
	}
}
