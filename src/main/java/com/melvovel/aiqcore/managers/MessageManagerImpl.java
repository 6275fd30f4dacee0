package com.melvovel.aiqcore.managers;

import android.content.ContentResolver;
import android.content.Context;

import com.melvovel.aiqcore.protocol.ClientMessage;
import com.melvovel.aiqcore.protocol.ServerMessage;
import com.melvovel.aiqcore.providers.ProviderContracts;

public class MessageManagerImpl
	implements MessageManager {
    private int contentAuthorityId;
    private String contentAuthority;
    private String messagesContentAuthority;
    private ContentResolver contentResolver;
    
    public MessageManagerImpl(final Context context) {
        this.contentResolver = context.getContentResolver();
        // Looks the authority up by resource name at runtime; if the app defines no string named
        // CONTENT_AUTHORITY, the id is 0 and getString throws.
        this.contentAuthorityId = context.getResources().getIdentifier(
        	"CONTENT_AUTHORITY", "string", context.getPackageName());
        this.contentAuthority = context.getString(this.contentAuthorityId);
        this.messagesContentAuthority = ProviderContracts.Messages
                .getContentAuthority(context.getString(this.contentAuthorityId));
    }

    /**
     * Does nothing; server messages are not stored.
     */
    @Override
    public void insert(ServerMessage serverMessage) {
    }

    @Override
    public boolean delete(String messageId, String deleteSet) {
        // Always returns false; nothing is deleted.
        return false;
    }

    @Override
    public void insert(ClientMessage clientMessage) {
    }
}
