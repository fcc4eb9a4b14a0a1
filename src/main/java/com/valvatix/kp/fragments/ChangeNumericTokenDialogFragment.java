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

/**
 * Number entry for the numeric token at m_index. Unlike the sequence dialog, the text is parsed to
 * an int before it is passed on.
 */
public class ChangeNumericTokenDialogFragment extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface OnNumericTokenChangeFinishedListener {
        public void onNumericTokenChangeFinished(int index, int number);
    }

    Phrase m_phrase;
    int m_index;
    OnNumericTokenChangeFinishedListener m_listener;

    public ChangeNumericTokenDialogFragment()
    {
    }

    public ChangeNumericTokenDialogFragment(Phrase phrase, int index)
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
            m_listener = (OnNumericTokenChangeFinishedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNumericTokenChangeFinishedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pick_number, null);

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.enter_number)).setView(dialogView);
        final Dialog dialog = builder.create();

        final EditText numberEditText = (EditText)dialogView.findViewById(R.id.number_editText);
        // Converted to a String first, because setText(int) would treat the number as a string
        // resource id.
        numberEditText.setText(Integer.toString(m_phrase.getNumericTokenValue(m_index)));
        numberEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter commits. Returning false for everything else leaves
                // normal typing to the EditText.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Perform action on key press. An empty field, or a number too large for an
                    // int, is not taken: the dialog stays for another try.
                    int number;
                    try {
                        number = Integer.parseInt(numberEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        return true;
                    }
                    m_listener.onNumericTokenChangeFinished(m_index, number);

                    // Closed only after the listener has received the parsed number.
                    ChangeNumericTokenDialogFragment.this.dismiss();
                    return true;
                }

                return false;
            }
        });

        numberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus ){
                    // Keeps the soft keyboard visible once the field has focus, so the number can
                    // be typed at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Create the AlertDialog
        return dialog;
    }
}
