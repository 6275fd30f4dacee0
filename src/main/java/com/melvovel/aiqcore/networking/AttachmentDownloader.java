/*
 * Contract for fetching attachments: enqueue one or many, resume failed ones, cancel everything in
 * flight, and register listeners that are told when a download completes.
 */
package com.melvovel.aiqcore.networking;

import com.melvovel.aiqcore.protocol.Attachment;

import java.util.List;

public interface AttachmentDownloader {
    boolean downloadAttachment(Attachment attachment);
    void downloadAttachments(Attachment[] attachments);
    void downloadAttachments(List<Attachment> attachments);
    void resumeFailedDownloads();
    void addAttachmentDownloadCallback(AttachmentDownloadCallback callback);
    void removeAttachmentDownloadCallback(AttachmentDownloadCallback callback);
    void cancelAllDownloads();

}
