/*
 * Reads the next download, upload and attachment links from a sync response and saves each one
 * found into the sync status store. The navigator over the response content is built once, in the
 * constructor, and update then writes up to three URLs.
 */
package com.melvovel.aiqcore.protocol;

import android.text.TextUtils;

import com.melvovel.aiqcore.managers.StoreException;
import com.melvovel.aiqcore.managers.SyncStatusStore;
import com.melvovel.aiqcore.utils.AiqLinkNavigator;
import com.google.gson.JsonObject;

/**
 * <p/>
 * Stores the next sync links found in the given content
 *
 */
public class SyncStatusUpdater {
    private static final String NEXT_DOWNLOAD_KEY = "nextDownload";

    private static final String NEXT_UPLOAD_KEY = "nextUpload";

    private static final String NEXT_ATTACHMENTS_KEY = "nextAttachments";

    private final AiqLinkNavigator navi;

    private final SyncStatusStore store;

    public SyncStatusUpdater(String apiRootUrl, JsonObject content, SyncStatusStore store) {
        this.navi = new AiqLinkNavigator(apiRootUrl, content);
        this.store = store;
    }

    /**
     * A null or empty link leaves the stored URL unchanged. If the store throws StoreException,
     * the links after the failing one are not written.
     */
    public void update() throws StoreException {
        final String nextDownload = navi.followOpt(NEXT_DOWNLOAD_KEY);
        if (!TextUtils.isEmpty(nextDownload)) {
            store.setNextDownloadUrl(nextDownload);
        }

        final String nextUpload = navi.followOpt(NEXT_UPLOAD_KEY);
        if (!TextUtils.isEmpty(nextUpload)) {
            store.setNextUploadUrl(nextUpload);
        }

        final String nextAttachments = navi.followOpt(NEXT_ATTACHMENTS_KEY);
        if (!TextUtils.isEmpty(nextAttachments)) {
            store.setNextAttachmentsUrl(nextAttachments);
        }
    }
}
