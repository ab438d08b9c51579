package com.bravaza.acoustid.query;

import com.bravaza.acoustid.exception.NetworkException;
import com.bravaza.acoustid.exception.NetworkRetriesExceededException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.bravaza.acoustid.query.ServiceFixture.API_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AbstractAcoustidQueryTest
{
    @BeforeClass
    public static void startService() throws Exception
    {
        ServiceFixture.start();
    }

    @Test
    public void postsAreThrottledAndCounted() throws Exception
    {
        AcoustIdQuery query = AcoustIdQuery.getInstance(API_KEY);
        AbstractAcoustidQuery.resetQueryCount();
        long started = System.currentTimeMillis();
        for (int i = 0; i < 3; i++)
        {
            assertNotNull(query.createUser());
        }
        // The second and third posts each wait for the delay
        assertTrue(System.currentTimeMillis() - started >= 2 * AbstractAcoustidQuery.DELAY_IN_MILLISECONDS - 50);
        assertEquals(3, AbstractAcoustidQuery.getQueryCount());
        assertEquals(0, AbstractAcoustidQuery.getQueryQueue());
    }

    @Test
    public void retriesEndOnTheLastAttemptOnly() throws Exception
    {
        AbstractAcoustidQuery query = new AbstractAcoustidQuery();
        query.processException(new NetworkException("busy"), AbstractAcoustidQuery.NO_OF_RETRYS_TO_ACOUSTID_SERVER - 2);
        try
        {
            query.processException(new NetworkException("busy"), AbstractAcoustidQuery.NO_OF_RETRYS_TO_ACOUSTID_SERVER - 1);
            fail();
        }
        catch (NetworkRetriesExceededException nree)
        {
            assertEquals("busy", nree.getMessage());
        }
    }

    @Test
    public void gzippedErrorReplyIsReadWhole() throws Exception
    {
        HttpPost post = new HttpPost(AcoustIdQuery.getServerUrl() + "lookup");
        post.setHeader("Accept-Encoding", "gzip");
        String error = new AbstractAcoustidQuery().analyseErrors(new DefaultHttpClient().execute(post), 400);
        assertTrue(error, error.contains("<error><code>4</code><message>invalid API key</message></error>"));
    }

    @Test
    public void mainPrintsTheSampleRewritten() throws Exception
    {
        assertTrue(ServiceFixture.printedByMain(AbstractAcoustidQuery.class).contains("<artist><name>England's City Of Birmingham Symphony, Louis Fremaux</name></artist>"));
    }
}
