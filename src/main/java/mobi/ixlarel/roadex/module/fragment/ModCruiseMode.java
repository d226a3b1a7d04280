package mobi.ixlarel.roadex.module.fragment;

import mobi.ixlarel.library.map.fragment.BaseCruiseMap;

/**
 * Cruise map of the camera module. All behaviour comes from BaseCruiseMap.
 */
public class ModCruiseMode extends BaseCruiseMap {
}
