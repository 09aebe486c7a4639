/*
 * Named numeric constants for the tool classes; DownloadManagerHolder compares a chapter's
 * downloaded page count with ZERO.
 */
package org.sysadex.manfun.tool;

public class Numbers {

    // 零
    public static final int ZERO = 0;
    // 一
    public static final int ONE = 1;
    // 二
    public static final int TWO_I = 2;
    public static final float TWO_F = 2.0f;
    public static final float ZERO_POINT_SEVEN = 0.7f;
    public static final float ZERO_POINT_THREE = 0.3f;
    public static final float ZERO_POINT_ONE = 0.1f;
    public static final float ZERO_POINT_NINE = 0.9f;

}
