package com.bravaza.acoustid.query;

import acoustidservice.AcoustIdStandIn;
import com.bravaza.acoustid.acoustidschema.Response;
import com.bravaza.acoustid.acoustidschema.Submission;
import com.bravaza.acoustid.exception.AcoustidException;
import com.bravaza.songlayer.Song;
import com.bravaza.songlayer.SongFieldKey;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Starts the web service's stand-in once for all tests, points the queries at it, and submits songs
 * through AcoustIdServerQuery as a user that it created
 */
class ServiceFixture
{
    static final String API_KEY = "test-client";
    // In the stand-in's MusicBrainz data: two release groups, the second a compilation on two mediums
    static final String MBID_WITH_TWO_RELEASE_GROUPS = "4e0d8649-1f89-44f3-91af-4c0dbee81f28";
    static final String SINGLE_MBID = "46909ba9-46c7-461e-a2ef-280eacd550e4";

    private static AcoustIdStandIn standIn;
    static String user;

    static synchronized void start() throws Exception
    {
        if (standIn == null)
        {
            standIn = AcoustIdStandIn.start(0);
            AcoustIdQuery.setApiKey(API_KEY);
            AcoustIdQuery.setServerUrl(standIn.getUrl());
            user = AcoustIdQuery.getInstance(API_KEY).createUser().getUser().getApikey();
        }
    }

    /**
     * Songs of 215 seconds, each with a fingerprint of its own
     */
    static List<Song> songs(int count)
    {
        List<Song> songs = new ArrayList<Song>();
        for (int i = 0; i < count; i++)
        {
            Song song = new Song();
            song.setField(SongFieldKey.ACOUSTID_FINGERPRINT, UUID.randomUUID().toString().replace("-", ""));
            song.setField(SongFieldKey.DURATION, "215");
            songs.add(song);
        }
        return songs;
    }

    /**
     * Submits the songs in one post, each with the mbid, title and artist where not null
     */
    static Response submit(List<Song> songs, String mbid, String title, String artist) throws AcoustidException
    {
        AcoustIdServerQuery submission = new AcoustIdServerQuery();
        submission.prepareForSubmission();
        submission.setParam(AcoustIdSubmitParams.CLIENT, API_KEY);
        submission.setParam(AcoustIdSubmitParams.USER, user);
        for (int i = 0; i < songs.size(); i++)
        {
            submission.setParamCount(i, AcoustIdSubmitParams.FINGERPRINT, fingerprint(songs.get(i)));
            submission.setParamCount(i, AcoustIdSubmitParams.DURATION, "215");
            if (mbid != null)
            {
                submission.setParamCount(i, AcoustIdSubmitParams.MBID, mbid);
            }
            if (title != null)
            {
                submission.setParamCount(i, AcoustIdSubmitParams.TRACK, title);
                submission.setParamCount(i, AcoustIdSubmitParams.ARTIST, artist);
            }
        }
        return submission.performQuery();
    }

    /**
     * The track each submission joined, in the order of the songs
     */
    static List<String> trackIds(Response submissionReply)
    {
        List<String> trackIds = new ArrayList<String>();
        for (Submission submission : submissionReply.getSubmissions().getSubmission())
        {
            trackIds.add(submission.getResult().getId());
        }
        return trackIds;
    }

    static String fingerprint(Song song)
    {
        return song.getFieldValueOrEmptyString(SongFieldKey.ACOUSTID_FINGERPRINT);
    }

    /**
     * What the program's main prints when given the args
     */
    static String printedByMain(Class<?> program, String... args) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            program.getMethod("main", String[].class).invoke(null, (Object) args);
        }
        finally
        {
            System.setOut(console);
        }
        return out.toString();
    }
}
