/*
 * Lets the user edit the number-sequence token at a given index of a Phrase in a text field and
 * sends the entered text back to the host activity. The phrase and index come from the constructor
 * and are kept in the instance state under "phrase" and "index". onAttach binds the host as the
 * listener. The field starts with the token's current value; pressing Enter reports the field's
 * text with the index and closes the dialog, and focusing the field asks the dialog window to keep
 * the soft keyboard shown.
 */
package com.valvatix.kp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.valvatix.kp.R;
import com.valvatix.kp.models.Phrase;

public class ChangeNumSequenceTokenDialogFragment extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface OnNumSequenceTokenChangeFinishedListener {
        public void onNumSequenceTokenChangeFinished(int index, String numSequence);
    }

    /**
     * The phrase whose token is edited; it supplies the starting value only.
     */
    Phrase m_phrase;
    /**
     * The token's position in the phrase, passed back unchanged so the host knows which token to
     * update.
     */
    int m_index;
    /**
     * The host activity, set in onAttach.
     */
    OnNumSequenceTokenChangeFinishedListener m_listener;

    public ChangeNumSequenceTokenDialogFragment()
    {
    }

    public ChangeNumSequenceTokenDialogFragment(Phrase phrase, int index)
    {
        m_phrase = phrase;
        m_index = index;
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
            m_listener = (OnNumSequenceTokenChangeFinishedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNumSequenceTokenChangeFinishedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pick_number, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.enter_number)).setView(dialogView);
        // The dialog is created before the listeners so the focus listener can hold it as a final
        // reference.
        final Dialog dialog = builder.create();

        final EditText numberEditText = (EditText)dialogView.findViewById(R.id.number_editText);
        // The text is later passed on as a string without parsing, so whatever the field holds,
        // even empty, reaches the listener.
        numberEditText.setText(m_phrase.getNumSequenceTokenValue(m_index));
        numberEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter reports; the matching key-up falls through to return
                // false.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Perform action on key press
                    m_listener.onNumSequenceTokenChangeFinished(m_index, numberEditText.getText().toString());

                    // Closing after the callback means the listener already has the new value when
                    // the dialog goes away.
                    ChangeNumSequenceTokenDialogFragment.this.dismiss();
                    // Consuming the Enter press keeps the field from handling it itself.
                    return true;
                }

                // Every other key is left to the field, so typing works normally.
                return false;
            }
        });

        numberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if( hasFocus ){
                        // Set once the field gains focus, so the keyboard stays up while entering
                        // the number.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        );

        // Create the AlertDialog
        return dialog;
    }
}
