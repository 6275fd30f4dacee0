/*
 * Extends DocumentManagerImpl to request a delayed sync from the SyncManagerImpl singleton after
 * document changes. Update and remove request it only on success. insert returns no result, so a
 * sync follows every insert that completes without throwing.
 */
package com.melvovel.aiqcore.managers;

import android.content.Context;

import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.sync.SyncManager;
import com.melvovel.aiqcore.sync.SyncManagerImpl;

public class AutoSyncDocumentManager extends DocumentManagerImpl {

    private SyncManager syncManager = SyncManagerImpl.getInstance();
    
    public AutoSyncDocumentManager(Context context) {
        super(context);
    }

    @Override
    public void insert(Document document) {
        super.insert(document);
        syncManager.requestDelayedSync();
    }

    @Override
    public boolean update(Document document) {
        return requestSyncOnSuccess(super.update(document));
    }

    @Override
    public boolean remove(Document document) {
        return requestSyncOnSuccess(super.remove(document));
    }

    private boolean requestSyncOnSuccess(boolean success) {
        if (success) {
            syncManager.requestDelayedSync();
        }
        return success;
    }

}
