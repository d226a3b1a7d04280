/*
 * Screen for picking which drawer item opens automatically when driving is detected, or none. The
 * choices are a fixed list of {title, drawer id, icon} entries; a tap stores the entry's drawer id
 * in the pref that ModApp and ModMainActivity read, and starts or stops driving detection as the
 * choice moves away from or to none. Each row shows a check mark when its drawer id equals the
 * stored value, so the list is redrawn after every choice.
 */
package mobi.ixlarel.roadex.module.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.library.aware.Aware;
import mobi.ixlarel.library.core.fragment.BaseFragment;
import mobi.ixlarel.roadex.module.ModApp;
import mobi.ixlarel.roadex.module.R;

public class ModAutoLaunch extends BaseFragment {
    /**
     * Holds a drawer item id; 0 means auto launch is off.
     */
    public static final String PREF_KEY_AUTO_LAUNCH_DRAWER_ID = "pref_key_auto_launch_drawer_id";
    ListView _list;
    MyAdapter _adapter;
    /**
     * Index 0 is the title string, 1 the drawer item id compared with the pref, 2 the icon.
     */
    protected List<Integer[]> _features = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each entry: title string, drawer item id, icon
        _features.add(new Integer[]{R.string.auto_launch_none, 0, 0});
        _features.add(new Integer[]{R.string.menu_camera_map, R.id.drawer_camera_map, R.drawable.ic_voice_chat_black_48dp});
        _features.add(new Integer[]{R.string.menu_favorite, R.id.drawer_favorite_camera, R.drawable.ic_favorite_border_black_48dp});
        _features.add(new Integer[]{R.string.multimap, R.id.drawer_multimap, R.drawable.ic_dashboard_black_48dp});
        _features.add(new Integer[]{R.string.menu_cruise_mode, R.id.drawer_cruise_mode, R.drawable.ic_near_me_black_48dp});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_launch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _adapter = new MyAdapter(getActivity(), _features);

        _list = view.findViewById(R.id.list);
        _list.setAdapter(_adapter);
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int oldVal = ModApp.Prefs.getInt(PREF_KEY_AUTO_LAUNCH_DRAWER_ID, 0);
                Integer[] item = (Integer[]) _list.getItemAtPosition(position);
                // Trace: none (0) to cruise mode starts detection; cruise mode to favourites
                // matches neither branch, as detection is already running; any choice to none
                // stops it, even if it was already none.
                int newVal = item[1];

                if (newVal == 0)
                    Aware.get().stopDrivingDetection();
                else if (oldVal == 0)
                    Aware.get().startDrivingDetection();

                // getView reads the pref on every call, so notifyDataSetChanged after the write
                // moves the check mark to the new row.
                ModApp.Prefs.edit().putInt(PREF_KEY_AUTO_LAUNCH_DRAWER_ID, newVal).apply();
                _adapter.notifyDataSetChanged();
            }
        });
    }

    class MyAdapter extends ArrayAdapter<Integer[]> {
        private List<Integer[]> _items;

        public MyAdapter(Context context, List<Integer[]> items) {
            super(context, 0, items);
            _items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder viewHolder;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.auto_launch_row, null);

                // configure view holder
                viewHolder = new ViewHolder();
                viewHolder.lblText = rowView.findViewById(R.id.lblText);
                viewHolder.imgChecked = rowView.findViewById(R.id.imgChecked);
                viewHolder.imgIcon = rowView.findViewById(R.id.imgIcon);
                // Storing the holder on the row lets recycled rows skip the findViewById lookups.
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            viewHolder.lblText.setText(getString(_items.get(position)[0]));
            int drawerId = ModApp.Prefs.getInt(PREF_KEY_AUTO_LAUNCH_DRAWER_ID, 0);
            viewHolder.imgChecked.setVisibility(_items.get(position)[1] != drawerId ? View.INVISIBLE : View.VISIBLE);
            // The none row passes 0, which leaves its icon empty.
            viewHolder.imgIcon.setImageResource(_items.get(position)[2]);
            return rowView;

        }

        private class ViewHolder {
            ImageView imgChecked;
            TextView lblText;
            ImageView imgIcon;
        }
    }
}
