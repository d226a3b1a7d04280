/*
 * Holds one traffic incident message in Chinese and English, each in a long and a short form,
 * along with its id, status, reference number and report time. The constructor parses the raw time
 * text once into a Date. That Date then feeds the sortable standard date string, the elapsed-time
 * span and the relative time text. The message getters choose the language from the device's
 * default locale and cut off any text after a run of asterisks.
 */
package mobi.ixlarel.roadex.object;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.Locale;

import mobi.ixlarel.library.core.utils.DateTime;

public class Incident
{
    /**
     * The year comes first and every field is zero-padded on a 24-hour clock, so string order
     * equals time order. The database relies on this for sorting and pruning. For example, hour 09
     * sorts before 14, whereas in a 12-hour form 02 PM would sort before 09 AM.
     */
    public final static String STD_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    private String _id;
    private String _status;
    private String _chineseLongMessage;
    private String _chineseShortMessage;
    private String _englishLongMessage;
    private String _englishShortMessage;
    private String _refNo;
    private String _dateString;
    private Date _date;

    private Context _context;

    public Incident(Context context, String id, String status, String chineseLongMessage, String chineseShortMessage,
                    String englishLongMessage, String englishShortMessage, String dateString, String refNo)
    {
        _context = context;
        _id = id;
        _status = status;
        _chineseLongMessage = chineseLongMessage;
        _chineseShortMessage = chineseShortMessage;
        _englishLongMessage = englishLongMessage;
        _englishShortMessage = englishShortMessage;
        _refNo = refNo;
        _dateString = dateString;
        // The raw text uses a 12-hour clock with an AM/PM marker. It is read in the Traditional
        // Chinese locale, so the marker in the input must be that locale's word. This same raw
        // string is what the database stores and later rebuilds from.
        _date = DateTime.toDate(dateString, "yyyy/MM/dd a hh:mm:ss", Locale.TRADITIONAL_CHINESE);
    }

    public String getId()
    {
        return _id;
    }

    public String getStatus()
    {
        return _status;
    }

    public String getChineseLongMessage()
    {
        return _chineseLongMessage;
    }

    public String getChineseShortMessage()
    {
        return _chineseShortMessage;
    }

    public String getEnglishLongMessage()
    {
        return _englishLongMessage;
    }

    public String getEnglishShortMessage()
    {
        return _englishShortMessage;
    }

    public String getLongMessage()
    {
        // Any locale whose language code starts with zh gets the Chinese text. Every other locale
        // falls back to English.
        String message = Locale.getDefault().getLanguage().toLowerCase().startsWith("zh") ? _chineseLongMessage : _englishLongMessage;
        return removeUnusedString(message);
    }

    public String getShortMessage()
    {
        String message = Locale.getDefault().getLanguage().toLowerCase().startsWith("zh") ? _chineseShortMessage : _englishShortMessage;
        return removeUnusedString(message);
    }

    public String getMessageDateString()
    {
        return _dateString;
    }

    public String getStandardDateString()
    {
        return DateTime.toString(_date, STD_DATE_FORMAT);
    }

    public Date getDate()
    {
        return _date;
    }

    public String getRefNo()
    {
        return _refNo;
    }

    public DateTime.TimeSpan getElapsedTime()
    {
        return DateTime.getElapsedTime(_date);
    }

    public String getElapsedTimeText()
    {
        // Measures from the report time to the current clock at one-second resolution. Returns an
        // abbreviated phrase relative to now, worded in the device locale.
        return DateUtils.getRelativeTimeSpanString(_date.getTime(), new Date().getTime(),
                DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    private String removeUnusedString(String message)
    {
        // Drops the first run of ten asterisks and everything after it, then trims what remains.
        int index = message.indexOf("**********");
        if (index > 1)
        {
            return message.substring(0, index).trim();
        }
        return message;
    }
}
