/*
 * Base grid screen for a list of phrases; each subclass supplies its phrases and its action bar
 * setup. onCreateView copies getPhrases into m_phraseList, which the adapter shares, wires the
 * play, stop and buy callbacks, and only then calls setupActionBar. refresh and every item click
 * refill that same list in place and notify the adapter. The host must be a MainActivity that
 * implements PhraseListFragmentListener, which receives selections and buy requests.
 */
package com.valvatix.kp.bycategory_phrase;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.valvatix.kp.MainActivity;
import com.valvatix.kp.PhrasePlayer;
import com.valvatix.kp.PhrasePlayerAsyncTask;
import com.valvatix.kp.R;
import com.valvatix.kp.models.Phrase;

import java.util.ArrayList;

public abstract class PhraseListFragment extends Fragment {
	private PhraseListFragmentListener m_listener;
	GridView m_gridview;
	ArrayList<Phrase> m_phraseList;
	
	abstract ArrayList<Phrase> getPhrases(MainActivity mainActivity);
	abstract void setupActionBar(ActionBar actionBar);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting at attach makes a host without the listener fail at once with a readable
			// message.
			m_listener = (PhraseListFragmentListener) activity;        
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PhraseListFragmentListener");
		}
	}
	
	public interface PhraseListFragmentListener {
		public void onPhraseSelected(Phrase myPhrase);
		public void onBuyPhraseClicked(Phrase myPhrase);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_phrase_list, container, false);

		final MainActivity mainActivity = (MainActivity)getActivity();
		
		m_phraseList = new ArrayList<Phrase>();
		// Copied into a list the fragment owns, so the later clear() calls never empty the list
		// that getPhrases returned.
		m_phraseList.addAll(getPhrases(mainActivity));
		
		m_gridview = (GridView) view.findViewById(R.id.gridview);
		m_gridview.setAdapter(new PhraseListAdapter(getActivity(), 0, m_phraseList, 
				new PhraseListAdapter.PhraseListAdapterListener() {
					@Override
					public PhrasePlayerAsyncTask onPhrasePlayClicked(View v, final Phrase myPhrase) {
						// v is the row's action button; switching its description to "Stop" makes
						// the adapter treat the next click as a stop.
						final ImageButton imageButton = (ImageButton)v;
						imageButton.setImageResource(R.drawable.media_stop);
						imageButton.setContentDescription("Stop");
						// When playback finishes, the button goes back to Play and the phrase is
						// added to history; a stopped playback adds nothing to history.
						PhrasePlayerAsyncTask myPhrasePlayerAsyncTask = new PhrasePlayerAsyncTask(getActivity(), null);
						myPhrasePlayerAsyncTask.setPhrasePlayerListener(new PhrasePlayerAsyncTask.PhrasePlayerListener() {
							@Override
							public void onPlayCompleted(PhrasePlayer myPhrasePlayer) {
								imageButton.setImageResource(R.drawable.media_play);
								imageButton.setContentDescription("Play");
								mainActivity.addToHistory(myPhrase);
							}
						});
						myPhrasePlayerAsyncTask.execute(myPhrase);
						// Returned so the adapter can keep the task in the row's holder for a
						// later stop click.
						return myPhrasePlayerAsyncTask;
					}
					@Override
					public void onPhraseStopClicked(View v, Phrase myPhrase, PhrasePlayerAsyncTask phrasePlayerAsyncTask) {
						ImageButton imageButton = (ImageButton)v;
						// The task may be null if the row holds none, and the button is reset to
						// Play either way.
						if (phrasePlayerAsyncTask != null) phrasePlayerAsyncTask.stop();
						imageButton.setImageResource(R.drawable.media_play);
						imageButton.setContentDescription("Play");
					}
					@Override
					public void onPhrasePurchaseClicked(View v, Phrase myPhrase) {
						m_listener.onBuyPhraseClicked(myPhrase);
					}
				})
		);
		m_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Refilled on each click so the position maps onto the current phrases, even if
				// they changed since the grid was drawn. It is the adapter's list, refilled in
				// place.
				m_phraseList.clear();
				m_phraseList.addAll(getPhrases(mainActivity));
				((PhraseListAdapter) m_gridview.getAdapter()).notifyDataSetChanged();
				Phrase clickedPhrase = m_phraseList.get(position);
				// Clicks on buyable phrases are ignored here, since those are bought through the
				// action button.
				if (!clickedPhrase.isBuyable()) {
					m_listener.onPhraseSelected(m_phraseList.get(position));
				}
			}
		});
		
		ActionBar actionBar = mainActivity.getSupportActionBar();
		// Runs after getPhrases, because subclasses set fields there that their action bar setup
		// reads, such as the category name or the query.
		setupActionBar(actionBar);	
		
		return view;
	}
	
	/**
	 * Refills the grid and the action bar from current data; it does nothing while detached, and
	 * needs onCreateView to have set m_gridview and m_phraseList.
	 */
	public void refresh() {
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity != null) {
			m_phraseList.clear();
			m_phraseList.addAll(getPhrases(mainActivity));
			
			PhraseListAdapter phraseListAdapter = (PhraseListAdapter)m_gridview.getAdapter();
			if (phraseListAdapter != null) {
				phraseListAdapter.notifyDataSetChanged();		
			}
			ActionBar actionBar = mainActivity.getSupportActionBar();
			setupActionBar(actionBar);
		}
	}
}
