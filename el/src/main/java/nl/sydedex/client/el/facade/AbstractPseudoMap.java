package nl.sydedex.client.el.facade;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * A Map for EL lookups such as fetchDocument['news/a.xml']: get is the one working method. It
 * holds no entries, so it is empty and cannot be listed or changed.
 */
public abstract class AbstractPseudoMap extends AbstractMap {

    @Override
    public abstract Object get(Object key);

    @Override
    public Set entrySet() {
        // AbstractMap builds size, isEmpty and containsKey on this set, so they report 0, true and
        // false even for keys that get resolves. Put throws UnsupportedOperationException.
        return Collections.emptySet();
    }
}
