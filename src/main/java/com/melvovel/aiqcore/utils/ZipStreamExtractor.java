package com.melvovel.aiqcore.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZipStreamExtractor extracts zip content read from a stream.
 */
public class ZipStreamExtractor {

    private static final String TAG = ZipStreamExtractor.class.getSimpleName();

    /**
     * Stream with the zip-file content to extract.
     */
    private InputStream input;

    /**
     * Constructor. Initiates the input stream.
     *
     * @param input Stream with zip-file content to extract.
     */
    public ZipStreamExtractor(final InputStream input) {
        this.input = input;
    }

    /**
     * Extracts entries in stream order into destinationDir and closes the input stream when done
     * or on failure. Entries extracted before a failure are left on disk.
     */
    public void extractTo(final File destinationDir, final ProgressListener progressListener) throws IOException {
        ZipInputStream zipFile = null;
        try {
            int entryCount = 0;
            zipFile = new ZipInputStream(input);
            while (true) {
                final ZipEntry entry = zipFile.getNextEntry();
                if (entry == null) {
                    break;
                }
                unzipEntry(zipFile, entry, destinationDir);
                // The counter only advances when a listener is present, and the listener gets the
                // running count of entries, directories included.
                if (progressListener != null) {
                    entryCount++;
                    progressListener.onExtractProgress(entryCount);
                }
            }
        } catch (final IOException e) {
            Log.e(TAG, "Exception while extracting attachment " + "[path]: [" + destinationDir + "]", e);
            // The exception is logged and then rethrown unchanged for the caller to handle.
            throw e;
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    /**
     * Extracts a zip entry. Creates as few directories as possible.
     *
     * @param zipFile  The zip-file to extract.
     * @param entry    The zip entry to extract.
     * @param destinationDir Directory in which to extract the zip-file.
     * @throws IOException If an I/O error occurred during extraction.
     */
    private void unzipEntry(final ZipInputStream zipFile, final ZipEntry entry, final File destinationDir) throws IOException {
        File entryFile;
        OutputStream out;

        entryFile = new File(destinationDir, entry.getName());
        // Checked before anything is written, so a name that leaves destinationDir aborts the
        // whole extraction.
        checkInsideDir(entryFile, destinationDir);

        if (entry.isDirectory()) {
            createDir(entryFile);
            return;
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Extracting file " + "[name]: [" + entry.getName() + "]");
        }

        if (!entryFile.getParentFile().exists()) {
            createDir(entryFile.getParentFile());
        }
        out = new FileOutputStream(entryFile);
        try {
            // Reads up to the end of the current entry only, and the ZipInputStream must not be
            // closed here, because later entries are read from it.
            IOUtils.copy(zipFile, out);
        } finally {
            out.close();
        }
    }

    /**
     * Makes sure an entry does not resolve to a path outside the destination directory.
     *
     * @param file The file an entry resolves to.
     * @param dir  The destination directory.
     * @throws IOException If the file lies outside the directory.
     */
    private void checkInsideDir(final File file, final File dir) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling directory such as "dest2" does not match the
        // prefix "dest".
        if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory " + "[name]: [" + file.getName() + "]");
        }
    }

    /**
     * Creates the specified directory.
     *
     * @param dir The directory to create.
     * @throws IOException If an I/O error occurred during the creation of the directory.
     */
    private void createDir(final File dir) throws IOException {
        if (dir.exists()) {
            return;
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Creating directory " + "[name]: [" + dir.getName() + "]");
        }

        // mkdirs creates missing parents too; failure aborts extraction with an IOException.
        if (!dir.mkdirs()) {
            throw new IOException("Failed to create directory " + "[name]: [" + dir.getName() + "]");
        }
    }

    public interface ProgressListener {
        /**
         * Called after each extracted entry with the running total, starting at 1.
         */
        void onExtractProgress(long extractedFiles);
    }

}
