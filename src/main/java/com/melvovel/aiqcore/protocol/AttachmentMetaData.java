/*
 * Base fields shared by every attachment: the owning document id, name, solution, content type and
 * local path. They are copied from a self-typed builder so that subclass builders can chain base
 * and subclass setters in any order. The constructor fills a missing content type and local path
 * with defaults. Equality and hashing both use name, document id and solution.
 */
package com.melvovel.aiqcore.protocol;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Domain representation of attachments. Attachments represent a single name/value
 * entry that correspond to a file. The value specifies the file's content type.
 */
public abstract class AttachmentMetaData {

    public static final String CONTENT_TYPE_OCTET = "application/octet-stream";
    public static final String CONTENT_TYPE_PDF = "application/pdf";
    public static final String CONTENT_TYPE_WEBAPP = "application/vnd.appear.webapp";

    String docId;
    String name;
    String contentType;
    String solution;
    String localPath;

    AttachmentMetaData(final GenericAttachmentBuilder builder) {
        docId = builder.docId;
        name = builder.name;
        solution = builder.solution;

        // TextUtils.isEmpty treats null and "" alike, so both fall back to the octet-stream type.
        if (TextUtils.isEmpty(builder.contentType)) {
            contentType = CONTENT_TYPE_OCTET;
        } else {
            contentType = builder.contentType;
        }

        if (TextUtils.isEmpty(builder.localPath)) {
            // A missing path is stored as "" rather than null, so getLocalPath never returns null
            // unless setLocalPath is later given null.
            localPath = "";
        } else {
            localPath = builder.localPath;
        }
    }

    public String getDocId() {
        return docId;
    }

    public String getName() {
        return name;
    }

    public String getSolution() {
        return solution;
    }

    public String getContentType() {
        return contentType;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Two attachments are equal when name, docId and solution match; content type and path are
        // ignored. A null field on this side of the comparison throws NullPointerException.
        // hashCode follows the same fields.
        if (o instanceof AttachmentMetaData) {
            AttachmentMetaData attachment = (AttachmentMetaData) o;
            return attachment.name.equals(name) && attachment.docId.equals(docId) && attachment.solution.equals(solution);
        }

        // Reached only when o is not an attachment; since identity was already checked,
        // Object.equals then returns false.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, unlike equals above, so hashing never throws.
        return Objects.hash(name, docId, solution);
    }

    @Override
    public String toString() {
        return "Attachment [name, contentType, docId, solution]: [" + name + ", " + contentType + ", " + docId + ", "
                + solution + "]";
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * B is the concrete builder type, so each setter returns it and, for example, withName(...)
     * can be followed by Attachment.Builder's atRevision(...); the unchecked cast holds only when
     * a subclass passes itself as B.
     */
    public static abstract class GenericAttachmentBuilder<B extends GenericAttachmentBuilder<B>> {
        String docId;
        String name;
        String contentType;
        String solution;
        String localPath;

        public B withDocId(String docId) {
            this.docId = docId;
            return (B) this;
        }

        public B withName(String name) {
            this.name = name;
            return (B) this;
        }

        public B inSolution(String solution) {
            this.solution = solution;
            return (B) this;
        }

        public B withContentType(String contentType) {
            this.contentType = contentType;
            return (B) this;
        }

        public B withLocalPath(String localPath) {
            this.localPath = localPath;
            return (B) this;
        }
    }
}
