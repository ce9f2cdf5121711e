package com.lanmeno.android.model;

import java.util.Comparator;

/**
 * Orders strings alphabetically without regard to case, so "anna" sorts next to "Anna".
 */
public class IgnoreCaseComparator implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        return first.compareToIgnoreCase(second);
    }
}
