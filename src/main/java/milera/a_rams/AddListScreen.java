/*
 * Adds one DVR login row through a form that reuses the modify layout, with its button relabelled
 * Add. It encrypts the ID and password with Encryption, checks the port, and inserts the row into
 * loginlist. The database is opened on each Add press and closed on success or on Close; the main
 * list picks up the new row in its onResume.
 */
package milera.a_rams;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class AddListScreen extends Activity {
	
	final static String TAG = "### AddListScreen";
	/**
	 * Also used as the fallback for port text that does not parse, so such text counts as out of
	 * range.
	 */
	final static int MAX_PORT_RANGE = 65535;
	
	SQLiteDatabase db;
	DBHelper dbhelper;
	EditText edit_dvr_name;
	EditText edit_ip_addr;
	EditText edit_port;
	EditText edit_id;
	EditText edit_passwd;
	
	int iPort = 0;
	String encodedID;
	String encodedPW;
	
	View.OnClickListener mClickListener = new View.OnClickListener(){
			
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			
			case R.id.list_close:
				
				if(db!=null){
					
					db.close();
					db = null;
				}
				
				dbhelper = null;
				finish();
				break;
				
			case R.id.list_modify:
			
				// Opened on every press. After a rejected port it stays open and is opened again
				// on the next press.
				db = dbhelper.getWritableDatabase();
				
				boolean bPortOutOfRange;
				ContentValues values = new ContentValues();
				values.put("DVR_Name",edit_dvr_name.getText().toString());
				values.put("IP_Addres", edit_ip_addr.getText().toString());
				
				try{
					// "8000" gives 8000 and is accepted. "65535", "abc" or blank text gives 65535
					// and is rejected by the check below.
					iPort = Integer.parseInt(edit_port.getText().toString());
				} catch (NumberFormatException e){
					iPort = MAX_PORT_RANGE; /* no port number */
				}
			
				if(iPort < MAX_PORT_RANGE)
					bPortOutOfRange = false;
				else
					bPortOutOfRange = true;
			
				String tempid = edit_id.getText().toString();
				
				Encryption ec = new Encryption(tempid,true);
				ec.UTIL_EncryptionContent();
				encodedID = String.copyValueOf(ec.dest_buf);
				
				values.put("ID",encodedID);
				
				String temppw = edit_passwd.getText().toString();
				
				ec = new Encryption(temppw,true);
				ec.UTIL_EncryptionContent();
				encodedPW = String.copyValueOf(ec.dest_buf);
				
				values.put("passwd",encodedPW);
				
				
				if(bPortOutOfRange)
					Toast.makeText(AddListScreen.this, "port is out of range",Toast.LENGTH_SHORT).show();
				else{
					
					// The raw port text is stored, not iPort. The ID and password were already
					// encoded above even when the port is rejected.
					values.put("Port", edit_port.getText().toString());
					db.insert("loginlist", null, values);
					Toast.makeText(AddListScreen.this, " Add Successful ",Toast.LENGTH_SHORT).show();

					if(db!=null){
						
						db.close();
						db = null;
					}
					
					dbhelper = null;
					// After finish, A_Rams reloads its list in onResume.
					finish();	
				}/* else end */	
				return;
			}	/* switch end */
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifylistscreen);
		
		Button one = (Button)findViewById(R.id.list_modify);
		one.setText("Add");
		
		dbhelper = new DBHelper(this);
		findViewById(R.id.list_close).setOnClickListener(mClickListener);
		findViewById(R.id.list_modify).setOnClickListener(mClickListener);
			
		edit_dvr_name = (EditText)findViewById(R.id.edit_dvr_name);
		edit_ip_addr = (EditText)findViewById(R.id.edit_ip_addr);
		edit_port = (EditText)findViewById(R.id.edit_port);
		edit_id = (EditText)findViewById(R.id.edit_id);
		edit_passwd = (EditText)findViewById(R.id.edit_passwd);
	
	}
	
	/**
	 * The back key is ignored, so the form is left only through Close or a successful Add.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	
}
