/*
 * Builds queries for the AcoustID web service, sends them, and turns the answers into MusicBrainz
 * schema objects or writes them back onto Song tags. The API key, client key and server address
 * are static, so one setting applies to every instance; instances differ only by the key they were
 * created under in the getInstance registry. Each lookup follows the same steps: create a query
 * object, call prepareForSubmission, set the xml format and the client key, add a track id or a
 * fingerprint with its duration, add a space-separated META string, then call performQuery. Batch
 * lookups index each parameter by list position, so the index in each returned Fingerprint maps
 * back to the Song or id at that position. The setApiKey call must come before any lookup, because
 * every query reads the static key when it is built.
 */
package com.bravaza.acoustid.query;

import com.bravaza.acoustid.acoustidschema.Artist;
import com.bravaza.acoustid.acoustidschema.Fingerprint;
import com.bravaza.acoustid.acoustidschema.Mbid;
import com.bravaza.acoustid.acoustidschema.Medium;
import com.bravaza.acoustid.acoustidschema.Recording;
import com.bravaza.acoustid.acoustidschema.Releasegroup;
import com.bravaza.acoustid.acoustidschema.Response;
import com.bravaza.acoustid.acoustidschema.Result;
import com.bravaza.acoustid.acoustidschema.Results;
import com.bravaza.acoustid.acoustidschema.Track;
import com.bravaza.acoustid.exception.AcoustidException;
import com.bravaza.musicschema.ArtistCredit;
import com.bravaza.musicschema.MediumList;
import com.bravaza.musicschema.NameCredit;
import com.bravaza.musicschema.ObjectFactory;
import com.bravaza.musicschema.Release;
import com.bravaza.musicschema.ReleaseGroup;
import com.bravaza.musicschema.SecondaryTypeList;
import com.bravaza.songlayer.Song;
import com.bravaza.songlayer.SongFieldKey;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.xpath.XPathFactory;

/**
 * <P>Used to query the server, AcoustIdQuery uses instances to support multiple acoustIdService instances in the same
 * JVM
 */
public class AcoustIdQuery
{
    /**
     * A batch call to the web service is limited to 20 lookups
     */
    public static final int MAX_NO_OF_LOOKUPS_IN_ONE_BATCH_CALL = 20;

    private static final String NO_SUCH_FILE = "No such file:";
    /**
     * Minimum song length
     */
    public static final int MINIMUM_SONG_LENGTH_REQUIRED = 20;

    /**
     * Default song length
     */
    public static final int DEFAULT_SONG_LENGTH = 120;

    /**
     * Set once in the constructor under a fixed logger name, so all instances write to the same
     * logger.
     */
    private Logger logger;

    /**
     * Timeout in seconds when creating an acoustic id
     */
    public static final int CREATE_ACOUSTIC_ID_TIMEOUT_IN_SECS = 500;

    static boolean isServiceAvailableForSession = true;

    /**
     * AcoustId guid values are always 36 characters
     */
    public static final int GUID_SIZE = 36;

    private static final XPathFactory globalFactory = XPathFactory.newInstance();

    /**
     * Shared by every instance and sent as the CLIENT parameter by each query method here; it
     * stays null until setApiKey is called.
     */
    private static String apiKey;
    /**
     * Written only through setClientKey; the query methods in this class send apiKey, not this
     * value, as the client parameter.
     */
    private static String clientKey;
    /**
     * Static, so every instance queries the same address; setServerUrl replaces it for all of them
     * at once.
     */
    private static String serverUrl = "http://api.acoustid.org/v2/";

    /**
     * Replaces the key for every instance together; queries built after this call send the new
     * value.
     */
    public static void setApiKey(String key)
    {
        apiKey = key;
    }

    public static String getApiKey()
    {
        return apiKey;
    }

    /**
     * Address of the web service that every query posts to, ending in a slash
     */
    public static void setServerUrl(String url)
    {
        serverUrl = url;
    }

    public static String getServerUrl()
    {
        return serverUrl;
    }

    public static void setClientKey(String key)
    {
        clientKey = key;
    }

    /**
     * Package-private, so outside callers go through getInstance, which caches one instance per
     * key.
     */
    AcoustIdQuery(Object key)
    {
        this.key = key;
        // The logger name is fixed and does not depend on the key.
        logger = Logger.getLogger("com.bravaza.jaikoz.manipulate.PUID");
    }

    /**
     * Registry from caller key to instance, found through the key's equals and hashCode. All reads
     * and writes happen inside getInstance while holding this map's lock. Entries are only ever
     * added in this class, so an instance lives as long as the class. For example, main asks for
     * new Integer(1), and any later request with an Integer equal to 1 gets that same instance.
     */
    private static final Map instances = new HashMap();
    private Object key;

    /**
     * Checking and inserting while holding the same lock means two threads asking for one key at
     * the same moment get one shared instance, not two.
     */
    public static AcoustIdQuery getInstance(Object key)
    {
        synchronized (instances)
        {
            AcoustIdQuery instance = (AcoustIdQuery) instances.get(key);
            if (instance == null)
            {
                instance = new AcoustIdQuery(key);
                instances.put(key, instance);
            }
            return instance;
        }
    }

    /**
     * Is in a valid PUID format ( a guid minus the curly brackets )
     */
    public static boolean isPuidValidFormat(String puid)
    {
        // Only the length is tested: any 36-character string passes, "abc" fails, and a null
        // argument throws NullPointerException from length().
        return puid.length() == GUID_SIZE;
    }

    /**
     * Takes no user argument; the request carries only the format and the client key.
     */
    public Response createUser() throws AcoustidException
    {
        AcoustIdUserCreateQuery query = new AcoustIdUserCreateQuery();
        // Every query here calls prepareForSubmission before any setParam, and this method keeps
        // that order.
        query.prepareForSubmission();
        query.setParam(AcoustIdLookupParams.FORMAT, "xml");
        query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
        Response response = query.performQuery();
        return response;
    }

