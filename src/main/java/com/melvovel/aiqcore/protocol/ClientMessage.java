package com.melvovel.aiqcore.protocol;

import java.util.UUID;

/**
 * Message created on the client. For further details, see the {@link Message} class.
 * Each instance gets a new id and creation time when it is constructed.
 */
public class ClientMessage extends Message {

    /**
     * No destination is copied from the builder here.
     */
    String destination;
    MessageState state;

    protected ClientMessage(Builder builder) {
        super(builder);

        initialize();
    }

    protected ClientMessage(Message message) {
        super(message);

        initialize();
    }

    /**
     * Runs for every construction, including copies. A copy from an existing Message therefore
     * gets a fresh id, the current time and state 3.
     */
    private void initialize() {
        id = UUID.randomUUID().toString();
        creationTime = System.currentTimeMillis();
        state = new MessageState(3);
    }

    public static class Builder extends Message.GenericMessageBuilder<Builder> {

        String destination;

        public Builder withDestination(String destination) {
            this.destination = destination;
            return this;
        }

        public ClientMessage build() {
            return new ClientMessage(this);
        }
    }

}
