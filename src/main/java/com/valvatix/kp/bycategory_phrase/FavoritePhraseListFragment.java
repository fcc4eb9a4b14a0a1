/*
 * Lists the activity's favorite phrases and returns the action bar to tab navigation, with no
 * subtitle and no up button.
 */
package com.valvatix.kp.bycategory_phrase;

import android.support.v7.app.ActionBar;

import com.valvatix.kp.MainActivity;
import com.valvatix.kp.models.Phrase;

import java.util.ArrayList;

public class FavoritePhraseListFragment extends PhraseListFragment {

	@Override
	ArrayList<Phrase> getPhrases(MainActivity mainActivity) {
		return mainActivity.getFavoritePhrases();
	}

	@Override
	void setupActionBar(ActionBar actionBar) {
		if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		actionBar.setSubtitle(null);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

}
