/*
 * Builds the POST for the lookup endpoint under the configured server URL.
 */
package com.bravaza.acoustid.query;

import org.apache.http.client.methods.HttpPost;

/**
 * Lookup of fingerprints or acoustids
 */
public class AcoustIdLookupQuery extends AbstractAcoustidQuery
{
    public void prepareForSubmission()
    {
        // The URL is read now; it must end in a slash.
        httpMethod = new HttpPost(AcoustIdQuery.getServerUrl() + "lookup");
    }
}
