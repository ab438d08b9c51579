package com.bravaza.acoustid.query;

import com.bravaza.acoustid.acoustidschema.Submission;
import com.bravaza.acoustid.exception.AcoustidException;

import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.bravaza.acoustid.query.ServiceFixture.API_KEY;
import static com.bravaza.acoustid.query.ServiceFixture.SINGLE_MBID;
import static com.bravaza.acoustid.query.ServiceFixture.songs;
import static com.bravaza.acoustid.query.ServiceFixture.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class AcoustIdServerQueryTest
{
    @BeforeClass
    public static void startService() throws Exception
    {
        ServiceFixture.start();
    }

    @Test
    public void submissionGivesEachSongsTrack() throws Exception
    {
        List<Submission> submissions = submit(songs(2), SINGLE_MBID, null, null).getSubmissions().getSubmission();
        assertEquals(1, submissions.get(1).getIndex().intValue());
        assertEquals("imported", submissions.get(1).getStatus());
        String trackId = submissions.get(1).getResult().getId();
        assertFalse(trackId.equals(submissions.get(0).getResult().getId()));
        // SINGLE_MBID is the only MBID submitted for this track, so it is the first recording.
        assertEquals(SINGLE_MBID, AcoustIdQuery.getInstance(API_KEY).lookupRecordingsForAcoustId(trackId).getResults()
                .getResult().get(0).getRecordings().getRecording().get(0).getId());
    }

    @Test
    public void refusedSubmissionThrowsItsReason() throws Exception
    {
        AcoustIdServerQuery submission = new AcoustIdServerQuery();
        submission.prepareForSubmission();
        submission.setParam(AcoustIdSubmitParams.CLIENT, API_KEY);
        submission.setParam(AcoustIdSubmitParams.USER, "unknown");
        submission.setParamCount(0, AcoustIdSubmitParams.FINGERPRINT, "AQADtEmUJEkSJYmC");
        submission.setParamCount(0, AcoustIdSubmitParams.DURATION, "215");
        try
        {
            submission.performQuery();
            fail();
        }
        catch (AcoustidException ae)
        {
            assertEquals("invalid user API key", ae.getMessage());
        }

        BasicHttpResponse html = new BasicHttpResponse(HttpVersion.HTTP_1_1, 502, "Bad Gateway");
        html.setEntity(new StringEntity("<html><title>502 Bad Gateway</title><hr></html>"));
        // This 502 page is HTML rather than an AcoustID reply, and the reason expected is the text
        // of its title.
        assertEquals("502 Bad Gateway", submission.analyseErrors(html, 502));
    }
}
