/*
 * Lists downloaded books from the shared DownloadManagerHolder.booksDownloaded list. Each book has
 * a foldable group of chapter rows showing the name, page progress, a read button, a selection
 * checkbox and a download start/stop icon. Fold and checked state are stored on the book and
 * chapter objects, so they survive rebuilding the rows. Whether rows show checkboxes or download
 * icons follows the visibility of the removeAllChapters button passed in. Tapping a download icon
 * checks storage, then the mobile-network setting, possibly going through
 * MobileNetworkDownloadDialog, before startToDownload stops or queues the chapter with
 * DownLoadService.
 */
package org.sysadex.manfun.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.SdcardStatus;
import org.sysadex.manfun.dialog.MobileNetworkDownloadDialog;
import org.sysadex.manfun.dialog.SdcardDialog;
import org.sysadex.manfun.domain.BookDownloaded;
import org.sysadex.manfun.domain.ChapterDownloaded;
import org.sysadex.manfun.frame.DownloadManageFrame;
import org.sysadex.manfun.service.DownLoadService;
import org.sysadex.manfun.tool.DownloadManagerHolder;

public class BooksDownloadedAdapter extends BaseAdapter implements MobileNetworkDownloadDialog.MobileNetDownload {
	private LayoutInflater layoutInflater;
	private Context context;
	private Button removeAllChapters;

	private DownloadManageFrame frame;

	public BooksDownloadedAdapter(Context context, Button removeAllChapters,
			DownloadManageFrame downloadManageFrame) {
		this.context = context;
		this.removeAllChapters = removeAllChapters;
		frame = downloadManageFrame;
	}

	public int getCount() {
		// Reads the shared static list on every call, and positions index straight into it.
		return DownloadManagerHolder.booksDownloaded.size();
	}

