/*
 * Runs PhrasePlayer.play for one phrase off the UI thread, because play blocks until every queued
 * sound has finished. When it returns, onPostExecute hands the player to the listener on the UI
 * thread. stop can be called meanwhile; it empties the player's queue, which ends that wait.
 */
package com.valvatix.kp;

import android.content.Context;
import android.os.AsyncTask;

import com.valvatix.kp.models.Phrase;

public class PhrasePlayerAsyncTask extends
		AsyncTask<Phrase, Void, Void> {
	PhrasePlayerListener m_playerListener;
	PhrasePlayer m_player;
	Context m_context;
	
	
	public void stop() {
		m_player.stop();
	}

	public interface PhrasePlayerListener {
		void onPlayCompleted(PhrasePlayer player);
	}
	
	public PhrasePlayerAsyncTask(Context a_context, PhrasePlayerListener a_playerListener) {

		m_context = a_context;
		m_playerListener = a_playerListener;
		m_player = new PhrasePlayer(m_context);
	}
	
	public void setPhrasePlayerListener(PhrasePlayerListener a_playerListener) {
		m_playerListener = a_playerListener;
	}

	@Override
	protected Void doInBackground(Phrase... params) {
		// Only the first phrase passed to execute is played; any others are ignored.
		m_player.play(params[0]);
		
		return null; 
	}
	
	@Override
	protected void onPostExecute(Void aVoid) {
	    m_playerListener.onPlayCompleted(m_player);
	}


}
