package com.valvatix.kp.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatix.kp.R;
import com.valvatix.kp.models.PhraseCategory;

import java.util.List;

/**
 * Each grid cell shows a category's icon, the drawable named by its icon id, and its name.
 */
public class PhraseCategoryAdapter extends ArrayAdapter<PhraseCategory> {

	public PhraseCategoryAdapter(Context context, int resource, List<PhraseCategory> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.gridcell_category, parent, false);
		}

		PhraseCategory category = getItem(position);
		int iconResId = getContext().getResources().getIdentifier(category.getIconId(), "drawable", getContext().getPackageName());
		((ImageView) convertView.findViewById(R.id.categoryIcon)).setImageResource(iconResId);
		((TextView) convertView.findViewById(R.id.description)).setText(category.getName());

		return convertView;
	}
}