    public Response lookupUser(String user) throws AcoustidException
    {
        AcoustIdUserLookupQuery query = new AcoustIdUserLookupQuery();
        query.prepareForSubmission();
        query.setParam(AcoustIdLookupParams.FORMAT, "xml");
        query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
        // The caller's user value is passed through unchanged.
        query.setParam(AcoustIdLookupParams.USER, user);
        Response response = query.performQuery();
        return response;
    }


    /**
     * An acoustId takes priority over a fingerprint. The fingerprint is only looked at when
     * acoustId is empty, and a duration is sent only with a fingerprint. acoustId must not be
     * null, because length() is called on it first. For example, acoustId "" with a non-empty
     * fingerprint and lengthInSeconds 245 sends FINGERPRINT plus DURATION "245".
     */
    public Response lookupFingerprint(String fingerprint, String acoustId, long lengthInSeconds) throws AcoustidException
    {
        //Must have either a acoustId or a fingerprint
        if (acoustId.length() > 0)
        {
            AcoustIdLookupQuery query = new AcoustIdLookupQuery();
            query.prepareForSubmission();
            query.setParam(AcoustIdLookupParams.FORMAT, "xml");
            query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
            query.setParam(AcoustIdLookupParams.TRACKID, acoustId);
            // Six META options joined by single spaces ask for recordings, releases, release
            // groups, tracks and sources, in compressed form.
            query.setParam(AcoustIdLookupParams.META, AcoustIdMetaOptions.RECORDINGS.getParam()
                    + " " + AcoustIdMetaOptions.RELEASES.getParam()
                    + " " + AcoustIdMetaOptions.RELEASEGROUPS.getParam()
                    + " " + AcoustIdMetaOptions.TRACKS.getParam()
                    + " " + AcoustIdMetaOptions.SOURCES.getParam()
                    + " " + AcoustIdMetaOptions.COMPRESS.getParam()
                    );
            Response response = query.performQuery();
            return response;
        }
        else if(fingerprint.length()>0)
        {
            AcoustIdLookupQuery query = new AcoustIdLookupQuery();
            query.prepareForSubmission();
            query.setParam(AcoustIdLookupParams.FORMAT, "xml");
            query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
            query.setParam(AcoustIdLookupParams.FINGERPRINT, fingerprint);
            // String.valueOf turns the seconds into decimal text, so 245 becomes "245".
            query.setParam(AcoustIdLookupParams.DURATION, String.valueOf(lengthInSeconds));
            query.setParam(AcoustIdLookupParams.META, AcoustIdMetaOptions.RECORDINGS.getParam()
                    + " " + AcoustIdMetaOptions.RELEASES.getParam()
                    + " " + AcoustIdMetaOptions.RELEASEGROUPS.getParam()
                    + " " + AcoustIdMetaOptions.TRACKS.getParam()
                    + " " + AcoustIdMetaOptions.SOURCES.getParam()
                    + " " + AcoustIdMetaOptions.COMPRESS.getParam()
            );
            Response response = query.performQuery();
            return response;
        }
        // Reached when both acoustId and fingerprint are empty; no request is made and the caller
        // gets null.
        return null;
    }


    /**
     * Same as lookupFingerprint() but without release and releasegroup information
     */
    public Response lookupFingerprintForStandalone(String fingerprint, String acoustId, long lengthInSeconds) throws AcoustidException
    {
        //Must have either a acoustId or a fingerprint
        if (acoustId.length() > 0)
        {
            // Same branch order as lookupFingerprint: a non-empty acoustId wins, and the
            // fingerprint path also sends the duration.
            AcoustIdLookupQuery query = new AcoustIdLookupQuery();
            query.prepareForSubmission();
            query.setParam(AcoustIdLookupParams.FORMAT, "xml");
            query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
            query.setParam(AcoustIdLookupParams.TRACKID, acoustId);
            // Only four META options here, leaving out RELEASES and RELEASEGROUPS.
            query.setParam(AcoustIdLookupParams.META, AcoustIdMetaOptions.RECORDINGS.getParam()
                    + " " + AcoustIdMetaOptions.TRACKS.getParam()
                    + " " + AcoustIdMetaOptions.SOURCES.getParam()
                    + " " + AcoustIdMetaOptions.COMPRESS.getParam()
                    );
            Response response = query.performQuery();
            return response;
        }
        else if(fingerprint.length()>0)
        {
            AcoustIdLookupQuery query = new AcoustIdLookupQuery();
            query.prepareForSubmission();
            query.setParam(AcoustIdLookupParams.FORMAT, "xml");
            query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
            query.setParam(AcoustIdLookupParams.FINGERPRINT, fingerprint);
            query.setParam(AcoustIdLookupParams.DURATION, String.valueOf(lengthInSeconds));
            query.setParam(AcoustIdLookupParams.META, AcoustIdMetaOptions.RECORDINGS.getParam()
                    + " " + AcoustIdMetaOptions.TRACKS.getParam()
                    + " " + AcoustIdMetaOptions.SOURCES.getParam()
                    + " " + AcoustIdMetaOptions.COMPRESS.getParam()
            );
            Response response = query.performQuery();
            return response;
        }
        // Both inputs empty: no request and a null result.
        return null;
    }

