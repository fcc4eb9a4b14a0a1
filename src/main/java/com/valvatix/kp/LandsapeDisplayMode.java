/*
 * Gives MainActivity the landscape layout and its master and detail container IDs. When a phrase
 * is chosen, the detail fragment covers the whole content area rather than filling a side panel.
 */
package com.valvatix.kp;

import android.support.v7.app.ActionBar;

/**
 * Changes MainActivity's behaviour such that the UI is tailored for landscape display mode.
 */
public class LandsapeDisplayMode implements IDisplayModeProvider {

    @Override
    public int getMasterViewResourceId() {
        return R.id.master;
    }

    @Override
    public int getDetailViewResourceId() {
        return R.id.detail;
    }

    @Override
    public void setupActionBarForByCategoryFragment(ActionBar actionBar, String title) {
    }

    @Override
    public void setupActionBarForPhraseDetailFragment(ActionBar actionBar, String title) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setSubtitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Detaches both the by-category list and whatever fragment is in the master container, then
     * puts the detail fragment over android.R.id.content. Adding the transaction to the back stack
     * lets Back undo it as one step, which reattaches both fragments.
     */
    @Override
    public void showPhraseDetail(MainActivity activity) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .detach(activity.getByCategoryPhraseListFragment())
                .detach(activity.getSupportFragmentManager().findFragmentById(getMasterViewResourceId()))
                .replace(android.R.id.content, activity.getPhraseDetailFragment())
                .addToBackStack(null)
                .commit();

    }

    @Override
    public int getParentViewResourceId() {
        return R.layout.container_landscape;
    }
}
