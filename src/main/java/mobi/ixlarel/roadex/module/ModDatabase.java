/*
 * SQLite store of favourite camera keys in a single table, one row per key with a group name. Each
 * method opens the database, runs one insert, delete or query, and closes it, except
 * isFavoriteExists, which leaves it open. Keys are not unique in the table, so callers such as
 * ModCameraImageList check isFavoriteExists before addFavorite.
 */
package mobi.ixlarel.roadex.module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ModDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Roadex";
    private static final String TABLE_FAVORITE = "Favorite";
    private static final String COL_FAVORITE_ID = "id";
    private static final String COL_FAVORITE_GROUP = "group_name";
    private static final String COL_FAVORITE_CAMERA_KEY = "camerakey";
    private Context _context;

    public ModDatabase(Context context) {
        // Version 1; SQLiteOpenHelper calls onCreate to build the table the first time the
        // database file is opened.
        super(context, DATABASE_NAME, null, 1);
        this._context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FAVORITE + "(" +
                COL_FAVORITE_ID + " INTEGER PRIMARY KEY," +
                COL_FAVORITE_GROUP + " TEXT," +
                COL_FAVORITE_CAMERA_KEY + " TEXT" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void addFavorite(String camerakey) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Every favourite goes into the "Default" group; none of these methods read group_name
        // back.
        values.put(COL_FAVORITE_GROUP, "Default");
        values.put(COL_FAVORITE_CAMERA_KEY, camerakey);

        // Inserting Row
        db.insert(TABLE_FAVORITE, null, values);
        db.close(); // Closing database connection
    }

    public void deleteFavorite(String camerakey) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row with this key, so any duplicate rows go too.
        db.delete(TABLE_FAVORITE, COL_FAVORITE_CAMERA_KEY + " = ?",
                new String[]{camerakey});
        db.close();
    }

    public List<String> getFavorites() {
        List<String> camKeyList = new ArrayList<>();
        // Select all camera keys
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FAVORITE, new String[]{COL_FAVORITE_CAMERA_KEY}, null, null, null, null, null, null);
        // moveToFirst returns false on an empty table, so the result is then an empty list, never
        // null.
        if (cursor.moveToFirst()) {
            do {
                String cameraKey = cursor.getString(cursor.getColumnIndex(COL_FAVORITE_CAMERA_KEY));
                camKeyList.add(cameraKey);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return camKeyList;
    }

    public boolean isFavoriteExists(String camerakey) {
        String sqlquery = "select 1 from " + TABLE_FAVORITE + " where " + COL_FAVORITE_CAMERA_KEY + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlquery, new String[]{camerakey});
        // Any positive count means the key is a favourite, even if it appears in more than one
        // row.
        boolean exist = (cursor.getCount() > 0);
        cursor.close();
        return exist;
    }
}
