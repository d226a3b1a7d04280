/*
 * Service that adds nothing to what BaseService already provides.
 */
package mobi.ixlarel.roadex.module;

import mobi.ixlarel.library.core.component.BaseService;

public class ModService extends BaseService {
}
