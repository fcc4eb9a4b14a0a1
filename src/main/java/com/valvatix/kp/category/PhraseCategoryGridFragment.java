/*
 * Shows the phrase categories held by the host activity's phrase storage in a grid, and reports a
 * tapped category to the host through PhraseCategoryGridFragmentListener. onAttach binds the host
 * as the listener. onCreateView copies the storage's categories into m_phraseCategories and hands
 * that same list to the adapter, so refresh can refill the list in place and notify the adapter.
 * onResume puts the host's action bar into tab navigation with a title and no up arrow, and
 * onDestroyView detaches the adapter. The host must be a MainActivity that also implements the
 * listener interface.
 */
package com.valvatix.kp.category;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valvatix.kp.MainActivity;
import com.valvatix.kp.R;
import com.valvatix.kp.models.PhraseCategory;

import java.util.ArrayList;

public class PhraseCategoryGridFragment extends Fragment {

    /**
     * Backs the adapter as the very same list object, so a grid position indexes straight into it.
     */
    private ArrayList<PhraseCategory> m_phraseCategories;
    /**
     * The host activity, set in onAttach and called on every grid tap.
     */
    private PhraseCategoryGridFragmentListener m_listener;
    GridView m_gridview;

    public interface PhraseCategoryGridFragmentListener {
        public void onPhraseCategorySelected(PhraseCategory category);
    }

    // Called when they attach the fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here at attach time, with a message naming the
            // activity, rather than later on a tap.
            m_listener = (PhraseCategoryGridFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PhraseCategoryGridFragmentListener");
        }
    }

    public PhraseCategoryGridFragment() {
        // The fragment is not kept across activity recreation; a new instance is built with the
        // activity.
        setRetainInstance(false);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phrase_category, container, false);

        MainActivity mainContext = (MainActivity) getActivity();

        // A fresh list is made each time the view is created, so the grid shows the categories the
        // storage holds at that moment.
        m_phraseCategories = new ArrayList<PhraseCategory>();
        m_phraseCategories.addAll(mainContext.getKhmerPhraseApplication().getPhraseStorage().getPhraseCategories());

        m_gridview = (GridView) view.findViewById(R.id.gridview);

        m_gridview.setAdapter(new PhraseCategoryAdapter(getActivity(), 0, m_phraseCategories));

        m_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void
            onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes m_phraseCategories because the adapter shows that same
                // list; tapping the third cell passes get(2).
                m_listener.onPhraseCategorySelected(m_phraseCategories.get(position));
            }
        });

        return view;
    }

    /**
     * Reloads the categories in place, keeping the same list object so the adapter sees the new
     * contents; m_gridview is set only in onCreateView, so this needs the view to have been
     * created.
     */
    public void refresh() {
        MainActivity mainContext = (MainActivity) getActivity();

        PhraseCategoryAdapter adapter = (PhraseCategoryAdapter) m_gridview.getAdapter();
        // After onDestroyView the adapter is null, and the reload is skipped.
        if (adapter != null) {
            m_phraseCategories.clear();
            m_phraseCategories.addAll(mainContext.getKhmerPhraseApplication().getPhraseStorage().getPhraseCategories());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        MainActivity mainContext = (MainActivity) getActivity();
        ActionBar actionBar = mainContext.getSupportActionBar();

        // The navigation mode is changed only when it is not already tabs.
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(null);
        actionBar.setDisplayHomeAsUpEnabled(false);

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter here is what makes a later refresh find null and do nothing.
        m_gridview.setAdapter(null);
        super.onDestroyView();

    }
}
