package com.bravaza.acoustid.query;

import org.apache.http.client.methods.HttpPost;

/**
 * Lookup of a user by their API key
 */
public class AcoustIdUserLookupQuery extends AbstractAcoustidQuery
{
    /**
     * Must be called before performQuery, because it creates the post that performQuery fills and
     * sends.
     */
    public void prepareForSubmission()
    {
        httpMethod = new HttpPost(AcoustIdQuery.getServerUrl() + "user/lookup");
    }
}
