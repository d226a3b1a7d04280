/*
 * Speaks text through the Google text-to-speech engine in a chosen locale, and raises the music
 * stream volume while each utterance plays. At bind time it takes the language from the saved
 * "language,country" preference; if none is saved, it uses the first entry of
 * getAvailableLanguages, then the system default. The progress listener stores the music volume at
 * each utterance start, sets it from the VOLUME level, and puts it back on done, error or stop.
 * Two receivers track wired and Bluetooth headsets into _isHeadset. Owners must call destroy once
 * to unregister them and shut the engine down.
 */
package mobi.ixlarel.library.speech.object;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mobi.ixlarel.library.core.component.BaseApp;
import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.library.speech.R;

public class Speech {

    public interface OnInitListener{
        void onInit(boolean success);
    }

    public enum  VOLUME {
        High,
        Medium,
        Low
    }

    public static final String GOOGLE_ENGINE = "com.google.android.tts";
    /**
     * Read at each utterance start, so setVolume affects later utterances.
     */
    private VOLUME _volume = VOLUME.Medium;
    private boolean _isHeadset;

    private int _maxVolume;
    private int _defaultVolume;

    public void setVolume(VOLUME volume) {
        this._volume = volume;
    }

    private TextToSpeech _tts;
    private Context _context;
    private Locale _locale;
    private AudioManager _audio;
    /**
     * Attached only after _audio and _maxVolume are set in the engine's init callback, so these
     * callbacks never see them unset.
     */
    UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {
            // remember the current music volume, then set it by the chosen speech volume
            _defaultVolume = _audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            float volumeRatio = 0;
            if (_volume == VOLUME.High) volumeRatio = 1;
            else if (_volume == VOLUME.Low) volumeRatio = 0.5f;
            else volumeRatio = 0.8f;

            // With a maximum of 15: High gives 15, Medium 0.8 gives 12, Low 0.5 gives 7.5, which
            // rounds to 8.
            int newVolume = Math.round(_maxVolume * volumeRatio);

            _audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        }

        @Override
        public void onDone(String utteranceId) {
            // restore the volume
            _audio.setStreamVolume(AudioManager.STREAM_MUSIC, _defaultVolume, 0);
        }

