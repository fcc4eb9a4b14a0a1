/*
 * Lists the phrases of one category, chosen by the "category" argument, which holds that
 * category's icon id. getPhrases stores the activity and the category name that setupActionBar
 * uses for the title, so it must run first, as it does in onCreateView and refresh.
 */
package com.valvatix.kp.bycategory_phrase;

import android.support.v7.app.ActionBar;

import com.valvatix.kp.MainActivity;
import com.valvatix.kp.R;
import com.valvatix.kp.models.Phrase;
import com.valvatix.kp.models.PhraseCategory;

import java.util.ArrayList;

public class ByCategoryPhraseListFragment extends PhraseListFragment {
	String m_categoryName;
	MainActivity m_mainActivity;

	@Override
	ArrayList<Phrase> getPhrases(MainActivity mainActivity) {
		m_mainActivity = mainActivity;
		String categoryIconId = getArguments().getString("category");
		PhraseCategory phraseCategory = mainActivity.getKhmerPhraseApplication().getPhraseStorage().getCategoryWithIconId(categoryIconId);
		m_categoryName = phraseCategory.getName();
		return phraseCategory.getPhrases();
	}

	@Override
	void setupActionBar(ActionBar actionBar) {
		m_mainActivity.getDisplayModeProvider().setupActionBarForByCategoryFragment(actionBar, m_mainActivity.getString(R.string.category) + m_categoryName);
	}

}
