package com.valvatix.kp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.valvatix.kp.models.Phrase;
import com.valvatix.kp.models.PhraseToken;
import com.valvatix.kp.models.TokenChoice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Plays a phrase as a chain of MediaPlayers, one per sound file, kept in m_mediaPlayers in
 * playback order. Only the head of the list plays; onCompletion releases it and starts the next.
 */
public class PhrasePlayer implements MediaPlayer.OnCompletionListener {
	private Context m_context;
	ArrayList<MediaPlayer> m_mediaPlayers;
	
	public PhrasePlayer(Context a_context) {
		m_context = a_context;
		m_mediaPlayers = new ArrayList<MediaPlayer>();
	}

	private static boolean isInteger(String input) {
		boolean result = false;
		
		try {
			Integer.parseInt(input);
			result = true;
		} catch(NumberFormatException e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Builds the whole chain, starts it, and blocks the calling thread until the list is empty.
	 * That happens when every sound has finished or stop() has drained it.
	 */
	public void play(Phrase a_phrase)
	{
		int soundSequence = 1;
		String baseSoundFile = a_phrase.getSoundFile();

		// Play the opening bit of the phrase if it is broken up into bits and pieces.
		if (!baseSoundFile.equals("")) {
			// Parts of the phrase sound are numbered from 01. For sound "greet" and text "Hello
			// {0}, you are {#}" the order is greet_01, choice sound, greet_02, number sounds,
			// greet_03.
			String soundFile = String.format("%s_%02d.ogg", baseSoundFile, soundSequence++);
			MediaPlayer soundPlayer = new MediaPlayer();
			setupPlayer(a_phrase, soundFile, soundPlayer);
			m_mediaPlayers.add(soundPlayer);
		}
		
		
		// Convert the {} tokens in the phrase into a series of audio files to be played one after
		// the other, each followed by the next numbered part of the phrase sound. Choice tokens are
		// represented as {0}, {1}, etc., numbers as {#}, dates as {d}, recordings as {r} and
		// number sequences as {n}.
		String input = a_phrase.getTokenizedString();
		int open = input.indexOf("{");
		int close = input.indexOf("}");
		int numericToken = 0;
		int dateToken = 0;
		int recordedToken = 0;
		int numSeqToken = 0;
		
		// Each pass takes the first "{" and first "}" of what remains, then cuts up to the "}", so
		// tokens are handled left to right.
		while (open != -1 && close != -1) {
			String tokenValue = input.substring(open + 1, close);
			
			// Numbered tokens name their choice list directly. The #, d, r and n tokens instead
			// take their values in order of appearance through their own counters.
			if (isInteger(tokenValue)) {
				// Handle fixed-choices token case.
				PhraseToken token = a_phrase.getToken(Integer.parseInt(tokenValue));
				TokenChoice choice = token.getSelectedChoice();
				String soundFile = choice.getSoundFile();
				
				MediaPlayer choicePlayer = new MediaPlayer();
				setupPlayer(a_phrase, soundFile + ".ogg", choicePlayer);	
				m_mediaPlayers.add(choicePlayer);
			} else if (tokenValue.equals("#")) {
				// Handle numeric token case.
				playNumber(a_phrase, a_phrase.getNumericTokenValue(numericToken));
				numericToken++;
				
			} else if (tokenValue.equals("d")) {
				// Handle date case.
				Date tokenDate = a_phrase.getDateTokenValue(dateToken);
			
				playDate(a_phrase, tokenDate);
				dateToken++;
			} else if (tokenValue.equals("r")) {
				// Handle recording case.
				String tokenRecording = a_phrase.getRecordedTokenValue(recordedToken);
				
				// If we have a recorded token, use it, otherwise use the name
				if (tokenRecording.equals(""))
					tokenRecording = a_phrase.getSoundFile() + "_" + (recordedToken);
				
				playRecording(a_phrase, tokenRecording);
				recordedToken++;
			} else if (tokenValue.equals("n")) {
				// Handle numeric sequence case.
				String sequence = a_phrase.getNumSequenceTokenValue(numSeqToken);
				playNumberSequence(a_phrase, sequence);
				numSeqToken++;
			}
			
			// After every token, of any kind, the next numbered part of the phrase sound follows.
			String soundFile = String.format("%s_%02d.ogg", baseSoundFile, soundSequence++);
			MediaPlayer seqPlayer = new MediaPlayer();
			setupPlayer(a_phrase, soundFile, seqPlayer);
			m_mediaPlayers.add(seqPlayer);
			
			// Go through next loop if there is one
			input = input.substring(close + 1);
			open = input.indexOf("{");
			close = input.indexOf("}");
		}
		
		/*
		 * Use media player chaining with playback listeners to play each of the token sound files in order
		 * after the original sound plays out.
		 */
		
		if (m_mediaPlayers.size() > 0)
			m_mediaPlayers.get(0).start();
		
	    // The loop ends only when onCompletion or stop() has removed every player.
	    while (m_mediaPlayers.size() > 0) {
	        try {
	        	// Spin until m_mediaPlayers is drained.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	}


	/**
	 * Speaks the day number, the month name, the "year" word, then the year as a number.
	 */
	private void playDate(Phrase a_phrase, Date a_tokenDate) {
		// Derive date/month/year and handle each accordingly.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.setTime(a_tokenDate);
		
		// Day of month
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		playNumber(a_phrase, day);

		// Month
		int month = calendar.get(Calendar.MONTH);
		String monthFile = "";

		// Calendar months are zero-based, so 0 maps to january.
		switch (month) {
		case 0:
			monthFile = "january";
			break;
		case 1:
			monthFile = "february";
			break;
		case 2:
			monthFile = "march";
			break;
		case 3:
			monthFile = "april";
			break;
		case 4:
			monthFile = "may";
			break;
		case 5:
			monthFile = "june";
			break;
		case 6:
			monthFile = "july";
			break;
		case 7:
			monthFile = "august";
			break;
		case 8:
			monthFile = "september";
			break;
		case 9:
			monthFile = "october";
			break;
		case 10:
			monthFile = "november";
			break;
		case 11:
			monthFile = "december";
			break;
		}

		MediaPlayer monthPlayer = new MediaPlayer();
		setupPlayer(a_phrase, monthFile + ".ogg", monthPlayer);
		m_mediaPlayers.add(monthPlayer);
		
		// Year
		MediaPlayer yearPlayer = new MediaPlayer();
		setupPlayer(a_phrase, "year.ogg", yearPlayer);
		m_mediaPlayers.add(yearPlayer);
		
		int year = calendar.get(Calendar.YEAR);
		playNumber(a_phrase, year);
	}

	/**
	 * Recordings are read from files/recordings/<name>.mp4 and are never looked up in a content
	 * pack.
	 */
	private void playRecording(Phrase a_phrase, String a_tokenRecording) {
		MediaPlayer recordingPlayer = new MediaPlayer();
		recordingPlayer.setOnCompletionListener(this);
		
		FileInputStream is;
		try {
			is = new FileInputStream(
					String.format(m_context.getFilesDir() + "/recordings/%s.mp4", a_tokenRecording));
			recordingPlayer.setDataSource(is.getFD());
			// The player keeps its own copy of the descriptor.
			is.close();
			recordingPlayer.prepare();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		m_mediaPlayers.add(recordingPlayer);
		
	}

	/**
	 * Speaks each character as its own file, so "407" plays 4.ogg, 0.ogg, 7.ogg.
	 */
	private void playNumberSequence(Phrase a_phrase, String a_tokenValue) {
		char[] c = a_tokenValue.toCharArray();
		
		for (char aC : c) {
			MediaPlayer nextPlayer = new MediaPlayer();
			setupPlayer(a_phrase, aC + ".ogg", nextPlayer);
			m_mediaPlayers.add(nextPlayer);
		}
	}

	/**
	 * Each place from thousands up plays its digit and then its multiplier file. Tens play the
	 * round value and ones play the digit: 2345 plays 2, 1000, 3, 100, 40, 5, and 15 plays 10, 5.
	 * Zero and negative numbers play nothing.
	 */
	private void playNumber(Phrase a_phrase, int a_number) {
		// Split the number up into its 10's of millions, millions, 100 thousands, 10 thousands,
		// thousands, 100's, 10's and ones; each place plays its digit followed by its multiplier.
		int number = a_number;
		
		// 10's of millions
		for (int i = 90000000; i >= 100000; i -= 10000000) {
			if (number >= i) {
				number = number - i;
				MediaPlayer player = new MediaPlayer();
				setupPlayer(a_phrase, (i / 10000000) + ".ogg", player);
				m_mediaPlayers.add(player);
				
				// Multiplier
				MediaPlayer mult = new MediaPlayer();
				setupPlayer(a_phrase, "10000000" + ".ogg", mult);
				m_mediaPlayers.add(mult);
			}
		}
		
		// millions
		for (int i = 9000000; i >= 100000; i -= 1000000) {
			if (number >= i) {
				number = number - i;
				MediaPlayer player = new MediaPlayer();
				setupPlayer(a_phrase, (i / 1000000) + ".ogg", player);
				m_mediaPlayers.add(player);
				
				// Multiplier
				MediaPlayer mult = new MediaPlayer();
				setupPlayer(a_phrase, "1000000" + ".ogg", mult);
				m_mediaPlayers.add(mult);
			}
		}

		// 100's of thousands
		for (int i = 900000; i >= 100000; i -= 100000) {
			if (number >= i) {
				number = number - i;
				MediaPlayer player = new MediaPlayer();
				setupPlayer(a_phrase, (i / 100000) + ".ogg", player);
				m_mediaPlayers.add(player);
				
				// Multiplier
				MediaPlayer mult = new MediaPlayer();
				setupPlayer(a_phrase, "100000" + ".ogg", mult);
				m_mediaPlayers.add(mult);
			}
		}

		// 10's of thousands
		for (int i = 90000; i >= 10000; i -= 10000) {
			if (number >= i) {
				number = number - i;
				MediaPlayer player = new MediaPlayer();
				setupPlayer(a_phrase, (i / 10000) + ".ogg", player);
				m_mediaPlayers.add(player);
				
				// Multiplier
				MediaPlayer mult = new MediaPlayer();
				setupPlayer(a_phrase, "10000" + ".ogg", mult);
				m_mediaPlayers.add(mult);
			}
		}

		// thousands
		for (int i = 9000; i >= 1000; i -= 1000) {
			if (number >= i) {
				number = number - i;
				MediaPlayer player = new MediaPlayer();
				setupPlayer(a_phrase, (i / 1000) + ".ogg", player);
				m_mediaPlayers.add(player);

				// Multiplier
				MediaPlayer mult = new MediaPlayer();
				setupPlayer(a_phrase, "1000" + ".ogg", mult);
				m_mediaPlayers.add(mult);
			}
		}
		
		// 100's
		for (int i = 900; i >= 100; i -= 100) {
			if (number >= i) {
				number = number - i;
				MediaPlayer player = new MediaPlayer();
				setupPlayer(a_phrase, (i / 100) + ".ogg", player);
				m_mediaPlayers.add(player);

				// Multiplier
				MediaPlayer mult = new MediaPlayer();
				setupPlayer(a_phrase, "100" + ".ogg", mult);
				m_mediaPlayers.add(mult);
			}
		}
		
		// 10's
		for (int i = 90; i >= 10; i -= 10) {
			if (number >= i) {
				number = number - i;
				MediaPlayer player = new MediaPlayer();
				setupPlayer(a_phrase, i + ".ogg", player);
				m_mediaPlayers.add(player);
			}
		}
		
		if (number > 0) {
			MediaPlayer player = new MediaPlayer();
			setupPlayer(a_phrase, number + ".ogg", player);
			m_mediaPlayers.add(player);
		}
	}

	/**
	 * Base-pack phrases read from assets/base/. Other packs read from files/content_packs/<sku>/
	 * and fall back to the same name under assets/base/ when opening or preparing fails.
	 */
	private void setupPlayer(Phrase a_phrase,
			String a_soundFile, MediaPlayer a_mediaPlayer) {
		a_mediaPlayer.setOnCompletionListener(this);
		
		if ("base" == a_phrase.getPurchaseSku()) {
			try {
				AssetFileDescriptor fd = m_context.getResources().getAssets().openFd("base/" + a_soundFile);
				a_mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
				// The player keeps its own copy of the descriptor.
				fd.close();
				a_mediaPlayer.prepare();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			
			try {
				FileInputStream is = new FileInputStream(m_context.getFilesDir() + "/content_packs/" + a_phrase.getPurchaseSku() + "/" + a_soundFile);
				a_mediaPlayer.setDataSource(is.getFD());
				is.close();
				a_mediaPlayer.prepare();
			} catch (IOException e) {
				// Fall back to the sound of the base pack.
				try {
					AssetFileDescriptor fd = m_context.getResources().getAssets().openFd("base/" + a_soundFile);
					a_mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
					fd.close();
					a_mediaPlayer.prepare();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
		}
	}
    
    /**
     * Only a Motorola Droid gets a 300 ms gap between sounds; every other device chains
     * immediately.
     */
    private int getDeviceSpecificDelay() {
        int result = 0;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        
        if (manufacturer.equals("Motorola") && model.equals("Droid")) {
            result = 300;
        }
        
        return result;
    }
    
    @Override
    public void onCompletion(MediaPlayer a_mp) {
        // The finished player is removed first because the head of the list is always the one to
        // start next.
        m_mediaPlayers.remove(a_mp);
        a_mp.release();
        
        // Start playing the next file in the list.
        if (m_mediaPlayers.size() > 0) {

            int delay = getDeviceSpecificDelay();
            
            if (delay == 0) {
                m_mediaPlayers.get(0).start();
            } else {
                // Problem device;  create a delay for the next file.
                Handler playbackHandler = new Handler();

                playbackHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        m_mediaPlayers.get(0).start();
                        
                    }

                }, delay);
            }
        }
    }

    /**
     * Emptying the list also lets the wait loop in play() end.
     */
    public void stop() {
        while (m_mediaPlayers.size() > 0) {
            MediaPlayer mp = m_mediaPlayers.get(0);
            mp.stop();
            m_mediaPlayers.remove(mp);
            mp.release();
        }
    }
}