    /**
     * The guard tests the fingerprint for null instead of testing lengths. A null fingerprint
     * returns null even when an acoustId is given. Once past the guard, a non-empty acoustId is
     * used in place of the fingerprint. acoustId must not be null, because length() is called on
     * it.
     */
    public Response lookupReleasesForFingerprint(String fingerprint, String acoustId, long lengthInSeconds) throws AcoustidException
    {
        //Must have either a acoustId or a fingerprint
        if (fingerprint != null)
        {
            AcoustIdLookupQuery query = new AcoustIdLookupQuery();
            query.prepareForSubmission();
            query.setParam(AcoustIdLookupParams.FORMAT, "xml");
            query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
            if (acoustId.length() > 0)
            {
                query.setParam(AcoustIdLookupParams.TRACKID, acoustId);
            }
            else
            {
                query.setParam(AcoustIdLookupParams.FINGERPRINT, fingerprint);
                // Duration travels only with a fingerprint, matching the other single lookups.
                query.setParam(AcoustIdLookupParams.DURATION, String.valueOf(lengthInSeconds));
            }
            // Asks only for releases and release groups, in compressed form, with no recordings.
            query.setParam(AcoustIdLookupParams.META, AcoustIdMetaOptions.RELEASES.getParam()
                    + " " + AcoustIdMetaOptions.RELEASEGROUPS.getParam()
                    + " " + AcoustIdMetaOptions.COMPRESS.getParam());
            Response response = query.performQuery();
            return response;
        }
        return null;
    }

    /**
     * Perform a lookup using list of Tag, batching all together, and return response that contains releases grouped
     * per track.
     * This is as efficient as possible using the information stored in tag to lookup.
     */
    public Response lookupReleasesForFingerprints(List<Song> editTags) throws AcoustidException
    {
        EnumSet<AcoustIdMetaOptions> metaOptions = EnumSet.of(AcoustIdMetaOptions.RELEASES, AcoustIdMetaOptions.RELEASEGROUPS, AcoustIdMetaOptions.COMPRESS);
        // Delegates to the general batch method with the three options chosen above.
        return lookupReleasesForFingerprints(editTags, metaOptions);
    }

    /**
     * Perform a lookup using list of Tag, batching all together, and return response that contains all information from sources, releases, releasegroups and recordings.
     * This is as efficient as possible using the information stored in tag to lookup.
     */
    public Response lookupReleasesWithSourcesForFingerprints(List<Song> editTags) throws AcoustidException
    {
        // EnumSet iterates in enum declaration order, so the META string follows that order and
        // not the order written here.
        EnumSet<AcoustIdMetaOptions> metaOptions = EnumSet.of(AcoustIdMetaOptions.RECORDINGS, AcoustIdMetaOptions.SOURCES,
                                                              AcoustIdMetaOptions.RELEASES,AcoustIdMetaOptions.RELEASEGROUPS,
                                                              AcoustIdMetaOptions.COMPRESS);
        return lookupReleasesForFingerprints(editTags, metaOptions);
    }

    /**
     * Perform a lookup using list of Tag, batching all together, and return response that contains recordings grouped
     * per track.
     * This is as efficient as possible using the information stored in tag to lookup.
     */
    public Response lookupRecordingsForFingerprints(List<Song> editTags) throws AcoustidException
    {
        EnumSet<AcoustIdMetaOptions> metaOptions = EnumSet.of(AcoustIdMetaOptions.RECORDINGS, AcoustIdMetaOptions.COMPRESS);
        // Only RECORDINGS and COMPRESS, so the batch response carries recordings but no release
        // data.
        return lookupReleasesForFingerprints(editTags, metaOptions);
    }

    /**
     * Sends one batch track query for all mbids at once, with no splitting into groups of
     * MAX_NO_OF_LOOKUPS_IN_ONE_BATCH_CALL.
     */
    public Response lookupAcoustIdsForMusicbrainzId(List<String> mbids) throws AcoustidException
    {
        AcoustIdTrackQuery query = new AcoustIdTrackQuery();
        query.prepareForSubmission();
        query.setParam(AcoustIdLookupParams.FORMAT, "xml");
        query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
        query.setParam(AcoustIdLookupParams.BATCH, "1");
        for (int i = 0; i < mbids.size(); i++)
        {
            String mbid = mbids.get(i);
            // Each mbid goes under the same MBID key with no index, unlike the indexed setParam
            // calls used for fingerprint batches.
            query.setParam(AcoustIdLookupParams.MBID,mbid);
        }
        Response response = query.performQuery();
        return response;
    }


    /**
     * Looks up the acoustid tracks linked to two MusicBrainz ids and prints each mbid followed by
     * its track ids.
     *
     * @param args the API key, then optionally the address of the web service
     */
    public static void main(String[] args) throws Exception
    {
        // args[0] must be present, or the array access throws ArrayIndexOutOfBoundsException
        // before any request is made.
        setApiKey(args[0]);
        if (args.length > 1)
        {
            // An optional second argument replaces the static server address before the lookup
            // runs.
            setServerUrl(args[1]);
        }
        List<String> mbids = new ArrayList<String>();
        mbids.add("4e0d8649-1f89-44f3-91af-4c0dbee81f28");
        mbids.add("46909ba9-46c7-461e-a2ef-280eacd550e4");
        // Integer 1 serves as the registry key, so this run reuses any instance already cached
        // under an equal Integer.
        Response resp = AcoustIdQuery.getInstance(new Integer(1)).lookupAcoustIdsForMusicbrainzId(mbids);
        for(Mbid mbid:resp.getMbids().getMbid())
        {
            System.out.println(mbid.getMbid());
            // Each mbid prints on its own line, followed by the ids of its linked tracks, one per
            // line.
            for(Track track:mbid.getTracks().getTrack())
            {
                System.out.println(track.getId());
            }
        }
    }

    /**
     * Perform a lookup using list of Tag, for a list of recordings, a list of releasegroups and a list of releases,
     * batching all together, and return response that contains all these grouped
     * per track.
     * This is as efficient as possible using the information stored in tag to lookup.
     */
    public Response lookupRecordingsReleaseGroupsReleasesForFingerprints(List<Song> editTags) throws AcoustidException
    {
        // Four options cover recordings, releases and release groups in one batch request.
        EnumSet<AcoustIdMetaOptions> metaOptions = EnumSet.of(AcoustIdMetaOptions.RECORDINGS, AcoustIdMetaOptions.RELEASES, AcoustIdMetaOptions.RELEASEGROUPS, AcoustIdMetaOptions.COMPRESS);
        return lookupReleasesForFingerprints(editTags, metaOptions);
    }


