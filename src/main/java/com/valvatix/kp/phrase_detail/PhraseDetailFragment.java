/*
 * Android support fragment that shows the hosting MainActivity's selected phrase as tappable text
 * and offers favorite and play/stop menu actions. onAttach requires the host to implement the
 * listener interface, and PhraseTokenizer receives that listener so taps on token spans reach the
 * activity. onCreateView inflates the layout, keeps the meaning TextView and calls refresh, which
 * re-renders the text and syncs the favorite items. onCreateOptionsMenu stores the menu in m_menu,
 * and play and stop swap each other's visibility around a PhrasePlayerAsyncTask that onDestroy
 * stops.
 */
package com.valvatix.kp.phrase_detail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvatix.kp.KhmerPhraseApplication;
import com.valvatix.kp.MainActivity;
import com.valvatix.kp.PhrasePlayer;
import com.valvatix.kp.PhrasePlayerAsyncTask;
import com.valvatix.kp.PhraseTokenizer;
import com.valvatix.kp.R;
import com.valvatix.kp.models.Phrase;
import com.valvatix.kp.models.PhraseToken;

public class PhraseDetailFragment extends Fragment {

    public interface PhraseProvider {
        public Phrase getPhrase();
    }

    /**
     * Implemented by the host activity and passed to PhraseTokenizer.Tokenize during refresh.
     */
    public interface  PhraseDetailFragmentListener {
        public void onTokenChangeRequested(PhraseToken token);
        public void onNumericTokenChangeRequested(int tokenIdx);
        public void onNumSequenceTokenChangeRequested(int tokenIdx);
        public void onRecordedTokenChangeRequested(int tokenIdx);
        public void onDateTokenChangeRequested(int tokenIdx);
    }

    PhraseDetailFragmentListener    m_listener;
    PhrasePlayerAsyncTask           m_playerTask;
    Menu                            m_menu;
    TextView                        m_englishMeaningTextView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the listener fails here at attach, with a message naming it, instead of
        // failing later when a token is tapped.
        try {
            m_listener = (PhraseDetailFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PhraseDetailFragmentListener");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this, onCreateOptionsMenu is never called and m_menu stays null.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_phrase_display, container, false);

        // The cast requires the host to be a MainActivity; any other Activity throws
        // ClassCastException.
        MainActivity activity = (MainActivity)getActivity();
        KhmerPhraseApplication application = activity.getKhmerPhraseApplication();

        m_englishMeaningTextView = (TextView)rootView.findViewById(R.id.english_meaning);

        // Must run after the TextView lookup above; if the menu does not exist yet, m_menu is null
        // and the favorite sync is skipped, because onCreateOptionsMenu does its own sync.
        refresh();

        ActionBar actionBar = activity.getSupportActionBar();
        activity.getDisplayModeProvider().setupActionBarForPhraseDetailFragment(actionBar,
                application.getString(R.string.phrase_detail));

        return rootView;
    }

    public void refresh(){

        MainActivity activity = (MainActivity)getActivity();
        // Returns quietly when the fragment is detached or no phrase is selected, leaving the
        // previous text in place.
        if (activity == null || activity.getSelectedPhrase() == null) {
            return;
        }

        m_englishMeaningTextView.setText(PhraseTokenizer.Tokenize(getActivity(), activity.getSelectedPhrase(), m_listener));

        // Tokens are rendered as clickable spans, which need a link movement method
        MovementMethod m = m_englishMeaningTextView.getMovementMethod();
        // Sets the method only when it is missing, so repeated refreshes keep the existing one.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            m_englishMeaningTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Keeps the add and remove favorite items in line with the phrase now shown.
        refreshFavoriteMenu(m_menu);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.phrase_detail_menu, menu);
        // The new menu is passed directly because m_menu is only assigned on the next line.
        refreshFavoriteMenu(menu);
        m_menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainActivity activity = (MainActivity)getActivity();

        // Each handled item returns true; any other item goes to the superclass.
        switch(item.getItemId()) {
            case R.id.action_remove_favorite:{
                activity.removeFromFavorite(activity.getSelectedPhrase());
                // After the favorite state changes, this swaps which of add and remove is visible.
                refreshFavoriteMenu(m_menu);
                return true;
            }
            case R.id.action_add_favorite:{
                activity.addToFavorite(activity.getSelectedPhrase());
                refreshFavoriteMenu(m_menu);
                return true;
            }
            case R.id.action_play: {
                // A new task is created on each play and replaces the reference, so stop and
                // onDestroy only reach the latest task.
                m_playerTask = new PhrasePlayerAsyncTask(getActivity(), null);
                m_playerTask.setPhrasePlayerListener(new PhrasePlayerAsyncTask.PhrasePlayerListener() {
                    @Override
                    public void onPlayCompleted(PhrasePlayer player) {
                        // The menu may be gone by the time playback ends, so both checks guard
                        // before play is restored.
                        if (m_menu != null && m_menu.findItem(R.id.action_stop) != null)  {
                            m_menu.findItem(R.id.action_stop).setVisible(false);
                            m_menu.findItem(R.id.action_play).setVisible(true);
                        }
                    }
                });
                // Stop is shown before execute, so playback can be stopped as soon as it starts.
                m_menu.findItem(R.id.action_stop).setVisible(true);
                m_menu.findItem(R.id.action_play).setVisible(false);
                m_playerTask.execute(activity.getSelectedPhrase());
                return true;
            }
            case R.id.action_stop:{
                // Restores play at once rather than waiting for onPlayCompleted.
                m_playerTask.stop();
                m_menu.findItem(R.id.action_stop).setVisible(false);
                m_menu.findItem(R.id.action_play).setVisible(true);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the detail ends its playback.
        if (m_playerTask != null) {
            // The null check covers a fragment destroyed without ever playing.
            m_playerTask.stop();
        }
    }

    /**
     * Shows exactly one of add and remove favorite, depending on whether the selected phrase is a
     * favorite; a detached fragment takes the else branch and shows add. A null menu or missing
     * items are ignored.
     */
    private void refreshFavoriteMenu(Menu menu){
        if (menu == null) {
            return;
        }

        MainActivity activity = (MainActivity)getActivity();
        if (activity != null && activity.isPhraseInFavorite(activity.getSelectedPhrase())){
            if (menu.findItem(R.id.action_add_favorite) != null) {
                menu.findItem(R.id.action_add_favorite).setVisible(false);
            }
            if (menu.findItem(R.id.action_remove_favorite) != null) {
                menu.findItem(R.id.action_remove_favorite).setVisible(true);
            }
        }
        else {
            if (menu.findItem(R.id.action_add_favorite) != null) {
                menu.findItem(R.id.action_add_favorite).setVisible(true);
            }
            if (menu.findItem(R.id.action_remove_favorite) != null) {
                menu.findItem(R.id.action_remove_favorite).setVisible(false);
            }
        }

    }
}
