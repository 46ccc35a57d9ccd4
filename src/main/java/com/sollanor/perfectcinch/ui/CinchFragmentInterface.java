package com.sollanor.perfectcinch.ui;

/**
 * Interface for cinch pager fragments.  Allows the tabbed fragments to be asked to refresh their page.
 */
public interface CinchFragmentInterface {
    /**
     * In CaloriesFragment, true also re-requests fit data; false only redraws.
     */
    void updatePage(boolean refreshHistory);
}
