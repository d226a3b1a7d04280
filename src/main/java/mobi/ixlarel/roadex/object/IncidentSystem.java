/*
 * Polls a public traffic news XML feed on a timer, stores any messages not yet in the local
 * database and tells registered listeners about the new ones. init creates the single instance and
 * get returns it, throwing until init has run. setEnabled starts or stops a repeating Handler
 * post. Each tick launches a QueryTask that downloads and parses the feed in the background. Back
 * on the main thread, the task notifies listeners and then deletes rows older than two days.
 */
package mobi.ixlarel.roadex.object;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IncidentSystem
{
    public interface OnIncidentNewsListener
    {
        /**
         * Receives only the incidents found new in one poll, never the full stored list.
         */
        void onIncidentNewsAvailable(List<Incident> incidents);
    }

    private static IncidentSystem _instance;
    private Context _context;
    private IncidentDatabase _database;
    /**
     * Iterated on the main thread in onPostExecute, so changes to this list belong on that thread
     * too.
     */
    private List<OnIncidentNewsListener> _onIncidentNewsListeners = new ArrayList<OnIncidentNewsListener>();

    public void addIncidentNewsListener(OnIncidentNewsListener newsListener)
    {
        _onIncidentNewsListeners.add(newsListener);
    }

    public void removeIncidentNewsListener(OnIncidentNewsListener newsListener)
    {
        _onIncidentNewsListeners.remove(newsListener);
    }

    private IncidentSystem(Context context)
    {
        _context = context;
        _database = new IncidentDatabase(context);
    }

    public static void init(Context context)
    {
        // Each call replaces the instance, and with it the database helper and the listener list.
        _instance = new IncidentSystem(context);
    }

    public static IncidentSystem get()
    {
        if (_instance == null)
        {
            throw new RuntimeException("IncidentSystem must be initialized");
        }
        return _instance;
    }

    /**
     * The first poll happens one interval after enabling, not at once. Enabling again while
     * already enabled queues another pending post, which starts a second chain of polls. Disabling
     * removes every pending post of the runnable.
     */
    public void setEnabled(boolean enable)
    {
        if (enable)
        {
            mHandler.postDelayed(mRunnable, QUERY_INTERVAL);
        }
        else
        {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Created during field initialization, so it binds to the Looper of the thread that calls
     * init. That thread must have a Looper; the main thread does.
     */
    Handler mHandler = new Handler();
    /**
     * 300 * 1000 ms, which is five minutes between polls.
     */
    private final static int QUERY_INTERVAL = 300 * 1000;
    Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Starts the fetch and then re-posts itself, so polling repeats every interval until
            // setEnabled(false) removes the pending post.
            new QueryTask().execute();
            mHandler.postDelayed(mRunnable, QUERY_INTERVAL);
        }
    };

    public List<Incident> getIncidents()
    {
        return _database.getIncidents();
    }

    class QueryTask extends AsyncTask<String, Integer, List<Incident>>
    {
        @Override
        protected List<Incident> doInBackground(String... strings)
        {
            // Created before the try block. A network or parse failure therefore returns whatever
            // new incidents were found before it, possibly none; those incidents are already in
            // the database.
            List<Incident> newIncidents = new ArrayList<Incident>();
            try
            {
                URL url = new URL("http://resource.data.one.gov.hk/td/en/specialtrafficnews.xml");
                URLConnection connection = url.openConnection();
                InputStream inputStream = connection.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // External entities are never resolved
                db.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document document = db.parse(new InputSource(inputStream));
                document.getDocumentElement().normalize();
                NodeList nList = document.getElementsByTagName("message");
                for (int index = 0; index < nList.getLength(); index++)
                {
                    Element element = (Element) nList.item(index);
                    // Each field is the text of the first matching descendant tag of this message.
                    // The four message texts are trimmed; the id, status, date and reference
                    // number are not.
                    String msgID = element.getElementsByTagName("msgID").item(0).getTextContent();
                    String status = element.getElementsByTagName("CurrentStatus").item(0).getTextContent();
                    String chineseLong = element.getElementsByTagName("ChinText").item(0).getTextContent().trim();
                    String chineseShort = element.getElementsByTagName("ChinShort").item(0).getTextContent().trim();
                    String englishLong = element.getElementsByTagName("EngText").item(0).getTextContent().trim();
                    String englishShort = element.getElementsByTagName("EngShort").item(0).getTextContent().trim();
                    String date = element.getElementsByTagName("ReferenceDate").item(0).getTextContent();
                    String refNo = element.getElementsByTagName("IncidentRefNo").item(0).getTextContent();
                    Incident incident = new Incident(_context, msgID, status, chineseLong, chineseShort, englishLong, englishShort, date, refNo);
                    // The check and the add happen per message. This keeps a repeat of the same id
                    // and status, whether from this poll or an earlier one, out of both the table
                    // and the returned list.
                    if (!_database.isIncidentExists(incident))
                    {
                        newIncidents.add(incident);
                        _database.addIncident(incident);
                    }
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
            }
            catch (SAXException e)
            {
                e.printStackTrace();
            }
            return newIncidents;
        }

        @Override
        protected void onPostExecute(List<Incident> result)
        {
            // Listeners hear nothing on a poll with no new incidents. The deletion of old rows
            // still runs on every poll, on the main thread.
            if (result.size() > 0)
            {
                for (OnIncidentNewsListener listener : _onIncidentNewsListeners)
                {
                    listener.onIncidentNewsAvailable(result);
                }
            }
            _database.removeOutdatedRecord();
        }
    }
}