    /**
     * Perform a lookup using list of Tag, using acoustids or fingerprints and duration
     *
     * @param metaOptions describes the metaoptions to use in the query to acoustid
     * @param editTags   tags should contain either the fingerprint or an acoustid
     */
    public Response lookupReleasesForFingerprints(List<Song> editTags, EnumSet<AcoustIdMetaOptions> metaOptions) throws AcoustidException
    {
        // Every Song in the list goes into one request; this method does not cap the batch size.
        AcoustIdLookupQuery query = new AcoustIdLookupQuery();
        query.prepareForSubmission();
        query.setParam(AcoustIdLookupParams.FORMAT, "xml");
        query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
        query.setParam(AcoustIdLookupParams.BATCH, "1");
        // The loop index i becomes each parameter's batch position, which lets the Fingerprint
        // index in the response point back to editTags.get(i).
        for (int i = 0; i < editTags.size(); i++)
        {
            Song editTag = editTags.get(i);
            String fingerprint = editTag.getFirstFieldValueOrEmptyString(SongFieldKey.ACOUSTID_FINGERPRINT);
            String acoustid = editTag.getFirstFieldValueOrEmptyString(SongFieldKey.ACOUSTID_ID);
            // A stored acoustid is preferred for a song. Only when it is empty are the fingerprint
            // and duration sent. With three songs where only the second has an acoustid, the
            // request holds TRACKID at 1 and FINGERPRINT plus DURATION at 0 and 2.
            if (acoustid.length() > 0)
            {
                query.setParam(AcoustIdLookupParams.TRACKID, i, acoustid);
            }
            else
            {
                String duration = editTag.getFieldValueOrEmptyString(SongFieldKey.DURATION);
                // The fingerprint is sent even when empty, so every index from 0 to size-1 gets
                // either a track id or a fingerprint.
                query.setParam(AcoustIdLookupParams.FINGERPRINT, i, fingerprint);
                query.setParam(AcoustIdLookupParams.DURATION, i, duration);
            }
        }
        // Each option is followed by a space, so the META string ends with a trailing space. For
        // RELEASES, RELEASEGROUPS and COMPRESS it is the three parameter words in enum order, each
        // followed by a space.
        StringBuffer sb = new StringBuffer();
        for (AcoustIdMetaOptions meta : metaOptions)
        {
            // The USERMETA flag must be set on the query before performQuery, so it is raised
            // while the option list is being walked.
            if (meta == AcoustIdMetaOptions.USERMETA)
            {
                query.setIsUserMetaFix();
            }
            sb.append(meta.getParam() + " ");
        }
        query.setParam(AcoustIdLookupParams.META, sb.toString());
        Response response = query.performQuery();
        return response;
    }

    /**
     * Perform a metadata lookup using list of acoustids.
     */
    public Response lookupReleasesWithSourcesForAcoustids(List<String> acoustIds) throws AcoustidException
    {
        EnumSet<AcoustIdMetaOptions> metaOptions = EnumSet.of(AcoustIdMetaOptions.RECORDINGS, AcoustIdMetaOptions.SOURCES,
                AcoustIdMetaOptions.RELEASES,AcoustIdMetaOptions.RELEASEGROUPS,
                AcoustIdMetaOptions.COMPRESS);
        return lookupReleasesForAcoustIds(acoustIds, metaOptions);
    }

    /**
     * Perform a metadata lookup using list of acoustids
     * per track.
     *
     * @param metaOptions describes the metaoptions to use in the query to acoustid
     */
    public Response lookupReleasesForAcoustIds(List<String> acoustIds, EnumSet<AcoustIdMetaOptions> metaOptions) throws AcoustidException
    {
        // Same request shape as the Song-based batch, but fed only by acoustids.
        AcoustIdLookupQuery query = new AcoustIdLookupQuery();
        query.prepareForSubmission();
        query.setParam(AcoustIdLookupParams.FORMAT, "xml");
        query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
        query.setParam(AcoustIdLookupParams.BATCH, "1");
        for (int i = 0; i < acoustIds.size(); i++)
        {
            String acoustid = acoustIds.get(i);
            // Empty ids are skipped, yet i still advances, so positions keep matching the input
            // list and leave gaps. For ["a", "", "c"], TRACKID is set at 0 and 2 only.
            if (acoustid.length() > 0)
            {
                query.setParam(AcoustIdLookupParams.TRACKID, i, acoustid);
            }
        }
        StringBuffer sb = new StringBuffer();
        // Builds the META string as the Song-based batch method does, including the USERMETA flag
        // and the trailing space.
        for (Iterator<AcoustIdMetaOptions> i = metaOptions.iterator(); i.hasNext(); )
        {
            AcoustIdMetaOptions meta = i.next();
            if (meta == AcoustIdMetaOptions.USERMETA)
            {
                query.setIsUserMetaFix();
            }
            sb.append(meta.getParam() + " ");
        }
        query.setParam(AcoustIdLookupParams.META, sb.toString());
        Response response = query.performQuery();
        return response;
    }

    /**
     * Perform a lookup using list of Tag, only retrieve acoustIds
     */
    public Response lookupAcoustIdsForFingerprints(List<Song> editTags) throws AcoustidException
    {
        // No META parameter is set in this method, unlike the other batch lookups.
        AcoustIdLookupQuery query = new AcoustIdLookupQuery();
        query.prepareForSubmission();
        query.setParam(AcoustIdLookupParams.FORMAT, "xml");
        query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
        query.setParam(AcoustIdLookupParams.BATCH, "1");
        for (int i = 0; i < editTags.size(); i++)
        {
            Song editTag = editTags.get(i);
            String fingerprint = editTag.getFirstFieldValueOrEmptyString(SongFieldKey.ACOUSTID_FINGERPRINT);
            // Duration is read with getFirstFieldValueOrEmptyString here, while the general batch
            // method uses getFieldValueOrEmptyString.
            String duration = editTag.getFirstFieldValueOrEmptyString(SongFieldKey.DURATION);
            if (fingerprint != null)
            {
                // Parameters are indexed by list position so each returned Fingerprint index names
                // the Song it belongs to.
                query.setParam(AcoustIdLookupParams.FINGERPRINT, i, fingerprint);
                query.setParam(AcoustIdLookupParams.DURATION, i, duration);
            }
        }
        Response response = query.performQuery();
        return response;
    }

