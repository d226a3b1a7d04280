/*
 * Checks Incident's long and short texts under the default locale, which each test sets and
 * restoreLocale() puts back afterwards so other tests keep theirs. The locale chooses between the
 * Chinese and English texts, and the long text is cut at the asterisk marker.
 */
package mobi.ixlarel.roadex.object;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** The incident's texts: the locale picks the language, and the text is cut at the asterisk marker. */
@RunWith(RobolectricTestRunner.class)
public class IncidentTest {
    private final Locale _locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(_locale);
    }

    private static Incident incident(String englishLong) {
        // Only the English long text varies; the Chinese long text always carries the marker, so
        // the zh-HK case checks the cut too.
        return new Incident(null, "1", "1", "隧道封閉。 ********** 完", "隧道封閉", englishLong, "Tunnel closed",
                "2024/05/10 上午 10:05:00", "R1");
    }

    @Test
    public void textsFollowTheLocale() {
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("隧道封閉。", incident("Tunnel closed.").getLongMessage());
        assertEquals("隧道封閉", incident("Tunnel closed.").getShortMessage());

        Locale.setDefault(Locale.UK);
        assertEquals("Tunnel closed.", incident("Tunnel closed.").getLongMessage());
        assertEquals("Tunnel closed", incident("Tunnel closed.").getShortMessage());
    }

    @Test
    public void textIsCutAtTheMarkerUnlessItStartsThere() {
        Locale.setDefault(Locale.UK);
        // The spaces before the marker are expected gone as well, giving "Tunnel closed." rather
        // than the text with trailing blanks.
        assertEquals("Tunnel closed.", incident("Tunnel closed.   ********** ref 12 ********** end").getLongMessage());
        // A text that begins with the marker is expected back whole.
        assertEquals("********** only", incident("********** only").getLongMessage());
    }
}