	public Object getItem(int position) {

		return DownloadManagerHolder.booksDownloaded.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// Ignores the recycled view and builds a new row on each call, so chapter rows appended
		// below never pile up on a reused row.
		layoutInflater = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		LinearLayout root = (LinearLayout) layoutInflater.inflate(
				R.layout.download_book_item, null);

		final BookDownloaded book = (BookDownloaded) getItem(position);

		ImageView foldedView = (ImageView) root.findViewById(R.id.isFold);
		// The icon follows the stored fold flag: a folded book shows the unfolded drawable and its
		// chapter list is hidden.
		foldedView.setImageResource(book.isFolded() ? R.drawable.unfolded
				: R.drawable.folded);

		TextView bookNameView = (TextView) root
				.findViewById(R.id.downloadBookName);
		bookNameView.setText(book.getBookName());

		// expansion and foldup
		root.findViewById(R.id.bookNameGroup).setOnClickListener(
				expansionListener(root, book));
		final List<ChapterDownloaded> chapters = book.getChapters();
		LinearLayout chaptersLayout = (LinearLayout) root
				.findViewById(R.id.downloadChapters);
		chaptersLayout.setVisibility(book.isFolded() ? View.GONE
				: View.VISIBLE);

		for (int index = 0; index < chapters.size(); index++) {
			final ChapterDownloaded chapter = chapters.get(index);
			LinearLayout child = (LinearLayout) layoutInflater.inflate(
					R.layout.download_chapters, null);

			TextView chapterNameView = (TextView) child
					.findViewById(R.id.downloadChapterName);
			chapterNameView.setText(chapter.getChapterName());

			// read
			Button read = (Button) child.findViewById(R.id.downloadRead);
			// The read action comes from the owning frame, bound to this book and chapter.
			read.setOnClickListener(frame.localReadListener(book, chapter));

			// if it's last in the group downloadChaptersGroup, remove the
			// divider
			if (index == chapters.size() - 1)
				child.removeView(child.findViewById(R.id.chapterDivider));

			initDownloadProgress(chapter, child);

			ImageView downloadOperation = (ImageView) child
					.findViewById(R.id.downloadOperation);
			final CheckBox checkBox = (CheckBox) child
					.findViewById(R.id.checkBox);
			// The checkbox starts equal to the stored flag before its listener is attached.
			checkBox.setChecked(chapter.isChecked());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Flips the stored flag on each change event rather than reading isChecked;
					// because both start equal, they stay in step.
					chapter.setChecked(!chapter.isChecked());
				}
			});
			// When the remove-all button is hidden, the row is in selection mode: the checkbox
			// shows and the download icon becomes INVISIBLE, keeping its space. Otherwise the
			// checkbox is GONE.
			if (this.removeAllChapters.getVisibility() != View.VISIBLE) {
				checkBox.setVisibility(View.VISIBLE);
				downloadOperation.setVisibility(View.INVISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
				downloadOperation.setVisibility(View.VISIBLE);
			}

			setUpDownloadOperationClickListener(book, chapter, downloadOperation);

			chaptersLayout.addView(child);
		}
		return root;
	}

	private void initDownloadProgress(ChapterDownloaded chapter,
			LinearLayout child) {
		// Example: with 12 of 40 pages downloaded, the text reads 12/40 and the bar has max 40 and
		// progress 12.
		int max = chapter.getTotalPageCount();
		int progress = chapter.getDownloadedPageCount();
		TextView downloadProgressText = (TextView) child
				.findViewById(R.id.downloadProgressText);
		downloadProgressText.setText(progress + "/" + max);
		ProgressBar progressBar = (ProgressBar) child
				.findViewById(R.id.downloadProgressBar);

		progressBar.setMax(max);
		progressBar.setProgress(progress);
	}

	private View.OnClickListener expansionListener(
			final LinearLayout root, final BookDownloaded book) {
		return new View.OnClickListener() {

			public void onClick(View v) {
				View chapterView = root
						.findViewById(R.id.downloadChapters);
				// Visibility and icon are chosen from the flag before it is flipped at the end, so
				// a folded book opens and shows the folded drawable.
				chapterView.setVisibility(book.isFolded() ? View.VISIBLE : View.GONE);
				ImageView isFold = (ImageView) root
						.findViewById(R.id.isFold);
				isFold.setImageResource(book.isFolded() ? R.drawable.folded
						: R.drawable.unfolded);
				book.setFolded(!book.isFolded());
			}
		};
	}

	private void setUpDownloadOperationClickListener(final BookDownloaded book,
			final ChapterDownloaded chapter, final ImageView downloadOperation) {
		downloadOperation
				.setImageResource(chapter.getDownloadOperation());
		// Only chapters that are neither completed nor waiting get a tap handler; the others
		// become unclickable and just show the drawable the chapter reports.
		if (!chapter.isDownloadCompleted() && !chapter.isWaitting()) {

			downloadOperation.setClickable(true);

			downloadOperation.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Storage problems take precedence: an unmounted card or the system cache
					// setting shows the card dialog, and nothing is queued.
					if (SdcardStatus.isMounted() == false || ENV.isSystemCache()) {
						SdcardDialog.showSdcardUnmounted(context);
					} else if (ENV.isMobileNetCanNotDownloadImage()) {
						// The dialog gets this adapter, book, chapter and icon, and reports back
						// through mobileNetDownload.
						new MobileNetworkDownloadDialog(context,
								BooksDownloadedAdapter.this, book, chapter, v).show();
					} else {
						startToDownload(book, chapter, v);
					}
				}
			});
		} else {
			downloadOperation.setClickable(false);
		}
	}

	private void startToDownload(final BookDownloaded book,
			final ChapterDownloaded chapter, View v) {
		// The tapped icon is disabled and switched to the waiting drawable before the service
		// call, so a second tap on this view does nothing.
		v.setClickable(false);
		final ImageView imageView = (ImageView) v;
		imageView.setImageResource(R.drawable.waitting);

		// A downloading chapter is stopped. A stopped one is queued again starting from its
		// downloaded page count, together with the book and chapter identity for the service.
		if (chapter.isDownloading()){
			DownLoadService.stopDownload(chapter.getChapterId());
		} else if(chapter.isStop()) {
			DownLoadService.addDownloadTask(chapter.getChapterId(), chapter
					.getChapterName(), book.getBookId(), book.getBookName(), 
					chapter.getDownloadedPageCount(), chapter.getChapterIndex());
		}
		// The status is set after either branch, and also when the chapter was neither downloading
		// nor stopped.
		chapter.setDownloadStatus("\u7b49\u5f85\u4e0b\u8f7d");
	}

	/**
	 * Callback from MobileNetworkDownloadDialog with the book, chapter and icon it was created
	 * with.
	 */
	public void mobileNetDownload(BookDownloaded book, ChapterDownloaded chapter, View view) {
		startToDownload(book, chapter, view);
	}



}
