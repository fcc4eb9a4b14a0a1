/*
 * Shows the details of a BuyableItem in an alert dialog and tells the host activity when the user
 * taps Buy. The item comes in through the constructor and is written to and read back from the
 * instance state under the key "item", so it outlives a recreation. onAttach binds the host as the
 * listener, and onCreateDialog builds a description text and a title from the item. Only the Buy
 * button reports; Back or cancelling closes the dialog without a callback.
 */
package com.valvatix.kp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valvatix.kp.R;
import com.valvatix.kp.models.BuyableItem;
import com.valvatix.kp.models.Phrase;

public class BuyableItemInfoDialogFragment extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface OnAgreeToBuyItemListener {
        public void onAgreeToBuyItem(BuyableItem item);
    }

    /**
     * The item shown; it must be set, by the constructor or from saved state, before
     * onCreateDialog runs.
     */
    BuyableItem m_item;
    /**
     * The host activity, set in onAttach.
     */
    OnAgreeToBuyItemListener m_listener;

    public BuyableItemInfoDialogFragment()
    {
    }

    public BuyableItemInfoDialogFragment(BuyableItem item)
    {
        m_item = item;
    }

    // The fields are kept over a recreation of the activity, as on rotation, which rebuilds the
    // fragment through the empty constructor.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            m_item = (BuyableItem) savedInstanceState.getSerializable("item");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("item", m_item);
    }

    // Called when they attach the fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_listener = (OnAgreeToBuyItemListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAgreeToBuyItemListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_buyableitem_details, null);

        TextView descView = (TextView)contentView.findViewById(R.id.description);
        StringBuilder stringBuilder = new StringBuilder();
        // The text is the description, a blank line, the heading, a blank line, then one bullet
        // line per phrase; description "D" with phrases "a" and "b" gives
        // "D\r\n\r\n<heading>\r\n\r\n * a\r\n * b\r\n".
        stringBuilder.append(m_item.getDescription());
        stringBuilder.append("\r\n\r\n" + getActivity().getString(R.string.the_following_phrases_are_included) + "\r\n\r\n");
        // With no phrases, only the description and the heading appear.
        for(Phrase phrase : m_item.getPhrases())
        {
            stringBuilder.append(" * " + phrase.getString() + "\r\n");
        }

        descView.setText(stringBuilder.toString());

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title joins the item's title and price, as in "Title @ price".
        builder.setTitle(m_item.getTitle() + " @ " + m_item.getPrice())
               .setView(contentView)
               .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                        // Back does nothing beyond the alert dialog's own closing on a button tap.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
               )
               .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The saved item is handed back, so the host learns which item to buy.
                        m_listener.onAgreeToBuyItem(m_item);
                    }
                }
            );


        // Create the AlertDialog
        return builder.create();
    }
}
