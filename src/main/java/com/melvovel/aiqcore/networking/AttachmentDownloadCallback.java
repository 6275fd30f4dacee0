/*
 * Listener that receives each attachment once its download has finished.
 */
package com.melvovel.aiqcore.networking;

import com.melvovel.aiqcore.protocol.Attachment;

public interface AttachmentDownloadCallback {
    void onAttachmentDownloaded(Attachment attachment);
}
