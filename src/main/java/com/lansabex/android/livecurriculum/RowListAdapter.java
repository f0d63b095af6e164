/*
 * Reuses a recycled row view when one is given and otherwise inflates the layout, then tells a
 * header from a normal row by its type alone. A header gets its own string as top text, a dark
 * background and no bottom line. Any other row asks the subclass for its top and bottom text.
 */
package com.lansabex.android.livecurriculum;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Binds rows to a layout with listitemtoptext and listitembottomtext. A String row is a header
 * (a date, a feed's name, "Help"); the other rows are filled by the subclass from the row's object.
 */
public abstract class RowListAdapter extends ArrayAdapter<Object> {

	private final int layoutId;
	
	public RowListAdapter(Context context, int layoutId, List<Object> rows) {
		super(context, layoutId, rows);
		this.layoutId = layoutId;
	}
	
	protected abstract String getTopText(Object row);
	
	/**
	 * A null bottom text hides its view.
	 */
	protected String getBottomText(Object row) {
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		}
		Object row = getItem(position);
		boolean header = row instanceof String;
		String bottomText = header ? null : getBottomText(row);
		((TextView)v.findViewById(R.id.listitemtoptext)).setText(header ? (String)row : getTopText(row));
		TextView bottomTextView = (TextView)v.findViewById(R.id.listitembottomtext);
		bottomTextView.setText(bottomText);
		// Text and visibility are set on every call because a recycled view may still show the
		// bottom line of a previous row.
		bottomTextView.setVisibility(bottomText == null ? View.GONE : View.VISIBLE);
		// Setting transparent clears the dark background a recycled header view would otherwise
		// keep.
		v.setBackgroundColor(header ? Color.DKGRAY : Color.TRANSPARENT);
		return v;
	}
	
}
