package com.valvatix.kp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valvatix.kp.R;
import com.valvatix.kp.models.PhraseToken;

/**
 * Offers the token's choices as a list, and the selected position goes to the host.
 */
public class ChangeTokenChoiceDialogFragment extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface OnTokenSelectedListener {
        public void onTokenSelected(PhraseToken token, int which);
    }

    PhraseToken m_token;
    OnTokenSelectedListener m_listener;

    public ChangeTokenChoiceDialogFragment()
    {
    }

    public ChangeTokenChoiceDialogFragment(PhraseToken token)
    {
        m_token = token;
    }

    // The fields are kept over a recreation of the activity, as on rotation, which rebuilds the
    // fragment through the empty constructor.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            m_token = (PhraseToken) savedInstanceState.getSerializable("token");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("token", m_token);
    }

    // Called when they attach the fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_listener = (OnTokenSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTokenSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.change_token_choice_title))
               .setItems(m_token.getChoicesArray(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based position in m_token.getChoicesArray(). The token
                        // is passed too, so the host can map the position back to a choice.
                        m_listener.onTokenSelected(m_token, which);
                    }
               });

        // Create the AlertDialog
        return builder.create();
    }
}
