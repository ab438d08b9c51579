package com.bravaza.acoustid.query;

import com.bravaza.acoustid.acoustidschema.Response;
import com.bravaza.acoustid.exception.AcoustidException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
import org.xml.sax.InputSource;

/**
 * Query the acoustid server database
 * <p/>
 */

public class AcoustIdServerQuery
{
    //the JAXB context, may be expensive to create so just use one
    private static JAXBContext context;

    /**
     * Created on first use and then shared by every query of this class. The factory error is
     * rethrown unchecked.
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

    //Delay between each query to give the server a break
	private static long DELAY_IN_MILLISECONDS = 400;

    //Guards querySentDate whilst throttling queries
	private static Lock lock = new ReentrantLock();

    //Last time a query was sent from any thread
	private static volatile Date querySentDate = new Date();

    //Http User Agent
	private static String userAgent;

    public static void setUserAgent(String userAgentValue) {
        userAgent = userAgentValue;
    }


	private static XPathExpression xpathError;

    /**
     * Parameters pile up in the order they were set and are never removed, so each post sends
     * every pair added so far.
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
            throw new RuntimeException("Problem generating xpaths expressions in PUIDQuery:"+e.getMessage());
        }
        logger = Logger.getLogger("com.bravaza.jaikoz.manipulate.acoustidhelper.AcoustIdServerQuery");
	}

	public final void setParam(AcoustIdSubmitParams parameter, String value)
	{
        nameValuePairs.add(new BasicNameValuePair(parameter.getParam(), value));
    }
	/**
	 * Indexed field: the name is the parameter name, a dot, then recNo. For example, "p" with
	 * recNo 0 posts "p.0".
	 */
	public final void setParamCount(int recNo, AcoustIdSubmitParams parameter, String value)
	{
        nameValuePairs.add(new BasicNameValuePair(parameter.getParam()+"."+recNo, value));
    }

    /**
     * Must be called before performQuery, because it creates the post that performQuery fills and
     * sends.
     */
    public void prepareForSubmission()
    {
        httpMethod = new HttpPost(AcoustIdQuery.getServerUrl() + "submit");
    }

    public HttpPost httpMethod;

    static Logger logger;


    /**
     * Call when want the getResponse to actually perform the query
     *
     * @return the parsed response, may be null if the query failed
     * @throws AcoustidException
     */
    public Response performQuery()  throws AcoustidException
    {
        // Stays null unless the body is unmarshalled. A JAXB failure is only logged, so the caller
        // gets null.
        Response response = null;

        HttpResponse httpResponse = null;
        try
        {
            // A failure to build the body is only logged and the post is still attempted.
            httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "AcoustId:" + e.getMessage(), e);
        }

        try
        {
            //Tell Webservice, we wish to perform query
            httpResponse = performBasicSubmissionQuery();

            //Find out what reponse code, if 200 we have opened the connection
            int result = httpResponse.getStatusLine().getStatusCode();

            // 401 gets its own message. Every other non-200 code uses the text that analyseErrors
            // pulls from the body.
            if(result == 401)
            {
                throw new AcoustidException("Invalid MusicBrainz Password");
            }
            else if(result != 200)
            {
                //Not 200 - so there is a genuine error
                String errorMsg = analyseErrors(httpResponse, httpResponse.getStatusLine().getStatusCode());
                throw new AcoustidException(errorMsg);
            }

            BufferedInputStream bis;
            //Decompress the response if the server sent it gzipped
            if(httpResponse.getEntity().getContentEncoding() != null)
            {
                // No gzip is requested here, but a gzipped reply is still decompressed when the
                // server marks it so.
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
            JAXBContext jc = getInitialContext();
            Unmarshaller um = jc.createUnmarshaller();
            response = (Response) um.unmarshal(bis);
            httpResponse.getEntity().getContent().close();

        }
        catch(JAXBException e)
        {
            logger.log(Level.SEVERE, "Problem looking up from AcoustId:" + e.getMessage(), e);
        }
        catch(IOException ioe)
        {
            logger.log(Level.WARNING, "Submission failed:IOException:" + ioe.getMessage(), ioe);
            String msg = "Invalid Submission to MusicBrainz";
            throw new AcoustidException(msg);
        }
        return response;
    }

