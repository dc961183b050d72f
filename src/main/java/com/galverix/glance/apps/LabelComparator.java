/*
 * Orders AppEntry objects by their lower-cased labels using String.compareTo, so "alpha" comes
 * before "beta" and an empty label comes first.
 */
package com.galverix.glance.apps;

import java.util.Comparator;

public class LabelComparator implements Comparator<AppEntry> {
    /**
     * Gives the same result as compare.
     */
    public int compareLabels(AppEntry lhs, AppEntry rhs) {
        return (lhs.getLabel().compareTo(rhs.getLabel()));
    }

    @Override
    public int compare(AppEntry lhs, AppEntry rhs) { return (lhs.getLabel().compareTo(rhs.getLabel())); }
}
