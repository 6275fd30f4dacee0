package com.melvovel.aiqcore.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZipFileExtractor extracts the content of a zip-file.
 */
public class ZipFileExtractor {

    /**
     * Zip-file to extract.
     */
    private File mZipFile;

    /**
     * Constructor. Initializes the zip-file.
     *
     * @param zipFile Zip-file to extract.
     */
    public ZipFileExtractor(final File zipFile) {
        mZipFile = zipFile;
    }

    /**
     * Extracts the content of the zip-file to the specified directory.
     *
     * @param destinationDir Directory in which to extract the zip-file.
     * @throws IOException If an I/O error occurred during extraction.
     */
    public void extractTo(final File destinationDir) throws IOException {
        // Reads the central directory of the archive; entries arrive in its order, which may list
        // files before their directories.
        ZipFile zipFile = new ZipFile(mZipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                unzipEntry(zipFile, entry, destinationDir);
            }
        } finally {
            // Closes the archive even when an entry fails; entries extracted before the failure
            // stay on disk.
            zipFile.close();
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
    private void unzipEntry(final ZipFile zipFile, final ZipEntry entry, final File destinationDir) throws IOException {
        File entryFile;
        InputStream in;
        OutputStream out;

        entryFile = new File(destinationDir, entry.getName());
        // Checked before any directory or file is created, so an entry name like "../x" is
        // rejected before it writes anything.
        checkInsideDir(entryFile, destinationDir);

        if (entry.isDirectory()) {
            createDir(entryFile);
            return;
        }

        // Parents are created here because a file entry can come before its directory entry, or
        // the archive may have no directory entries.
        if (!entryFile.getParentFile().exists()) {
            createDir(entryFile.getParentFile());
        }

        in = zipFile.getInputStream(entry);
        // An existing file with the same name is overwritten.
        out = new FileOutputStream(entryFile);
        try {
            IOUtils.copy(in, out);
        } finally {
            out.close();
            // The output is closed before the input; if out.close throws, in.close is skipped.
            in.close();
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
        // An existing path returns early even if it is a regular file, not a directory.
        if (dir.exists()) {
            return;
        }

        if (!dir.mkdirs()) {
            throw new IOException("Failed to create directory " + "[name]: [" + dir.getName() + "]");
        }
    }
}