    /**
     * Perform a lookup using list of Tag, only retrieve acoustIds & recordingIds
     */
    public Response lookupAcoustIdsAndRecordingIdsForFingerprints(List<Song> editTags) throws AcoustidException
    {
        // Same request as lookupAcoustIdsForFingerprints, plus a META string asking for recording
        // ids.
        AcoustIdLookupQuery query = new AcoustIdLookupQuery();
        query.prepareForSubmission();
        query.setParam(AcoustIdLookupParams.FORMAT, "xml");
        query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
        query.setParam(AcoustIdLookupParams.BATCH, "1");
        for (int i = 0; i < editTags.size(); i++)
        {
            Song editTag = editTags.get(i);
            String fingerprint = editTag.getFirstFieldValueOrEmptyString(SongFieldKey.ACOUSTID_FINGERPRINT);
            String duration = editTag.getFirstFieldValueOrEmptyString(SongFieldKey.DURATION);
            if (fingerprint != null)
            {
                query.setParam(AcoustIdLookupParams.FINGERPRINT, i, fingerprint);
                query.setParam(AcoustIdLookupParams.DURATION, i, duration);
            }
        }
        // RECORDINGIDS with COMPRESS, so the response can list each match's recording ids for
        // getAcoustIdsThatMatchFingerprintsAndRecordingList to collect.
        query.setParam(AcoustIdLookupParams.META, AcoustIdMetaOptions.RECORDINGIDS.getParam() + " " + AcoustIdMetaOptions.COMPRESS.getParam());
        Response response = query.performQuery();
        return response;
    }

    /**
     * Single, non-batch request; the acoustId is sent as given, with no empty check.
     */
    public Response lookupRecordingsForAcoustId(String acoustId) throws AcoustidException
    {
        AcoustIdLookupQuery query = new AcoustIdLookupQuery();
        query.prepareForSubmission();
        query.setParam(AcoustIdLookupParams.FORMAT, "xml");
        query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
        query.setParam(AcoustIdLookupParams.TRACKID, acoustId);
        query.setParam(AcoustIdLookupParams.META, AcoustIdMetaOptions.RECORDINGS.getParam() + " " + AcoustIdMetaOptions.COMPRESS.getParam());
        Response response = query.performQuery();
        return response;
    }

    /**
     * Perform lookup on acoustids, and retrieve recordings that are linked to these acoustids if any
     */
     public Response lookupRecordingsForAcoustIds(List<String> acoustIds) throws AcoustidException
     {
         // Each id is sent at its own index without an empty check, unlike
         // lookupReleasesForAcoustIds.
         AcoustIdLookupQuery query = new AcoustIdLookupQuery();
         query.prepareForSubmission();
         query.setParam(AcoustIdLookupParams.FORMAT, "xml");
         query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
         query.setParam(AcoustIdLookupParams.BATCH, "1");
         for (int i = 0; i < acoustIds.size(); i++)
         {
             query.setParam(AcoustIdLookupParams.TRACKID, i,acoustIds.get(i));
         }
         // Asks for recordings together with their sources, in compressed form.
         query.setParam(AcoustIdLookupParams.META, AcoustIdMetaOptions.RECORDINGS.getParam() + " "+ AcoustIdMetaOptions.SOURCES.getParam() + " " + AcoustIdMetaOptions.COMPRESS.getParam());
         Response response = query.performQuery();
         return response;
     }

    /**
     * Perform lookup on acoustids, and retrieve recordings and release ids that are linked to these acoustids if any
     */
    public Response lookupRecordingsAndReleaseIdsForAcoustIds(List<String> acoustIds) throws AcoustidException
    {
        // Same shape as lookupRecordingsForAcoustIds, adding RELEASEIDS to the META string.
        AcoustIdLookupQuery query = new AcoustIdLookupQuery();
        query.prepareForSubmission();
        query.setParam(AcoustIdLookupParams.FORMAT, "xml");
        query.setParam(AcoustIdLookupParams.CLIENT, apiKey);
        query.setParam(AcoustIdLookupParams.BATCH, "1");
        for (int i = 0; i < acoustIds.size(); i++)
        {
            query.setParam(AcoustIdLookupParams.TRACKID, i, acoustIds.get(i));
        }
        query.setParam(AcoustIdLookupParams.META, AcoustIdMetaOptions.RECORDINGS.getParam() + " " + AcoustIdMetaOptions.RELEASEIDS.getParam() + " "+ AcoustIdMetaOptions.SOURCES.getParam() + " " + AcoustIdMetaOptions.COMPRESS.getParam());
        Response response = query.performQuery();
        return response;
    }

    /**
     * Retrieve acoustids and store in the list of tags at the same index
     * There is a maximum that can be lookedup in any one batch call
     *
     * @throws AcoustidException
     */
    public void getAcoustIdsThatMatchFingerprints(List<Song> editTags) throws AcoustidException
    {
        // Splits the list into chunks of MAX_NO_OF_LOOKUPS_IN_ONE_BATCH_CALL and sends one request
        // per chunk. With 45 songs, the loop sends 0 to 19, then the first 20 of the remaining 25,
        // and then the last 5 go out after the loop.
        logger.severe("Looking up Acoustids:" + editTags.size());
        while (editTags.size() > MAX_NO_OF_LOOKUPS_IN_ONE_BATCH_CALL)
        {
            // subList returns a view, and each chunk starts at index 0, so the indexes in the
            // response match positions within that chunk.
            List<Song> batchTags = editTags.subList(0, MAX_NO_OF_LOOKUPS_IN_ONE_BATCH_CALL);
            doGetAcoustIdsThatMatchFingerprints(batchTags);
            // The list is replaced by a view of whatever comes after the chunk just sent, and the
            // loop goes on until at most 20 remain.
            editTags = editTags.subList(MAX_NO_OF_LOOKUPS_IN_ONE_BATCH_CALL, editTags.size());
        }
        // An empty list, or one consumed exactly in whole chunks of 20, sends no further request.
        if (editTags.size() > 0)
        {
            doGetAcoustIdsThatMatchFingerprints(editTags);
        }
    }

