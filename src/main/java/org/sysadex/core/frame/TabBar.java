/*
 * A row of tabs in which each child is a LinearLayout that wraps a TabBarItem at index 0. install
 * gives every item its position index and a shared click handler. A click on an unselected item
 * clears the selection on all items, selects the clicked one and reports it to the listener.
 */
package org.sysadex.core.frame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class TabBar extends LinearLayout {
	public interface TabBarListener {
		public void onItemSelected(TabBarItem tabBarItem);
	}

	private static LinearLayout.LayoutParams ITEM_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	static {
		ITEM_LAYOUT_PARAMS.weight = 1.0f;
	}

	private TabBarListener listener;

	/**
	 * Clicks on the item that is already selected are ignored, so the listener hears only real
	 * changes.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (!v.isSelected()) {
				for (int i = 0; i < getChildCount(); i++) {
					LinearLayout linearLayout = (LinearLayout) getChildAt(i);
					TabBarItem tabBarItem = (TabBarItem) linearLayout
							.getChildAt(0);
					tabBarItem.setSelected(false);
				}
				((TabBarItem) v).setSelected(true);
				listener.onItemSelected((TabBarItem) v);
			}
		}

	};

	/**
	 * When the bar is inflated this way, the listener stays null until setListener is called, and
	 * a tab click needs it set.
	 */
	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabBar(Context context, TabBarListener listener) {
		super(context);
		this.listener = listener;
	}

	/**
	 * Call this after all children are added, because it walks only the children present at that
	 * moment.
	 */
	public void install() {
		for (int i = 0; i < getChildCount(); i++) {
			LinearLayout linearLayout = (LinearLayout) getChildAt(i);
			TabBarItem tabBarItem = (TabBarItem) linearLayout.getChildAt(0);
			tabBarItem.setOnClickListener(onClickListener);
			tabBarItem.setIndex(i);
		}
	}

	public void setListener(TabBarListener listener) {
		this.listener = listener;
	}
}
