/*
 * Both methods open ListChaptersActivity with the given Book under the extra key "book", which the
 * opened screen must read by that same key; the second one also closes the calling screen.
 */
package org.sysadex.manfun.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.sysadex.manfun.activity.ListChaptersActivity;
import org.sysadex.manfun.domain.Book;

public class ActivityUtils {

    public static void toListChaptersActivity(Context activity, Book book) {
        Intent intent = new Intent();
        intent.setClass(activity, ListChaptersActivity.class);
        intent.putExtra("book", book);
        // With CLEAR_TOP, if ListChaptersActivity is already in the task, the screens above it are
        // closed rather than a further copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
    
    /**
     * The Context must be an Activity because it is cast to call finish(); any other Context
     * throws ClassCastException after the new screen has already been started.
     */
    public static void toListChaptersActivityAndFinishItSelf(Context activity, Book book) {
        Intent intent = new Intent();
        intent.setClass(activity, ListChaptersActivity.class);
        intent.putExtra("book", book);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        ((Activity) activity).finish();
    }
}
