/*
 * Shows the search results for the "query" argument. getPhrases stores the query so that
 * setupActionBar can show it as the subtitle. The action bar uses standard navigation and an up
 * button.
 */
package com.valvatix.kp.bycategory_phrase;

import android.support.v7.app.ActionBar;

import com.valvatix.kp.MainActivity;
import com.valvatix.kp.models.Phrase;

import java.util.ArrayList;

public class SearchResultPhraseListFragment extends PhraseListFragment {

	String m_searchQuery;

	@Override
	ArrayList<Phrase> getPhrases(MainActivity mainActivity) {
		m_searchQuery = getArguments().getString("query");
		return mainActivity.getKhmerPhraseApplication().getPhraseStorage().getPhrasesThatMatches(m_searchQuery);
	}

	@Override
	void setupActionBar(ActionBar actionBar) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setSubtitle("Result for: " + m_searchQuery);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

}
