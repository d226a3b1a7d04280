package mobi.ixlarel.roadex.module.fragment;

import mobi.ixlarel.library.core.fragment.BasePreferenceFragment;

/**
 * Settings screen of the camera module. BasePreferenceFragment loads the core preferences.
 */
public class ModPreference extends BasePreferenceFragment {
}
