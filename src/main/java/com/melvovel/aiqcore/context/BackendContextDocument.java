/*
 * Adds no behaviour to ContextDocument; only supplies the "_backendcontext" type string.
 */
package com.melvovel.aiqcore.context;

public class BackendContextDocument extends ContextDocument
{
	public static final String DOCUMENT_TYPE = "_backendcontext";
}
