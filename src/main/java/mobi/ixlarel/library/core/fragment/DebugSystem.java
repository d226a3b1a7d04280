/*
 * Debug list of device settings shortcuts. When the view is created, the fragment builds the list
 * of entries, drops those that do not apply on this device, and hands that same list to an inner
 * adapter that labels each row. A tap looks the entry up by row position and opens the matching
 * system page or Utils-provided page. Because the click handler and the adapter read one list, row
 * positions and entries stay aligned.
 */
package mobi.ixlarel.library.core.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.library.core.R;
import mobi.ixlarel.library.core.utils.Utils;

public class DebugSystem extends BaseListFragment {
  
  /**
   * Declaration order sets the row order of the list.
   */
  private enum ITEMS { 
    LOCATION_SETTING,
    BATTERY_OPTIMISATION_SETTING,
    IGNORE_BATTERY_OPTIMISATION,
    HUAWEI_BATTERY_LAUNCH,
    APP_DETAILS
  }
  private List<ITEMS> items;
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
    items = new ArrayList<ITEMS>();
    for (ITEMS e : ITEMS.values()) items.add(e);
    // The ignore-optimisation prompt is dropped when Utils reports it already applies, and the
    // manufacturer page entry is dropped when that page is unavailable. For example, with both
    // removed, three rows remain.
    if (Utils.isIgnoreBatteryOptimization(getContext())) items.remove(ITEMS.IGNORE_BATTERY_OPTIMISATION);
    if (!Utils.isManufacturerBatteryLaunchPageAvailable(getContext())) items.remove(ITEMS.HUAWEI_BATTERY_LAUNCH);
    setListAdapter(new MyAdapter(getContext(), items));
    }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // position indexes the filtered list, not ITEMS.values(), so it matches the row shown.
    ITEMS item = items.get(position);
    switch (item) {
      case APP_DETAILS :
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI naming this app points the details screen at this app.
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        startActivity(intent);
        break;
      case BATTERY_OPTIMISATION_SETTING :
        Utils.openBatteryOptimizationPage(getContext());
        break;
      case HUAWEI_BATTERY_LAUNCH :
        Utils.openManufacturerBatteryLaunchPage(getContext());
        break;
      case IGNORE_BATTERY_OPTIMISATION : 
        Utils.promptIgnoreBatteryOptimization(getContext());
        break;
      case LOCATION_SETTING : 
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        break;
    }
  }
  /**
   * The raw ArrayAdapter is built with layout id 0. That id is never used, because getView
   * inflates every row itself.
   */
  class MyAdapter extends ArrayAdapter
    {
        private class ViewHolder {
            TextView lblTitle;
        }
        private List<ITEMS> _list;

        public MyAdapter(Context context, List list) {
            super(context, 0, list);
            _list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when no recycled view is passed in. A recycled row takes its
            // ViewHolder from the tag instead of searching for the label again.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.debug_list_row, null);

                holder = new ViewHolder();
                holder.lblTitle = convertView
                        .findViewById(R.id.lblTitle);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ITEMS item = _list.get(position);

            holder.lblTitle.setText(getString(item));

            return convertView;
        }
        /**
         * Labels are fixed English strings, and no current constant reaches the default branch.
         */
        private String getString(ITEMS item) {
          switch (item) {
            case APP_DETAILS :
              return "App Details";
            case BATTERY_OPTIMISATION_SETTING :
              return "Battery Optimization";
            case HUAWEI_BATTERY_LAUNCH :
              return "Huawei Battery Launch";
            case IGNORE_BATTERY_OPTIMISATION :
              return "Ignore Battery Optimization";
            case LOCATION_SETTING : 
              return "Location";
            default :
              return "Unknown";
          }
        }

  }
}
