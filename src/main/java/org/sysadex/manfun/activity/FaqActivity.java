/*
 * Shows a list of FAQ entries fetched as JSON, each with a title row that expands or collapses its
 * answer. onCreate shows a loading dialog, attaches an adapter to the still-empty faqs list and
 * starts LoadDetailTask, which fetches and parses the entries off the UI thread. The adapter holds
 * the same list object as the activity, so appending the parsed entries in onPostExecute and
 * notifying the adapter is what makes them appear.
 */
package org.sysadex.manfun.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.sysadex.core.Utils;
import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.R;
import org.sysadex.manfun.domain.Faq;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.tool.CacheUrlService;
import org.sysadex.manfun.tool.RemoteUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends ListActivity{

	/**
	 * Shared by reference with FaqAdapter; it is only appended to, in onPostExecute.
	 */
	private List<Faq> faqs = new ArrayList<Faq>();

	private ProgressDialog progressDialog;
	
	private FaqAdapter listViewAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.faq);
        progressDialog = ProgressDialog.show(this, null, getString(R.string.faq_question_loading));
        listViewAdapter = new FaqAdapter(this.faqs);
        setListAdapter(listViewAdapter);
        new LoadDetailTask().executeFl();
	}
	
	/**
	 * Loads on a background thread and fills the list on the UI thread after it finishes.
	 */
	class LoadDetailTask extends FlAsyncTask<Void, Void, List<Faq>> {
        @Override
        protected List<Faq> doInBackground(Void... params) {
            // Parsed into a list of its own; the list the adapter shows changes only on the UI thread.
            return listViewAdapter.loadFaqs();
        }

        @Override
        protected void onProgressUpdate(Void ... values){
            progressDialog.dismiss();
            listViewAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(List<Faq> result) {
        	// Runs on the UI thread; an empty result dismisses the dialog and leaves the list
        	// empty.
        	progressDialog.dismiss();
        	faqs.addAll(result);
        	listViewAdapter.notifyDataSetChanged();
        }
    }
    
    class FaqAdapter extends BaseAdapter {

        private List<Faq> faqs;

        public FaqAdapter(List<Faq> faqs) {
            this.faqs = faqs;
        }

        private LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        /**
         * Parses into a new list rather than the shown one; an empty response leaves it empty, and
         * a JSON error leaves only the entries parsed before it.
         */
        public List<Faq> loadFaqs() {
            String jsonResult = CacheUrlService.getUrlFromCacheFirst(RemoteUtil.urlFaqs());
            List<Faq> loaded = new ArrayList<Faq>();
            buildFaqs(jsonResult, loaded);
            return loaded;
        }
        
        @Override
        public int getCount() {
            return faqs.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Faq; getView reads from faqs directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout faqItemLL = (LinearLayout) layoutInflater.inflate(R.layout.faq_item, null);

            TextView title = (TextView) faqItemLL.findViewById(R.id.faqTitle);
            title.setText(faqs.get(position).getTitle());

            final TextView content = (TextView) faqItemLL.findViewById(R.id.faqContent);
            content.setText(faqs.get(position).getContent());

            View faqGroup = faqItemLL.findViewById(R.id.faqGroup);

            final ImageView faqImage = (ImageView) faqItemLL.findViewById(R.id.faqImage);

            // Every row starts with the faq_unfolded icon, whatever the content's initial
            // visibility in the layout.
            faqImage.setImageResource(R.drawable.faq_unfolded);

            OnClickListener groupListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the content's parent container rather than the TextView itself, and
                    // swaps the icon to match the new state.
                    if (((View) content.getParent()).getVisibility() == View.GONE) {
                        ((View) content.getParent()).setVisibility(View.VISIBLE);
                        faqImage.setImageResource(R.drawable.faq_folded);
                    } else {
                        ((View) content.getParent()).setVisibility(View.GONE);
                        faqImage.setImageResource(R.drawable.faq_unfolded);
                    }
                }
            };

            faqGroup.setOnClickListener(groupListener);

            return faqItemLL;
        }
    }
    
    /**
     * Expects an object whose "content" holds a "faqs" array of objects with "title" and "content"
     * strings. Entries are appended as they are parsed, so a JSONException part way through keeps
     * the earlier ones and only logs the error.
     */
    private void buildFaqs(String faqsJson, List<Faq> faqs) {
        try {
            if (!Utils.isEmpty(faqsJson)) {
                JSONObject result = new JSONObject(faqsJson);
                JSONObject content = result.getJSONObject("content");
                JSONArray faqsJsonMaps = content.getJSONArray("faqs");
                int len = faqsJsonMaps.length();
                for (int i = 0; i < len; i++) {
                    JSONObject map = faqsJsonMaps.getJSONObject(i);
                    Faq faq = new Faq(map.getString("title"), map.getString("content"));
                    faqs.add(faq);
                }
            }
        } catch (JSONException e) {
            Logger.e(e);
        }
    }
}
