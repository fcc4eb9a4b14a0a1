package com.valvatix.kp.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.valvatix.kp.models.Phrase;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker for the date token at m_index of m_phrase. The chosen date goes back to the host
 * along with that index.
 */
public class ChangeDateTokenDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface OnDateTokenChangeFinishedListener {
        public void onDateChangeFinished(int index, int year, int month, int day);
    }

    Phrase m_phrase;
    int m_index;
    OnDateTokenChangeFinishedListener m_listener;

    public ChangeDateTokenDialogFragment()
    {
    }

    public ChangeDateTokenDialogFragment(Phrase phrase, int index)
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
            m_listener = (OnDateTokenChangeFinishedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDateTokenChangeFinishedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must return a non-null Date, since Calendar.setTime throws on null.
        Date currentTokenValue = m_phrase.getDateTokenValue(m_index);

        Calendar c = Calendar.getInstance();
        c.setTime(currentTokenValue);
        // Use the token's current date as the default date in the picker
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), which is what DatePickerDialog expects, so
        // no adjustment is needed.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month is passed on zero-based, exactly as the picker delivers it. For example, March
        // arrives as 2.
        m_listener.onDateChangeFinished(m_index, year, month, day);
    }
}
