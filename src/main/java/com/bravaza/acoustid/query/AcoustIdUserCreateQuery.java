/*
 * Builds the POST that asks the server to create an anonymous user.
 */
package com.bravaza.acoustid.query;

import org.apache.http.client.methods.HttpPost;

/**
 * Creates a new anonymous user
 */
public class AcoustIdUserCreateQuery extends AbstractAcoustidQuery
{
    public void prepareForSubmission()
    {
        // The server URL is read at this call, so set it first.
        httpMethod = new HttpPost(AcoustIdQuery.getServerUrl() + "user/create_anonymous");
    }
}
