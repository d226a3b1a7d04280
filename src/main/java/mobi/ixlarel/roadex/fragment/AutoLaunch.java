/*
 * Inserts the incident news entry, as title string, drawer item id and icon, into the inherited
 * _features at index 4 after the parent's onCreate has run.
 */
package mobi.ixlarel.roadex.fragment;

import android.os.Bundle;

import mobi.ixlarel.roadex.R;
import mobi.ixlarel.roadex.module.fragment.ModAutoLaunch;

public class AutoLaunch  extends ModAutoLaunch {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _features.add(4,new Integer[]{R.string.menu_incident_news,R.id.drawer_incident_news, R.drawable.ic_announcement_black_48dp });
    }
}
