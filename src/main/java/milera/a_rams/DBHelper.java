/*
 * Owns the SQLite schema for saved DVR logins: one table, loginlist, at version 2, where ID and
 * passwd are stored encrypted. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when a
 * version 1 file is opened; A_Rams also calls onUpgrade directly. get_primary_id turns a list
 * position into an _id by stepping through an unordered SELECT.
 */
package milera.a_rams;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{

	static final int DB_VERSION = 2;
	static final int BEFORE_ENCRYPTION =1;
	
	/**
	 * Column positions in a SELECT * result. They must follow the column order of CREATE TABLE in
	 * onCreate, because every caller reads columns by these indexes.
	 */
	static final int UniqueId = 0;
	static final int DVR_Name = 1;
	static final int IP_Addres = 2;
	static final int Port = 3;
	static final int Id = 4;
	static final int Passwd = 5;
	static final String DB = "a_rams.db";
	
	public DBHelper(Context context){
	
		super(context,DB,null,DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		
		db.execSQL("CREATE TABLE loginlist( _id INTEGER " +
																"PRIMARY KEY AUTOINCREMENT," +
																"DVR_Name TEXT," +
																"IP_Addres TEXT," +
																"Port TEXT ," +
																"ID TEXT ," +
																"passwd TEXT);");
	}
	
	/**
	 * Encrypts the plain ID and password of each row in place, matching rows by _id, and rewrites
	 * the other columns unchanged. setVersion then makes later checks pass 2, which onUpgrade
	 * skips.
	 */
	public void UpgradeDB_from1_to2(SQLiteDatabase db){
		
		Cursor cursor = db.rawQuery("SELECT * FROM loginlist",null);
		
		int row = cursor.getCount();
		cursor.moveToFirst();
		
		/* 각 row별로 처리 */
		for(int i=0; i<row; i++){
		
			int primary_id;
		
			/* 하나의 row에 대한 update 값 */
			ContentValues row_insert = new ContentValues();
			row_insert.put("DVR_Name",cursor.getString(DVR_Name));
			row_insert.put("IP_Addres",cursor.getString(IP_Addres));
			row_insert.put("Port",cursor.getString(Port));
			String tempid = cursor.getString(Id);
			String temppw = cursor.getString(Passwd);
			Encryption ec = new Encryption(tempid,true);
			ec.UTIL_EncryptionContent();
			String encodedID = String.copyValueOf(ec.dest_buf);
			row_insert.put("ID",encodedID);
			ec = new Encryption(temppw,true);
			ec.UTIL_EncryptionContent();
			String encodedPW = String.copyValueOf(ec.dest_buf);
			row_insert.put("passwd",encodedPW);
			
			primary_id = cursor.getInt(UniqueId);
			db.update("loginlist", row_insert, "_id=" + primary_id,null);
		
			cursor.moveToNext();
		}
		
		cursor.close();
		
		/* 버전 갱신 */
		db.setVersion(DB_VERSION);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
		/* default는 1 2업그레이드 작업만 */
		switch(oldVersion){
		
		// Only a version 1 database gets work; every other old version falls to default.
		case 1:
			UpgradeDB_from1_to2(db);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Returns the _id of the row at the given position in SELECT order. For example, index 1 gives
	 * the second row's _id, and an index past the last row returns 0.
	 */
	public int get_primary_id(SQLiteDatabase db,int index){
		
		Cursor cursor = db.rawQuery("SELECT * FROM loginlist",null);
		
		int db_primary_index =0;
		
		int row_index = cursor.getCount();
		cursor.moveToFirst();
		
		for(int i=0; i<row_index; i++){
			
			if(i==index){
				
				db_primary_index = cursor.getInt(UniqueId);
				break;
			}
			else{
				cursor.moveToNext();
				continue;
			}
		}	/* for end */
		
		if(cursor != null)
			cursor.close();
		
		return db_primary_index;
	
	}	/* function end */
	
}
