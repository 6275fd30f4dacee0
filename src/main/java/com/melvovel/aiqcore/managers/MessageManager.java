package com.melvovel.aiqcore.managers;

import com.melvovel.aiqcore.protocol.ClientMessage;
import com.melvovel.aiqcore.protocol.ServerMessage;

/**
 * Interface for storing, updating and removing {@code ServerMessage} objects.
 *
 */

public interface MessageManager {

    void insert(ServerMessage serverMessage);

    /**
     *
     * @return true if a ServerMessage has been deleted.
     */

    boolean delete(String messageId, String deleteSet);

    void insert(ClientMessage clientMessage);

}
