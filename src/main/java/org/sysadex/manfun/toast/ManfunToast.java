/*
 * Small helpers that show toast messages: a long SD-card error toast built from a string resource,
 * and a short toast with the caller's text.
 */
package org.sysadex.manfun.toast;

import android.content.Context;
import android.widget.Toast;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;

/**
 * 自定义提示信息的一些实用方法
 * 
 */
public class ManfunToast {

    // 显示SDCard相关的错误信息
    public static void showSdCardStatusErrorMessage(Context ctx) {
        // Nothing is shown unless ENV.isSystemCache() returns true.
        if (ENV.isSystemCache()) {
            Toast.makeText(ctx, ctx.getString(R.string.sd_status_error_for_history),
                    Toast.LENGTH_LONG).show();
        }
    }

    // 显示较短的提示信息
    public static void showShortMessage(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }
}
