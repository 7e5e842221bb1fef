/*
 * Keeps saved units in one SQLite table; each row stores a term index, a unit index and a unit
 * name. open must be called before any insert, delete or query, because all of them use the handle
 * it stores, and close releases that handle. The nested helper creates the table the first time
 * the database is opened. When DB_VERSION rises, it drops the table and creates it again.
 */
package com.dormerel.adultzero.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormerel.adultzero.model.UnitModel;

import java.util.ArrayList;

public class MyDataBaseHelper {

	/** 
	 * 用于创建数据库和表格的帮助类 
	 */  
	private static class DatabaseHelper extends SQLiteOpenHelper {  
	  
		/**
		 * The file name and schema version both come from Constant; the null argument keeps the
		 * default cursor factory.
		 */
		DatabaseHelper(Context context) {  
			super(context, Constant.DB_DB_NAME, null, Constant.DB_VERSION);  
	  
		}  
	  
		@Override  
		/** 
		 * 无表格时创建表格时执行 
		 */  
		public void onCreate(SQLiteDatabase db) { 
			db.execSQL(DB_CREATE);  
		}  
	  
		@Override  
		/** 
		 * 当前数据库版本不是最新版本时执行 
		 */  
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
			// Existing rows are not migrated; the upgrade drops the table, and onCreate then makes
			// an empty one.
			db.execSQL("DROP TABLE IF EXISTS "+Constant.DB_TABLE_NAME);  
	        onCreate(db);     
		}   
	}  
	  
	/**
	 * SQLite fills _id itself when an insert leaves it out. Nothing makes term plus unit unique,
	 * so inserting the same unit twice stores two rows.
	 */
	private static final String DB_CREATE = "CREATE TABLE "+Constant.DB_TABLE_NAME+" (_id INTEGER PRIMARY KEY,"+Constant.DB_TERM+" INTEGER,"+Constant.DB_UNIT+" INTEGER,"+Constant.DB_UNITNAME+" TEXT)";
	private SQLiteDatabase mSQLiteDatabase = null;  
	  
	/** 
	 * 用于打开数据库连接 
	 */  
	public void open(Context context) throws SQLException {  
		// A new helper is made on every call, and the handle it opens replaces any earlier one.
		mSQLiteDatabase = new DatabaseHelper(context).getWritableDatabase();  
	}  
	  
	/** 
	 * 关闭数据库 
	 */  
	public void close() {  
	   // If open was never called this does nothing; the field is not reset, so the closed handle
	   // stays referenced.
	   if (mSQLiteDatabase != null) 
	   {  
		   mSQLiteDatabase.close();  
	   }  
	}   
	/** 
	 * 插入一条数据 
	 */  
	public long insertData(UnitModel unitModel) {  
	    ContentValues cv = new ContentValues();//生成ContentValues对象，ContentValues以键值对的形式存放数据
	    cv.put(Constant.DB_TERM, unitModel.getTermIndex());
	    cv.put(Constant.DB_UNIT, unitModel.getUnitIndex());
	    cv.put(Constant.DB_UNITNAME, unitModel.getUnitName());
	    // Returns the new row's _id, or -1 if the insert fails; _id serves as the null-column hack
	    // that SQLiteDatabase.insert requires.
	    return mSQLiteDatabase.insert(Constant.DB_TABLE_NAME, Constant.DB_KEY_ID, cv);//插入数据  
	}  
	  
	/** 
	 * 删除一条数据 
	 * @param termIndex 
	 * @param unitIndex 
	 * @return 是否删除了数据 
	 */  
	public boolean deleteData(int termIndex,int unitIndex) 
	{ 
	    // Removes every row whose term and unit both match, so two duplicate rows for term 21,
	    // unit 3 both go, and the method returns true. It returns false when nothing matched.
	    return mSQLiteDatabase.delete(Constant.DB_TABLE_NAME, Constant.DB_TERM+"="+termIndex +" and "+Constant.DB_UNIT+"="+unitIndex,null) > 0;  
	} 
	   
	/** 
	 * 按范围查询收藏数据 
	 */  
	public ArrayList<UnitModel> queryAllCollect (int showType)
	{
		ArrayList<UnitModel> arrayList=new ArrayList<UnitModel>();
		String sqlWhere="";
		// showType 0 selects terms below 19, showType 1 selects 20 to 39, and any other showType
		// selects 40 and up. A row with term 19 falls in none of these bands.
		if(showType==0){
			sqlWhere=Constant.DB_TERM+"<19";
		}else if(showType==1){
			sqlWhere=Constant.DB_TERM+">19 and "+Constant.DB_TERM+"<40";
		}else {
			sqlWhere=Constant.DB_TERM+">39";
		}
		// All columns and a distinct query; because each row has its own _id, distinct never
		// merges rows.
		Cursor cursor = mSQLiteDatabase.query(true, Constant.DB_TABLE_NAME, null, 
				sqlWhere, 
				null, null, null, null, null);//查询并获得游标  
		if (cursor != null) {
			int count = cursor.getCount();
			// An empty result gives an empty list, never null.
			if(count == 0) {
				cursor.close();
				return arrayList;
			}

			if(cursor.moveToFirst()) 
			{
				do{ 
					UnitModel unitModel=new UnitModel();
					// Columns are looked up by name, so the order of columns in DB_CREATE does not
					// matter here.
					unitModel.setKey(cursor.getInt(cursor.getColumnIndex(Constant.DB_KEY_ID)));
					unitModel.setTermIndex(cursor.getInt(cursor.getColumnIndex(Constant.DB_TERM)));
					unitModel.setUnitIndex(cursor.getInt(cursor.getColumnIndex(Constant.DB_UNIT)));
					unitModel.setUnitName(cursor.getString(cursor.getColumnIndex(Constant.DB_UNITNAME)));
					arrayList.add(unitModel);
				}while (cursor.moveToNext()); 
			} 
			cursor.close();
		}
		return arrayList;
	} 
	/** 
	 * 查询指定数据 
	 */  
	public boolean queryHaveData(int termIndex,int unitIndex) 
	{ 
		String sqlWhere =Constant.DB_TERM+"="+termIndex +" and "+Constant.DB_UNIT+"="+unitIndex;
		Cursor cursor = mSQLiteDatabase.query(true, Constant.DB_TABLE_NAME, null, 
				sqlWhere, 
				null, null, null, null, null);
		// True when at least one row matches; the cursor is closed on every path.
		if (cursor != null && cursor.getCount()>0) {
			cursor.close();
			return true;
		}else if(cursor != null){
			cursor.close();
		}
		return false;
	} 
}
