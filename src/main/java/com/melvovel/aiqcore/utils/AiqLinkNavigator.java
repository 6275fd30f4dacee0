package com.melvovel.aiqcore.utils;

import android.text.TextUtils;

import com.melvovel.aiqcore.networking.AiqProtocolException;
import com.google.gson.JsonObject;

import java.net.URI;

/**
 * Utility class for AIQ hypermedia/HATEOAS link navigation
 */
public class AiqLinkNavigator {

    private static final String LINKS_KEY = "links";
    /** Base URL for all links in the response */
    private final URI baseUri;
    /** Object holding all links as key/value pairs, keys are link descriptions and values are relative URLs */
    private final JsonObject links;

    /**
     * Throws if baseUri is not a valid URI. A response without "links" gets an empty object, so
     * lookups return null rather than failing.
     */
    public AiqLinkNavigator(String baseUri, JsonObject response) {
        this.baseUri = URI.create(baseUri);

        if(response.has(LINKS_KEY)) {
            // Throws if "links" is present but is not a JSON object.
            links = response.get(LINKS_KEY).getAsJsonObject();
        } else {
            this.links = new JsonObject();
        }
    }

    /**
     * Follows a link entry in the "links" object within the AIQ Response Object.
     *
     * @param linkDescription the link to follow
     * @return absolute URL for the link
     * @throws AiqProtocolException if expected key was not found, indicates protocol changes
     */
    public String follow(String linkDescription) throws AiqProtocolException {
        String uri = followOpt(linkDescription);
        // An empty or absent link means the server response lacks a required key, so it is
        // reported as a protocol error instead of returning null.
        if (TextUtils.isEmpty(uri)) {
            throw new AiqProtocolException("An expected link element could not be resolved. There may be incompatible protocol changes " +
                    "[key, baseUrl]: ["+linkDescription+", "+baseUri+"]");
        }
        return uri;
    }

    /**
     * Follows an optional link entry in the "links" object within the AIQ Response Object.
     *
     * @param linkDescription the link to follow
     * @return absolute URL for the link if present, otherwise null
     */
    public String followOpt(String linkDescription) {
        if (links == null || !links.has(linkDescription)) {
            return null;
        }
        // Throws if the entry is not a primitive, such as a nested object or array.
        String relativeUrl = links.get(linkDescription).getAsString();
        if (TextUtils.isEmpty(relativeUrl)) {
            return null;
        }
        URI uri = baseUri.resolve(relativeUrl);
        return uri.toString();
    }
}
