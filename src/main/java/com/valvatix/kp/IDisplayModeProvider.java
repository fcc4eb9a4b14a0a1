package com.valvatix.kp;

import android.support.v7.app.ActionBar;

/**
 * Interface for producing abstractions to be able to tailor MainActivity to LANDSCAPE and PORTRAIT modes.
 */
public interface IDisplayModeProvider {
    /**
     * Gets current master (left panel) view resource ID.
     */
    int getMasterViewResourceId();

    /**
     * Gets current detail (right panel) view resource ID.
     */
    int getDetailViewResourceId();

    /**
     * Gets the parent layout resource ID for this display mode.
     */
    int getParentViewResourceId();

    /**
     * Sets up ActionBar for ByCategoryFragment.
     * @param actionBar ActionBar object
     * @param title Name to display as subtitle
     */
    void setupActionBarForByCategoryFragment(ActionBar actionBar, String title);

    /**
     * Sets up ActionBar for PhraseDetailfragment
     * @param actionBar ActionBar object
     * @param title Name of phrase to display as subtitle
     */
    void setupActionBarForPhraseDetailFragment(ActionBar actionBar, String title);

    /**
     * Transitions/attaches UI to show detail (phrase) view. How the UI is shown depends on whether we are in LANDSCAPE
     * or PORTRAIT mode.
     * @param activity MainActivity object
     */
    public void showPhraseDetail(MainActivity activity);
}