        @Override
        public void onError(String utteranceId) {
            // restore the volume
            _audio.setStreamVolume(AudioManager.STREAM_MUSIC, _defaultVolume, 0);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            // restore the volume
            _audio.setStreamVolume(AudioManager.STREAM_MUSIC, _defaultVolume, 0);
        }
    };
    // receiver for plugging and unplugging the earphone
    BroadcastReceiver earphoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
                // The plug broadcast carries state 0 for unplugged and 1 for plugged; a missing
                // extra reads -1 and counts as no headset.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        _isHeadset = false;
                        break;
                    case 1:
                        _isHeadset = true;
                        break;
                    default:
                        _isHeadset = false;
                }
            }
        }
    };
    // receiver for connecting and disconnecting Bluetooth devices
    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any Bluetooth device connecting or disconnecting sets the flag, not only headsets.
            if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
                _isHeadset = true;
            } else if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
                _isHeadset = false;
            }
        }
    };

    public Speech(Context context) {
        this(context, null);
    }

    /**
     * The listener, when given, gets false if the engine fails to bind; otherwise it gets its
     * result only after the language is chosen.
     */
    public Speech(Context context, final OnInitListener listener) {
        _context = context;

        //register bluetooth and earphone receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // These registrations last until destroy; skipping destroy leaves the context holding both
        // receivers.
        _context.registerReceiver(bluetoothReceiver, filter);
        _context.registerReceiver(earphoneReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        _tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // check the volume
                    _audio = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
                    _maxVolume = _audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                    _tts.setOnUtteranceProgressListener(utteranceProgressListener);

                    // priority of language: 1. selected language, 2. first available language, 3. system default locale
                    String localeString = BaseApp.Prefs.getString(_context.getString(R.string.pref_key_alert_voice_language), null);
                    if (localeString == null) {
                        List<Locale> locales = getAvailableLanguages();
                        if (locales.size() > 0) {
                            _locale = locales.get(0);
                            _tts.setLanguage(_locale);
                        }
                        else {
                            _locale = Locale.getDefault();
                        }
                    }
                    else {
                        // Splits the "language,country" preference written by the locale screen,
                        // e.g. "yue,HK" becomes Locale("yue","HK").
                        _locale = new Locale(localeString.split(",", -1)[0], localeString.split(",", -1)[1]);

                        _tts.setLanguage(_locale);
                    }

                    if (listener != null) {
                        listener.onInit(_locale != null);
                    }
                }
                else if (listener != null) {
                    listener.onInit(false);
                }
            }
        }, GOOGLE_ENGINE);
    }

    /**
     * Call exactly once: unregistering a receiver that is no longer registered throws
     * IllegalArgumentException.
     */
    public void destroy() {
        _context.unregisterReceiver(earphoneReceiver);
        _context.unregisterReceiver(bluetoothReceiver);

        _tts.shutdown();
    }

    private boolean isLanguageAvailable(Locale locale) {
        final int availability = _tts.isLanguageAvailable(locale);
        // Counts language-only and country-level matches as available; only missing voice data or
        // no support rule a locale out.
        return availability != TextToSpeech.LANG_MISSING_DATA && availability != TextToSpeech.LANG_NOT_SUPPORTED;
    }

    /**
     * Needs a bound engine, since each check asks _tts. For en_GB it adds en_GB if supported, else
     * plain English, then Chinese if supported; for fr_FR it adds only English. The result can be
     * empty.
     */
    public List<Locale> getAvailableLanguages() {
        List<Locale> locales = new ArrayList<>();

        // start from the system default locale
        Locale locale = Locale.getDefault();

        // for English or Chinese systems, add the system locale if supported, otherwise its base language,
        // then add the other one of English/Chinese; for other systems, add English only
        if (locale.getLanguage().equals("en")) {
            if (isLanguageAvailable(locale))
                locales.add(locale);
            else if (isLanguageAvailable(Locale.ENGLISH))
                locales.add(Locale.ENGLISH); // default locale

            if (isLanguageAvailable(Locale.CHINESE))
                locales.add(Locale.CHINESE);

        } else if (locale.getLanguage().equals("zh")) {
            if (isLanguageAvailable(locale))
                locales.add(locale); // system locale
            else if (isLanguageAvailable(Locale.CHINESE))
                locales.add(Locale.CHINESE);

            if (isLanguageAvailable(Locale.ENGLISH))
                locales.add(Locale.ENGLISH);
        } else {
            if (isLanguageAvailable(Locale.ENGLISH))
                locales.add(Locale.ENGLISH); // default locale
        }

        return locales;
    }

    public Locale getLanguage() {
        return _locale;
    }

    /**
     * Unlike speak(String, Locale), this keeps the locale for all later calls; the engine's result
     * code is ignored.
     */
    public void setLanguage(Locale locale) {
        this._locale = locale;
        _tts.setLanguage(locale);
    }

    public void speak(String text) {
        HashMap<String, String> map = new HashMap<>();
        // Setting an utterance id makes the engine report progress, which is what triggers the
        // volume change and restore.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");

        // QUEUE_ADD waits for earlier utterances instead of cutting them off.
        _tts.speak(text, TextToSpeech.QUEUE_ADD, map);
    }

    public void speak(int textRes) {
        // Looks up the text through Utils using the current _locale, so the words match the voice.
        speak(Utils.getResStringByLocale(_context, textRes, _locale));
    }

    public void speak(String text, Locale locale) {
        // The locale stays in effect after this call, not just for this text.
        setLanguage(locale);
        speak(text);
    }
}
