/*
 * Keeps one saved camera position per map pane in a SQLite table keyed by an integer pane number.
 * get reads a pane's row back as a MapPosition, or null when none was saved. update first counts
 * the existing rows for the key, then updates or inserts. Each call opens and closes its own
 * database handle.
 */
package mobi.ixlarel.library.map.multimap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper
{
    static final int DATABASE_VERSION = 1;
    static final String DATABASE_NAME = "MultiMap";
    static final String TABLE_NAME = "multimap";
    static final String COL_KEY = "key";
    static final String COL_LAT = "lat";
    static final String COL_LNG = "lng";
    static final String COL_ZOOM = "zoom";
    static final String COL_BEARING = "bearing";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so each pane number has at most one row; lat and lng hold the
        // camera target, and zoom and bearing the other camera values.
        String sql = "CREATE TABLE " + TABLE_NAME + " (" +
                COL_KEY + " INTEGER PRIMARY KEY," +
                COL_LAT + " REAL," +
                COL_LNG + " REAL," +
                COL_ZOOM + " REAL," +
                COL_BEARING + " REAL)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public MapPosition get(int key) {
        MapPosition mp = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COL_LAT, COL_LNG, COL_ZOOM, COL_BEARING}, COL_KEY + "=" + key, null, null, null, null);
        // Since key is the primary key, the loop runs at most once; when no row matches, mp stays
        // null.
        if (cursor.moveToFirst()) {
            do {
                mp = new MapPosition(key,
                        cursor.getDouble(cursor.getColumnIndex(COL_LAT)),
                        cursor.getDouble(cursor.getColumnIndex(COL_LNG)),
                        cursor.getFloat(cursor.getColumnIndex(COL_ZOOM)),
                        cursor.getFloat(cursor.getColumnIndex(COL_BEARING)));
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return mp;
    }

    public void update(MapPosition mp) {

        // Check exist
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COL_LAT, COL_LNG, COL_ZOOM, COL_BEARING}, COL_KEY + "=" + mp.key, null, null, null, null);
        // The row count decides below between update and insert; on update the key column is
        // written again with the same value.
        int rows = cursor.getCount();
        cursor.close();
        db.close();

        ContentValues cv = new ContentValues();
        cv.put(COL_KEY, mp.key);
        cv.put(COL_LAT, mp.lat);
        cv.put(COL_LNG, mp.lng);
        cv.put(COL_ZOOM, mp.zoom);
        cv.put(COL_BEARING, mp.bearing);

        db = getWritableDatabase();
        if (rows > 0) {
            db.update(TABLE_NAME, cv, COL_KEY + "=" + mp.key, null);
        }
        else {
            db.insert(TABLE_NAME, null, cv);
        }
        db.close();
    }
}
