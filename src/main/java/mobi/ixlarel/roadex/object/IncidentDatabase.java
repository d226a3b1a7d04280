/*
 * Stores fetched incidents in a local SQLite table and reads them back as Incident objects. Each
 * row keeps the raw date text next to a derived standard date string. The raw text is used to
 * rebuild each Incident, while the standard text drives ordering and the deletion of old rows.
 */
package mobi.ixlarel.roadex.object;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mobi.ixlarel.library.core.utils.DateTime;

/**
 * All incidents live in one table of TEXT columns with no key. Duplicates are kept out by callers
 * checking isIncidentExists before addIncident. The screens and the background poll share one
 * helper, so its methods are synchronized: a close cannot come in the middle of another call.
 */
public class IncidentDatabase extends SQLiteOpenHelper
{
    private final static String TABLE_NAME = "Incidents";
    private final static String COL_ID = "id";
    private final static String COL_STATUS = "status";
    private final static String COL_EN_LONG_MSG = "en_long_message";
    private final static String COL_EN_SHORT_MSG = "en_short_message";
    private final static String COL_CH_LONG_MSG = "chinese_long_message";
    private final static String COL_CH_SHORT_MSG = "chinese_short_message";
    private final static String COL_MSG_DATE = "msg_date";
    private final static String COL_STD_DATE = "std_date";
    private final static String COL_REF_NO = "ref_no";

    private Context _context;

    public IncidentDatabase(Context context)
    {
        // This is the database file name and schema version 1. The helper calls onCreate only when
        // the file does not yet exist, and would call onUpgrade only if this number were raised.
        super(context, "IncidentSystem", null, 1);
        _context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Builds a table of nine TEXT columns. The std_date column holds text in STD_DATE_FORMAT,
        // so comparing it as a string orders rows by time.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("CREATE TABLE ");
        queryBuilder.append(TABLE_NAME);
        queryBuilder.append("(");
        queryBuilder.append(COL_ID);
        queryBuilder.append(" TEXT,");
        queryBuilder.append(COL_STATUS);
        queryBuilder.append(" TEXT,");
        queryBuilder.append(COL_CH_LONG_MSG);
        queryBuilder.append(" TEXT,");
        queryBuilder.append(COL_CH_SHORT_MSG);
        queryBuilder.append(" TEXT,");
        queryBuilder.append(COL_EN_LONG_MSG);
        queryBuilder.append(" TEXT,");
        queryBuilder.append(COL_EN_SHORT_MSG);
        queryBuilder.append(" TEXT,");
        queryBuilder.append(COL_MSG_DATE);
        queryBuilder.append(" TEXT,");
        queryBuilder.append(COL_STD_DATE);
        queryBuilder.append(" TEXT,");
        queryBuilder.append(COL_REF_NO);
        queryBuilder.append(" TEXT");
        queryBuilder.append(")");
        db.execSQL(queryBuilder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Copies each getter into a column. The std_date value is derived from the parsed date at
     * insert time, while msg_date keeps the raw feed text. The database is closed after the single
     * insert, so each call reopens it.
     */
    public synchronized void addIncident(Incident incident)
    {
        ContentValues values;
        SQLiteDatabase db = this.getWritableDatabase();
        values = new ContentValues();
        values.put(COL_ID, incident.getId());
        values.put(COL_STATUS, incident.getStatus());
        values.put(COL_CH_LONG_MSG, incident.getChineseLongMessage());
        values.put(COL_CH_SHORT_MSG, incident.getChineseShortMessage());
        values.put(COL_EN_LONG_MSG, incident.getEnglishLongMessage());
        values.put(COL_EN_SHORT_MSG, incident.getEnglishShortMessage());
        values.put(COL_MSG_DATE, incident.getMessageDateString());
        values.put(COL_STD_DATE, incident.getStandardDateString());
        values.put(COL_REF_NO, incident.getRefNo());
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Returns the newest incidents first by sorting std_date as text. Each Incident is rebuilt
     * from msg_date, so its date is parsed again from the raw text; the stored std_date column
     * serves only for ordering. An empty table gives an empty list, because moveToFirst then
     * returns false.
     */
    public synchronized List<Incident> getIncidents()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select * from ");
        stringBuilder.append(TABLE_NAME);
        stringBuilder.append(" ORDER BY ");
        stringBuilder.append(COL_STD_DATE);
        stringBuilder.append(" DESC");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(stringBuilder.toString(), null);
        List<Incident> incidents = new ArrayList<Incident>();
        if (cursor.moveToFirst())
        {
            do
            {
                Incident incident = new Incident(_context,
                        cursor.getString(cursor.getColumnIndex(COL_ID)),
                        cursor.getString(cursor.getColumnIndex(COL_STATUS)),
                        cursor.getString(cursor.getColumnIndex(COL_CH_LONG_MSG)),
                        cursor.getString(cursor.getColumnIndex(COL_CH_SHORT_MSG)),
                        cursor.getString(cursor.getColumnIndex(COL_EN_LONG_MSG)),
                        cursor.getString(cursor.getColumnIndex(COL_EN_SHORT_MSG)),
                        cursor.getString(cursor.getColumnIndex(COL_MSG_DATE)),
                        cursor.getString(cursor.getColumnIndex(COL_REF_NO)));
                incidents.add(incident);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return incidents;
    }

    /**
     * A row counts as a match only when both id and status agree. An incident whose status changes
     * is therefore treated as new and gets a second row with the same id.
     */
    public synchronized boolean isIncidentExists(Incident incident)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[] { COL_ID },
                COL_ID + "=? AND " + COL_STATUS + "=?", new String[] { incident.getId(), incident.getStatus() },
                null, null, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    public synchronized void removeOutdatedRecord()
    {
        // The cutoff is the current time moved back two calendar days, formatted in
        // STD_DATE_FORMAT and compared as text against std_date. An incident reported 49 hours ago
        // sorts below the cutoff and is deleted; one reported 47 hours ago is kept.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -2);
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COL_STD_DATE + " < '" + DateTime.toString(cal.getTime(), Incident.STD_DATE_FORMAT) + "'", null);
        db.close();
    }
}
