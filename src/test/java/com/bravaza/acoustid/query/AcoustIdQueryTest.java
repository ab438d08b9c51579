/*
 * Exercises AcoustIdQuery's public calls against the running service. It covers user creation and
 * lookup, and single and batch lookups by fingerprint or track id with different meta sets. It
 * also covers the usermeta artist names, songs posted twenty at a time, lookups by MusicBrainz id,
 * the choice of best result, one instance per key and error reporting. Most tests submit fresh
 * songs with ServiceFixture.submit and take the track ids it returns. They then check that each
 * lookup returns those ids at the right index, with only the metadata its meta set asks for. The
 * post counter is static and shared, so tests that count posts reset it first.
 */
package com.bravaza.acoustid.query;

import com.bravaza.acoustid.acoustidschema.Artist;
import com.bravaza.acoustid.acoustidschema.Fingerprint;
import com.bravaza.acoustid.acoustidschema.Mbid;
import com.bravaza.acoustid.acoustidschema.Recording;
import com.bravaza.acoustid.acoustidschema.Releasegroup;
import com.bravaza.acoustid.acoustidschema.Result;
import com.bravaza.acoustid.acoustidschema.Results;
import com.bravaza.acoustid.acoustidschema.Track;
import com.bravaza.acoustid.exception.AcoustidException;
import com.bravaza.songlayer.Song;
import com.bravaza.songlayer.SongFieldKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.bravaza.acoustid.query.ServiceFixture.API_KEY;
import static com.bravaza.acoustid.query.ServiceFixture.MBID_WITH_TWO_RELEASE_GROUPS;
import static com.bravaza.acoustid.query.ServiceFixture.SINGLE_MBID;
import static com.bravaza.acoustid.query.ServiceFixture.fingerprint;
import static com.bravaza.acoustid.query.ServiceFixture.songs;
import static com.bravaza.acoustid.query.ServiceFixture.submit;
import static com.bravaza.acoustid.query.ServiceFixture.trackIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AcoustIdQueryTest
{
    /**
     * Instances are cached per key, so this is the same object the other test classes use for
     * API_KEY.
     */
    private AcoustIdQuery query = AcoustIdQuery.getInstance(API_KEY);

    @BeforeClass
    public static void startService() throws Exception
    {
        ServiceFixture.start();
    }

    /**
     * This helper and the one below take element 0 and throw IndexOutOfBoundsException when the
     * list is empty.
     */
    static Recording firstRecording(Result result)
    {
        return result.getRecordings().getRecording().get(0);
    }

    static Result firstResult(Fingerprint fingerprint)
    {
        return fingerprint.getResults().getResult().get(0);
    }

    @Test
    public void createUserGivesANewApiKey() throws Exception
    {
        String first = query.createUser().getUser().getApikey();
        String second = query.createUser().getUser().getApikey();
        // Each new key is ten characters, and two calls give two different keys.
        assertEquals(10, first.length());
        assertFalse(first.equals(second));
    }

    @Test
    public void lookupUserGivesTheUser() throws Exception
    {
        assertEquals(ServiceFixture.user, query.lookupUser(ServiceFixture.user).getUser().getApikey());
    }

    @Test
    public void singleLookupByFingerprintOrTrackId() throws Exception
    {
        List<Song> song = songs(1);
        // trackIds gives one track id per submitted song, in song order, as the later index checks
        // rely on.
        String trackId = trackIds(submit(song, MBID_WITH_TWO_RELEASE_GROUPS, null, null)).get(0);

        // An empty track id and 215 seconds; the exact fingerprint scores 1.0, and the one
        // submission gives a sources count of 1.
        Result full = query.lookupFingerprint(fingerprint(song.get(0)), "", 215).getResults().getResult().get(0);
        assertEquals(trackId, full.getId());
        assertEquals(1.0f, full.getScore(), 0);
        assertEquals(1, firstRecording(full).getSources().intValue());
        // Release group 1 is the compilation; its first release carries both mediums.
        Releasegroup compilation = firstRecording(full).getReleasegroups().getReleasegroup().get(1);
        assertEquals(2, compilation.getReleases().getRelease().get(0).getMediums().getMedium().size());

        // An empty fingerprint with a track id and duration 0 looks the track up by id, and this
        // lookup returns recordings without release groups.
        Recording standalone = firstRecording(query.lookupFingerprintForStandalone("", trackId, 0).getResults().getResult().get(0));
        assertEquals("Harbour Lights", standalone.getTitle());
        assertNull(standalone.getReleasegroups());

        // This lookup puts release groups directly on the result and leaves recordings null.
        Result releases = query.lookupReleasesForFingerprint(fingerprint(song.get(0)), "", 215).getResults().getResult().get(0);
        assertNull(releases.getRecordings());
        assertEquals("Tidewater Collected", releases.getReleasegroups().getReleasegroup().get(1).getTitle());

        Result recordings = query.lookupRecordingsForAcoustId(trackId).getResults().getResult().get(0);
        assertEquals(MBID_WITH_TWO_RELEASE_GROUPS, firstRecording(recordings).getId());
    }

    @Test
    public void batchLookupOfSongsKeepsEachSongsIndex() throws Exception
    {
        List<Song> songs = songs(2);
        List<String> trackIds = trackIds(submit(songs, MBID_WITH_TWO_RELEASE_GROUPS, null, null));
        // The second song carries its track id as well as its fingerprint, and the batch still
        // answers it at index 1 with that same track.
        songs.get(1).setField(SongFieldKey.ACOUSTID_ID, trackIds.get(1));

        List<Fingerprint> releases = query.lookupReleasesForFingerprints(songs).getFingerprints().getFingerprint();
        // Each answer's index is the song's position in the list passed in.
        assertEquals(1, releases.get(1).getIndex().intValue());
        assertEquals(trackIds.get(1), firstResult(releases.get(1)).getId());
        assertEquals(trackIds.get(0), firstResult(releases.get(0)).getId());
        assertEquals(2, firstResult(releases.get(0)).getReleasegroups().getReleasegroup().size());

        Fingerprint withSources = query.lookupReleasesWithSourcesForFingerprints(songs).getFingerprints().getFingerprint().get(1);
        assertEquals(1, firstRecording(firstResult(withSources)).getSources().intValue());

        Fingerprint recordings = query.lookupRecordingsForFingerprints(songs).getFingerprints().getFingerprint().get(0);
        assertEquals("Harbour Lights", firstRecording(firstResult(recordings)).getTitle());
        // The recordings-only lookup leaves release groups out.
        assertNull(firstRecording(firstResult(recordings)).getReleasegroups());

        Fingerprint all = query.lookupRecordingsReleaseGroupsReleasesForFingerprints(songs).getFingerprints().getFingerprint().get(0);
        Releasegroup album = firstRecording(firstResult(all)).getReleasegroups().getReleasegroup().get(0);
        assertEquals("GB", album.getReleases().getRelease().get(0).getCountry());
        // The combined lookup does not ask for sources, so none come back.
        assertNull(firstRecording(firstResult(all)).getSources());
    }

    @Test
    public void batchLookupOfTrackIds() throws Exception
    {
        List<String> trackIds = trackIds(submit(songs(2), MBID_WITH_TWO_RELEASE_GROUPS, null, null));

        // The empty first id yields no answer, so one fingerprint comes back, but its index is 1,
        // its position in the input list.
        List<Fingerprint> releases = query.lookupReleasesForAcoustIds(Arrays.asList("", trackIds.get(1)),
                EnumSet.of(AcoustIdMetaOptions.RELEASES)).getFingerprints().getFingerprint();
        assertEquals(1, releases.size());
        assertEquals(1, releases.get(0).getIndex().intValue());
        // Only RELEASES was asked for, so the releases sit directly under the result: two here.
        assertEquals(2, firstResult(releases.get(0)).getReleases().getRelease().size());

        Fingerprint withSources = query.lookupReleasesWithSourcesForAcoustids(trackIds).getFingerprints().getFingerprint().get(1);
        assertEquals(trackIds.get(1), firstResult(withSources).getId());
        assertEquals(1, firstRecording(firstResult(withSources)).getSources().intValue());

        Fingerprint groups = query.lookupRecordingReleasesGroupsForAcoustIds(trackIds).getFingerprints().getFingerprint().get(0);
        com.bravaza.acoustid.acoustidschema.Release releaseId = firstRecording(firstResult(groups)).getReleasegroups()
                .getReleasegroup().get(0).getReleases().getRelease().get(0);
        assertEquals("b2c3d4e5-f6a7-4b8c-9d0e-1f2a3b4c5d6e", releaseId.getId());
        // This lookup returns release ids without titles.
        assertNull(releaseId.getTitle());

        Fingerprint recordings = query.lookupRecordingsForAcoustIds(trackIds).getFingerprints().getFingerprint().get(0);
        assertEquals("Harbour Lights", firstRecording(firstResult(recordings)).getTitle());

        Fingerprint releaseIds = query.lookupRecordingsAndReleaseIdsForAcoustIds(trackIds).getFingerprints().getFingerprint().get(0);
        List<com.bravaza.acoustid.acoustidschema.Release> ids = firstRecording(firstResult(releaseIds)).getReleases().getRelease();
        assertEquals(2, ids.size());
        // Release ids come without titles here too.
        assertNull(ids.get(1).getTitle());
    }

    @Test
    public void usermetaGivesTheSubmittedArtistAsName() throws Exception
    {
        List<Song> song = songs(1);
        // The last two arguments submit a title and an artist alongside the fingerprint and
        // recording id.
        String trackId = trackIds(submit(song, MBID_WITH_TWO_RELEASE_GROUPS, "港の灯", "Tidewater 4")).get(0);

        Result byFingerprint = firstResult(query.lookupReleasesWithUsermetaForFingerprints(song).getFingerprints().getFingerprint().get(0));
        // The submitted metadata comes back as a second recording with no id, holding the title
        // and artist exactly as submitted.
        Recording submitted = byFingerprint.getRecordings().getRecording().get(1);
        assertNull(submitted.getId());
        assertEquals("港の灯", submitted.getTitle());
        assertEquals("Tidewater 4", submitted.getArtists().getArtist().get(0).getName());
        // An artist that already holds a name is left alone
        Artist musicBrainz = firstRecording(byFingerprint).getArtists().getArtist().get(0);
        assertEquals("0a8e97fd-1f4c-4d2a-9e4b-6f1d2c3b4a51", musicBrainz.getId());
        assertEquals("The Tidewater Quartet", musicBrainz.getName());

        // A lookup by track id gives the submitted artist's name the same way.
        Result byTrackId = firstResult(query.lookupReleasesWithUsermetaForAcoustIds(Arrays.asList(trackId)).getFingerprints().getFingerprint().get(0));
        assertEquals("Tidewater 4", byTrackId.getRecordings().getRecording().get(1).getArtists().getArtist().get(0).getName());
    }

    @Test
    public void acoustIdsForSongsArePostedTwentyAtATime() throws Exception
    {
        // 45 songs posted twenty at a time need 20 + 20 + 5, which is 3 posts.
        List<Song> songs = songs(45);
        List<String> trackIds = trackIds(submit(songs, null, null, null));
        // The counter is reset after submitting, so only the lookup posts are counted.
        AbstractAcoustidQuery.resetQueryCount();
        query.getAcoustIdsThatMatchFingerprints(songs);
        assertEquals(3, AbstractAcoustidQuery.getQueryCount());
        for (int i = 0; i < songs.size(); i++)
        {
            // Each song gets its own track id written into ACOUSTID_ID.
            assertEquals(trackIds.get(i), songs.get(i).getFieldValueOrEmptyString(SongFieldKey.ACOUSTID_ID));
        }
    }

    @Test
    public void acoustIdsAndRecordingIdsForTheFirstTwentySongs() throws Exception
    {
        // With 21 songs, only the first twenty are looked up: the map has keys 0 to 19, and song
        // 20 keeps an empty ACOUSTID_ID.
        List<Song> songs = songs(21);
        List<String> trackIds = trackIds(submit(songs, SINGLE_MBID, null, null));
        Map<Integer, List<String>> recordingIds = query.getAcoustIdsThatMatchFingerprintsAndRecordingList(songs);
        assertEquals(20, recordingIds.size());
        assertEquals(Arrays.asList(SINGLE_MBID), recordingIds.get(19));
        assertEquals(trackIds.get(19), songs.get(19).getFieldValueOrEmptyString(SongFieldKey.ACOUSTID_ID));
        assertEquals("", songs.get(20).getFieldValueOrEmptyString(SongFieldKey.ACOUSTID_ID));
    }

    @Test
    public void tracksForMusicBrainzIds() throws Exception
    {
        // The lookup asks for two mbids, and the element at index 1 answers SINGLE_MBID; the newly
        // submitted track must be among its tracks.
        String trackId = trackIds(submit(songs(1), SINGLE_MBID, null, null)).get(0);
        Mbid single = query.lookupAcoustIdsForMusicbrainzId(Arrays.asList(MBID_WITH_TWO_RELEASE_GROUPS, SINGLE_MBID))
                .getMbids().getMbid().get(1);
        assertEquals(SINGLE_MBID, single.getMbid());
        List<String> linked = new ArrayList<String>();
        for (Track track : single.getTracks().getTrack())
        {
            linked.add(track.getId());
        }
        assertTrue(linked.contains(trackId));

        // main prints each mbid on its own line, followed by its track ids. The first line is the
        // first mbid, and the lines after SINGLE_MBID are its tracks, in the same order as the
        // lookup.
        String printed = ServiceFixture.printedByMain(AcoustIdQuery.class, API_KEY, AcoustIdQuery.getServerUrl());
        // Splits on "\n" with an optional "\r", so either line ending works.
        List<String> lines = Arrays.asList(printed.split("\\r?\\n"));
        assertEquals(MBID_WITH_TWO_RELEASE_GROUPS, lines.get(0));
        assertEquals(linked, lines.subList(lines.indexOf(SINGLE_MBID) + 1, lines.size()));
    }

    @Test
    public void bestResultIsTheFirstOfTheHighestScores()
    {
        Results results = new Results();
        String[] ids = {"low", "first-high", "second-high", "lower"};
        // Two results tie at 0.9, and the first of them wins. An empty or null Results gives null.
        float[] scores = {0.6f, 0.9f, 0.9f, 0.5f};
        for (int i = 0; i < ids.length; i++)
        {
            Result result = new Result();
            result.setId(ids[i]);
            result.setScore(scores[i]);
            results.getResult().add(result);
        }
        assertEquals("first-high", AcoustIdQuery.getBestResult(results).getId());
        assertNull(AcoustIdQuery.getBestResult(new Results()));
        assertNull(AcoustIdQuery.getBestResult(null));
    }

    @Test
    public void oneInstancePerKey()
    {
        // new String("key") is a different object but an equal string, so instances are keyed by
        // string equality.
        assertSame(AcoustIdQuery.getInstance(new String("key")), AcoustIdQuery.getInstance("key"));
        assertNotSame(AcoustIdQuery.getInstance("key"), AcoustIdQuery.getInstance("other"));
        assertTrue(AcoustIdQuery.isPuidValidFormat(SINGLE_MBID));
        // The same id with its first character dropped is rejected.
        assertFalse(AcoustIdQuery.isPuidValidFormat(SINGLE_MBID.substring(1)));
    }

    @Test
    public void failedLookupsThrowAcoustidException() throws Exception
    {
        AbstractAcoustidQuery.resetQueryCount();
        // Nothing to look up: no post, and null
        assertNull(query.lookupFingerprint("", "", 0));
        // No post was made for the empty lookup.
        assertEquals(0, AbstractAcoustidQuery.getQueryCount());
        try
        {
            // An unknown user key brings an error reply, and the exception's message holds that
            // whole reply.
            query.lookupUser("unknown");
            fail();
        }
        catch (AcoustidException ae)
        {
            // The service's whole error reply
            assertTrue(ae.getMessage(), ae.getMessage().contains("<message>invalid user API key</message>"));
        }
        // The key is static, so it is cleared only inside this try and restored in finally for the
        // tests that follow.
        AcoustIdQuery.setApiKey(null);
        try
        {
            query.createUser();
            fail();
        }
        catch (AcoustidException ae)
        {
            assertTrue(ae.getMessage(), ae.getMessage().startsWith("Problem with submission:"));
        }
        finally
        {
            AcoustIdQuery.setApiKey(API_KEY);
        }
        // One post for the user lookup and one for the createUser attempt with no key gives 2.
        assertEquals(2, AbstractAcoustidQuery.getQueryCount());
    }
}