    /**
     * Retrieve acoustids and store in the list of tags at the same index
     *
     * @throws AcoustidException
     */
    private void doGetAcoustIdsThatMatchFingerprints(List<Song> editTags) throws AcoustidException
    {
        // Results are written onto the Song objects themselves, so changes made through a subList
        // view reach the caller's songs.
        logger.severe("Looking up Acoustids:" + editTags.size());
        Response response = lookupAcoustIdsForFingerprints(editTags);
        // A null or error response is logged and skipped; the songs in this chunk keep their
        // current ACOUSTID_ID, and no exception is thrown.
        if (response == null)
        {
            logger.severe("Unable to lookup fingerprints");
            return;
        }
        else if (response.getStatus().equals("error"))
        {
            logger.severe("Unable to lookup fingerprints:" + response.getStatus());
            return;
        }
        // Each returned Fingerprint holds its batch index and any matching results.
        for (Fingerprint fingerprint : response.getFingerprints().getFingerprint())
        {
            Results results = fingerprint.getResults();
            if (results != null)
            {
                if (results.getResult() != null && results.getResult().size() > 0)
                {
                    // Only fingerprints with at least one result are written, and the id stored is
                    // the top-scoring result's id from getBestResult.
                    editTags.get(fingerprint.getIndex().intValue()).setField(SongFieldKey.ACOUSTID_ID, getBestResult(results).getId());
                }
            }
        }
    }

    /**
     * Retrieve the result with the highest score
     */
    public static Result getBestResult(Results results)
    {
        // Returns null for null or empty results. Otherwise it walks the results and keeps the
        // highest score.
        Result bestResult = null;
        if (results != null && results.getResult() != null && results.getResult().size() > 0)
        {
            for (Result nextResult : results.getResult())
            {
                //Replace only if strictly higher, so the first of equal scores wins
                if (bestResult == null || (nextResult.getScore().floatValue() > bestResult.getScore().floatValue()))
                {
                    // With scores 0.9, 0.95 and 0.95, the second result is kept, because the third
                    // is not strictly higher.
                    bestResult = nextResult;
                }
            }
        }
        return bestResult;
    }

    /**
     * Retrieve acoustids and store in the list of tags at the same index, also save the list
     * of recordingids associated with the acoustid
     *
     * @throws AcoustidException
     */
    public Map<Integer, List<String>> getAcoustIdsThatMatchFingerprintsAndRecordingList(List<Song> editTags)
            throws AcoustidException
    {
        // Unlike getAcoustIdsThatMatchFingerprints, this sends a single request. Songs beyond the
        // first MAX_NO_OF_LOOKUPS_IN_ONE_BATCH_CALL are neither looked up nor updated.
        logger.info("Looking up Acoustids:" + editTags.size());
        // LinkedHashMap keeps entries in the order the response lists its fingerprints. Keys are
        // batch indexes into editTags.
        Map<Integer, List<String>> tagsRecordingIds = new LinkedHashMap<Integer, List<String>>();
        //If too many to lookup at once just do the first bunch
        if (editTags.size() > MAX_NO_OF_LOOKUPS_IN_ONE_BATCH_CALL)
        {
            editTags = editTags.subList(0, MAX_NO_OF_LOOKUPS_IN_ONE_BATCH_CALL);
        }
        Response response = lookupAcoustIdsAndRecordingIdsForFingerprints(editTags);
        if (response == null)
        {
            logger.severe("Unable to lookup fingerprints");
            // On failure the empty map is returned, so callers never get null from this method.
            return tagsRecordingIds;
        }
        else if (response.getStatus().equals("error"))
        {
            logger.severe("Unable to lookup fingerprints:" + response.getStatus());
            return tagsRecordingIds;
        }
        for (Fingerprint fingerprint : response.getFingerprints().getFingerprint())
        {
            Results results = fingerprint.getResults();
            // Songs whose fingerprint found no result get no ACOUSTID_ID change and no map entry.
            if (results != null && results.getResult() != null && results.getResult().size() > 0)
            {
                Result bestResult = getBestResult(results);
                editTags.get(fingerprint.getIndex().intValue()).setField(SongFieldKey.ACOUSTID_ID, bestResult.getId());
                List<String> recordingIds = new ArrayList<String>();
                // A best result without recordings still gets an entry, mapped to an empty list.
                if (bestResult.getRecordings() != null && bestResult.getRecordings().getRecording() != null)
                {
                    for (Recording recording : bestResult.getRecordings().getRecording())
                    {
                        recordingIds.add(recording.getId());
                    }
                }
                tagsRecordingIds.put(fingerprint.getIndex().intValue(), recordingIds);
            }
        }
        return tagsRecordingIds;
    }

