/*
 * Lays out the portrait screen as a single pane: the master list and the phrase detail both use
 * the activity's content view. Both fragment screens get a standard action bar with the category
 * as subtitle and an up arrow.
 */
package com.valvatix.kp;

import android.support.v7.app.ActionBar;

public class PortraitDisplayMode implements IDisplayModeProvider {

    @Override
    public int getParentViewResourceId() {
        return R.layout.activity_main;
    }

    @Override
    public int getMasterViewResourceId() {
        return android.R.id.content;
    }

    @Override
    public int getDetailViewResourceId() {
        return android.R.id.content;
    }

    @Override
    public void setupActionBarForByCategoryFragment(ActionBar actionBar, String categoryName) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setSubtitle(categoryName);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setupActionBarForPhraseDetailFragment(ActionBar actionBar, String categoryName) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setSubtitle(categoryName);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void showPhraseDetail(MainActivity activity) {
         // The detail fragment replaces whatever fills the content view, and the back-stack entry
         // lets Back restore the previous fragment.
         activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(getDetailViewResourceId(), activity.getPhraseDetailFragment())
                .addToBackStack(null)
                .commit();
    }

}
