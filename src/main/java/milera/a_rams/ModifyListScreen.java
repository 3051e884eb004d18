/*
 * Edits one saved DVR login entry. onCreate loads the row at the position given by the "listindex"
 * extra from the loginlist table and passes its stored ID and password through Encryption with the
 * flag false before filling the form. The modify button passes both through Encryption with the
 * flag true and updates that row by its primary key. Either button closes the screen, and
 * onDestroy closes whatever database handle is open.
 */
package milera.a_rams;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ModifyListScreen extends Activity{
	
	EditText edit_dvr_name;
	EditText edit_ip_addr;
	EditText edit_port;
	EditText edit_id;
	EditText edit_passwd;
	
	String encodedID;
	String encodedPW;
	String decodedID;
	String decodedPW;
	
	int list_index = 0;
	int db_index = 0;
	
	DVR_LOGINDATA dvr_login_data;
	static final String TAG="### loginListScreen";
	SQLiteDatabase db;
	DBHelper dbhelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifylistscreen);
		findViewById(R.id.list_close).setOnClickListener(mClickListener);
		findViewById(R.id.list_modify).setOnClickListener(mClickListener);
		
		edit_dvr_name = (EditText)findViewById(R.id.edit_dvr_name);
		edit_ip_addr = (EditText)findViewById(R.id.edit_ip_addr);
		edit_port = (EditText)findViewById(R.id.edit_port);
		edit_id = (EditText)findViewById(R.id.edit_id);
		edit_passwd = (EditText)findViewById(R.id.edit_passwd);
		((Button)findViewById(R.id.list_modify)).setText("Apply");
		dbhelper = new DBHelper(this);
		
		establishDB();
		Cursor cursor = db.rawQuery("SELECT * FROM loginlist", null);
		cursor.moveToFirst();
		int defaultValue=0;
		// When the extra is absent the default 0 selects the first row.
		list_index =  getIntent().getIntExtra("listindex", defaultValue);

		/*** set the list index to which position ***/
		for(int i = 0 ; i<= list_index; i++){ 
			if(i == list_index){
				edit_dvr_name.setText(cursor.getString(DBHelper.DVR_Name));
				edit_ip_addr.setText(cursor.getString(DBHelper.IP_Addres));
				edit_port.setText(cursor.getString(DBHelper.Port));

				String tempid = cursor.getString(DBHelper.Id);
				Encryption ec = new Encryption(tempid , false);
				ec.UTIL_EncryptionContent();
				// The text shown is taken from ec.dest_buf after UTIL_EncryptionContent() has run.
				decodedID = String.copyValueOf(ec.dest_buf);
				edit_id.setText(decodedID);

				String temppw = cursor.getString(DBHelper.Passwd);
				Encryption ec1 = new Encryption(temppw , false);
				ec1.UTIL_EncryptionContent();
				decodedPW = String.copyValueOf(ec1.dest_buf);
				edit_passwd.setText(decodedPW);
			}
			else{
				cursor.moveToNext();
			}
		}
		cursor.close();
	}
	
	void establishDB(){
	        	if(db==null){
	        		db = dbhelper.getReadableDatabase();
		}
	}	
	 
	Button.OnClickListener mClickListener
	    = new Button.OnClickListener(){

		@Override
		public void onClick(View v) {
			int modify_index;
			
			switch(v.getId()){
			
			case R.id.list_modify:
			// Replaces the readable handle from establishDB with a writable one; onDestroy closes
			// whichever handle is current.
			db = dbhelper.getWritableDatabase();
			ContentValues row = new ContentValues();
			// The list position is turned into the row's _id through DBHelper, because the update
			// below matches rows by _id, not by position.
			modify_index = dbhelper.get_primary_id(db, list_index);
			row.put("DVR_Name", edit_dvr_name.getText().toString());
			row.put("IP_Addres", edit_ip_addr.getText().toString());
			row.put("Port", edit_port.getText().toString());
			
			/*** encrypt the id ***/
			
			String tempid = edit_id.getText().toString();
			Encryption ec = new Encryption(tempid , true);
			ec.UTIL_EncryptionContent();
			encodedID = String.copyValueOf(ec.dest_buf);
			row.put("ID",encodedID);
			
			/*** encrypt the password ***/
			
			String temppw = edit_passwd.getText().toString();
			Encryption ec1 = new Encryption(temppw , true);
			ec1.UTIL_EncryptionContent();
			encodedPW = String.copyValueOf(ec1.dest_buf);
			row.put("passwd",encodedPW);
			
			// modify_index is an int, so the where clause is a plain numeric test such as _id=7.
			db.update("loginlist", row, "_id="+modify_index, null);			
			Toast.makeText(ModifyListScreen.this, " Modify Successful ",	Toast.LENGTH_SHORT).show();
			}
			// Runs on every click, so the close button finishes the screen without saving.
			ModifyListScreen.this.finish();
		}
	};
	@Override
	public void onBackPressed(){
		// Back presses are ignored, so only the two buttons leave this screen.
		return ;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(db != null){
			db.close();
			db = null;
		}
		dbhelper = null;
	}
}
