/*
 * Records microphone audio for the token at a given index of a Phrase into an MP4 file and can
 * play it back. The file is the app's files directory plus "/recordings/", then the phrase's sound
 * file name, "_", the index and ".mp4"; the listener receives only the name without directory or
 * extension. The record button toggles between starting a MediaRecorder and stopping it, and
 * stopping, whether by that button or by onDismiss, releases the recorder, reports the name and
 * clears m_isRecording. The play button shows only while the file exists. The phrase and index
 * survive recreation through the instance state, while m_isRecording restarts as false from the
 * constructor.
 */
package com.valvatix.kp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.valvatix.kp.R;
import com.valvatix.kp.models.Phrase;

import java.io.File;
import java.io.IOException;

public class ChangeRecordedTokenDialogFragment extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface OnRecordedTokenChangeFinishedListener {
        public void onRecordedTokenChangeFinished(int index, String filename);
    }

    Phrase m_phrase;
    int m_index;
    OnRecordedTokenChangeFinishedListener m_listener;
    /**
     * Live only while recording: made in the start branch, released on stop or on a failed start.
     */
    MediaRecorder m_mediaRecorder;
    /**
     * True only between a successful start and the following stop; it picks the record button's
     * branch and tells onDismiss whether a recording must be ended.
     */
    Boolean m_isRecording;

    public ChangeRecordedTokenDialogFragment()
    {
        m_isRecording = false;
    }

    public ChangeRecordedTokenDialogFragment(Phrase phrase, int index)
    {
        m_phrase = phrase;
        m_index = index;
        m_isRecording = false;
    }

    // The fields are kept over a recreation of the activity, as on rotation, which rebuilds the
    // fragment through the empty constructor.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            m_phrase = (Phrase) savedInstanceState.getSerializable("phrase");
            m_index = savedInstanceState.getInt("index");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("phrase", m_phrase);
        outState.putInt("index", m_index);
    }

    // Called when they attach the fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_listener = (OnRecordedTokenChangeFinishedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRecordedTokenChangeFinishedListener");
        }
    }

    /**
     * Gives the name shared by recorder, player and listener; sound file "greeting" at index 2
     * yields "greeting_2".
     */
    private String generateFilename()
    {
        return m_phrase.getSoundFile() + "_" + m_index;
    }

    private void updatePlayButtonVisibility(ImageButton button)
    {
        // Built from the same path the recorder writes and the player reads.
        File recordingFile = new File(getActivity().getFilesDir() + "/recordings/" + generateFilename() + ".mp4");
        if (recordingFile.exists()) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_recorder, null);

        final ImageButton recordButton = (ImageButton)layout.findViewById(R.id.record_button);
        final ImageButton playButton = (ImageButton)layout.findViewById(R.id.play_button);

        // Checked when the dialog is built and again after each stop, since a stop may have just
        // created the file.
        updatePlayButtonVisibility(playButton);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_isRecording == false)
                {
                    try {
                        File recordingDirectory = new File(getActivity().getFilesDir() + "/recordings/");
                        // The recordings folder is created on first use, before the recorder is
                        // pointed into it.
                        if (recordingDirectory.exists() == false)
                        {
                            recordingDirectory.mkdir();
                        }
                        m_mediaRecorder =  new MediaRecorder();
                        m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        // Recording again for the same phrase and index writes to the same file.
                        m_mediaRecorder.setOutputFile(getActivity().getFilesDir() + "/recordings/" + generateFilename() + ".mp4");
                        m_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                        // The bit rate and sampling rate are applied only on Froyo or later; older
                        // versions keep the recorder's defaults.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            // In bits per second: 16 kbit/s.
                            m_mediaRecorder.setAudioEncodingBitRate(16000);
                            // 44100 samples per second.
                            m_mediaRecorder.setAudioSamplingRate(44100);
                        }

                        // The source, format, output file and encoder are all set before prepare,
                        // and prepare before start, as MediaRecorder requires.
                        m_mediaRecorder.prepare();
                        m_mediaRecorder.start();
                        // Set only after start() returns. When prepare or start fails, the flag
                        // stays false, the button keeps its record icon and the recorder is
                        // released.
                        m_isRecording = true;

                        recordButton.setImageResource(R.drawable.media_stop);

                    } catch (IOException | RuntimeException e) {
                        // The failure is logged only; the dialog stays open for another try.
                        e.printStackTrace();
                        m_mediaRecorder.release();
                    }
                }
                else {
                    // stop finishes the file, and release then frees the microphone.
                    m_mediaRecorder.stop();
                    m_mediaRecorder.release();
                    // The file now exists, so the play button becomes visible.
                    updatePlayButtonVisibility(playButton);
                    // Reported after stop so the host gets a finished file.
                    m_listener.onRecordedTokenChangeFinished(m_index, generateFilename());
                    m_isRecording = false;
                    // The button goes back to its record icon for the next take.
                    recordButton.setImageResource(R.drawable.media_record);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new player is made per tap, and released when it completes. Any failure is
                // only logged, the player released, and the dialog stays open.
                MediaPlayer mp = new MediaPlayer();
                // Releasing on completion frees each player once it has played to the end.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                try {
                    // Plays whatever file is at the path now, including one made in an earlier
                    // dialog.
                    mp.setDataSource(getActivity().getFilesDir() + "/recordings/" + generateFilename() + ".mp4");
                    mp.prepare();
                    mp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp.release();
                }
            }
        });

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The instructions string is shown as the dialog's message along with the recorder layout.
        builder.setTitle(getActivity().getString(R.string.audio_recorder_title)).setView(layout);
                builder.setMessage(getActivity().getString(R.string.audio_recorder_instructions));
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A recording still running is stopped and reported in onDismiss.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Closing or cancelling the dialog while recording stops the recording, as the record button
     * does, so the microphone is let go and the clip is reported.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for Close, for a back press and for a tap outside, so every way out ends a running
        // recording.
        super.onDismiss(dialog);
        // When not recording, nothing more is done.
        if (m_isRecording) {
            m_mediaRecorder.stop();
            m_mediaRecorder.release();
            m_listener.onRecordedTokenChangeFinished(m_index, generateFilename());
            m_isRecording = false;
        }
    }
}
