package mobi.ixlarel.roadex.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import mobi.ixlarel.library.speech.fragment.SpeechLocaleSetting;
import mobi.ixlarel.roadex.App;
import mobi.ixlarel.roadex.R;
import mobi.ixlarel.roadex.module.fragment.ModPreference;

public class Preference extends ModPreference implements SharedPreferences.OnSharedPreferenceChangeListener {
    String _voiceLangaugeKey;
    /**
     * Set while a failed subscription change writes the old value back, so that the write changes
     * no subscription again. apply tells the listeners at once on the main thread, where the
     * failure listeners run.
     */
    boolean _rollback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the app-wide preferences so changes made elsewhere refresh this screen. It
        // is unregistered in onDestroy.
        App.Prefs.registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.preferences_hk);

        _voiceLangaugeKey = getString(R.string.pref_key_alert_voice_language);
        // The voice-language entry is hidden, but its click handler and summary are still set up.
        findPreference(getString(R.string.pref_key_alert_voice_language)).setVisible(false);
        findPreference(getString(R.string.pref_key_alert_voice_language)).setOnPreferenceClickListener(new android.support.v7.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(android.support.v7.preference.Preference preference) {
                SpeechLocaleSetting fragment = new SpeechLocaleSetting();
                Bundle args = new Bundle();
                args.putInt("ARG_TITLE_RES_ID", R.string.pref_title_alert_voice_language);
                fragment.setArguments(args);
                openFragment(fragment, true, false);
                return true;
            }
        });

        setAlertVoiceLanguageSummary();
    }

    /**
     * The stored value has the form "language,country", e.g. "zh,HK" becomes Locale("zh", "HK").
     * With no stored value, the system-language text is shown.
     */
    private void setAlertVoiceLanguageSummary() {
        String val = App.Prefs.getString(_voiceLangaugeKey, null);
        String summary = null;
        if (val == null)
            summary = getString(R.string.alert_voice_system_language);
        else
            summary = SpeechLocaleSetting.getLocaleDisplayName(new Locale(val.split(",", -1)[0], val.split(",", -1)[1]));

        findPreference(_voiceLangaugeKey).setSummary(summary);
    }

    @Override
    public void onDestroy() {
        App.Prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference changes can arrive while the fragment is detached. getString needs a context,
        // so those changes are ignored, as is the write-back of a failed change.
        if (getContext() == null || _rollback) {
            return;
        }

        // The subscription is changed only after the pref flips. On failure the pref is written
        // back under the key given here, as the fragment may be detached by then.
        if (key.equals(getString(R.string.pref_key_incident_news_enable))) {
            // Defaults to true, so news counts as enabled until the user turns it off.
            boolean val = sharedPreferences.getBoolean(key, true);
            if (val) {
                FirebaseMessaging.getInstance().subscribeToTopic("hk_traffic_news")
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                _rollback = true;
                                App.Prefs.edit().putBoolean(key, false).apply();
                                _rollback = false;
                            }
                        });
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("hk_traffic_news")
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                _rollback = true;
                                App.Prefs.edit().putBoolean(key, true).apply();
                                _rollback = false;
                            }
                        });
            }
        } else if (key.equals(_voiceLangaugeKey)) {
            setAlertVoiceLanguageSummary();
        }
    }
}
