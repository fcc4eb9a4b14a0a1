/*
 * Lists the activity's recently used phrases, with the same action bar setup as the favorites
 * list: tab navigation, no subtitle and no up button.
 */
package com.valvatix.kp.bycategory_phrase;

import android.support.v7.app.ActionBar;

import com.valvatix.kp.MainActivity;
import com.valvatix.kp.models.Phrase;

import java.util.ArrayList;

public class HistoryPhraseListFragment extends PhraseListFragment {

	@Override
	ArrayList<Phrase> getPhrases(MainActivity mainActivity) {
		return mainActivity.getRecentlyUsedPhrases();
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
