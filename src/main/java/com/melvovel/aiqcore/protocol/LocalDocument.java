/*
 * A document metadata type made either through its Builder or by copying another LocalDocument; it
 * adds no fields of its own.
 */
package com.melvovel.aiqcore.protocol;

/**
 * <p/>
 * Represents a local document.
 *
 */
public class LocalDocument extends DocumentMetaData {
    public static class Builder extends GenericBuilder<Builder> {
        public LocalDocument build() {
            return new LocalDocument(this);
        }
    }

    LocalDocument(LocalDocument localDocument) {
        super(localDocument);
    }

    LocalDocument(Builder builder) {
        super(builder);
    }
}
