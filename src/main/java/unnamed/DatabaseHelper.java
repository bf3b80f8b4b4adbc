/*
 * Wraps SQLiteOpenHelper for the app's database. onCreate builds two tables from SQL held in
 * string resources, and onUpgrade runs only the push-info table statement. execute opens, writes
 * and closes the database. query and count only open it for reading: query leaves the cursor to
 * the caller, while count closes its own cursor.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixraro.dj.R;

public class DatabaseHelper extends SQLiteOpenHelper {

	private Context context;

	/**
	 * Holds the most recently opened database handle; close acts only when it is set and then
	 * clears it, so a second close does nothing.
	 */
	private SQLiteDatabase database = null;

	public DatabaseHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Resources res = context.getResources();
		String strTable = res.getString(R.string.StrSqCreateTable);
		db.execSQL(strTable);

		//create push info table
		strTable = res.getString(R.string.StrSqCreatePushInfoTable);
		db.execSQL(strTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String strTable = context.getResources().getString(
				R.string.StrSqCreatePushInfoTable);
		db.execSQL(strTable);
	}

	@Override
	public void close() {
		if (database != null) {
			database.close();
			super.close();
			database = null;
		}
	}

	public void execute(String sql, Object[] value) {
		database = getWritableDatabase();
		database.execSQL(sql, value);
		close();
	}

	public Cursor query(String sqlString, String[] condition) {
		database = getReadableDatabase();
		// The returned cursor is still open, and so is the database; the caller must close the
		// cursor.
		return database.rawQuery(sqlString, condition);
	}

	public int count(String sqlString, String[] condition) {
		database = getReadableDatabase();
		Cursor cursor = database.rawQuery(sqlString, condition);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

}
