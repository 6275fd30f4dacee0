/*
 * Sends sync events as app-local broadcasts through LocalBroadcastManager. Each call builds an
 * Intent with the action "sync-event", carrying the event code and the document's id, type and
 * solution as extras. Only receivers registered in the same process for that action get it.
 */
package com.melvovel.aiqcore.sync.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class SyncEventBroadcaster
{
    private LocalBroadcastManager localBroadcastManager;

    public SyncEventBroadcaster(Context context)
    {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void sendMessage(@SyncEvent.Type int eventType, String docId, String docType, String docSolution)
    {
        Intent i = new Intent("sync-event");
        i.putExtra("eventType", eventType);
        i.putExtra("docId", docId);
        i.putExtra("docType", docType);
        i.putExtra("solution", docSolution);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the same extras as the four-argument form plus "attachmentName", so a receiver can
     * tell attachment events apart by whether that extra is present.
     */
    public void sendMessage(@SyncEvent.Type int eventType, String docId, String docType, String docSolution, String attachmentName)
    {
        Intent i = new Intent("sync-event");
        i.putExtra("eventType", eventType);
        i.putExtra("docId", docId);
        i.putExtra("docType", docType);
        i.putExtra("solution", docSolution);
        i.putExtra("attachmentName", attachmentName);
        localBroadcastManager.sendBroadcast(i);
    }
}
