package com.elvalio.itelmobiledialer.b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

/**
 * Opens the database at schema version 6. onCreate builds the base tables, and onUpgrade walks the
 * migration steps one version at a time.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
	
	private String tag = "DataBaseOpenHelper";
	
	/**
	 * Upgrade target used by onCreate; keep it equal to the 6 passed to super.
	 */
	private int version = 6;
	private String databaseName;
	
	public DatabaseHelper(Context context, String name ) {
		super(context, name, null, 6);
		databaseName = name;
	}
	
	/** Called when no database exists in disk and the helper class needs
	      to create a new one. */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// There is no mininsec column on log and no notifications table here. Both come from
		// migration steps 5 and 6, reached through the onUpgrade call below.
		db.execSQL("create table if not exists log(_id integer primary key autoincrement, number text not null, " +
				"type integer not null, date integer not null, duration integer not null)");
		
		db.execSQL("create table if not exists sms_log(_id integer primary key autoincrement, number text not null, " +
				"type integer not null, date integer not null, content text not null)");
		
		db.execSQL("create table if not exists subscriber(_id integer, number text primary key not null, " +
				"name text, lookup_key text not null, presencestate integer not null default " +
				"4, presencenote text,subscriberimagehash text)");
		
		db.execSQL("create table if not exists messages(callerid text primary key, _id integer default 100" +
				", number text not null, messagetype integer not null default " +
				"2, deliverystatus integer not null default " +
				"1, date integer not null, messagecontent text not " +
				"null, notification integer, received integer not null)");
		
		db.execSQL("create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null, " +
				" number text not null, amount text not null default 0,  status integer not null, date integer not null)");
		
		db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
		
		db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, " +
				"groupid text not null, number text not null, messagetype integer not null default 2" + 
				", deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
		
		db.execSQL("create table if not exists mobilemoneylog(_id integer primary key autoincrement, transactionid integer not null, " +
				" number text not null, amount text not null default 0,  status integer not null, date integer not null)");
		
		// On a newly created file the stored version is still 0 during onCreate, so every step up
		// to version runs against the tables just made.
		if( db.getVersion() == 0 ) {
			Log.i( tag,"onCreate user is using a very old version... he needs to upgrade"
					+ " to the latest version" );
			onUpgrade( db, 0, version );
		} 
	}
	
	@Override
	public final void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		Log.i( tag,"onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion );
		
		if( newVersion > oldVersion ) {
			// Steps run in order, one per version: going from 3 to 6 runs cases 4, 5 and 6. A
			// target of 1 matches no case.
			for( int i=oldVersion; i< newVersion; ++i ) {
				int nextVersion = i+1;
				
				switch( nextVersion ) {
				case 2: {
					Log.i( tag,"migrating to version 2" );
					
					ArrayList<String> table1_columnNames = new ArrayList<String>();
					ArrayList<String> table1_columnDataTypes = new ArrayList<String>();
					table1_columnNames.add( "_id" );
					table1_columnDataTypes.add( "integer primary key autoincrement" );
					table1_columnNames.add( "number" );
					table1_columnDataTypes.add( "text not null" );
					table1_columnNames.add( "type" );
					table1_columnDataTypes.add( "integer not null" );
					table1_columnNames.add( "time" );
					table1_columnDataTypes.add( "integer not null" );
					table1_columnNames.add( "duration" );
					table1_columnDataTypes.add( "integer not null" );
					// Copies columns by name. If the old log has no time column, the insert fails
					// and the old table is put back unchanged.
					recreateTable( db, "log", table1_columnNames, table1_columnDataTypes );
					
					// Must come before the sms_log migration below, which copies type from the old
					// table.
					addColumn( db, "sms_log", "type", "integer not null", "0" );
					
					table1_columnNames.clear();
					table1_columnDataTypes.clear();
					
					table1_columnNames.add( "_id" );
					table1_columnDataTypes.add( "integer primary key autoincrement" );
					table1_columnNames.add( "number" );
					table1_columnDataTypes.add( "text not null" );
					table1_columnNames.add( "type" );
					table1_columnDataTypes.add( "integer not null" );
					table1_columnNames.add( "time" );
					table1_columnDataTypes.add( "integer not null" );
					table1_columnNames.add( "duration" );
					table1_columnDataTypes.add( "integer not null" );
					// Index 3 is time; the new table names it date and fills it from the old time
					// values.
					migrateTable( db, "log", table1_columnNames, table1_columnDataTypes, 3, "date" );
					
					table1_columnNames.clear();
					table1_columnDataTypes.clear();
					
					table1_columnNames.add( "_id" );
					table1_columnDataTypes.add( "integer primary key autoincrement" );
					table1_columnNames.add( "number" );
					table1_columnDataTypes.add( "text not null" );
					table1_columnNames.add( "time" );
					table1_columnDataTypes.add( "integer not null" );
					table1_columnNames.add( "content" );
					table1_columnDataTypes.add( "text not null" );
					table1_columnNames.add( "type" );
					table1_columnDataTypes.add( "integer not null" );
					// Here time sits at index 2 because sms_log lists its columns in another
					// order, and at index 5 for topuplog.
					migrateTable( db, "sms_log", table1_columnNames, table1_columnDataTypes, 2, "date" );
					
					table1_columnNames.clear();
					table1_columnDataTypes.clear();
					
					table1_columnNames.add( "_id" );
					table1_columnDataTypes.add( "integer primary key autoincrement" );
					table1_columnNames.add( "topupid" );
					table1_columnDataTypes.add( "integer not null" );
					table1_columnNames.add( "number" );
					table1_columnDataTypes.add( "text not null" );
					table1_columnNames.add( "amount" );
					table1_columnDataTypes.add( "text not null default 0" );
					table1_columnNames.add( "status" );
					table1_columnDataTypes.add( "integer not null" );
					table1_columnNames.add( "time" );
					table1_columnDataTypes.add( "integer not null" );
					migrateTable( db, "topuplog", table1_columnNames, table1_columnDataTypes, 5, "date" );
					

					//remove contacts table.
					try{
						// Fails when there is no contacts table; the error is only logged.
						db.execSQL( "DROP TABLE " + "contacts" + ";" );
					}catch( SQLiteException e ) {
						Log.e(tag,e.getMessage());
					}
					
					break;
				}
				case 3: {
					Log.i( tag,"migrating to version 3" );
					

					addColumn( db, "subscriber", "name", "text", "''" );
					
					try {
						// If the column already exists this throws and the UPDATE is skipped, so
						// existing received values stay; otherwise received is filled from date.
						db.execSQL( "ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;" );
						db.execSQL( "UPDATE messages SET received = date;" );
					}catch( Exception e ) {
						e.printStackTrace();
					}
					
					ArrayList<String> table1_columnNames = new ArrayList<String>();
					ArrayList<String> table1_columnDataTypes = new ArrayList<String>();
					table1_columnNames.add( "callerid" );
					table1_columnDataTypes.add( "text primary key" );
					table1_columnNames.add( "_id" );
					table1_columnDataTypes.add( "integer default 100" );
					table1_columnNames.add( "number" );
					table1_columnDataTypes.add( "text not null" );
					table1_columnNames.add( "messagetype" );
					table1_columnDataTypes.add( "integer not null default 2" );
					table1_columnNames.add( "deliverystatus" );
					table1_columnDataTypes.add( "integer not null default 1" );
					table1_columnNames.add( "date" );
					table1_columnDataTypes.add( "integer not null" );
					table1_columnNames.add( "messagecontent" );
					table1_columnDataTypes.add( "text not null" );
					table1_columnNames.add( "notification" );
					table1_columnDataTypes.add( "integer" );
					table1_columnNames.add( "received" );
					table1_columnDataTypes.add( "integer not null" );
					recreateTable( db, "messages", table1_columnNames, table1_columnDataTypes );
					
					break;
				}
				case 4:{
					Log.i(tag, "migrating to version 4");

					db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
					db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, " +
							"groupid text not null, number text not null, messagetype integer not null default 2" + 
							", deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
					// subscriberimagehash is new here. Copied rows leave it null because the
					// INSERT does not list it.
					db.execSQL("create table temp_sub(_id integer, number text primary key not null, " +
							"name text, lookup_key text not null, presencestate integer not null default " +
							"4, presencenote text,subscriberimagehash text)");
					db.execSQL("INSERT INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber");
					// These statements have no catch, so a failure here propagates out of
					// onUpgrade.
					db.execSQL("DROP TABLE subscriber");
					db.execSQL("ALTER TABLE temp_sub RENAME TO subscriber");

					ArrayList<String> columnNames = new ArrayList<String>();
					ArrayList<String> columnDataTypes = new ArrayList<String>();
					columnNames.add( "_id" );
					columnDataTypes.add( "integer" );
					columnNames.add( "number" );
					columnDataTypes.add( "text primary key not null" );
					columnNames.add( "name" );
					columnDataTypes.add( "text" );
					columnNames.add( "lookup_key" );
					columnDataTypes.add( "text not null" );
					columnNames.add( "presencestate" );
					columnDataTypes.add( "integer not null default 4" );
					columnNames.add( "presencenote" );
					columnDataTypes.add( "text" );
					columnNames.add( "subscriberimagehash" );
					columnDataTypes.add( "text" );
					recreateTable(db, "subscriber", columnNames, columnDataTypes);
					break;
				}
				case 5:{
					Log.i(tag, "migrating to version 5");
					
					try	{
						// Rows already in log get 60. The error on an existing column is
						// swallowed.
						db.execSQL("ALTER TABLE log ADD COLUMN mininsec integer default 60;");		
					}catch( Exception e ) {
						e.printStackTrace();
					}

					
					break;
				}
				case 6:{
					Log.i(tag, "migrating to version 6");
					// This is the only place this table is created; onCreate reaches it through
					// the version-0 upgrade.
					db.execSQL("create table if not exists notifications(_id integer primary key autoincrement, title text, " +
							"body text not null, date integer not null, status integer not null default 0, type integer not null default 0)");
					break;
				}
				}
			}
		}
	}
	
	@Override
	public final String getDatabaseName() {
		
		// The platform method is used only from ICE_CREAM_SANDWICH on. Older devices get the name
		// saved by the constructor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			
			return super.getDatabaseName();
			
		}else {
			
			return databaseName ;
		}
	}
	
	/**
	 * Rebuilds table under the same name and copies its rows, renaming the column at
	 * renamedColumnIndex to renamedColumnName. Every name in columnNames must exist in the old
	 * table. If a step after the rename fails, the old table and its rows are restored.
	 */
	private void migrateTable( SQLiteDatabase mydb, String table, ArrayList<String> columnNames, ArrayList<String> columnDataTypes, int renamedColumnIndex, String renamedColumnName )  {
		String tempTable  = table + "_temp";
		
		String columnDefinitions = "";
		String newColumns = "";
		String oldColumns = "";
		
		for( int i=0; i<columnNames.size(); ++i ) {
			if( i != 0 ) {
				columnDefinitions += "," ;
				newColumns += ", " ;
				oldColumns += ", " ;
			}
			
			// Example: names _id, number, type, time, duration with index 3 and "date" create _id,
			// number, type, date, duration, filled by selecting _id, number, type, time, duration.
			if( i == renamedColumnIndex ) {
				columnDefinitions +=  renamedColumnName + " " + columnDataTypes.get(i) ;
				newColumns += renamedColumnName ;
				oldColumns += columnNames.get( i );
			} else {
				columnDefinitions += columnNames.get(i) + " " + columnDataTypes.get(i) ;
				newColumns +=  columnNames.get(i) ;
				oldColumns += columnNames.get( i );
			}
			 
		}
		
		// Restore only once the old table has been moved aside; a failed rename leaves it in
		// place.
		boolean renamed = false;
		try {
			mydb.execSQL("ALTER TABLE " + table + " RENAME TO " + tempTable + ";");
			renamed = true;
			
			mydb.execSQL( "CREATE TABLE IF NOT EXISTS " + table + " (" + columnDefinitions + ");" );
			
			mydb.execSQL( "INSERT INTO " + table + "(" + newColumns + ") SELECT " + oldColumns +" FROM "+ tempTable + ";"	);
		}catch( SQLiteException e ) {
			Log.e( tag,"Could not create or Open the database" );
			if( renamed ) {
				// the copy failed: the old table goes back with its rows instead of being dropped
				mydb.execSQL( "DROP TABLE IF EXISTS " + table + ";" );
				mydb.execSQL( "ALTER TABLE " + tempTable + " RENAME TO " + table + ";" );
			}
		}  finally {
			try {
				// After a restore the temp table no longer exists, so this DROP fails and is only
				// logged.
				mydb.execSQL( "DROP TABLE "+tempTable+";" );
			}catch( Exception e ) {
				Log.e( tag, e.getMessage() );
			}
		}
	}
	
	/**
	 * Same as migrateTable without a renamed column. Every listed column must exist under the same
	 * name in the old table, and the new table takes the given types.
	 */
	private void recreateTable( SQLiteDatabase mydb, String table, ArrayList<String> columnNames, ArrayList<String> columnDataTypes ) {
		
		String tempTable  = table + "_temp";
		String columnDefinitions = "";
		String columns = "";
		
		for( int i=0; i < columnNames.size(); ++i ) {
			if( i != 0 ) {
				columnDefinitions += "," ;
				columns += ", " ;
			}
			
			columnDefinitions += columnNames.get(i) + " " + columnDataTypes.get(i) ;
			columns += columnNames.get( i );
		}
		
		boolean renamed = false;
		try {
			String sql = "ALTER TABLE " + table + " RENAME TO " + tempTable + ";";
			Log.i( tag,"recreateTable- SQl: "+ sql );
			mydb.execSQL( sql );
			renamed = true;
			
			sql = "CREATE TABLE IF NOT EXISTS " + table + " (" + columnDefinitions + ");";
			Log.i( tag,"recreateTable- SQl: "+ sql );
			mydb.execSQL( sql );
			
			// A listed column missing from the old table makes this fail, which triggers the
			// restore below.
			sql = "INSERT INTO " + table + "(" + columns + ") SELECT " + columns +" FROM "+ tempTable + ";";
			Log.i( tag,"recreateTable- SQl: "+ sql );
			mydb.execSQL( sql );
		}catch( SQLiteException e ) {
			Log.e( tag,"Could not create or Open the database" );
			if( renamed ) {
				// the copy failed: the old table goes back with its rows instead of being dropped
				mydb.execSQL( "DROP TABLE IF EXISTS " + table + ";" );
				mydb.execSQL( "ALTER TABLE " + tempTable + " RENAME TO " + table + ";" );
			}
		}  finally {
			try {
				mydb.execSQL( "DROP TABLE "+tempTable+";" );
			}catch( Exception e ) {
				Log.e( tag, e.getMessage() );
			}
		}
	}
	
	/**
	 * Errors such as an already existing column are logged, not thrown. default_value goes into
	 * the SQL as written, so text defaults need their own quotes, as in "''".
	 */
	private void addColumn( SQLiteDatabase mydb, String table, String column, String dataType, String default_value ) {
		try {
			mydb.execSQL( "ALTER TABLE "+ table + " ADD COLUMN "+ column+ " " + dataType + " DEFAULT "+ default_value+ ";" );
		}catch( SQLiteException e ) {
			Log.e( tag, e.getMessage() );
			e.printStackTrace();
		}
	}
	
	}
