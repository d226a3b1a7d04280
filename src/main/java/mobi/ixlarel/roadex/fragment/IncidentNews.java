/*
 * Shows live traffic incident messages stored as XML documents under a Firebase node. The listener
 * is attached in onStart and removed in onStop. On every delivery, all children are parsed into
 * display-ready News rows, the list is reversed, a new NewsAdapter replaces the old one and a
 * page-turn sound plays. The view keeps the screen on. A Snackbar appears on every view creation
 * until its action is tapped once, which records a flag in App.Prefs.
 */
package mobi.ixlarel.roadex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mobi.ixlarel.library.core.fragment.BaseListFragment;
import mobi.ixlarel.library.core.utils.DateTime;
import mobi.ixlarel.roadex.App;
import mobi.ixlarel.roadex.R;
import mobi.ixlarel.roadex.Sound;
import mobi.ixlarel.roadex.object.Incident;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IncidentNews extends BaseListFragment {
    /**
     * Created in onCreate, played on each data delivery and released in onDestroy.
     */
    Sound _sound;
    /**
     * Stays false until the Snackbar action is tapped; other ways of dismissing the bar do not set
     * it.
     */
    private final String PREF_KEY_SNACK_SHOWN = "PREF_KEY_SNACK_SHOWN";
    /**
     * The same path is used to attach the listener in onStart and to remove it in onStop.
     */
    private final String TRAFFIC_NEWS_XML_PATH = "hk_traffic_news";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _titleBar.show();
        _sound = new Sound(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.incident_news_no_item));
        view.setKeepScreenOn(true);

        boolean snackShown = App.Prefs.getBoolean(PREF_KEY_SNACK_SHOWN, false);
        if (!snackShown) {
            Snackbar.make(view, R.string.incident_news_snack_content, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.incident_news_snack_button, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            App.Prefs.edit().putBoolean(PREF_KEY_SNACK_SHOWN, true).apply();
                        }
                    }).show();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseDatabase fbDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = fbDatabase.getReference(TRAFFIC_NEWS_XML_PATH);
        // Fires with the current data right away, and again on each change until it is removed.
        ref.addValueEventListener(valueEventListener);
    }


    @Override
    public void onStop() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(TRAFFIC_NEWS_XML_PATH);
        // Removes the same listener instance added in onStart, so no updates or sounds arrive
        // while stopped.
        ref.removeEventListener(valueEventListener);
        super.onStop();
    }

    @Override
    public void onDestroy() {
       _sound.destroy();
        super.onDestroy();
    }

    /**
     * Held in a field so that onStart and onStop refer to one instance.
     */
    ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            List<News> newsList = new ArrayList<>();
            // Each child holds one XML document, and messages from all children are appended in
            // child order.
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                parseMessages(ds.getValue().toString(), newsList);
            }
            // Reversal puts the last message first: children A with m1, m2 and B with m3 give m1,
            // m2, m3, shown as m3, m2, m1.
            Collections.reverse(newsList);
            IncidentNews.this.setListAdapter(new NewsAdapter(IncidentNews.this.getActivity(), newsList));
            // Plays on every delivery, including the first one after onStart.
            IncidentNews.this._sound.playTurnPageSound();
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    };

    /**
     * Appends one News per message element to newsList. Heading, detail and status become empty
     * text when absent. Location, direction, landmark, content and date must be present: a missing
     * one, or any parse error, throws into the catch. That ends this document and keeps the News
     * already added from it.
     */
    private void parseMessages(String xml, List<News> newsList) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations where the parser supports this feature
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));


            // Merges adjacent text nodes and drops empty ones before the fields are read.
            doc.getDocumentElement().normalize();

            // Matches message elements anywhere in the document, in document order.
            NodeList nList = doc.getElementsByTagName("message");

            for (int i = 0; i < nList.getLength(); i++) {
                Element nElement = (Element) nList.item(i);
                // item(0) is the first matching descendant of this message, or null when there is
                // none.
                Node node = nElement.getElementsByTagName("INCIDENT_HEADING_CN").item(0);
                String incidentMsg = node != null ? node.getTextContent() : "";

                node = nElement.getElementsByTagName("INCIDENT_DETAIL_CN").item(0);
                String incidentDetail = node != null ? node.getTextContent() : "";

                node = nElement.getElementsByTagName("INCIDENT_STATUS_CN").item(0);
                String status = node != null ? node.getTextContent() : "";

                node = nElement.getElementsByTagName("LOCATION_CN").item(0);
                String location = node.getTextContent();

                node = nElement.getElementsByTagName("DIRECTION_CN").item(0);
                String direction = node.getTextContent();

                node = nElement.getElementsByTagName("NEAR_LANDMARK_CN").item(0);
                String landmark = node.getTextContent();

                node = nElement.getElementsByTagName("CONTENT_CN").item(0);
                String content = node.getTextContent().trim();

                node = nElement.getElementsByTagName("ANNOUNCEMENT_DATE").item(0);
                // Parsed with a pattern that has no zone field.
                Date date = DateTime.toDate(node.getTextContent(), "yyyy-MM-dd'T'HH:mm:ss");

                News news = new News();
                news.status = "狀態：" + status;
                news.incident = String.format("事故：%s, %s", incidentMsg, incidentDetail);
                // Location A, direction B and an empty landmark give 位置：A（往B）; a non-empty
                // landmark C adds [C] at the end.
                String loc = "位置：" + location;
                if (!direction.isEmpty())
                    loc += String.format("（往%s）", direction);
                if (!landmark.isEmpty())
                    loc += String.format("[%s]", landmark);
                news.location = loc;
                news.desc = content;
                // Relative to the time of parsing, abbreviated, with seconds as the smallest unit.
                // The text stays fixed until the next delivery rebuilds the list.
                news.elapsed = DateUtils.getRelativeTimeSpanString(date.getTime(), (new Date()).getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                newsList.add(news);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the display-ready strings built by parseMessages, one for each label of the row.
     */
    class News {
        String elapsed;
        String status;
        String incident;
        String location;
        String desc;
    }

    /**
     * Binds Incident objects in incident_news_row, using their own elapsed-time and long-message
     * text.
     */
    class MyAdapter extends ArrayAdapter {
        private Context _context;
        private List<Incident> _incidents;

        public MyAdapter(Context context, List<Incident> incidents) {
            super(context, 0, incidents);
            _context = context;
            _incidents = incidents;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are looked up once per inflated row and kept in the tag for recycled rows.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) _context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.incident_news_row, null);

                viewHolder = new ViewHolder();
                viewHolder.lblElapsedTime = convertView
                        .findViewById(R.id.lblElapsedTime);
                viewHolder.lblMessage = convertView
                        .findViewById(R.id.lblMesage);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            final Incident incident = _incidents.get(position);
            viewHolder.lblElapsedTime.setText(incident.getElapsedTimeText());
            viewHolder.lblMessage.setText(incident.getLongMessage());
            return convertView;
        }

        private class ViewHolder {
            TextView lblElapsedTime;
            TextView lblMessage;
        }
    }

    /**
     * Adapter for parseMessages output; each row shows the five News strings.
     */
    class NewsAdapter extends ArrayAdapter {
        private Context _context;
        private List<News> _newsList;

        public NewsAdapter(Context context, List<News> newsList) {
            // The resource id is 0 because getView inflates incident_news2_row itself.
            super(context, 0, newsList);
            _context = context;
            _newsList = newsList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Child views are found once per inflated row and cached in the tag; recycled rows
            // just rebind the five strings.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) _context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.incident_news2_row, null);

                viewHolder = new ViewHolder();
                viewHolder.lblElapsedTime = convertView
                        .findViewById(R.id.lblElapsedTime);
                viewHolder.lblStatus = convertView
                        .findViewById(R.id.lblStatus);
                viewHolder.lblIncident = convertView
                        .findViewById(R.id.lblIncident);
                viewHolder.lblLocation = convertView
                        .findViewById(R.id.lblLocation);
                viewHolder.lblDesc = convertView
                        .findViewById(R.id.lblDesc);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            News news = _newsList.get(position);
            viewHolder.lblElapsedTime.setText(news.elapsed);
            viewHolder.lblStatus.setText(news.status);
            viewHolder.lblIncident.setText(news.incident);
            viewHolder.lblLocation.setText(news.location);
            viewHolder.lblDesc.setText(news.desc);

            return convertView;
        }

        private class ViewHolder {
            TextView lblElapsedTime;
            TextView lblStatus;
            TextView lblIncident;
            TextView lblLocation;
            TextView lblDesc;
        }
    }
}
