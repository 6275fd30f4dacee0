/*
 * Extends AttachmentManagerImpl so that each successful insert, update or removal also asks the
 * SyncManagerImpl singleton for a delayed sync. Operations that fail return their result unchanged
 * and request no sync. The sync manager is taken from the singleton when the instance is created.
 */
package com.melvovel.aiqcore.managers;

import android.content.Context;

import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.sync.SyncManager;
import com.melvovel.aiqcore.sync.SyncManagerImpl;

import java.io.InputStream;
import java.util.List;

public class AutoSyncAttachmentManager extends AttachmentManagerImpl {

    private SyncManager syncManager = SyncManagerImpl.getInstance();

    public AutoSyncAttachmentManager(Context context, AttachmentFileManager fileManager) {
        super(context, fileManager);
    }

    @Override
    public boolean insert(Attachment attachment) {
        return requestSyncOnSuccess(super.insert(attachment));
    }

    @Override
    public boolean insert(String name, InputStream data, String contentType, String documentId, String solution) {
        return requestSyncOnSuccess(super.insert(name, data, contentType, documentId, solution));
    }

    @Override
    public boolean update(Attachment attachment) {
        return requestSyncOnSuccess(super.update(attachment));
    }

    @Override
    public boolean update(Attachment attachment, InputStream data, String contentType) {
        return requestSyncOnSuccess(super.update(attachment, data, contentType));
    }

    @Override
    public boolean remove(Attachment attachment) {
        return requestSyncOnSuccess(super.remove(attachment));
    }

    @Override
    public int remove(List<Attachment> attachments) {
        // The superclass loop calls this class's remove(Attachment) for each item, so each success
        // has already requested a sync, and one more request follows if the count is positive.
        int attachmentsDeleted = super.remove(attachments);
        if (attachmentsDeleted > 0) {
            syncManager.requestDelayedSync();
        }
        return attachmentsDeleted;
    }

    private boolean requestSyncOnSuccess(boolean success) {
        if (success) {
            syncManager.requestDelayedSync();
        }
        return success;
    }

}
