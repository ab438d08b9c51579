/*
 * Stand-in for the AcoustID web service (v2, format=xml), which these machines cannot reach. It keeps
 * users and submitted tracks in memory and answers user/create_anonymous, user/lookup, submit, lookup
 * and track/list_by_mbid from them, with the MusicBrainz data of musicbrainz.xml beside it.
 */
package acoustidservice;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AcoustIdStandIn implements HttpHandler
{
    // A fingerprint matches a track whose duration is at most this far from its own
    private static final int DURATION_RANGE_IN_SECONDS = 7;

    // Lowest score that a fingerprint lookup returns
    private static final float MINIMUM_SCORE = 0.5f;

    /**
     * An AcoustID track: the fingerprint that made it and what its submissions said
     */
    static class StoredTrack
    {
        String id = UUID.randomUUID().toString();
        String fingerprint;
        int duration;
        // MBID and how many submissions gave it
        Map<String, Integer> mbids = new LinkedHashMap<String, Integer>();
        // Submitted title and artist, each pair once
        Map<String, String[]> userMeta = new LinkedHashMap<String, String[]>();
    }

    static class Match
    {
        StoredTrack track;
        float score;
    }

    /**
     * Refusal of a request, replied with HTTP 400
     */
    static class ServiceError extends Exception
    {
        int code;

        ServiceError(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    // MusicBrainz recordings by MBID, in the reply's recording shape
    private final Map<String, Element> musicBrainz = new HashMap<String, Element>();
    private final Set<String> users = new HashSet<String>();
    private final Map<String, StoredTrack> tracks = new LinkedHashMap<String, StoredTrack>();
    private int submissionCount;

    private AcoustIdStandIn(int port) throws Exception
    {
        InputStream data = AcoustIdStandIn.class.getResourceAsStream("musicbrainz.xml");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
        for (Element recording : children(doc.getDocumentElement()))
        {
            musicBrainz.put(text(recording, "id"), recording);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/", this);
        server.start();
    }

    /**
     * Starts the stand-in on this machine, on a free port when port is 0
     */
    public static AcoustIdStandIn start(int port) throws Exception
    {
        return new AcoustIdStandIn(port);
    }

    /**
     * Address of the web service, as AcoustIdQuery.setServerUrl takes it
     */
    public String getUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/v2/";
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("AcoustID stand-in at " + start(Integer.parseInt(args[0])).getUrl());
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        Document doc;
        try
        {
            Map<String, List<String>> params = parameters(exchange);
            doc = reply("ok");
            Element response = doc.getDocumentElement();
            String path = exchange.getRequestURI().getPath().substring("/v2/".length());
            if (path.equals("user/create_anonymous"))
            {
                client(params);
                String apiKey = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                users.add(apiKey);
                add(add(response, "user", null), "apikey", apiKey);
            }
            else if (path.equals("user/lookup"))
            {
                client(params);
                add(add(response, "user", null), "apikey", user(params));
            }
            else if (path.equals("submit"))
            {
                submit(params, response);
            }
            else if (path.equals("lookup"))
            {
                lookup(params, response);
            }
            else if (path.equals("track/list_by_mbid"))
            {
                listByMbid(params, response);
            }
            else
            {
                throw new ServiceError(1, "unknown method \"" + path + "\"");
            }
        }
        catch (ServiceError se)
        {
            status = 400;
            doc = reply("error");
            Element error = add(doc.getDocumentElement(), "error", null);
            add(error, "code", String.valueOf(se.code));
            add(error, "message", se.getMessage());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gzip = acceptEncoding != null && acceptEncoding.contains("gzip");
        OutputStream out = gzip ? new GZIPOutputStream(body) : body;
        try
        {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
        out.close();
        if (gzip)
        {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    /**
     * Each fingerprint joins the track it matches best, or makes a new one
     */
    private void submit(Map<String, List<String>> params, Element response) throws ServiceError
    {
        client(params);
        user(params);
        List<String> suffixes = suffixes(params, "fingerprint");
        if (suffixes.isEmpty())
        {
            throw missing("fingerprint");
        }
        Element submissions = add(response, "submissions", null);
        for (String suffix : suffixes)
        {
            String fingerprint = required(params, "fingerprint" + suffix);
            int duration = number(params, "duration" + suffix);
            List<Match> matches = matches(fingerprint, duration);
            StoredTrack track;
            if (matches.isEmpty())
            {
                track = new StoredTrack();
                track.fingerprint = fingerprint;
                track.duration = duration;
                tracks.put(track.id, track);
            }
            else
            {
                track = matches.get(0).track;
            }
            String mbid = first(params, "mbid" + suffix);
            if (mbid != null && mbid.length() > 0)
            {
                Integer count = track.mbids.get(mbid);
                track.mbids.put(mbid, count == null ? 1 : count + 1);
            }
            String title = first(params, "track" + suffix);
            String artist = first(params, "artist" + suffix);
            if (title != null || artist != null)
            {
                track.userMeta.put(title + "\n" + artist, new String[] {title, artist});
            }
            Element submission = add(submissions, "submission", null);
            add(submission, "index", suffix.length() == 0 ? "0" : suffix.substring(1));
            add(submission, "id", String.valueOf(++submissionCount));
            // Every submission is stored and reported as imported at once, with its track id,
            // whereas the real AcoustID service queues submissions and first reports them as
            // pending.
            add(submission, "status", "imported");
            add(add(submission, "result", null), "id", track.id);
        }
    }

    private void lookup(Map<String, List<String>> params, Element response) throws ServiceError
    {
        client(params);
        String meta = first(params, "meta");
        Set<String> metaOptions = new HashSet<String>(Arrays.asList((meta == null ? "" : meta).split("[ +]+")));
        if ("1".equals(first(params, "batch")))
        {
            Element fingerprints = add(response, "fingerprints", null);
            for (String suffix : suffixes(params, "fingerprint", "duration", "trackid"))
            {
                Element fingerprint = add(fingerprints, "fingerprint", null);
                add(fingerprint, "index", suffix.substring(1));
                addResults(fingerprint, params, suffix, metaOptions);
            }
        }
        else
        {
            addResults(response, params, "", metaOptions);
        }
    }

    /**
     * Results of one trackid, or of one fingerprint with its duration
     */
    private void addResults(Element parent, Map<String, List<String>> params, String suffix, Set<String> meta)
            throws ServiceError
    {
        Element results = add(parent, "results", null);
        String trackId = first(params, "trackid" + suffix);
        if (trackId != null)
        {
            if (tracks.containsKey(trackId))
            {
                addResult(results, tracks.get(trackId), 1.0f, meta);
            }
            return;
        }
        for (Match match : matches(required(params, "fingerprint" + suffix), number(params, "duration" + suffix)))
        {
            addResult(results, match.track, match.score, meta);
        }
    }

    private void addResult(Element results, StoredTrack track, float score, Set<String> meta)
    {
        Element result = add(results, "result", null);
        add(result, "id", track.id);
        add(result, "score", String.valueOf(score));
        boolean withRecordings = meta.contains("recordings") || meta.contains("recordingids");
        if (withRecordings || meta.contains("usermeta"))
        {
            Element recordings = add(result, "recordings", null);
            if (withRecordings)
            {
                for (Map.Entry<String, Integer> mbid : track.mbids.entrySet())
                {
                    recordings.appendChild(recording(result.getOwnerDocument(), mbid.getKey(), mbid.getValue(), meta));
                }
            }
            if (meta.contains("usermeta"))
            {
                for (String[] titleAndArtist : track.userMeta.values())
                {
                    // What users submitted: no id, and the artist as plain text
                    Element recording = add(recordings, "recording", null);
                    add(recording, "title", titleAndArtist[0]);
                    add(add(recording, "artists", null), "artist", titleAndArtist[1]);
                }
            }
        }
        else if (meta.contains("releasegroups") || meta.contains("releases") || meta.contains("releaseids"))
        {
            // The release groups, or else the releases, of all the track's recordings, each once
            String list = meta.contains("releasegroups") ? "releasegroups" : "releases";
            Element items = add(result, list, null);
            Set<String> ids = new HashSet<String>();
            for (String mbid : track.mbids.keySet())
            {
                Element recording = recording(result.getOwnerDocument(), mbid, 0, meta);
                for (Element item : children(child(recording, list)))
                {
                    if (ids.add(text(item, "id")))
                    {
                        items.appendChild(item);
                    }
                }
            }
        }
    }

    /**
     * A copy of the MusicBrainz recording holding only what meta asks for
     */
    private Element recording(Document doc, String mbid, int sources, Set<String> meta)
    {
        Element source = musicBrainz.get(mbid);
        if (source == null || meta.contains("recordingids"))
        {
            Element recording = doc.createElement("recording");
            add(recording, "id", mbid);
            return recording;
        }
        Element recording = (Element) doc.importNode(source, true);
        for (Element release : elements(recording, "release"))
        {
            for (Element part : children(release))
            {
                if ((meta.contains("releaseids") && !part.getTagName().equals("id"))
                        || (!meta.contains("tracks") && part.getTagName().equals("mediums")))
                {
                    release.removeChild(part);
                }
            }
        }
        Element releasegroups = child(recording, "releasegroups");
        if (releasegroups != null && !meta.contains("releasegroups"))
        {
            // Releases alone, taken out of their release groups
            recording.removeChild(releasegroups);
            Element releases = add(recording, "releases", null);
            for (Element release : elements(releasegroups, "release"))
            {
                releases.appendChild(release);
            }
        }
        if (!meta.contains("releases") && !meta.contains("releaseids"))
        {
            for (Element releases : elements(recording, "releases"))
            {
                releases.getParentNode().removeChild(releases);
            }
        }
        if (meta.contains("sources"))
        {
            add(recording, "sources", String.valueOf(sources));
        }
        return recording;
    }

    private void listByMbid(Map<String, List<String>> params, Element response) throws ServiceError
    {
        if (!params.containsKey("mbid"))
        {
            throw missing("mbid");
        }
        Element mbids = add(response, "mbids", null);
        for (String mbid : params.get("mbid"))
        {
            Element entry = add(mbids, "mbid", null);
            add(entry, "mbid", mbid);
            Element trackList = add(entry, "tracks", null);
            for (StoredTrack track : tracks.values())
            {
                if (track.mbids.containsKey(mbid))
                {
                    add(add(trackList, "track", null), "id", track.id);
                }
            }
        }
    }

    /**
     * Stored tracks within the duration range whose fingerprint scores at least MINIMUM_SCORE, best
     * first. The score is the share of equal characters, position by position, over the longer
     * fingerprint.
     */
    private List<Match> matches(String fingerprint, int duration)
    {
        List<Match> matches = new ArrayList<Match>();
        for (StoredTrack track : tracks.values())
        {
            int equal = 0;
            for (int i = 0; i < Math.min(fingerprint.length(), track.fingerprint.length()); i++)
            {
                if (fingerprint.charAt(i) == track.fingerprint.charAt(i))
                {
                    equal++;
                }
            }
            Match match = new Match();
            match.track = track;
            // The score compares the fingerprint strings character by character, whereas the real
            // service decodes Chromaprint fingerprints and compares them as audio data.
            match.score = (float) equal / Math.max(fingerprint.length(), track.fingerprint.length());
            if (Math.abs(track.duration - duration) <= DURATION_RANGE_IN_SECONDS && match.score >= MINIMUM_SCORE)
            {
                int at = 0;
                while (at < matches.size() && matches.get(at).score >= match.score)
                {
                    at++;
                }
                matches.add(at, match);
            }
        }
        return matches;
    }

    private static Map<String, List<String>> parameters(HttpExchange exchange) throws IOException
    {
        // Parameters are read from the request body alone and the URL's query string is ignored,
        // whereas the real service also takes them from the query string, as in GET lookups.
        String body = CharStreams.toString(new InputStreamReader(exchange.getRequestBody(), Charsets.UTF_8));
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        for (String pair : body.split("&"))
        {
            if (pair.length() > 0)
            {
                String[] nameAndValue = pair.split("=", 2);
                String name = URLDecoder.decode(nameAndValue[0], "UTF-8");
                if (!params.containsKey(name))
                {
                    params.put(name, new ArrayList<String>());
                }
                params.get(name).add(nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /**
     * The suffixes that the names are sent with: "" when sent plain, ".N" when sent with index N,
     * in the order of N
     */
    private static List<String> suffixes(Map<String, List<String>> params, String... names)
    {
        TreeMap<Integer, String> suffixes = new TreeMap<Integer, String>();
        for (String param : params.keySet())
        {
            for (String name : names)
            {
                if (param.equals(name))
                {
                    suffixes.put(-1, "");
                }
                else if (param.matches(name + "\\.\\d+"))
                {
                    suffixes.put(Integer.valueOf(param.substring(name.length() + 1)), param.substring(name.length()));
                }
            }
        }
        return new ArrayList<String>(suffixes.values());
    }

    private static String first(Map<String, List<String>> params, String name)
    {
        return params.containsKey(name) ? params.get(name).get(0) : null;
    }

    private static ServiceError missing(String name)
    {
        return new ServiceError(2, "missing required parameter \"" + name + "\"");
    }

    private static String required(Map<String, List<String>> params, String name) throws ServiceError
    {
        String value = first(params, name);
        if (value == null || value.length() == 0)
        {
            throw missing(name);
        }
        return value;
    }

    private static int number(Map<String, List<String>> params, String name) throws ServiceError
    {
        String value = first(params, name);
        if (value == null || !value.matches("\\d+"))
        {
            throw missing(name);
        }
        return Integer.parseInt(value);
    }

    private static void client(Map<String, List<String>> params) throws ServiceError
    {
        // Any non-empty client key passes here, whereas the real service answers error 4 for a key
        // that is not a registered application's.
        String client = first(params, "client");
        if (client == null || client.length() == 0)
        {
            throw new ServiceError(4, "invalid API key");
        }
    }

    private String user(Map<String, List<String>> params) throws ServiceError
    {
        String user = required(params, "user");
        if (!users.contains(user))
        {
            throw new ServiceError(6, "invalid user API key");
        }
        return user;
    }

    private static Document reply(String status)
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            add(doc.appendChild(doc.createElement("response")), "status", status);
            return doc;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends a child element, holding the text when it is not null
     */
    private static Element add(Node parent, String name, String text)
    {
        Element element = parent.getOwnerDocument().createElement(name);
        if (text != null)
        {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static List<Element> children(Element parent)
    {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element)
            {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element parent, String name)
    {
        for (Element child : children(parent))
        {
            if (child.getTagName().equals(name))
            {
                return child;
            }
        }
        return null;
    }

    private static String text(Element parent, String name)
    {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent();
    }

    private static List<Element> elements(Element root, String name)
    {
        NodeList nodes = root.getElementsByTagName(name);
        List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }
}
