/*
 * An attachment metadata type that can only be built through its Builder; it adds constants for
 * the content_type and local_path field names.
 */
package com.melvovel.aiqcore.protocol;

/**
 * <p/>
 * Represents an attachment
 *
 */
public class LocalAttachment extends AttachmentMetaData {
    protected static final String FIELD_CONTENT_TYPE = "content_type";
    protected static final String FIELD_LOCAL_PATH = "local_path";

    public static class Builder extends GenericAttachmentBuilder<Builder> {
        public LocalAttachment build() {
            return new LocalAttachment(this);
        }
    }

    LocalAttachment(Builder builder) {
        super(builder);
    }
}
