/*
 * Hosts the main screen: it starts the incident news service, subscribes to the pushed traffic
 * news topic when incident news is enabled, and opens a fragment for each drawer entry.
 * Notification taps arrive with ACTION_OPEN_SETTING or ACTION_OPEN_INCIDENT_NEWS, and
 * doIntentAction turns them into the matching drawer click.
 */
package mobi.ixlarel.roadex;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import mobi.ixlarel.roadex.fragment.AutoLaunch;
import mobi.ixlarel.roadex.fragment.Headlines;
import mobi.ixlarel.roadex.fragment.IncidentNews;
import mobi.ixlarel.roadex.fragment.ParkingMap;
import mobi.ixlarel.roadex.fragment.Preference;
import mobi.ixlarel.roadex.module.ModMainActivity;

public class MainActivity extends ModMainActivity {
    /**
     * Action names shared with AppService and Messaging, whose pending intents carry them back to
     * this activity.
     */
    public static final String ACTION_OPEN_SETTING="ACTION_OPEN_SETTING";
    public static final String ACTION_OPEN_INCIDENT_NEWS="ACTION_OPEN_INCIDENT_NEWS";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The incident news service runs in the foreground from the first start of this screen.
        AppService.start(this, true);

        // The topic name must equal Messaging.HK_TRAFFIC_NEWS_TOPIC, the only topic its handler
        // accepts; the preference counts as enabled when unset.
        if ( App.Prefs.getBoolean(getString(R.string.pref_key_incident_news_enable), true))
           FirebaseMessaging.getInstance().subscribeToTopic("hk_traffic_news");


    }

    @Override
    protected void doIntentAction(Intent intent) {
        super.doIntentAction(intent);
        // A null intent, an intent with no action, or any other action gets only the base
        // handling.
        if ( intent != null && intent.getAction() != null ){
            if ( intent.getAction().equals(ACTION_OPEN_SETTING)){
                doMenuClick(R.id.drawer_settings);
            } else if ( intent.getAction().equals(ACTION_OPEN_INCIDENT_NEWS)){
                doMenuClick(R.id.drawer_incident_news);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        super.onNavigationItemSelected(item);

        if (item.getItemId() == R.id.drawer_incident_news) {
            // Fragment titles come from a string resource id under ARG_TITLE_RES_ID; only the
            // parking entry passes literal English text under ARG_TITLE_TEXT.
            this.clearBackStack();
            IncidentNews fragment = new IncidentNews();
            Bundle args = new Bundle();
            args.putInt("ARG_TITLE_RES_ID", R.string.menu_incident_news);
            fragment.setArguments(args);
            this.openFragment(fragment);
        } else if (item.getItemId() == R.id.drawer_headlines) {
            this.clearBackStack();
            Headlines fragment = new Headlines();
            Bundle args = new Bundle();
            args.putInt("ARG_TITLE_RES_ID", R.string.menu_headlines);
            fragment.setArguments(args);
            this.openFragment(fragment);
        } else if (item.getItemId() == R.id.drawer_parking) {
            this.clearBackStack();
            ParkingMap fragment = new ParkingMap();
            Bundle args = new Bundle();
            args.putString("ARG_TITLE_TEXT", "Parking");
            fragment.setArguments(args);
            this.openFragment(fragment);
        }  else if (item.getItemId() == R.id.drawer_settings) {
            this.clearBackStack();
            Preference fragment = new Preference();
            Bundle args = new Bundle();
            args.putInt("ARG_TITLE_RES_ID", R.string.core_settings);
            fragment.setArguments(args);
            this.openFragment(fragment);
            // Only settings and the service status entry return true; the other fragment entries
            // and unknown ids fall through to false.
            return true;
        }  else if (item.getItemId() == R.id.drawer_auto_launch) {
            this.clearBackStack();
            AutoLaunch fragment = new AutoLaunch();
            Bundle args = new Bundle();
            args.putInt("ARG_TITLE_RES_ID", R.string.menu_auto_launch);
            fragment.setArguments(args);
            this.openFragment(fragment);
        } else if (item.getItemId() == R.id.drawer_incident_news_service) {
            // Shows whether AppService is running without opening any screen.
            Toast.makeText(this, AppService.isRunning(this)?"Is running...":"No running yet!", Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

}
