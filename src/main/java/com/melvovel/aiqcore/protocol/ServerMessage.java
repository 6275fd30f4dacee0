package com.melvovel.aiqcore.protocol;

/**
 * <p/>
 * Represents a message received from a server.
 *
 */
public class ServerMessage extends Message {

    long revision;

    long activeFrom;

    public static class Builder extends GenericMessageBuilder<Builder> {

        long revision;

        long activeFrom;

        public Builder atRevision(long revision) {
            this.revision = revision;
            return this;
        }

        public Builder activeFrom(long activeFrom){
            this.activeFrom = activeFrom;
            return this;
        }

        public ServerMessage build() {
            return new ServerMessage(this);
        }
    }

    /**
     * Only revision is copied from the builder; activeFrom stays 0.
     */
    ServerMessage(Builder builder) {
        super(builder);
        this.revision = builder.revision;
    }

    /**
     * The copy constructor also copies revision only, not activeFrom.
     */
    ServerMessage(ServerMessage message) {
        super(message);
        revision = message.revision;
    }
}
