package com.bravaza.acoustid.query;

import org.apache.http.client.methods.HttpPost;

/**
 * Lookup of the acoustids linked to MusicBrainz recording ids
 */
public class AcoustIdTrackQuery extends AbstractAcoustidQuery
{
    /**
     * Must be called before performQuery, because it creates the post that performQuery fills and
     * sends.
     */
    public void prepareForSubmission()
    {
        httpMethod = new HttpPost(AcoustIdQuery.getServerUrl() + "track/list_by_mbid");
    }
}
