package com.bravaza.acoustid.query;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.bravaza.acoustid.acoustidschema.ObjectFactory;
import com.bravaza.acoustid.acoustidschema.Response;
import com.bravaza.acoustid.exception.AcoustidException;
import com.bravaza.acoustid.exception.NetworkException;
import com.bravaza.acoustid.exception.NetworkRetriesExceededException;
import com.bravaza.acoustid.exception.ServerTemporarilyBusyException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Query the acoustid server database - this code only contains generic code for querying the server
 * which can be used for lookup and submit queries.
 * <p/>
 */

public class AbstractAcoustidQuery
{
    /**
     * Once set, nothing here clears this flag, so every later query on this instance gets the
     * artist rewrite.
     */
    protected boolean isUserMetaFix=false;
    public void setIsUserMetaFix()
    {
        isUserMetaFix=true;
    }
    

    /**
     * Bad Metadata associated with a recording
     * <artist>Charles Munch And Orchestra</artist>
     * Should be included as a name entity
     * <artist><name>Charles Munch And Orchestra</name></artist>
     */
    private static String USER_SUBMITTED_FIX_SEARCH="<artist>([^<>]*)</artist>";
    
    /**
     * $1 is the artist text captured by the search pattern. For example <artist>A B</artist>
     * becomes <artist><name>A B</name></artist>. An artist that already holds a <name> child
     * contains '<', so [^<>]* cannot match it and it is left alone.
     */
    private static String USER_SUBMITTED_FIX_REPLACE="<artist><name>$1</name></artist>";
    

    // Number of retrys to Acoustid server following an exception before giving up
    public final static int NO_OF_RETRYS_TO_ACOUSTID_SERVER=10;

    // Number of queries sent to AcoustId server
    private static AtomicInteger queryCount = new AtomicInteger();

    // Number of queries taken from queue to be processed but not yet finished processing
    private static AtomicInteger queryQueue = new AtomicInteger();

    //Delay between each query to give the server a break
	protected static long DELAY_IN_MILLISECONDS = 400;

    //Guards querySentDate whilst throttling queries
	protected static Lock lock = new ReentrantLock();

    //Last time a query was sent from any thread
	protected static volatile Date querySentDate = new Date();

    //Http User Agent
	protected static String userAgent;

    /**
     * Longest request log message written in full. Longer messages are cut to this many characters
     * and "...." is appended.
     */
    protected final static int MAX_MESSAGE_LENGTH = 1000;

    public static void setUserAgent(String userAgentValue) {
        userAgent = userAgentValue;
    }

    public static int getQueryCount()
    {
        return queryCount.get();
    }

    public static void resetQueryCount()
    {
        queryCount.set(0);
    }

    public static int getQueryQueue()
    {
        return queryQueue.get();
    }

    public static void resetQueryQueue()
    {
        queryQueue.set(0);
    }

    //the JAXB context, may be expensive to create so just use one
    private static JAXBContext context;

    /**
     * Created on first use and then shared by every query. The factory error is rethrown unchecked
     * because callers do not declare JAXBException.
     */
    protected static JAXBContext getInitialContext()
    {
        try
        {
            if(context == null)
            {
                context = JAXBContext.newInstance("com.bravaza.acoustid.acoustidschema");
            }
        }
        catch(JAXBException je)
        {
            throw new RuntimeException(je);
        }
        return context;
    }

	protected static XPathExpression xpathError;

