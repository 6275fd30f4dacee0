package com.melvovel.aiqcore.managers;

import com.melvovel.aiqcore.protocol.ClientMessage;
import com.melvovel.aiqcore.protocol.ServerMessage;

import java.util.List;

/**
 * Interface for storing, updating and removing {@code ServerMessage} objects.
 *
 */

public interface MessageManager {

    /**
     * Stores a server message, or updates the stored one with the same id and solution (keeping
     * its read mark).
     */
    void insert(ServerMessage serverMessage);

    /**
     *
     * @return true if a ServerMessage has been deleted.
     */

    boolean delete(String messageId, String solution);

    /**
     * @return the active, unexpired server message, or null.
     */
    ServerMessage get(String messageId, String solution);

    /**
     * @return the active, unexpired server messages of a type, newest first.
     */
    List<ServerMessage> getByType(String type, String solution);

    /**
     * @return true if an active, unexpired server message was marked as read.
     */
    boolean markAsRead(String messageId, String solution);

    /**
     * Removes the server messages whose expiry time has passed.
     *
     * @return the number of messages removed.
     */
    int removeExpired();

    /**
     * Queues a client message, with its attachments, for sending.
     */
    void insert(ClientMessage clientMessage);

    ClientMessage getClientMessage(String messageId, String solution);

    /**
     * @return the client messages sent to a destination, newest first.
     */
    List<ClientMessage> getClientMessages(String destination, String solution);

    /**
     * @return the queued client messages of every solution, with their attachments, oldest first.
     */
    List<ClientMessage> getQueuedClientMessages();

    /**
     * Sets the state of a client message and the destination's answer.
     *
     * @return true if the state or answer changed.
     */
    boolean updateState(String messageId, String solution, int state, String statusBody);

}
