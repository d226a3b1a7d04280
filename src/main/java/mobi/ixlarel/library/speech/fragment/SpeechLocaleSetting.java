/*
 * Shows a list of voice languages for the Google text-to-speech engine, saves the picked one as a
 * "language,country" preference, and speaks the locale's name in that language as a check. A
 * private TextToSpeech instance is bound only to learn which locales the engine offers. The
 * separate Speech object does the speaking and supplies the first row, which stands for the system
 * language. The adapter rereads the preference for each row to place the checkmark, so a pick only
 * needs a redraw.
 */
package mobi.ixlarel.library.speech.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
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
import java.util.Locale;

import mobi.ixlarel.library.core.component.BaseApp;
import mobi.ixlarel.library.core.fragment.BaseFragment;
import mobi.ixlarel.library.speech.R;
import mobi.ixlarel.library.speech.object.Speech;

/**
 * A fragment that holds the list view, the probing engine and the speaking helper. onDestroy
 * releases both of the latter.
 */
public class SpeechLocaleSetting extends BaseFragment {
    private ListView _localeList;
    private TextToSpeech _tts;
    private Speech _speech;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Speech registers broadcast receivers and binds its own engine here, so it lives for the
        // whole fragment and is released in onDestroy.
        _speech = new Speech(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain localeList and btnVoiceData, which onViewCreated looks up.
        return inflater.inflate(R.layout.speech_locale_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _localeList = view.findViewById(R.id.localeList);

        view.findViewById(R.id.btnVoiceData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                // Opens the Google engine's voice data installer, so newly downloaded voices can
                // show up in the list.
                intent.setPackage(Speech.GOOGLE_ENGINE);
                startActivity(intent);
            }
        });

        // Google TTS Engine is required. A view created again replaces the earlier binding.
        if (_tts != null)
            _tts.shutdown();
        _tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The list is only filled when the engine binds; on ERROR the list stays empty and
                // an indefinite snackbar explains why.
                if (status == TextToSpeech.SUCCESS) {
                    final List<Locale> locales = new ArrayList<>();
                    List<Locale> available = _speech.getAvailableLanguages();
                    // Row 0 is the system-language entry; its label comes from a string resource
                    // in getView, and this locale is only used to speak its name when tapped.
                    locales.add(available.isEmpty() ? Locale.getDefault() : available.get(0)); // add the default language.

                    // TextToSpeech.getAvailableLanguages exists from API 21, so older devices get
                    // a fixed list of six locales instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        for (Locale locale : _tts.getAvailableLanguages()) {
                            // Keeps English, Chinese and Cantonese voices, plus any locale for
                            // Hong Kong whatever its language, e.g. en_US, zh_TW, yue_HK.
                            if (locale.getLanguage().equals("en") || locale.getLanguage().equals("zh") || locale.getLanguage().equals("yue") || locale.getCountry().equals("HK")) {
                                locales.add(locale);
                            }
                        }
                    } else {
                        locales.add(new Locale("en", "US"));
                        locales.add(new Locale("en", "GB"));
                        locales.add(new Locale("en", "AU"));
                        locales.add(new Locale("yue", "HK"));
                        locales.add(new Locale("zh", "TW"));
                        locales.add(new Locale("zh", "CN"));
                    }

                    final LocaleAdapter localeAdapter = new LocaleAdapter(getContext(), locales);
                    _localeList.setAdapter(localeAdapter);
                    _localeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Locale locale = locales.get(position);

                            String key = getString(R.string.pref_key_alert_voice_language);
                            // Row 0 stores null, so Speech falls back to its own language order;
                            // any other row stores e.g. "zh,TW". commit writes synchronously
                            // before the list redraws.
                            BaseApp.Prefs.edit().putString(key, position == 0 ? null : locale.getLanguage() + "," + locale.getCountry()).commit();

                            // speak locale name in target locale
                            final String localeName = locale.getDisplayCountry(locale) + " " + locale.getDisplayLanguage(locale);
                            // This also switches _speech to the tapped locale for any later speech
                            // from this fragment.
                            _speech.speak(localeName, locale);
                            // Redraws rows so the checkmark follows the new preference.
                            localeAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (status == TextToSpeech.ERROR) {
                    Snackbar.make(_snackbarContainerView, R.string.voice_locale_engine_unavailable, Snackbar.LENGTH_INDEFINITE).show();
                }
            }
        }, Speech.GOOGLE_ENGINE);
    }

    @Override
    public void onDestroy() {
        if (_speech != null)
            _speech.destroy();
        if (_tts != null)
            _tts.shutdown();
        super.onDestroy();
    }

    /**
     * Names are shown in the default locale: Locale("zh","TW") on an English device gives "Chinese
     * (Taiwan)", and Locale.ENGLISH, having no country, gives "English".
     */
    public static String getLocaleDisplayName(Locale locale) {
        if (locale.getDisplayCountry().trim().isEmpty()) {
            return String.format("%s", locale.getDisplayLanguage());
        } else {
            return String.format("%s (%s)", locale.getDisplayLanguage(), locale.getDisplayCountry());
        }
    }

    /**
     * Resource id 0 is passed because getView inflates its own row layout.
     */
    class LocaleAdapter extends ArrayAdapter {
        Context _context;
        List<Locale> _locales;

        public LocaleAdapter(@NonNull Context context, @NonNull List<Locale> objects) {
            super(context, 0, objects);
            _context = context;
            _locales = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.speech_locale_row, null);

                holder = new ViewHolder();
                holder.lblName = convertView.findViewById(R.id.lblName);
                holder.imgAction = convertView.findViewById(R.id.imgAction);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows may still carry a checkmark, so the plain icon and alpha are reset
            // before the checks below.
            holder.imgAction.setImageResource(R.drawable.ic_play_arrow_black_48dp);
            holder.imgAction.setAlpha(0.2f);

            String localeString = BaseApp.Prefs.getString(getString(R.string.pref_key_alert_voice_language), null);
            if (position == 0) {
                holder.lblName.setText(getString(R.string.alert_voice_system_language));

                if (localeString == null) {
                    holder.imgAction.setImageResource(R.drawable.ic_done_black_48dp);
                    holder.imgAction.setAlpha(0.7f);
                }
            } else {
                Locale locale = _locales.get(position);
                holder.lblName.setText(getLocaleDisplayName(locale));

                if (localeString != null) {
                    // Both parts must match: "en,GB" marks en_GB but not en_US. The -1 limit keeps
                    // a trailing empty country, so "en," matches a locale with no country.
                    if (localeString.split(",", -1)[0].equals(locale.getLanguage()) && localeString.split(",", -1)[1].equals(locale.getCountry())) {
                        holder.imgAction.setImageResource(R.drawable.ic_done_black_48dp);
                        holder.imgAction.setAlpha(0.5f);
                    }
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TextView lblName;
            ImageView imgAction;
        }
    }
}