    /**
     * Parameters pile up in the order they were set. Nothing here removes them, so each post sends
     * every pair added so far on this instance.
     */
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);


    static
	{
		//Used to parse the output and extract the error message
		XPathFactory xpf = XPathFactory.newInstance();
		XPath path = xpf.newXPath();
		try
        {
            xpathError = path.compile("/response/error/message");
        }
        catch(XPathExpressionException e)
        {
            throw new RuntimeException("Problem generating xpaths expressions in AcoustidQuery:"+e.getMessage());
        }
        logger = Logger.getLogger("com.bravaza.jaikoz.manipulate.acoustidhelper.AbstractAcoustidQuery");
	}

	/**
	 * Adds a plain form field named by the parameter.
	 */
	public final void setParam(AcoustIdLookupParams parameter, String value)
	{
        nameValuePairs.add(new BasicNameValuePair(parameter.getParam(), value));
    }
    /**
     * Indexed form field: the name is the parameter name, a dot, then count. For example, a
     * parameter named "p" with count 2 posts "p.2".
     */
    public final void setParam(AcoustIdLookupParams parameter, int count, String value)
	{
        nameValuePairs.add(new BasicNameValuePair(parameter.getParam()+"."+count, value));
    }
	/**
	 * Same naming as the indexed setParam, but for submit parameters, with recNo as the index.
	 */
	public final void setParamCount(int recNo, AcoustIdSubmitParams parameter, String value)
	{
        nameValuePairs.add(new BasicNameValuePair(parameter.getParam()+"."+recNo, value));
    }

    /**
     * Back-off grows linearly with the attempt number: attempt 0 waits nothing, attempt 3 waits 3
     * * 400 = 1200 ms. If the sleep is interrupted, the interrupt flag is set again and the retry
     * goes ahead without an exception.
     */
    static void retryQueryDelay(int count) throws AcoustidException
    {
        if(count > 0)
        {
            try
            {
                Thread.sleep(DELAY_IN_MILLISECONDS * count);
            }
            catch(InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
    /**
     * Holding the lock while sleeping makes every thread queue behind it, so posts from this class
     * start at least DELAY_IN_MILLISECONDS apart. For example, if the last post was 150 ms ago,
     * this thread sleeps 250 ms. querySentDate starts at class load, so even the first query can
     * wait up to 400 ms.
     */
    static void delayQuery() throws AcoustidException
    {
        lock.lock();
        try
        {
            //Take current time
            Date currentDate = new Date();

            //This calculates how long it has been since the last query was made from any thread
            long delay =  currentDate.getTime() - querySentDate.getTime();

            //Should we wait a bit
            if(delay < DELAY_IN_MILLISECONDS)
            {
                try
                {
                    long delayBy = DELAY_IN_MILLISECONDS - delay;
                    Thread.sleep(delayBy);
                }
                catch(InterruptedException ie)
                {
                    // Restores the interrupt flag so callers can still see the cancel, then
                    // abandons the query.
                    Thread.currentThread().interrupt();
                    throw new AcoustidException("User Cancelled whilst thread was delay sleeping");

                }

            }

            // Stamped after any sleep, so the next thread measures its gap from when this query
            // was let through.
            querySentDate = new Date();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Must be assigned before a query is performed. Both the form entity and the post go through
     * it.
     */
    public HttpPost httpMethod;

    static Logger logger;


    /**
     * Call when want the getResponse to actually perform the query
     *
     * @return the parsed response; when the attempts run out NetworkRetriesExceededException is thrown
     * @throws AcoustidException
     */
    public Response performQuery()  throws AcoustidException
    {
        // Up to NO_OF_RETRYS_TO_ACOUSTID_SERVER attempts, numbered 0 to 9.
        for(int i= 0; i< NO_OF_RETRYS_TO_ACOUSTID_SERVER; i++)
        {
            //Wait a little if unable to communicate first time to not overload the server.
            retryQueryDelay(i);

            try
            {
                return doPerformQuery();
            }
            catch(NetworkException ne)
            {
                processException(ne,i);
            }
        }
        // Reached only if every attempt returned without a result and without throwing. The caller
        // gets an empty Response rather than null.
        return new ObjectFactory().createResponse();
    }

    /**
     * On the last attempt (count 9 of 10) the failure is turned into
     * NetworkRetriesExceededException, which ends the retry loop. Earlier attempts only log and
     * let the loop try again.
     */
    void processException(NetworkException ne,int count) throws NetworkRetriesExceededException
    {
        if(count >= NO_OF_RETRYS_TO_ACOUSTID_SERVER - 1)
        {
            logger.finer("Thread:"+Thread.currentThread().getName()+ ":Retries exceeded marking service unavailable");
            throw new NetworkRetriesExceededException(ne.getMessage());
        }
        else
        {
            logger.finest("MiniThread:"+Thread.currentThread().getName()+" retrying:"+(count+1));
        }
    }
    /**
     * Performing query on Acoustid Server and return results
     *
     * @throws AcoustidException AcoustidServer Exception
     * @throws NetworkException Networks Problems, can be retried
     *
     * @return The query results, may be null if the query failed
     */
    public Response doPerformQuery() throws AcoustidException, NetworkException
    {
        //Number of Queries to Server currently taken from queue for processing
        queryQueue.incrementAndGet();

        //Throttle queries across all threads
        delayQuery();

        // Stays null unless unmarshalling finishes.
        Response response = null;

        HttpResponse httpResponse = null;
        try
        {
            // Builds the body from every pair collected so far. A failure here is only logged and
            // the post is still attempted.
            httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // Asks the server for a compressed reply. The content-encoding check below undoes it.
            httpMethod.setHeader("Accept-Encoding", "gzip");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception in AcoustidLookupQuery:" + e.getMessage(), e);
        }

        try
        {
            //Tell Webservice, we wish to perform query
            queryCount.incrementAndGet();
            // Counted before the post, so queries that fail on the network are included.
            httpResponse = performBasicSubmissionQuery();

            //Find out what reponse code, if 200 we have opened the connection
            int result = httpResponse.getStatusLine().getStatusCode();

            // 502 and 503 are thrown as ServerTemporarilyBusyException to keep them apart from
            // other errors. Any other non-200 code carries the server's error body as its message.
            if(result == 401)
            {
                throw new AcoustidException("invalid password");
            }
            else if(result == 502)
            {
                //502 Bad Gateway:Request cannot be met by Gateway
                throw new ServerTemporarilyBusyException("Warning Acoustid Server Bad Gateway:");
            }
            else if(result == 503)
            {
                //503 Service Temporarliy Unavailable, this query failed temporarily, only if
                //many queries but try again a bit later
                throw new ServerTemporarilyBusyException("Warning Acoustid Server Temporarily Busy:");
            }
            else if(result != 200)
            {
                //Not 200, 401, 502 nor 503 - so there is a genuine error
                String errorMsg = analyseErrors(httpResponse, httpResponse.getStatusLine().getStatusCode());
                throw new AcoustidException(errorMsg);
            }

            BufferedInputStream bis;
            //the Acoustid system will be told that we handle gzip so make sure it handles back
            if(httpResponse.getEntity().getContentEncoding() != null)
            {
                // Only an exact "gzip" encoding is decompressed. Any other value is read as is.
                if(httpResponse.getEntity().getContentEncoding().getValue().equals("gzip"))
                {
                    bis = new BufferedInputStream(new GZIPInputStream(httpResponse.getEntity().getContent()));
                }
                else
                {
                    bis = new BufferedInputStream(httpResponse.getEntity().getContent());
                }
            }
            else
            {
                bis = new BufferedInputStream(httpResponse.getEntity().getContent());
            }

            //Convert Web service response into an object
            if(isUserMetaFix)
            {
                //Creating a temp xml to string and fix incorrect metadata is the only way:
                //1. JAXB doesnt give me a way to get the RAWXMl
                //2. regular expressions hard to do on a input stream, and building in buffers to fix xml metadata error would be
                //    a pain given we have to do it over lookup querys as well as submit queries
                String asString = CharStreams.toString(new InputStreamReader(bis, Charsets.UTF_8));
                // The whole body has to be held in memory as UTF-8 text before the pattern can be
                // applied.
                asString=asString.replaceAll(USER_SUBMITTED_FIX_SEARCH, USER_SUBMITTED_FIX_REPLACE);

                JAXBContext jc = getInitialContext();
                Unmarshaller um = jc.createUnmarshaller();
                response = (Response) um.unmarshal(new StringReader(asString));
                httpResponse.getEntity().getContent().close();
            }
            else
            {
                JAXBContext jc = getInitialContext();
                Unmarshaller um = jc.createUnmarshaller();
                response = (Response) um.unmarshal(bis);
                httpResponse.getEntity().getContent().close();
            }
        }
        catch(IOException ioe)
        {
            logger.log(Level.WARNING, "Submission failed:IOException:" + ioe.getMessage(), ioe);
            String msg = "Problem submitting data to acoustid";
            throw new AcoustidException(msg);
        }
        catch(JAXBException e)
        {
            logger.log(Level.SEVERE, "Problem looking up from AcoustId:" + e.getMessage(), e);
        }
        catch(AcoustidException ae)
        {
            logger.log(Level.SEVERE, "Acoustid Exception looking up from AcoustId:" + ae.getMessage(), ae);
            throw ae;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception looking up from AcoustId:" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            // Paired with the increment at the start of the method, so queryQueue counts queries
            // that are throttled or in flight.
            queryQueue.decrementAndGet();
        }
        return response;
    }

    /**
     * Post submission to Acoustid Server Web Service
     *
     * @return the http response to the post
     */
    private HttpResponse performBasicSubmissionQuery() throws AcoustidException
    {
        // Each call builds a fresh client, so no connections or settings carry over between
        // queries.
        HttpResponse httpResponse = null;

        //Post the message to Acoustid webservice
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();

            //Ensure that correct user-agent set for our application and retrieving in UTF-8
            HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
            HttpProtocolParams.setContentCharset(httpClient.getParams(), "UTF-8");

            //I like the user to know that the query has failed but I want it to fail at
            //some point eventually
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            // Both the connect time and the wait for data are capped at 10 seconds.
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);

            // The log message is built after the post. The form entity is read a second time to
            // put the body into it.
            httpResponse = httpClient.execute(httpMethod, localContext);

            //Dont' want to display your API Key
            String logMsg = ("Posting to url:" + httpMethod.getURI().toString() + '?' + EntityUtils.toString(httpMethod.getEntity())).replace(AcoustIdQuery.getApiKey(),"8XaBELgH");

            if(logMsg.length() > MAX_MESSAGE_LENGTH)
            {
                logger.severe(logMsg.substring(0, MAX_MESSAGE_LENGTH) + "....");
            }
            else
            {
                logger.severe(logMsg);
            }

            return httpResponse;
        }
        catch(IOException ioe)
        {
            logger.log(Level.WARNING, "Submission failed:IOException:" + ioe.getMessage(), ioe);
            String msg = "Submitting data to Acoustid:" + ioe.getMessage();
            throw new AcoustidException(msg);
        }
        catch(NullPointerException npe)
        {
            // Catches, among others, a query posted before httpMethod or the API key was set, and
            // turns it into AcoustidException.
            logger.log(Level.WARNING, "Problem with submission:" + npe.getMessage(), npe);
            String msg = "Problem with submission:" + npe.getMessage();
            throw new AcoustidException(msg);
        }

    }
    /**
     * Returns the raw error body, one line per line read with a trailing newline. It is decoded
     * with the platform default charset and decompressed only when the encoding is exactly "gzip".
     */
    String analyseErrors(HttpResponse response, int result) throws AcoustidException, IOException
    {
        //Read the whole error response, decompressing it if necessary
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;


        switch(result)
        {
            default:
                if(response.getEntity().getContentEncoding() != null)
                {
                    if(response.getEntity().getContentEncoding().getValue().equals("gzip"))
                    {
                        br = new BufferedReader(new InputStreamReader(new GZIPInputStream(response.getEntity().getContent())));
                    }
                    else
                    {
                        br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    }
                }
                else
                {
                    br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                }

                String line;
                while((line = br.readLine()) != null)
                {
                    sb.append(line).append('\n');
                }
                logger.warning("AcoustidError" + sb.toString());
                return sb.toString();
        }
    }

    /**
     * Request entity whose content is written through a gzip stream.
     */
    static class GzipWrapper extends HttpEntityWrapper {

    public GzipWrapper(HttpEntity wrapped) {
        super(wrapped);
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(outstream);
        super.writeTo(gzip);
        gzip.finish();
    }

    }



    /**
     * Shows the artist rewrite on a sample: the plain artist text comes out wrapped in a name
     * element.
     */
    public static void main(String[] args)
    {
        String asString="<artists>\n"+
"<artist>England's City Of Birmingham Symphony, Louis Fremaux</artist>\n"+
"</artists>";
        asString=asString.replaceAll(USER_SUBMITTED_FIX_SEARCH, USER_SUBMITTED_FIX_REPLACE);
        System.out.println(asString);
    }
}
