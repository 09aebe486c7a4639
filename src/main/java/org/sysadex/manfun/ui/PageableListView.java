/*
 * Extends ListView with page-by-page loading driven by scrolling. onScroll records the index just
 * past the last visible row. When the scroll state changes and that index equals the adapter
 * count, the listener is asked for the next page; if there is no more data, a finish footer
 * replaces the others. isLoading blocks further requests until the owner calls loadCompleted.
 * reset reattaches scroll detection after the finish state has removed it.
 */
package org.sysadex.manfun.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import org.sysadex.manfun.R;

public class PageableListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener{
    private OnPageableListViewListener onPageableListViewListener;
    private int lastItemIndex = 0;
    private View loadingFooter = null;
    private View retryFooter = null;
    private View finishFooter = null;
    private boolean isLoading = false;
    
    public PageableListView(Context context, AttributeSet attributeSet) {
    	super(context, attributeSet);
    	
    	init();
    }
    
    private void init() {
        setFastScrollEnabled(true);
        setCacheColorHint(Color.WHITE); 
        loadingFooter = LayoutInflater.from(getContext()).inflate(R.layout.listview_footer_isloading, null);
        setOnScrollListener(this);
    }
    
    private void showLoadingFooter() {
    	// Adds the loading footer only while more data exists and no footer is shown, so it is not
    	// added twice.
    	if(onPageableListViewListener != null && onPageableListViewListener.hasMoreData()
				&& getFooterViewsCount() == 0) {
    		addFooterView(loadingFooter);
    	}
    }
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: a first visible index of 14 with 7 rows visible gives 21. That matches a list
		// of 20 rows plus a footer, since getAdapter counts footer rows once one is added.
		lastItemIndex = firstVisibleItem + visibleItemCount;
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) { 
        if(isLoading) {
        	return;
        }
        // An empty list with no footer also matches, since both sides are 0.
        if(lastItemIndex == getAdapter().getCount()) { 
        	if(onPageableListViewListener != null && onPageableListViewListener.hasMoreData()) { 
        		isLoading = true;
        		onPageableListViewListener.loadNextPage();//这里执行数据加载 
        	} else {
        		// Detaching the scroll listener stops further end-of-list checks until reset is
        		// called.
        		setOnScrollListener(null);
        		removeAllFooterViews();
        		showFinishedFooter();  //no more data
        	}
        } 
    } 
    
	public void reset() {
		setOnScrollListener(this);
		removeAllFooterViews();
		showLoadingFooter();
	}
	
	public void showRetryFooter() {
		// The retry footer is inflated and wired to this view's onClick only once, then reused.
		if(retryFooter == null) {
			retryFooter = LayoutInflater.from(getContext()).inflate(R.layout.listview_footer_retry, null);
			//注册刷新按钮监听
			Button retryButton = (Button)retryFooter.findViewById(R.id.retryButton);
			retryButton.setOnClickListener(this);
		}
		
		removeAllFooterViews();
		addFooterView(retryFooter);
	}
	
	private void showFinishedFooter() { 
		if(finishFooter == null) {
			finishFooter = LayoutInflater.from(getContext()).inflate(R.layout.listview_footer_finish, null);
		}
		removeAllFooterViews();
		addFooterView(finishFooter);
	} 
  
	public void removeAllFooterViews() {
		// Each known footer is removed individually, so whichever of the three is attached gets
		// cleared.
		if(getFooterViewsCount() > 0) {
			if(loadingFooter != null)
				removeFooterView(loadingFooter);
			if(retryFooter != null)
				removeFooterView(retryFooter);
			if(finishFooter != null)
			    removeFooterView(finishFooter);
		}
	}
	
	//刷新按钮被点击，重新加载下一页
	public void onClick(View v) {
        // Retry path: restores the loading footer and requests the next page again, marking
        // loading so that scrolling does not issue a second request meanwhile.
        if(onPageableListViewListener != null){
        	removeAllFooterViews();
        	showLoadingFooter();
        	isLoading = true;
        	onPageableListViewListener.loadNextPage();  
        }
	}
	
	public void loadCompleted() {
		isLoading = false;
		// Once the listener reports no more data, the footer is cleared; the finish footer then
		// appears on the next scroll state change at the end of the list.
		if(onPageableListViewListener != null && !onPageableListViewListener.hasMoreData()) {
    		removeAllFooterViews();
		}
	}

	public void setOnPageableListViewListener(OnPageableListViewListener onPageableListViewListener) {
		this.onPageableListViewListener = onPageableListViewListener;
		
		// Setting the listener shows the loading footer at once if it reports more data.
		showLoadingFooter();
	}
	
	public OnPageableListViewListener getOnPageableListViewListener() {
		return onPageableListViewListener;
	}

	public static interface OnPageableListViewListener {
		boolean hasMoreData();
		void loadNextPage();
	}

}
