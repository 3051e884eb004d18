/*
 * Drives the DVR list activity A_Rams and its Add, Modify and Delete screens through Robolectric.
 * Results are checked both on the ListView and directly in the loginlist table through the
 * activity's db field. Credentials are stored encoded, so expected values are built with
 * Screens.code(..., true), and stored demo values are decoded with code(..., false). Other tests
 * cover the launcher entry, the Encryption round trip, closing the database, and a version-1
 * database that is encoded when it is opened.
 */
package milera.a_rams;

import static milera.a_rams.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

	/**
	 * Looks up a row by DVR_Name and returns the cursor already on its first match, or null when
	 * no row has that name. Callers read columns by DBHelper's index constants.
	 */
	static Cursor row(A_Rams list, String name) {
		Cursor c = list.db.rawQuery("SELECT * FROM loginlist WHERE DVR_Name=?", new String[]{name});
		return c.moveToFirst() ? c : null;
	}

	/**
	 * Counts every row in loginlist, whatever the list shows.
	 */
	static int rows(A_Rams list) {
		return (int) android.database.DatabaseUtils.queryNumEntries(list.db, "loginlist");
	}

	/**
	 * The activity is created twice on the same database, and each time the list holds only
	 * "Demo". This shows the demo entry is not added again on a second start.
	 */
	@Test
	public void startsFromTheLauncherOnTheListWithDemoAddedOnce() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("milera.a_rams");
		// The activity class comes from the manifest's launcher intent, so the test follows
		// whichever activity is marked as the launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		for (int start = 0; start < 2; start++) {
			Activity list = Robolectric.buildActivity(launcher, launch).setup().get();
			ListView view = list.findViewById(R.id.listview);
			assertEquals(1, view.getAdapter().getCount());
			assertEquals("Demo", view.getItemAtPosition(0));
		}
		// A third list activity is used only to reach db and read the stored demo row.
		Cursor demo = row(Robolectric.buildActivity(A_Rams.class).setup().get(), "Demo");
		assertEquals("demo.dvr.example", demo.getString(DBHelper.IP_Addres));
		assertEquals("USER_1", code(demo.getString(DBHelper.Id), false));
		assertEquals("111111", code(demo.getString(DBHelper.Passwd), false));
	}

	@Test
	public void encryptionGivesBackWhatItEncodes() {
		// There are 63 characters, and each length takes a different slice starting at len*5. For
		// example, len 2 gives "KL" (indices 10 and 11), and len 10 gives "yz_0123456" (indices 50
		// to 59), which ends inside the string.
		String dec = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_0123456789";
		for (int len = 1; len <= 10; len++) {
			String plain = dec.substring(len * 5, len * 5 + len);
			String encoded = code(plain, true);
			assertNotEquals(plain, encoded);
			// The encoded text must keep the plain text's length and use only letters, digits and
			// underscore. Decoding it must give the plain text back.
			assertTrue(encoded, encoded.matches("[A-Za-z0-9_]{" + len + "}"));
			assertEquals(plain, code(encoded, false));
		}
	}

	@Test
	public void addSavesEncodedCredentialsRefusesAPortOutOfRangeOrMissingAndCloseSavesNothing() {
		// Home is at position 1 because Demo already takes position 0.
		A_Rams list = listWith("Home", 8000, "admin", "1234").get();
		assertEquals("Home", ((ListView) list.findViewById(R.id.listview)).getItemAtPosition(1));
		Cursor home = row(list, "Home");
		assertEquals("127.0.0.1", home.getString(DBHelper.IP_Addres));
		assertEquals("8000", home.getString(DBHelper.Port));
		assertEquals(code("admin", true), home.getString(DBHelper.Id));
		assertEquals(code("1234", true), home.getString(DBHelper.Passwd));

		// "70000" and "" are saved with list_modify. Both must be refused with the range toast,
		// and the Add screen stays open. "8000" is then sent with list_close, which must finish
		// the screen without a toast.
		for (String port : new String[]{"70000", "", "8000"}) {
			int button = port.equals("8000") ? R.id.list_close : R.id.list_modify;
			Activity add = Robolectric.buildActivity(AddListScreen.class, click(list, R.id.add_button)).setup().get();
			fill(add, "Far", "127.0.0.1", port, "admin", "1234");
			// The toast is reset so that getTextOfLatestToast reflects only this click; a null
			// result means this click showed no toast.
			ShadowToast.reset();
			add.findViewById(button).performClick();
			assertEquals(button == R.id.list_close, add.isFinishing());
			assertEquals(button == R.id.list_close ? null : "port is out of range", ShadowToast.getTextOfLatestToast());
		}
		// Only Demo and Home remain, so neither the refused saves nor the close added a row.
		assertEquals(2, rows(list));
	}

	@Test
	public void modifyShowsTheCheckedDvrDecodedAndApplyUpdatesIt() {
		ActivityController<A_Rams> list = listWith("Home", 8000, "admin", "1234");
		Intent modify = click(list.get(), R.id.modify_button);
		// The modify intent carries the checked row's position, which is 1 for Home.
		assertEquals(1, modify.getIntExtra("listindex", -1));
		Activity screen = Robolectric.buildActivity(ModifyListScreen.class, modify).setup().get();
		assertEquals("Home", text(screen, R.id.edit_dvr_name));
		assertEquals("admin", text(screen, R.id.edit_id));
		assertEquals("1234", text(screen, R.id.edit_passwd));

		fill(screen, "Office", "127.0.0.2", "8001", "boss", "5678");
		screen.findViewById(R.id.list_modify).performClick();
		assertTrue(screen.isFinishing());
		// The list is paused and resumed before reading it, so the updated row is read back into
		// the ListView.
		list.pause().resume();
		assertEquals("Office", ((ListView) list.get().findViewById(R.id.listview)).getItemAtPosition(1));
		Cursor office = row(list.get(), "Office");
		assertEquals("127.0.0.2", office.getString(DBHelper.IP_Addres));
		assertEquals(code("boss", true), office.getString(DBHelper.Id));
		assertEquals(code("5678", true), office.getString(DBHelper.Passwd));
		// Applying the changes replaces Home's row rather than adding a second one.
		assertNull(row(list.get(), "Home"));
	}

	@Test
	public void deleteDialogsPositiveButtonDeletesTheCheckedDvr() {
		A_Rams list = listWith("Home", 8000, "admin", "1234").get();
		list.findViewById(R.id.del_button).performClick();
		// The positive button is taken from the most recent dialog that the Delete click opened.
		Button delete = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Any work the button click posted to the main looper runs before the list and table are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		ListView view = list.findViewById(R.id.listview);
		assertEquals(1, view.getAdapter().getCount());
		assertEquals("Demo", view.getItemAtPosition(0));
		assertNull(row(list, "Home"));
		assertEquals(1, rows(list));
	}

	/**
	 * Both paths close the database: the Exit button, and the lifecycle ending in destroy.
	 */
	@Test
	public void exitAndDestroyCloseTheDatabase() {
		A_Rams exited = Robolectric.buildActivity(A_Rams.class).setup().get();
		exited.findViewById(R.id.Exit).performClick();
		assertFalse(exited.db.isOpen());
		assertTrue(exited.isFinishing());

		ActivityController<A_Rams> destroyed = Robolectric.buildActivity(A_Rams.class).setup();
		destroyed.pause().stop().destroy();
		assertFalse(destroyed.get().db.isOpen());
	}

	/**
	 * Builds a version-1 database file by hand, using DBHelper.onCreate for the schema and storing
	 * ID and passwd in plain text. A_Rams then opens it, and the test expects the two values
	 * encoded and the version raised to DB_VERSION.
	 */
	@Test
	public void aVersion1DatabaseIsEncodedOnOpen() {
		java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB);
		file.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		new DBHelper(RuntimeEnvironment.getApplication()).onCreate(v1);
		ContentValues plain = new ContentValues();
		plain.put("DVR_Name", "Old");
		plain.put("IP_Addres", "127.0.0.1");
		plain.put("Port", "8000");
		plain.put("ID", "admin");
		plain.put("passwd", "1234");
		v1.insert("loginlist", null, plain);
		v1.setVersion(1);
		v1.close();

		A_Rams list = Robolectric.buildActivity(A_Rams.class).setup().get();
		Cursor old = row(list, "Old");
		assertEquals(code("admin", true), old.getString(DBHelper.Id));
		assertEquals(code("1234", true), old.getString(DBHelper.Passwd));
		assertEquals(DBHelper.DB_VERSION, list.db.getVersion());
		((ListView) list.findViewById(R.id.listview)).setItemChecked(0, true);
		// The Modify screen must decode the upgraded values back to the original plain text.
		Activity modify = Robolectric.buildActivity(ModifyListScreen.class, click(list, R.id.modify_button)).setup().get();
		assertEquals("admin", text(modify, R.id.edit_id));
		assertEquals("1234", text(modify, R.id.edit_passwd));
	}
}