    /**
     * Throttle queries so that they are at least DELAY_IN_MILLISECONDS apart
     *
     * @throws com.bravaza.acoustid.exception.AcoustidException
     *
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
                    // For example, 100 ms after the last post this sleeps 300 ms. The lock is held
                    // during the sleep, so other threads wait their turn.
                    long delayBy = DELAY_IN_MILLISECONDS - delay;
                    Thread.sleep(delayBy);
                }
                catch(InterruptedException ie)
                {
                    // Restores the interrupt flag and abandons the query rather than posting
                    // early.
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
     * Post submission to Acoustid Server Web Service
     *
     * @return the http response to the post
     */
    private HttpResponse performBasicSubmissionQuery() throws AcoustidException
    {
        //Delay the query
        delayQuery();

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
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
            // Both connecting and waiting for data are capped at 20 seconds, twice the limit used
            // in AbstractAcoustidQuery.
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);

            httpResponse = httpClient.execute(httpMethod, localContext);

            if(logger.isLoggable(Level.CONFIG))
            {
                // Building the message reads the form entity again, so it is done only when CONFIG
                // logging is on.
                logger.config("Posting to body:" + EntityUtils.toString(httpMethod.getEntity()));
            }
            return httpResponse;
        }
        catch(IOException ioe)
        {
            logger.log(Level.WARNING, "Submission failed:IOException:" + ioe.getMessage(), ioe);
            String msg = "Problem Submitting Data to MusicBrainz";
            throw new AcoustidException(msg);
        }

    }
    /**
     * First tries /response/error/message from an XML body. If the body is not XML, the error
     * surfaces as XPathExpressionException and the html title is tried instead. An XML body
     * without that element gives an empty string.
     */
    String analyseErrors(HttpResponse response, int result) throws AcoustidException, IOException
    {
        //Try to extract the error message from an xml response, otherwise fall back to
        //the html title or the whole markup
        StringBuilder sb = new StringBuilder();
        InputSource iss = null;
        BufferedReader br = null;


        switch(result)
        {
            default:
                try
                {
                    br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line;
                    while((line = br.readLine()) != null)
                    {
                        sb.append(line).append('\n');
                    }

                    // The body is buffered as a string first so the same text can be reused for
                    // the title fallback.
                    iss = new InputSource(new StringReader(sb.toString()));

                    // One compiled expression is shared by every query, and an expression is not
                    // thread-safe.
                    synchronized(xpathError)
                    {
                        return xpathError.evaluate(iss);
                    }

                }
                catch(XPathExpressionException ie)
                {
                    logger.log(Level.WARNING, "Problem parsing xml output was:" + sb, ie);
                }
                finally
                {
                    if(br != null)
                    {
                        br.close();
                    }
                }

                //Check for html title markup, only want to display everything between the title tags
                //as really its the only bit interested in, so we simply ignore any StringIndexOutOfBoundsException,
                //if it was thrown it would indicated there is no html title tags so we just display the
                //markup whole
                try
                {
                    // For example, "<html><title>Bad Request</title>" gives "Bad Request". If
                    // there is no </title>, indexOf returns -1, substring throws, and sb keeps the
                    // whole markup.
                    sb = new StringBuilder(sb.substring(sb.indexOf("<title>")+"<title>".length(),sb.indexOf("</title>")));
                }
                catch(StringIndexOutOfBoundsException sie)
                {

                }
                logger.warning("MusicbrainzServerSubmitQuery submission failed:" + result);
                logger.warning(sb.toString());
                
                return sb.toString();
        }
    }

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
}
