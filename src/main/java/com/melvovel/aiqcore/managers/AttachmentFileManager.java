/*
 * Maps attachments to files under a per-account folder in app storage, and stores and deletes them
 * there. Each path is built as base/solution/documentId/ and passed through requireWithinBaseDir,
 * which resolves it canonically and throws IllegalArgumentException when it falls outside the base
 * folder. Storing and deleting both use getAttachmentPath, so they agree on each file's name.
 */
package com.melvovel.aiqcore.managers;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * This is the class responsible for managing attachment files on the file system.
 */
public class AttachmentFileManager {
    private static final String TAG = AttachmentFileManager.class.getSimpleName();

    private final File baseDir;

    public static AttachmentFileManager forTesting(File base) {
        return new AttachmentFileManager(new File(base, "test_attachments"), "test");
    }

    public AttachmentFileManager(Context context, String accountHash) {
        this(context.getFilesDir(), accountHash);
    }

    private AttachmentFileManager(File baseDir, String attachmentsFolder) {
        this.baseDir = new File(baseDir, attachmentsFolder);
        // mkdir creates only the last folder. If it fails, the failure is logged and construction
        // still succeeds.
        if (!this.baseDir.exists()) {
            if (!this.baseDir.mkdir()) {
                Log.w(TAG, "Couldn't create base dir at " + this.baseDir.getAbsolutePath());
            }
        }
    }

    public void delete(Attachment attachment) {
        String filename = getAttachmentPath(attachment);
        File attachmentFile = new File(filename);
        boolean deleted = attachmentFile.delete();
        // A failed delete, including one for an absent file, is only logged, so deleteAll carries
        // on with the next attachment.
        if (!deleted) {
            Log.e(TAG, "Failed to delete attachment " + attachment.getName() + " for document " + attachment.getDocId());
        }
    }

    public void deleteAll(List<Attachment> attachments) {
        for (Attachment attachment : attachments) {
            delete(attachment);
        }
    }

    public void deleteByDocumentAndSolution(String id, String solution) {
        String directory = getPathByDocumentAndSolution(id, solution);
        IOUtils.deleteRecursive(new File(directory));
    }

    public String getAttachmentPath(Attachment attachment) {
        String basePath = getPathByDocumentAndSolution(attachment.getDocId(), attachment.getSolution());
        // A web-app attachment resolves to index.html in its document folder instead of a file
        // named after the attachment.
        if (attachment.getContentType().equals("application/vnd.appear.webapp")) {
            return requireWithinBaseDir(basePath + "index.html");
        } else {
            return requireWithinBaseDir(basePath + getFilename(attachment));
        }
    }

    public String getPathByDocumentAndSolution(String id, String solution) {
        return requireWithinBaseDir(baseDir.getPath() + File.separator +
                solution + File.separator +
                id + File.separator);
    }

    private String requireWithinBaseDir(String path) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Adding the separator rejects the base folder itself and sibling folders whose names
            // start with it. For example, with base /files/h, a solution of ".." resolves to
            // /files/id/ and is rejected.
            if (!target.startsWith(base + File.separator)) {
                throw new IllegalArgumentException("Path is outside the attachment directory: " + path);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not resolve attachment path: " + path, e);
        }
        // The path is returned as built, not in its canonical form.
        return path;
    }

    /**
     * Stores an attachment to file.
     *
     * @throws IOException if there was an IOException when copying the InputStream to file
     */
    public void storeAttachment(Attachment attachment, InputStream inputStream) throws IOException {
        String path = getAttachmentPath(attachment);
        IOUtils.copy(inputStream, new File(path));
    }

    /**
     * Removes all files in the base directory of this manager.
     */
    public void clean() {
        IOUtils.deleteRecursive(baseDir);
    }

    public File getBaseDir() {
        return baseDir;
    }

    public String getFilename(Attachment attachment) {
        // A PDF gets ".pdf" appended, so "report" becomes "report.pdf"; other types keep their
        // name unchanged.
        if (attachment.getContentType().equals("application/pdf")) {
            return attachment.getName() + ".pdf";
        } else {
            return attachment.getName();
        }
    }

}
