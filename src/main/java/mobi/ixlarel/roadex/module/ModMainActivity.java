/*
 * Drawer activity that routes each incoming intent to a drawer item: the auto-launch action wakes
 * the screen and opens the item stored by the auto-launch screen, while any other intent opens the
 * camera map. A drawer selection clears the back stack and opens one of four fragments with a
 * title resource argument, or starts the ads-free purchase. Back pops the stack while more than
 * one entry remains, then switches between opening the drawer and finishing.
 */
package mobi.ixlarel.roadex.module;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.view.WindowManager;

import mobi.ixlarel.library.aware.FCMService;
import mobi.ixlarel.library.core.activity.BaseDrawerActivity;
import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.roadex.module.fragment.ModAutoLaunch;
import mobi.ixlarel.roadex.module.fragment.ModCameraMap;
import mobi.ixlarel.roadex.module.fragment.ModCruiseMode;
import mobi.ixlarel.roadex.module.fragment.ModFavorite;
import mobi.ixlarel.roadex.module.fragment.ModMultimap;

public class ModMainActivity extends BaseDrawerActivity {
    public final static String ACTION_AUTO_LAUNCH = "ACTION_AUTO_LAUNCH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same routing runs in onNewIntent, so an intent delivered to an existing instance is
        // handled the same way.
        doIntentAction(getIntent());

        FCMService.subscribeWakeupTopic();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        doIntentAction(intent);
    }

    protected void doIntentAction(Intent intent) {
        // An intent without an action falls back to the camera map, as any unknown action does
        // below.
        if (intent == null || intent.getAction() == null) {
            doMenuClick(R.id.drawer_camera_map);
            return;
        }

        if (intent.getAction().equals(ACTION_AUTO_LAUNCH)) {
            // Awake screen
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // Keeps the screen on while the auto-launched screen is in front.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The camera map default applies only when the key was never written; ModApp sends
            // this action only when the stored id is non-zero.
            doMenuClick(ModApp.Prefs.getInt(ModAutoLaunch.PREF_KEY_AUTO_LAUNCH_DRAWER_ID, R.id.drawer_camera_map));
        } else {
            doMenuClick(R.id.drawer_camera_map);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        super.onNavigationItemSelected(menuItem);
        int id = menuItem.getItemId();

        // Each fragment branch clears the back stack first, so the chosen screen starts from an
        // empty stack and onBackPressed sees it as the root.
        if (id == R.id.drawer_camera_map) {
            // Handle the camera map action
            clearBackStack();

            ModCameraMap frag = new ModCameraMap();
            Bundle b = new Bundle();
            // ARG_TITLE_RES_ID carries a string resource id for the screen title; Preference uses
            // the same key.
            b.putInt("ARG_TITLE_RES_ID", R.string.menu_camera_map);
            frag.setArguments(b);

            openFragment(frag);
            return true;
        } else if (id == R.id.drawer_favorite_camera) {
            // Handle the favorite camera action
            clearBackStack();

            ModFavorite frag = new ModFavorite();
            Bundle b = new Bundle();
            b.putInt("ARG_TITLE_RES_ID", R.string.menu_favorite);
            frag.setArguments(b);

            openFragment(frag);
            return true;
        } else if (id == R.id.drawer_cruise_mode) {
            // Handle the cruise mode  action
            clearBackStack();

            ModCruiseMode frag = new ModCruiseMode();
            Bundle b = new Bundle();
            b.putInt("ARG_TITLE_RES_ID", R.string.menu_cruise_mode);
            frag.setArguments(b);

            openFragment(frag);
            return true;
        } else if (id == R.id.drawer_multimap) {
            clearBackStack();

            ModMultimap frag = new ModMultimap();
            Bundle b = new Bundle();
            b.putInt("ARG_TITLE_RES_ID", R.string.multimap);
            frag.setArguments(b);

            openFragment(frag);
            return true;
        } else if (id == R.id.drawer_ads_free) {
            // On an emulator a snackbar is shown instead of starting a purchase.
            if (Utils.isEmulator())
                Snackbar.make(findViewById(android.R.id.content), "Billing cannot run in emulator", Snackbar.LENGTH_LONG).show();
            else
                _billing.purchase(this, "inapp", getString(R.string.inapp_ads_free_id), this);
        }

        // Returning false leaves the ads-free entry, and any unknown id, not displayed as the
        // selected item.
        return false;
    }

    @Override
    public void onBackPressed() {
        // For example, with two entries back closes the drawer if it is open and pops one; with
        // one entry the first back opens the drawer and a second back, with the drawer open,
        // finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            if (isDrawerOpen())
                closeDrawer();
            super.onBackPressed();
        } else {
            if (isDrawerOpen())
                finish();
            else
                openDrawer();
        }
    }
}
