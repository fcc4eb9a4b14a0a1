/*
 * Binds each phrase to a grid cell with its category icon, its tokenized text and one action
 * button. A buyable phrase gets a buy button. Any other phrase gets a play/stop button whose state
 * lives in its content description, "Play" or "Stop", which the listener switches. Clicks go to a
 * PhraseListAdapterListener from the owning fragment, and the task returned for a play click is
 * kept in the row's ViewHolder so that a later stop click can halt that same task.
 */
package com.valvatix.kp.bycategory_phrase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatix.kp.MainActivity;
import com.valvatix.kp.PhrasePlayerAsyncTask;
import com.valvatix.kp.PhraseTokenizer;
import com.valvatix.kp.R;
import com.valvatix.kp.models.Phrase;
import com.valvatix.kp.models.PhraseCategory;

import java.util.List;

public class PhraseListAdapter extends ArrayAdapter<Phrase> {
	
	/**
	 * Caches the child views of one row; it is stored as the row view's tag so that recycled rows
	 * skip findViewById.
	 */
	static class ViewHolder {
		ImageView categoryIcon;
		ImageButton actionIconButton;
		TextView textView;
		/**
		 * The row's own task from its latest play click, so that its stop click stops it.
		 */
		PhrasePlayerAsyncTask phrasePlayerAsyncTask;
	}
	
	private PhraseListAdapterListener m_listener;

	public PhraseListAdapter(Context context, int resource,
			List<Phrase> objects, PhraseListAdapterListener listener) {
		super(context, resource, objects);
		m_listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A null convertView means no row can be recycled, so one is inflated and its views are
		// cached; otherwise the cached holder is reused.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.listview_phrase, parent, false);
			holder = new ViewHolder();
			holder.categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
			holder.actionIconButton = (ImageButton) convertView.findViewById(R.id.actionIcon);
			holder.textView = (TextView)convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		}
		else
		{
		    // view already defined, retrieve view holder
			holder = (ViewHolder) convertView.getTag();
		}

		final Phrase myPhrase = getItem(position);

		// The adapter's context must be the MainActivity, because phrase storage is reached
		// through it.
		MainActivity mainActivity = (MainActivity)getContext();
		PhraseCategory phraseCategoryForPhrase = mainActivity.getKhmerPhraseApplication().getPhraseStorage().getCategoryWithPhrase(myPhrase);
		// When no category contains the phrase, the icon view is not updated.
		if (phraseCategoryForPhrase != null) {
			String phraseCategoryIconId = phraseCategoryForPhrase.getIconId();
			// The category's icon id is a drawable resource name, resolved at run time;
			// getIdentifier gives 0 when no such drawable exists.
			int phraseCategoryIconResId = getContext().getResources().getIdentifier(phraseCategoryIconId, "drawable", getContext().getPackageName());
			holder.categoryIcon.setImageResource(phraseCategoryIconResId);	
		}

		// Non-focusable, so the grid still receives item clicks on the row while the button
		// handles its own clicks.
		holder.actionIconButton.setFocusable(false);
		
		holder.textView.setText(PhraseTokenizer.Tokenize(getContext(), myPhrase, null));

		if (myPhrase.isBuyable()) {
			holder.actionIconButton.setImageResource(R.drawable.buy_download);
			holder.actionIconButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_listener.onPhrasePurchaseClicked(v, myPhrase);
				} 
			});
		}
		else { 
			holder.actionIconButton.setImageResource(R.drawable.media_play);
			// Each bind sets the state to "Play"; the click handler below reads it to decide
			// between play and stop.
			holder.actionIconButton.setContentDescription("Play");
			holder.actionIconButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.actionIconButton.getContentDescription().equals("Play")) {
						holder.phrasePlayerAsyncTask = m_listener.onPhrasePlayClicked(v, myPhrase);
					}
					else if (holder.actionIconButton.getContentDescription().equals("Stop")) {
						m_listener.onPhraseStopClicked(v, myPhrase, holder.phrasePlayerAsyncTask);
						// Dropped after stopping, so the holder no longer points at a stopped
						// task.
						holder.phrasePlayerAsyncTask = null;
					}
					else if (holder.actionIconButton.getContentDescription().equals("Purchase")) {
						m_listener.onPhrasePurchaseClicked(v, myPhrase);
					}
				} 
			});
		}
		return convertView;
	}

	/**
	 * Implemented by the owning fragment; onPhrasePlayClicked returns the task it started, and the
	 * adapter hands that task back in onPhraseStopClicked.
	 */
	public interface PhraseListAdapterListener {
		PhrasePlayerAsyncTask onPhrasePlayClicked(View v,Phrase myPhrase);
		void onPhraseStopClicked(View v,Phrase myPhrase,PhrasePlayerAsyncTask phrasePlayerAsyncTask);
		void onPhrasePurchaseClicked(View v,Phrase myPhrase);
	}

}
