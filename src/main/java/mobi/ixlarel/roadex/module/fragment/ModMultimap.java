package mobi.ixlarel.roadex.module.fragment;

import mobi.ixlarel.library.map.multimap.MultiMapFragment;

/**
 * Multi-map screen of the camera module. All behaviour comes from MultiMapFragment.
 */
public class ModMultimap extends MultiMapFragment {
}
