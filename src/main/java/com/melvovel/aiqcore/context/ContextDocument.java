package com.melvovel.aiqcore.context;

/**
 * This class represents a base context document
 */
public class ContextDocument
{
}
