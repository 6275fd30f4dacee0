package com.melvovel.aiqcore.managers;

/**
 * Interface for storing and retrieving server URLs. Used for keeping track of the server state.
 *
 */

public interface SyncStatusStore {

	/**
	 * Set AIQ server next download URL
	 * 
	 * @param url
	 * @throws StoreException
	 */
	void setNextDownloadUrl(String url) throws StoreException;
	
	/**
	 * Set AIQ server next upload URL
	 * 
	 * @param url
	 * @throws StoreException
	 */
	void setNextUploadUrl(String url) throws StoreException;
	
	/**
	 * Set AIQ server next attachments URL
	 * 
	 * @param url
	 * @throws StoreException
	 */
	void setNextAttachmentsUrl(String url) throws StoreException;
	
	/**
	 * Set AIQ server push URL
	 * 
	 * @param url
	 * @throws StoreException
	 */
	void setPushUrl(String url) throws StoreException;
	
	/**
	 * Set AIQ server logout URL
	 * 	
	 * @param url
	 * @throws StoreException
	 */
	void setLogoutUrl(String url) throws StoreException;
	
	/**
	 * Get AIQ server next download URL
	 * 
	 * @return nextDownloadUrl
	 */
	String getNextDownloadUrl();
	
	/**
	 * Get AIQ server next upload URL
	 * 
	 * @return nextUploadUrl
	 */
	String getNextUploadUrl();
	
	/**
	 * Get AIQ server next attachments URL
	 * 
	 * @return nextAttachmentsUrl
	 */
	String getNextAttachmentsUrl();
	
	/**
	 * Get AIQ server push URL
	 * 
	 * @return pushUrl
	 */
	String getPushUrl();
	
	/**
	 * Get AIQ server logout URL
	 * 
	 * @return logoutUrl
	 */
	String getLogoutUrl();

	/**
	 * Empties the entire sync status store.
	 */
	void clean();

	/**
	 * Closes the resource backing the store.
	 */
	void close();

}
