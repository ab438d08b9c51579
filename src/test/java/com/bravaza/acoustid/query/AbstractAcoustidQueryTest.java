/*
 * Tests the machinery every query inherits: the pause and counter around each post, asking a busy
 * service again after 503 replies, and the limit on network retries. It also covers reading a
 * gzipped error reply, compressing request bodies and the output of the class's main. The counters
 * are static, so a test that checks them resets them first. The retry-limit and wrapper tests call
 * package-visible methods directly and post nothing.
 */
package com.bravaza.acoustid.query;

import com.bravaza.acoustid.exception.NetworkException;
import com.bravaza.acoustid.exception.NetworkRetriesExceededException;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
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
    /**
     * Runs once before this class's tests, which then post to whatever
     * AcoustIdQuery.getServerUrl() holds.
     */
    @BeforeClass
    public static void startService() throws Exception
    {
        ServiceFixture.start();
    }

    @Test
    public void postsAreThrottledAndCounted() throws Exception
    {
        AcoustIdQuery query = AcoustIdQuery.getInstance(API_KEY);
        // The count is shared by every query and test, so it is zeroed here to make the later
        // check of 3 count only this loop's posts.
        AbstractAcoustidQuery.resetQueryCount();
        long started = System.currentTimeMillis();
        for (int i = 0; i < 3; i++)
        {
            assertNotNull(query.createUser());
        }
        // The second and third posts each wait for the delay
        assertTrue(System.currentTimeMillis() - started >= 2 * AbstractAcoustidQuery.DELAY_IN_MILLISECONDS - 50);
        assertEquals(3, AbstractAcoustidQuery.getQueryCount());
        // The queue falls back to zero once every post has returned, so no waiter is left counted.
        assertEquals(0, AbstractAcoustidQuery.getQueryQueue());
    }

    @Test
    public void busyServiceIsAskedAgain() throws Exception
    {
        // Answers 503 twice, then passes each post on to the stand-in
        final String standIn = AcoustIdQuery.getServerUrl();
        // This counts every request the wrapping server receives, rejected ones included, so a
        // final count of 3 means two 503 replies and one success.
        final AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the server URL is set
        // below.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                if (posts.incrementAndGet() <= 2)
                {
                    // A length of -1 sends the 503 with no body.
                    exchange.sendResponseHeaders(503, -1);
                    return;
                }
                // The request path starts with "/" and the saved URL ends with one, so the first
                // character is dropped: "/user/lookup" becomes the saved URL plus "user/lookup".
                HttpURLConnection passed = (HttpURLConnection) new URL(standIn + exchange.getRequestURI().getPath().substring(1)).openConnection();
                passed.setDoOutput(true);
                // The form's content type is copied so the service parses the relayed body the
                // same way.
                passed.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                ByteStreams.copy(exchange.getRequestBody(), passed.getOutputStream());
                byte[] reply = ByteStreams.toByteArray(passed.getInputStream());
                // The service's status and body are relayed unchanged.
                exchange.sendResponseHeaders(passed.getResponseCode(), reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        busy.start();
        // Queries read the static server URL when they build each post, so the next lookup goes
        // through the busy server.
        AcoustIdQuery.setServerUrl("http://localhost:" + busy.getAddress().getPort() + "/");
        try
        {
            assertEquals(ServiceFixture.user, AcoustIdQuery.getInstance(API_KEY).lookupUser(ServiceFixture.user).getUser().getApikey());
            assertEquals(3, posts.get());
        }
        finally
        {
            // This runs in finally because the URL is static: later tests still reach the service
            // even if an assertion above fails.
            AcoustIdQuery.setServerUrl(standIn);
            busy.stop(0);
        }
    }

    @Test
    public void retriesEndOnTheLastAttemptOnly() throws Exception
    {
        AbstractAcoustidQuery query = new AbstractAcoustidQuery();
        // Attempts count from zero, so NO_OF_RETRYS_TO_ACOUSTID_SERVER - 2 is not the last attempt
        // and returns quietly. The next index is the last attempt and throws
        // NetworkRetriesExceededException, which carries the original message.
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
        // A lookup post with no parameters gets the invalid API key error. Asking for gzip makes
        // analyseErrors decompress the reply before the error element can be found.
        HttpPost post = new HttpPost(AcoustIdQuery.getServerUrl() + "lookup");
        post.setHeader("Accept-Encoding", "gzip");
        String error = new AbstractAcoustidQuery().analyseErrors(new DefaultHttpClient().execute(post), 400);
        assertTrue(error, error.contains("<error><code>4</code><message>invalid API key</message></error>"));
    }

    @Test
    public void gzipWrapperWritesTheWholeBody() throws Exception
    {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // GzipWrapper compresses the wrapped entity as it writes, so unzipping the bytes must give
        // back the exact form text.
        new AbstractAcoustidQuery.GzipWrapper(new StringEntity("format=xml&client=key")).writeTo(sent);
        assertEquals("format=xml&client=key", CharStreams.toString(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(sent.toByteArray())), Charsets.UTF_8)));
    }

    @Test
    public void mainPrintsTheSampleRewritten() throws Exception
    {
        // The captured output of the class's main must hold this artist element, apostrophe
        // included.
        assertTrue(ServiceFixture.printedByMain(AbstractAcoustidQuery.class).contains("<artist><name>England's City Of Birmingham Symphony, Louis Fremaux</name></artist>"));
    }
}
