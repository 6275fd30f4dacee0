/*
 * Result codes for a sync pass, sent as the SYNC_FINISHED extra; the source-retained IntDef lets
 * annotated ints be checked against these five values.
 */
package com.melvovel.aiqcore.sync;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface SyncAdapter {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE_TEMPORARY = 1;
    public static final int RESULT_FAILURE_PERMANENT = 2;
    public static final int RESULT_FAILURE_IGNORED = 3;
    public static final int RESULT_CANCELLED = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RESULT_SUCCESS, RESULT_FAILURE_TEMPORARY, RESULT_FAILURE_PERMANENT, RESULT_FAILURE_IGNORED, RESULT_CANCELLED})
    public @interface Result {}

}
