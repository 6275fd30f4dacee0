package com.melvovel.aiqcore.managers;

import android.content.ContentResolver;
import android.content.Context;

import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.providers.ProviderContracts;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public abstract class DocumentManager<T extends Document> {

    /**
     * The self type B lets chained setters return the concrete filter type.
     */
    public static abstract class GenericDocumentFilter<B extends GenericDocumentFilter<B>> extends AbstractFilter<B> {

        protected String type;
        protected String launchable;
        protected JsonElement filter;

        public GenericDocumentFilter(ContentResolver contentResolver, String contentAuthority) {
            super(contentResolver, contentAuthority);
        }

        public B byType(String type) {
            this.type = type;
            // Unchecked cast, valid only when the subclass passes itself as B.
            return (B) this;
        }

        public B belongingToLaunchable(String launchableName) {
            this.launchable = launchableName;
            return (B) this;
        }

        public B applyFilter(JsonElement jsonObject) {
            this.filter = jsonObject;
            return (B) this;
        }

        /**
         * The clause parts are appended in the same order as getSelectItems adds their values,
         * which keeps placeholders and arguments aligned.
         */
        @Override
        protected StringBuilder getSelectClauseBuilder() {
            StringBuilder builder = new StringBuilder();
            appendWhereClause(builder, "type", type);
            appendWhereClause(builder, "solution", solution);
            appendWhereClause(builder, "launchable", launchable);
            // Status values are not in getSelectItems, so the IN clauses must contain their own
            // values rather than placeholders.
            appendWhereInClause(builder, "status", status);
            // The true flag negates this clause, excluding the listed statuses.
            appendWhereInClause(builder, "status", excludingStatus, true);
            return builder;
        }

        protected List<String> getSelectItems() {
            List<String> list = new ArrayList<String>();
            addSelectItem(list, type);
            addSelectItem(list, solution);
            addSelectItem(list, launchable);
            return list;
        }

    }

    ContentResolver contentResolver;
    String contentAuthority;
    String attachmentsContentAuthority;
    int contentAuthorityId;

    public DocumentManager(Context context) {
        this.contentResolver = context.getContentResolver();
        // The authority is read from a string resource named CONTENT_AUTHORITY in the host app's
        // package.
        this.contentAuthorityId = context.getResources().getIdentifier("CONTENT_AUTHORITY", "string", context.getPackageName());
        this.contentAuthority = context.getString(contentAuthorityId);
        // The attachment authority is derived from the document authority, so both point at the
        // same app's providers.
        this.attachmentsContentAuthority = ProviderContracts.Attachments.getContentAuthority(contentAuthority);
    }

    /**
     * @param docId The document identifier
     * @param solution The solution
     * @return The document matching the specified doc id and solution, or null if no such document was found.
     */
    public abstract T get(String docId, String solution);

    /**
     * @return the list of all documents
     */
    public abstract List<T> getAll();

    public abstract GenericDocumentFilter get();

    /**
     * Inserts the specified document into the local database.
     * 
     * @param document The document
     */
    public abstract void insert(T document);

    /**
     * Updates the elements in the provided document.
     * 
     * @param document The document
     * @return the status of the operation
     */
    public abstract boolean update(T document);

    /**
     * Removes the specified document.
     * 
     * @param document The document to be removed
     * @return the status of the operation
     */
    public abstract boolean remove(T document);

}
