/*
 * Shows a log text kept in the app's shared preferences and refreshes the label once a second
 * through a main-thread handler. A button clears the log. The refresh loop starts when the view is
 * created and is removed when the view is destroyed.
 */
package mobi.ixlarel.library.core.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.ixlarel.library.core.R;
import mobi.ixlarel.library.core.component.BaseApp;

public class Log extends BaseFragment {
    Handler _handler;
    TextView _lblLog;
    Runnable _runnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built with no looper binds to the calling thread's looper, here the main
        // thread, so the runnable may update views.
        _handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _lblLog = view.findViewById(R.id.lblLog);
        view.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing writes an empty string, and the label shows it at the next refresh, up
                // to a second later.
                BaseApp.Prefs.edit().putString("PREF_KEY_UTILS_LOG", "").apply();
            }
        });
        // Refreshes the log text every second
        _runnable = new Runnable() {
            @Override
            public void run() {
                _lblLog.setText(BaseApp.Prefs.getString("PREF_KEY_UTILS_LOG", ""));
                // Each run schedules the next one, so the loop continues until its callbacks are
                // removed.
                _handler.postDelayed(_runnable, 1000);
            }
        };
        // The first refresh comes one second after the view is created.
        _handler.postDelayed(_runnable, 1000);
    }

    @Override
    public void onDestroyView() {
        // Stops the refresh loop before the view is destroyed; a new view starts a new one.
        _handler.removeCallbacks(_runnable);
        super.onDestroyView();
    }
}