    /**
     * Create the Musicbrainz Release from Acoustid
     */
    public Release convertAcoustidReleaseToMBRelease(com.bravaza.acoustid.acoustidschema.Release acoustIdRelease, Releasegroup acoustIdReleaseGroup)
    {
        // Builds a fresh MusicBrainz Release from an AcoustID release. The release group must not
        // be null, because its type is read on every call and its title and artists are used as
        // fallbacks.
        ObjectFactory mbObjectFactory = new ObjectFactory();
        Release release = mbObjectFactory.createRelease();
        if (acoustIdRelease.getTitle() != null)
        {
            // Uses the release's own title when present and falls back to the release group title.
            release.setTitle(acoustIdRelease.getTitle());
        }
        else
        {
            release.setTitle(acoustIdReleaseGroup.getTitle());
        }
        release.setCountry(acoustIdRelease.getCountry());
        if(acoustIdRelease.getDate()!=null)
        {
            if(acoustIdRelease.getDate().getYear()!=null)
            {
                // Only the year is copied, so a release dated 1998 gets the date "1998"; month and
                // day are not carried over.
                release.setDate(acoustIdRelease.getDate().getYear().toString());
            }

        }
        ReleaseGroup releaseGroup = mbObjectFactory.createReleaseGroup();
        release.setId(acoustIdRelease.getId());
        // The AcoustID group type fills both the type and the primary type of the new release
        // group.
        releaseGroup.setType(acoustIdReleaseGroup.getType());
        releaseGroup.setPrimaryType(acoustIdReleaseGroup.getType());
        release.setReleaseGroup(releaseGroup);

        // Artist credits come from the release when it lists artists and otherwise from the
        // release group, which must then have artists.
        if(acoustIdRelease.getArtists()!=null)
        {
            ArtistCredit ac = mbObjectFactory.createArtistCredit();
            getNameCreditsFromAcoustIdArtist(ac, acoustIdRelease.getArtists().getArtist());
            release.setArtistCredit(ac);
        }
        else
        {
            ArtistCredit ac = mbObjectFactory.createArtistCredit();
            getNameCreditsFromAcoustIdArtist(ac, acoustIdReleaseGroup.getArtists().getArtist());
            release.setArtistCredit(ac);
        }
        MediumList ml = mbObjectFactory.createMediumList();
        // Only the track count is copied; the medium list gets no Medium entries here.
        ml.setTrackCount(acoustIdRelease.getTrackCount());
        release.setMediumList(ml);
        return release;

    }

    /**
     * A Music Brainz Track can have multiple releases with each releases has having multiple mediums and each medium
     * having a tracklist. We currently only support one medium and one release for each Music Brainz Track.
     *
     * @param acoustIdRecording   cannot be null
     * @param acoustIdRelease     can be null
     * @param acoustIdMedium      cannot be null
     */
    public com.bravaza.musicschema.Recording convertAcoustIdTrackToMusicBrainzTrack(Recording acoustIdRecording, Releasegroup acoustIdReleaseGroup, com.bravaza.acoustid.acoustidschema.Release acoustIdRelease, Medium acoustIdMedium)
    {
        // acoustIdMedium must list at least one track, because its first track is read at once and
        // becomes the track placed on the release.
        ObjectFactory mbObjectFactory = new ObjectFactory();
        com.bravaza.musicschema.Recording recording = mbObjectFactory.createRecording();
        ReleaseGroup rg = mbObjectFactory.createReleaseGroup();
        recording.setId(acoustIdRecording.getId());
        Track acoustIdTrack = acoustIdMedium.getTracks().getTrack().get(0);
        // Release group fields are copied only when a group is given; secondary types are copied
        // in order into a new list.
        if(acoustIdReleaseGroup!=null)
        {
            rg.setId(acoustIdReleaseGroup.getId());
            rg.setPrimaryType(acoustIdReleaseGroup.getType());
            rg.setType(acoustIdReleaseGroup.getType());
            rg.setTitle(acoustIdReleaseGroup.getTitle());
            if (acoustIdReleaseGroup.getSecondarytypes()!=null)
            {
                SecondaryTypeList stl = mbObjectFactory.createSecondaryTypeList();
                rg.setSecondaryTypeList(stl);
                for (String secondarytype:acoustIdReleaseGroup.getSecondarytypes().getSecondarytype())
                {
                    stl.getSecondaryType().add(secondarytype);
                }
            }
        }
        // With no release, the returned recording carries only its id: no title, length, release
        // list or artist credit is set.
        if (acoustIdRelease != null)
        {
            if (acoustIdTrack.getTitle() != null)
            {
                // The track title is preferred over the recording title, since a track can carry a
                // title specific to that release.
                recording.setTitle(acoustIdTrack.getTitle());
            }
            else
            {
                recording.setTitle(acoustIdRecording.getTitle());
            }

            if (acoustIdRecording.getDuration() != null)
            {
                // Duration is in seconds and is multiplied into milliseconds as an int, so 215
                // becomes 215000.
                recording.setLength(BigInteger.valueOf(acoustIdRecording.getDuration().intValue() * 1000));
            }
            recording.setReleaseList(mbObjectFactory.createReleaseList());
            Release release = mbObjectFactory.createRelease();
            release.setReleaseGroup(rg);
            release.setId(acoustIdRelease.getId());
            release.setCountry(acoustIdRelease.getCountry());
            if(acoustIdRelease.getDate()!=null)
            {
                if(acoustIdRelease.getDate().getYear()!=null)
                {
                    release.setDate(acoustIdRelease.getDate().getYear().toString());
                }
            }
            if (acoustIdRelease.getTitle() != null)
            {
                release.setTitle(acoustIdRelease.getTitle());
            }
            else
            {
                // When the release has no title, the release group's title is used, so the group
                // must then be non-null.
                release.setTitle(acoustIdReleaseGroup.getTitle());
            }
            ArtistCredit rac = mbObjectFactory.createArtistCredit();
            // Release artists are preferred, then release group artists, then recording artists.
            // When none are present the credit stays empty.
            if(acoustIdRelease.getArtists()!=null)
            {
                getNameCreditsFromAcoustIdArtist(rac, acoustIdRelease.getArtists().getArtist());
            }
            else if (acoustIdReleaseGroup!=null && acoustIdReleaseGroup.getArtists()!=null)
            {
                getNameCreditsFromAcoustIdArtist(rac, acoustIdReleaseGroup.getArtists().getArtist());
            }
            else if (acoustIdRecording.getArtists()!=null)
            {
                getNameCreditsFromAcoustIdArtist(rac, acoustIdRecording.getArtists().getArtist());
            }
            release.setArtistCredit(rac);
            MediumList ml = mbObjectFactory.createMediumList();
            ml.setTrackCount(acoustIdRelease.getTrackCount());
            release.setMediumList(ml);
            com.bravaza.musicschema.Medium medium = mbObjectFactory.createMedium();
            medium.setPosition(acoustIdMedium.getPosition());
            medium.setTrackList(mbObjectFactory.createMediumTrackList());
            // The track's position on its medium is stored as the track list offset.
            medium.getTrackList().setOffset(acoustIdTrack.getPosition());
            // Format is copied only when non-empty, so an empty string leaves the medium format
            // unset.
            if(acoustIdMedium.getFormat()!=null && acoustIdMedium.getFormat().length()>0)
            {
                medium.setFormat(acoustIdMedium.getFormat());
            }
            release.getMediumList().getMedium().add(medium);
            // The recording ends up with exactly one release holding exactly one medium.
            recording.getReleaseList().getRelease().add(release);
            ArtistCredit ac = mbObjectFactory.createArtistCredit();
            // Track artists are preferred; otherwise the recording's artists are used, and these
            // must then be non-null.
            if (acoustIdTrack.getArtists() != null)
            {
                getNameCreditsFromAcoustIdArtist(ac, acoustIdTrack.getArtists().getArtist());
            }
            else
            {
                getNameCreditsFromAcoustIdArtist(ac, acoustIdRecording.getArtists().getArtist());
            }
            recording.setArtistCredit(ac);
        }
        return recording;
    }

