package org.sysadex.core.frame;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One tab: its label with the icon above it; the layout's background shows the selected state.
 */
public class TabBarItem extends TextView {

	private int index;

	public TabBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
