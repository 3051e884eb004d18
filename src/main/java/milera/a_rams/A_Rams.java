/*
 * Lists the saved DVR logins from the SQLite table loginlist, seeds a demo entry, and sends button
 * presses to the add, modify, delete and login actions. A list position is matched to a table row
 * by walking the same unordered SELECT, so login_list, get_list_data and DBHelper.get_primary_id
 * must all see the rows in one order. Login reads the chosen row and waits up to five seconds for
 * a GetDvrVersion thread. It then opens ScreenDisplay with a built URL, and onResume refills the
 * list each time this screen comes back.
 */
package milera.a_rams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class A_Rams extends Activity {

	static final String TAG = "### A_Rams";
	
	/**
	 * One handle shared by every handler here. It is opened in Make_Adapter_connected and closed
	 * by the Exit button or onDestroy.
	 */
	SQLiteDatabase  db;
	DBHelper dbhelper;
	ArrayList<String> login_list;
	ArrayAdapter<String> Adapter;
	ListView listview;
	/**
	 * Filled by get_list_data from the chosen row. Its ID and passwd hold the encrypted text as
	 * stored in the table.
	 */
	DVR_LOGINDATA dvr_login_data;
	
	/**
	 * Worker from the latest login attempt. It stays null until the first login, which is why the
	 * item-click handler checks it.
	 */
	GetDvrVersion dvr_version;
	
	/**
	 * True only when both parsing_version and compare_version return true. In that case the stored
	 * credentials go into the URL without decoding.
	 */
	boolean     EnctyptionIs = false;
	boolean     bQuit = false;
	String      URL;
	String      Encodedid;
	String      Encodedpw;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		//////////////////////// DBHelper Constructor
		dbhelper = new DBHelper(this);
		Make_Adapter_connected();
	}
	
	void Make_Adapter_connected(){
		
		login_list = new ArrayList<String>();

		
		// getWritableDatabase lets SQLiteOpenHelper run DBHelper.onCreate for a new file or
		// onUpgrade for a version 1 file before the query below.
		if(db == null){
			
			try{ 
				db = dbhelper.getWritableDatabase();
			} 
			catch (SQLiteException error) {
				 Log.v(TAG," DB CREATE FAIL");
				 db.close();
				 error.printStackTrace();
			}
		}
		
		// The row count is taken before the explicit onUpgrade call. That call re-encrypts only
		// when the stored version is 1; any other version falls to its default branch and does
		// nothing.
		Cursor cursor = db.rawQuery("SELECT * FROM loginlist",null);
		int row = cursor.getCount();

		/* 업그레이드일 경우 암호화 작업 수행 */
		dbhelper.onUpgrade(db, db.getVersion(), dbhelper.DB_VERSION);
		
		cursor.moveToFirst();
		
		// Reads column index DVR_Name (1), which matches the column order of CREATE TABLE in
		// DBHelper.onCreate.
		for(int i=0; i<row; i++){
			
			login_list.add(cursor.getString(dbhelper.DVR_Name));
			cursor.moveToNext();
		}
		
		// The demo entry is rebuilt on every start but inserted only when no row already has the
		// same host.
		ContentValues demoServer = new ContentValues();		
		demoServer.put("DVR_Name","Demo");
		demoServer.put("IP_Addres","demo.dvr.example");
		demoServer.put("Port","8000");
		
		/* add demo server info.. */
		Encryption ec = new Encryption("USER_1", true);
		// The ID and password are stored encrypted, the same way AddListScreen stores entries, so
		// the login path can decode every row alike.
		ec.UTIL_EncryptionContent();
		Encodedid = String.copyValueOf(ec.dest_buf);
		demoServer.put("ID",Encodedid);
		
		ec = new Encryption("111111", true);
		ec.UTIL_EncryptionContent();
		Encodedpw = String.copyValueOf(ec.dest_buf);
		demoServer.put("passwd",Encodedpw);
		
		// login_list was filled before this insert. The demo row first appears when onResume,
		// which Android calls after onCreate, reloads the list.
		add_SERVER(demoServer);
		
		// The adapter wraps login_list itself, so changes to that list show up after
		// notifyDataSetChanged.
		Adapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_list_item_single_choice,
				login_list);

		listview = (ListView)findViewById(R.id.listview);
		listview.setAdapter(Adapter);
		listview.setChoiceMode(listview.CHOICE_MODE_SINGLE);
		listview.setOnItemClickListener(mItemClickListener);
		
		findViewById(R.id.Exit).setOnClickListener(mClickListener);
		findViewById(R.id.add_button).setOnClickListener(mClickListener);
		findViewById(R.id.del_button).setOnClickListener(mClickListener);
		findViewById(R.id.modify_button).setOnClickListener(mClickListener);
		findViewById(R.id.login_button).setOnClickListener(mClickListener);

		if(!cursor.isClosed())
			cursor.close();
	}
	
	
	/**
	 * Duplicates are judged by IP_Addres alone, compared without regard to case. Name, port and
	 * credentials are ignored, so a row with the same host in upper case blocks the insert.
	 */
	void add_SERVER(ContentValues values){
		
		boolean ExistDEMO = false;
		
		Cursor demoServer = db.rawQuery("SELECT * FROM loginlist",null);
		
		int row = demoServer.getCount();
		
		demoServer.moveToFirst();
		
		for(int i=0; i<row; i++){
			
			String IP_Addres = values.getAsString("IP_Addres");
			String demo_ip = demoServer.getString(DBHelper.IP_Addres);
			
			if(demo_ip.equalsIgnoreCase(IP_Addres)){
				
				 ExistDEMO = true;
				 break;
			}else{
				
				ExistDEMO = false;
				 demoServer.moveToNext();
			}
			
		}
		
		if(!ExistDEMO)
			db.insert("loginlist", null, values);

		demoServer.close();
	}
	
	
	/**
	 * Selecting any row clears the timeout flag of the previous GetDvrVersion, if one exists.
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			System.out.println(" init timeout false"); 
			if(dvr_version != null)
				dvr_version.timeout = false;
		}
		
	};

	View.OnClickListener mClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
		
			switch(v.getId()){
			
				case R.id.add_button:
					Intent addButton_intent = new Intent(A_Rams.this,AddListScreen.class);
					startActivity(addButton_intent);
					break;
				
				case R.id.del_button:
					
					new AlertDialog.Builder(A_Rams.this)
					.setTitle("Delete") 
			        .setMessage(" DVR-list you choose will be deleted ")
					.setPositiveButton("OK", new DialogInterface.OnClickListener(){
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{ 
							int unique_del_key;
							
							// getCheckedItemPosition returns -1 when nothing is checked, and then
							// OK deletes nothing.
							int del_index = listview.getCheckedItemPosition();
							
							if(del_index != -1){
								
								login_list.remove(del_index);
								listview.clearChoices();
								
								// The _id must be looked up while the row is still in the table.
								// get_primary_id walks the database, not login_list, so removing
								// the entry from the list first does not shift the lookup.
								unique_del_key = dbhelper.get_primary_id(db,del_index);
								db.delete("loginlist", "_id=" + unique_del_key,null);
								Adapter.notifyDataSetChanged();
							}
						} 
					}) 
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						} 
					})
					.show();
					break;
				
				case R.id.modify_button:
					
					// Passes the list position, not the _id, under the key listindex.
					int modify_index = listview.getCheckedItemPosition();
					
					if(modify_index != -1){
						
						Intent list_intent = new Intent(A_Rams.this,ModifyListScreen.class);
						list_intent.putExtra("listindex", modify_index);
						startActivity(list_intent);
					}
					return;
					
				case R.id.Exit:
					
					// The database is closed before finish, so the isOpen check in onDestroy then
					// skips the close.
					if(db.isOpen()){
						db.close();
					}
					finish();
					break;
				
				case R.id.login_button:
					
					int login_index = listview.getCheckedItemPosition();
					
					if(login_index != -1){
						get_list_data(login_index);
						
						
						// A new worker thread is started on every login press, using the row just
						// read.
						dvr_version = new GetDvrVersion(dvr_login_data);
						dvr_version.start();
						
						// Busy-waits on the UI thread in 100 ms steps. The wait ends once the
						// worker has a buffer and has ended, or after more than 5000 ms; the
						// screen does not respond meanwhile.
						long old = System.currentTimeMillis();
						bQuit = false;
						
						/* wait up to 5 seconds for the version reply */
						while(!bQuit){
							if(dvr_version.buffer != null && !dvr_version.isAlive())
									break;
							
							try {
								System.out.println("sleep");
								Thread.sleep(100);
								if(System.currentTimeMillis() - old > 5 * 1000)
				                    bQuit = true;
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						// If the worker reports a timeout, a toast is shown and the login is
						// abandoned without opening ScreenDisplay.
						if(dvr_version.timeout == true){
						
							Toast.makeText(A_Rams.this, "check connection", Toast.LENGTH_SHORT).show();
							
							break;
						}
						
						EnctyptionIs = dvr_version.parsing_version();
						
						if(EnctyptionIs){
							
							EnctyptionIs = dvr_version.compare_version();
							
							if(EnctyptionIs){
								EnctyptionIs = true;
								System.out.println("EnctyptionIs true");
							}
							else{
								EnctyptionIs = false;
								System.out.println("EnctyptionIs false");
							}
						}
						else
							EnctyptionIs  = false;
						
						
						// Unless both version checks passed, the stored encrypted ID and password
						// are decoded with Encryption(..., false) before they go into the URL.
						if(!EnctyptionIs){
						
							String tempid,decodedID,temppw,decodedPW;
							
							tempid = dvr_login_data.ID;
							
							Encryption ec = new Encryption(tempid,false);
							ec.UTIL_EncryptionContent();
							decodedID = String.copyValueOf(ec.dest_buf);
							
							temppw = dvr_login_data.passwd;
							
							ec = new Encryption(temppw,false);
							ec.UTIL_EncryptionContent();
							decodedPW = String.copyValueOf(ec.dest_buf);
							
							// The credentials travel as query parameters. VER is fixed and CH is
							// left empty.
							URL = "http://"+dvr_login_data.IP_Addres+":"+dvr_login_data.Port+"/cgi-bin/webapp.cgi?MODE=8&ID="+decodedID+ "&PW="+decodedPW+"&VER=3000&CH=";
						}
						else{
							
							URL = "http://"+dvr_login_data.IP_Addres+":"+dvr_login_data.Port+"/cgi-bin/webapp.cgi?MODE=8&ID="+dvr_login_data.ID+ "&PW="+dvr_login_data.passwd+"&VER=3000&CH=";
						}
						
						// IP and port are passed on separately as well as inside the URL.
						Intent loginButton_intent = new Intent(A_Rams.this, ScreenDisplay.class);
						loginButton_intent.putExtra("URL", URL);
						loginButton_intent.putExtra("IP_Addres", dvr_login_data.IP_Addres);
						loginButton_intent.putExtra("Port", dvr_login_data.Port);
						
						
						startActivity(loginButton_intent);
									
					}
					break;
			}
		}
		
	};
	
	/**
	 * Steps the cursor index times and then reads the row. For example, index 2 moves next twice
	 * and reads the third row; the columns are read by the DBHelper index constants.
	 */
	void get_list_data(int index){
		
		int i;
		Cursor cursor = db.rawQuery("SELECT * FROM loginlist",null);
		
		cursor.moveToFirst();
		
		dvr_login_data = new DVR_LOGINDATA();
		
		for(i=0; i<=index; i++){
			
			if(i==index){
			
				dvr_login_data.DVR_Name = cursor.getString(dbhelper.DVR_Name);
				dvr_login_data.IP_Addres = cursor.getString(dbhelper.IP_Addres);
				dvr_login_data.Port = cursor.getString(dbhelper.Port);
				dvr_login_data.ID = cursor.getString(dbhelper.Id);
				dvr_login_data.passwd = cursor.getString(dbhelper.Passwd);
			}
			else
				cursor.moveToNext();
		}
		
		if(!cursor.isClosed())
			cursor.close();
	}
	
	/**
	 * Closes the shared database if Exit has not already done so.
	 */
	public void onDestroy(){

		super.onDestroy();
		if(db.isOpen())
			db.close();
		if(dbhelper != null)
			dbhelper = null;
	}
	
	/**
	 * The back key is ignored, so this screen is left only through the Exit button.
	 */
	@Override
	public void onBackPressed() {
		return; 
	}
	
	@Override
	protected void onResume(){
		
		super.onResume();
		
		// Rebuilds login_list from the table so rows added or changed on other screens appear.
		Cursor cursor = db.rawQuery("SELECT * FROM loginlist",null);
		int row = cursor.getCount();

		// Clears the checked position so that it cannot point at a row whose place has changed.
		listview.clearChoices();
		
		login_list.clear();
		Adapter.notifyDataSetChanged();
		
		cursor.moveToFirst();
		
		for(int i=0; i<row; i++){
			
			login_list.add(cursor.getString(dbhelper.DVR_Name));
			cursor.moveToNext();
		}
		
		if(!cursor.isClosed())
			cursor.close();
}
}