    /**
     * Convert the Acoustid slimmed down track down to the Music Brainz Track
     */
    public com.bravaza.musicschema.Recording convertAcoustIdTrackToMusicBrainzTrack(Recording acoustIdRecording)
    {
        // Copies only id, title, duration and artists, with no release or medium data.
        ObjectFactory mbObjectFactory = new ObjectFactory();
        com.bravaza.musicschema.Recording recording = mbObjectFactory.createRecording();
        recording.setId(acoustIdRecording.getId());
        recording.setTitle(acoustIdRecording.getTitle());
        if (acoustIdRecording.getDuration() != null)
        {
            // Seconds become milliseconds as in the full converter, so 180 becomes 180000.
            recording.setLength(BigInteger.valueOf(acoustIdRecording.getDuration().intValue() * 1000));
        }
        ArtistCredit ac = new ObjectFactory().createArtistCredit();
        // Without artists the recording still gets an artist credit, left empty.
        if (acoustIdRecording.getArtists() != null)
        {
            getNameCreditsFromAcoustIdArtist(ac, acoustIdRecording.getArtists().getArtist());
        }
        recording.setArtistCredit(ac);
        return recording;
    }

    /**
     * Appends one NameCredit per artist to ac, keeping list order, and never clears what ac
     * already holds. Each credit gets a new Artist with the same id and name. An empty list adds
     * nothing.
     */
    private void getNameCreditsFromAcoustIdArtist(ArtistCredit ac, List<Artist> acoustidArtists)
    {
        for (int i = 0; i < acoustidArtists.size(); i++)
        {
            com.bravaza.musicschema.Artist artist = new ObjectFactory().createArtist();
            NameCredit nc = new ObjectFactory().createNameCredit();
            Artist acoustidArtist = acoustidArtists.get(i);
            artist.setId(acoustidArtist.getId());
            artist.setName(acoustidArtist.getName());
            nc.setName(acoustidArtist.getName());
            nc.setArtist(artist);
            // Every credit except the last gets "&" as its join phrase. For three artists A, B and
            // C, A and B get "&" and C gets none.
            if (i < (acoustidArtists.size() - 1))
            {
                nc.setJoinphrase("&");
            }
            ac.getNameCredit().add(nc);
        }
    }


    /**
     * Perform a lookup using list of Tag, batching all together, and return response that also includes
     * the user metadata for each track/acoustid
     */
    public Response lookupReleasesWithUsermetaForFingerprints(List<Song> editTags) throws AcoustidException
    {
        // Adds USERMETA to the recordings and release options, which makes the batch method flag
        // the query before sending.
        EnumSet<AcoustIdMetaOptions> metaOptions = EnumSet.of(AcoustIdMetaOptions.RECORDINGS, AcoustIdMetaOptions.USERMETA, AcoustIdMetaOptions.RELEASES,AcoustIdMetaOptions.RELEASEGROUPS, AcoustIdMetaOptions.COMPRESS);
        return lookupReleasesForFingerprints(editTags, metaOptions);
    }

    /**
     * Perform a lookup using list of acoustids, batching all together, and return response that also includes
     * the user metadata for each track/acoustid
     */
    public Response lookupReleasesWithUsermetaForAcoustIds(List<String> acoustIds) throws AcoustidException
    {
        // Same options as the Song-based user metadata lookup, but driven by a list of acoustids.
        EnumSet<AcoustIdMetaOptions> metaOptions = EnumSet.of(AcoustIdMetaOptions.RECORDINGS, AcoustIdMetaOptions.USERMETA, AcoustIdMetaOptions.RELEASES,AcoustIdMetaOptions.RELEASEGROUPS, AcoustIdMetaOptions.COMPRESS);
        return lookupReleasesForAcoustIds(acoustIds, metaOptions);
    }

    public Response lookupRecordingReleasesGroupsForAcoustIds(List<String> acoustIds) throws AcoustidException
    {
        // Uses RELEASEIDS instead of RELEASES, together with sources, recordings and release
        // groups, in compressed form.
        EnumSet<AcoustIdMetaOptions> metaOptions = EnumSet.of(AcoustIdMetaOptions.SOURCES, AcoustIdMetaOptions.RECORDINGS,  AcoustIdMetaOptions.RELEASEIDS, AcoustIdMetaOptions.RELEASEGROUPS, AcoustIdMetaOptions.COMPRESS);
        return lookupReleasesForAcoustIds(acoustIds, metaOptions);
    }
}
