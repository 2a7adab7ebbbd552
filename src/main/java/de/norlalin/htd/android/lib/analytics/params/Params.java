/*
 * Base for every parameter group: a builder fills a set of Param entries and the built object
 * holds that same set.
 */
package de.norlalin.htd.android.lib.analytics.params;

import java.util.Set;

import de.norlalin.htd.android.lib.structure.RecentOrderSet;

public abstract class Params {

    /**
     * The same set object the builder filled. getEntries hands out this live set, which callers
     * read and add to directly.
     */
    private Set<Param> entries;

    protected Params(Set<Param> entries) {
        this.entries = entries;
    }

    public Set<Param> getEntries() {
        return entries;
    }

    public abstract static class ParamsBuilder {
        /**
         * Each builder starts its own empty RecentOrderSet, so builders never share entries.
         */
        protected Set<Param> entries = new RecentOrderSet<>();
    }
}
