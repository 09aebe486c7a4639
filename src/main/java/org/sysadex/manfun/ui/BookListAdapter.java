/*
 * Adapts a list of books to rows whose text and context-menu area are filled by a pluggable
 * AdapterDelegate, while the adapter itself handles row recycling and cover loading. getView
 * reuses a row's ViewHolder from its tag and cancels any cover lookup still pending for that row's
 * old position. The holder then renders the text, schedules a delayed cover lookup through
 * AppFacade, and renders the extra context-menu area. The 300 ms delay means a row that is rebound
 * again within that time never starts a lookup for the position it passed through.
 */
package org.sysadex.manfun.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.sysadex.core.image.ImageViewWrap;
import org.sysadex.manfun.R;
import org.sysadex.manfun.facade.AppFacade;

public class BookListAdapter extends BaseAdapter {
	/**
	 * Supplies all per-row data; the position handed to each method is the adapter position that
	 * getView was called with.
	 */
	public interface AdapterDelegate {
		int getCount();
		String getCoverUrl(int position);
		void render(TextView  caption, TextView author,
				TextView detail,ImageView newCoverIcon, int position);
		void render(LinearLayout contextMenuBox, View convertView);
	}
	
	private AdapterDelegate delegate;
	private LayoutInflater inflater;
	
	public BookListAdapter(Context context, AdapterDelegate delegate) {
		this.delegate = delegate;
		this.inflater = LayoutInflater.from(context);
	}

    public int getCount(){
    	// A missing delegate reports an empty list instead of failing.
    	return delegate == null ? 0 : delegate.getCount();
    }

    public Object getItem(int position){
           // Returns the boxed position itself, because item data lives only behind the delegate.
           return position;
    }

    public long getItemId(int position){
           return position;
    }

    public View  getView(int position, View  convertView, ViewGroup parent) {
           ViewHolder holder;
           // A view without a holder tag is treated as new and inflated. Otherwise its holder is
           // reused and its pending cover request is dropped, so it cannot load the cover of the
           // position it showed before.
           if (convertView == null || convertView.getTag() == null) {
                  convertView = inflater.inflate(R.layout.comiclistitem, null);
                  holder = new ViewHolder(convertView);
                  convertView.setTag(holder);
           } else {
                  holder = (ViewHolder) convertView.getTag();
                  holder.cancel();
           }
           
           holder.render(position);
    	   holder.renderExtraInfo(convertView);
           return convertView;
    }

    class ViewHolder {
        private TextView captionLabel;
        private TextView authorLabel;
        private TextView detailLabel;
        private ImageViewWrap coverIconView;
        private ImageView newCoverIcon;
        private LinearLayout showContextMenu;
        /**
         * Starts at -1 until the first render. The runnable reads this field when it fires, so it
         * uses whichever position was bound last.
         */
        private int position = - 1;
        private Handler handler;
        private Runnable runnable = new Runnable() {
			public void run() {
				AppFacade.getInstance().lookupImageCover(coverIconView, 
						delegate.getCoverUrl(position));
			}
		};
        
        public ViewHolder(View view) {
               captionLabel = (TextView) view.findViewById(R.id.captionLabel);
               authorLabel = (TextView) view.findViewById(R.id.authorLabel);
               detailLabel = (TextView) view.findViewById(R.id.detailLabel);
               coverIconView = (ImageViewWrap) view.findViewById(R.id.coverIcon);
               newCoverIcon = (ImageView) view.findViewById(R.id.newCoverIcon);
               showContextMenu = (LinearLayout) view.findViewById(R.id.openContextMenu);
        }
        
       public void renderExtraInfo(View convertView) {
    	   delegate.render(showContextMenu, convertView);
       }

        public void render(int position) {
        	delegate.render(captionLabel, authorLabel, detailLabel, newCoverIcon, position);
        	
        	this.position = position;
        	// A placeholder cover is shown first so a recycled row does not keep the previous
        	// book's image during the 300 ms wait.
        	coverIconView.setImageResource(R.drawable.cover);
        	// Created lazily on the first render, on the thread running getView; the posted
        	// runnable then runs on that same thread.
        	if(handler == null) {
        		handler = new Handler();
        	}
			handler.postDelayed(runnable, 300);
        }
        
        public void cancel() {
        	if(handler != null) {
        		handler.removeCallbacks(runnable);
        	}
        }

    }
}
