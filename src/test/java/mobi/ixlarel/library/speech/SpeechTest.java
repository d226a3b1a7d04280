/*
 * Robolectric tests of the Speech object and the voice-language screen, run against a shadowed
 * TextToSpeech whose languages come from the voices a test adds. Each test first creates the
 * TextToSpeech, either by building a Speech or by opening the screen, and only then calls
 * engineReady to answer its init listener with SUCCESS. The choice is shared through BaseApp.Prefs
 * under key(), stored as "language,country", and the key is removed for the system language.
 * tearDown restores the default locale and the shadow's static state.
 */
package mobi.ixlarel.library.speech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.*;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.*;

import mobi.ixlarel.library.core.component.BaseApp;
import mobi.ixlarel.library.speech.fragment.SpeechLocaleSetting;
import mobi.ixlarel.library.speech.object.Speech;
import mobi.ixlarel.roadex.Host;
import mobi.ixlarel.roadex.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Speech and the voice-language screen, with Android's TextToSpeech as the host answers it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechTest.EngineLanguages.class)
public class SpeechTest {
    /**
     * Captured when the class loads, before any test calls Locale.setDefault, so tearDown can put
     * it back.
     */
    private static final Locale DEFAULT = Locale.getDefault();

    /** The engine's languages are those of its voices, as on a device. */
    @Implements(TextToSpeech.class)
    public static class EngineLanguages extends ShadowTextToSpeech {
        /**
         * Collects the locales of the added voices into a set. Two voices of one locale count
         * once, and no voices give an empty set.
         */
        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            Set<Locale> locales = new HashSet<>();
            for (Voice voice : getVoices()) locales.add(voice.getLocale());
            return locales;
        }
    }

    @After
    public void tearDown() {
        Locale.setDefault(DEFAULT);
        // Clears the shadow's static records, such as the last instance and the added voices,
        // before the next test runs.
        ShadowTextToSpeech.reset();
    }

    /** Answers the engine binding of the latest TextToSpeech. */
    private static TextToSpeech engineReady() {
        // Robolectric never calls the init listener itself. This answers only the most recent
        // instance, so it must follow the code that creates the TextToSpeech.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static String key() {
        return Host.app().getString(R.string.pref_key_alert_voice_language);
    }

    @Test
    public void availableLanguagesFollowTheSystemLanguage() {
        // Only en-US and zh-TW are available. With en-AU as the system language, the list opens
        // with en-AU and offers Chinese as the bare zh. With zh-HK, it opens with zh-HK and offers
        // en. With fr-FR, which the engine lacks, only en remains.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.TAIWAN);
        Locale.setDefault(new Locale("en", "AU"));
        Speech speech = new Speech(Host.app());
        engineReady();
        assertEquals(Arrays.asList(new Locale("en", "AU"), Locale.CHINESE), speech.getAvailableLanguages());
        assertEquals(new Locale("en", "AU"), speech.getLanguage()); // nothing stored: the first one
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals(Arrays.asList(new Locale("zh", "HK"), Locale.ENGLISH), speech.getAvailableLanguages());
        Locale.setDefault(Locale.FRANCE);
        assertEquals(Arrays.asList(Locale.ENGLISH), speech.getAvailableLanguages());

        // commit writes at once, so the new Speech already sees zh-TW, and engineReady answers
        // that newer instance.
        BaseApp.Prefs.edit().putString(key(), "zh,TW").commit();
        new Speech(Host.app());
        assertEquals(Locale.TAIWAN, shadowOf(engineReady()).getCurrentLanguage());
    }

    @Test
    public void speakingSetsTheChosenVolumeThenRestoresIt() {
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Speech speech = new Speech(Host.app());
        TextToSpeech tts = engineReady();
        Host.settle();
        speech.setVolume(Speech.VOLUME.Low);
        speech.speak("Accident ahead");
        assertEquals("Accident ahead", shadowOf(tts).getLastSpokenText());
        shadowOf(Looper.getMainLooper()).runOneTask(); // the utterance starts
        // Low is half the stream maximum, rounded. For example, with a maximum of 15,
        // Math.round(7.5f) gives 8.
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Host.settle(); // and ends
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Searches only the rows laid out as children, and fails the test with the label when no row
     * shows it.
     */
    private static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.lblName)).getText().toString().equals(label)) return row;
        }
        throw new AssertionError("no row " + label);
    }

    private static void click(ListView list, View row) {
        // The child index serves as the position, which matches the adapter only while item 0 is
        // the first row shown.
        list.performItemClick(row, list.indexOfChild(row), 0);
        Host.settle();
    }

    private static float check(ListView list, String label) {
        // Selection is read from the alpha of imgAction. The asserts expect 0.7 for the chosen
        // system row, 0.5 for a chosen voice row and 0.2 for a row not chosen.
        return row(list, label).findViewById(R.id.imgAction).getAlpha();
    }

    @Test
    public void voiceLanguageScreenStoresTheChoiceAndMovesTheCheckMark() {
        // Each voice is named by its language tag. Locale.ENGLISH has no country, so it and en-US
        // are two separate English voices.
        for (Locale locale : Arrays.asList(Locale.US, Locale.TAIWAN, new Locale("yue", "HK"), Locale.FRANCE, Locale.ENGLISH))
            ShadowTextToSpeech.addVoice(new Voice(locale.toLanguageTag(), locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Host.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.doMenuClick(mobi.ixlarel.roadex.R.id.drawer_settings);
        Host.settle();
        Preference setting = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content)).findPreference(key());
        setting.performClick();
        Host.settle();
        // The click created the screen's TextToSpeech, so engineReady answers that one, and the
        // settle after it lets the list fill.
        engineReady();
        Host.settle();
        ListView list = activity.findViewById(R.id.localeList);
        assertEquals(5, list.getChildCount()); // system language, then the English (two), Chinese and Hong Kong voices
        String taiwan = SpeechLocaleSetting.getLocaleDisplayName(Locale.TAIWAN);
        String system = activity.getString(R.string.alert_voice_system_language);
        assertEquals(0.7f, check(list, system), 0);

        click(list, row(list, taiwan));
        assertEquals("zh,TW", BaseApp.Prefs.getString(key(), null));
        assertEquals(0.5f, check(list, taiwan), 0);
        assertEquals(0.2f, check(list, system), 0);
        assertEquals(taiwan, setting.getSummary());

        click(list, row(list, system));
        // Choosing the system language removes the key rather than storing an empty value.
        assertNull(BaseApp.Prefs.getString(key(), null));
        assertEquals(0.7f, check(list, system), 0);
        assertEquals(0.2f, check(list, taiwan), 0);

        // a voice with a language alone
        String english = SpeechLocaleSetting.getLocaleDisplayName(Locale.ENGLISH);
        click(list, row(list, english));
        // A voice with no country is stored with an empty part after the comma.
        assertEquals("en,", BaseApp.Prefs.getString(key(), null));
        assertEquals(0.5f, check(list, english), 0);
        assertEquals(english, setting.getSummary());
    }
}
