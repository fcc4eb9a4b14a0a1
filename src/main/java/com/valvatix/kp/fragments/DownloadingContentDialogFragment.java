/*
 * Shows a horizontal progress dialog while content downloads; the caller sets the maximum through
 * setMaxPercentage and the current value through setPercentage. m_dialog is assigned only in
 * onCreateDialog, so both setters need the dialog to have been created first.
 */
package com.valvatix.kp.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valvatix.kp.R;

public class DownloadingContentDialogFragment extends DialogFragment {

    ProgressDialog m_dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        m_dialog = new ProgressDialog(getActivity());
        m_dialog.setTitle(getActivity().getString(R.string.content_download_title));
        m_dialog.setMessage(getActivity().getString(R.string.content_download_message));
        m_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        return m_dialog;
    }

    /**
     * With a maximum of 100, setPercentage(40) fills the bar to 40 percent.
     */
    public void setMaxPercentage(int value)
    {
        m_dialog.setMax(value);
    }

    public void setPercentage(int value)
    {
        m_dialog.setProgress(value);
    }
}
