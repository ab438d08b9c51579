/*
 * Checks how acoustid schema objects from a lookup become MusicBrainz schema objects. A release is
 * converted together with its group. A recording is converted either with one chosen release
 * group, release and medium, or on its own. Two tests first submit one song linked to
 * MBID_WITH_TWO_RELEASE_GROUPS and convert what the service returns. The third builds objects by
 * hand to check which title and artists are used when the release lacks them. The helpers artists
 * and credited build input artist lists and flatten converted name credits into one string for
 * comparison.
 */
package com.bravaza.acoustid.query;

import com.bravaza.acoustid.acoustidschema.Artist;
import com.bravaza.acoustid.acoustidschema.Artists;
import com.bravaza.acoustid.acoustidschema.Medium;
import com.bravaza.acoustid.acoustidschema.Recording;
import com.bravaza.acoustid.acoustidschema.Releasegroup;
import com.bravaza.acoustid.acoustidschema.Track;
import com.bravaza.acoustid.acoustidschema.Tracks;
import com.bravaza.musicschema.NameCredit;
import com.bravaza.musicschema.Release;
import com.bravaza.songlayer.Song;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.bravaza.acoustid.query.ServiceFixture.API_KEY;
import static com.bravaza.acoustid.query.ServiceFixture.MBID_WITH_TWO_RELEASE_GROUPS;
import static com.bravaza.acoustid.query.ServiceFixture.fingerprint;
import static com.bravaza.acoustid.query.ServiceFixture.songs;
import static com.bravaza.acoustid.query.ServiceFixture.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AcoustIdConversionTest
{
    /**
     * getInstance returns one shared instance per key, so every test here uses the same query
     * object for API_KEY.
     */
    private AcoustIdQuery query = AcoustIdQuery.getInstance(API_KEY);

    @BeforeClass
    public static void startService() throws Exception
    {
        ServiceFixture.start();
    }

    /**
     * Adds one Artist per name, in argument order; with no names the list is empty.
     */
    static Artists artists(String... names)
    {
        Artists artists = new Artists();
        for (String name : names)
        {
            Artist artist = new Artist();
            artist.setName(name);
            artists.getArtist().add(artist);
        }
        return artists;
    }

    /**
     * Each credit's artist name is followed by its join phrase, with a null phrase counted as
     * empty; for example, three credits joined by "&" read "A&B&C".
     */
    static String credited(List<NameCredit> nameCredits)
    {
        StringBuilder sb = new StringBuilder();
        for (NameCredit nameCredit : nameCredits)
        {
            sb.append(nameCredit.getArtist().getName()).append(nameCredit.getJoinphrase() == null ? "" : nameCredit.getJoinphrase());
        }
        return sb.toString();
    }

    @Test
    public void releaseIsConvertedToMusicBrainzRelease() throws Exception
    {
        List<Song> song = songs(1);
        // The last two arguments, a title and an artist in the usermeta test, are left null, so
        // only the fingerprint-to-recording link is submitted.
        submit(song, MBID_WITH_TWO_RELEASE_GROUPS, null, null);
        // Looks up by fingerprint with an empty track id and 215 seconds; the first result's first
        // release group is the album.
        Releasegroup album = query.lookupReleasesForFingerprint(fingerprint(song.get(0)), "", 215).getResults().getResult().get(0)
                .getReleasegroups().getReleasegroup().get(0);

        // The group is passed with the release so that group-level data, such as the primary type,
        // fills the MusicBrainz release group.
        Release release = query.convertAcoustidReleaseToMBRelease(album.getReleases().getRelease().get(0), album);
        assertEquals("b2c3d4e5-f6a7-4b8c-9d0e-1f2a3b4c5d6e", release.getId());
        assertEquals("Harbour Lights", release.getTitle());
        assertEquals("GB", release.getCountry());
        assertEquals("1999", release.getDate());
        assertEquals("Album", release.getReleaseGroup().getPrimaryType());
        assertEquals("The Tidewater Quartet", credited(release.getArtistCredit().getNameCredit()));
        // The track count is read from the release's medium list.
        assertEquals(12, release.getMediumList().getTrackCount().intValue());
    }

    @Test
    public void recordingIsConvertedFullAndSlim() throws Exception
    {
        List<Song> song = songs(1);
        submit(song, MBID_WITH_TWO_RELEASE_GROUPS, null, null);
        Recording recording = query.lookupFingerprint(fingerprint(song.get(0)), "", 215).getResults().getResult().get(0)
                .getRecordings().getRecording().get(0);
        // Index 1 is the compilation group, whose first release holds two mediums.
        Releasegroup compilation = recording.getReleasegroups().getReleasegroup().get(1);
        com.bravaza.acoustid.acoustidschema.Release release = compilation.getReleases().getRelease().get(0);

        // Passing the release's second medium makes the converted release list just that medium.
        com.bravaza.musicschema.Recording full = query.convertAcoustIdTrackToMusicBrainzTrack(recording, compilation, release,
                release.getMediums().getMedium().get(1));
        assertEquals(MBID_WITH_TWO_RELEASE_GROUPS, full.getId());
        // The full and slim conversions of the same recording give different titles, so the title
        // depends on the release context passed in.
        assertEquals("Harbour Lights (live)", full.getTitle());
        // Length becomes milliseconds: 215 seconds gives 215000.
        assertEquals(215000, full.getLength().intValue());
        assertEquals("The Tidewater Quartet", credited(full.getArtistCredit().getNameCredit()));
        Release mbRelease = full.getReleaseList().getRelease().get(0);
        assertEquals("Tidewater Collected", mbRelease.getTitle());
        assertEquals(Arrays.asList("Compilation", "Live"), mbRelease.getReleaseGroup().getSecondaryTypeList().getSecondaryType());
        com.bravaza.musicschema.Medium medium = mbRelease.getMediumList().getMedium().get(0);
        // Positions count from 1: the medium at list index 1 reports position 2.
        assertEquals(2, medium.getPosition().intValue());
        assertEquals(9, medium.getTrackList().getOffset().intValue());
        assertEquals("CD", medium.getFormat());

        // The one-argument form converts only the recording, so no release list is built.
        com.bravaza.musicschema.Recording slim = query.convertAcoustIdTrackToMusicBrainzTrack(recording);
        assertEquals("Harbour Lights", slim.getTitle());
        assertEquals(215000, slim.getLength().intValue());
        assertEquals("The Tidewater Quartet", credited(slim.getArtistCredit().getNameCredit()));
        assertNull(slim.getReleaseList());
    }

    @Test
    public void untitledReleaseTakesTheGroupsTitleAndArtistsComeFromReleaseGroupOrRecording()
    {
        // The group has a title and three artists, while the release starts with neither.
        Releasegroup group = new Releasegroup();
        group.setTitle("Group Title");
        group.setArtists(artists("A", "B", "C"));
        com.bravaza.acoustid.acoustidschema.Release untitled = new com.bravaza.acoustid.acoustidschema.Release();
        Release release = query.convertAcoustidReleaseToMBRelease(untitled, group);
        assertEquals("Group Title", release.getTitle());
        // The untitled release takes the group's title, and with no artists of its own it credits
        // the group's three artists, joined by "&".
        assertEquals("A&B&C", credited(release.getArtistCredit().getNameCredit()));

        Recording recording = new Recording();
        recording.setTitle("Recording Title");
        recording.setArtists(artists("R"));
        // The medium holds a single track at position 4 with no title, and the converted recording
        // keeps the recording's title.
        Medium medium = new Medium();
        medium.setTracks(new Tracks());
        Track track = new Track();
        track.setPosition(BigInteger.valueOf(4));
        medium.getTracks().getTrack().add(track);

        com.bravaza.musicschema.Recording fromGroup = query.convertAcoustIdTrackToMusicBrainzTrack(recording, group, untitled, medium);
        assertEquals("Recording Title", fromGroup.getTitle());
        assertEquals("Group Title", fromGroup.getReleaseList().getRelease().get(0).getTitle());
        assertEquals("A&B&C", credited(fromGroup.getReleaseList().getRelease().get(0).getArtistCredit().getNameCredit()));

        // Once the release has its own artists, they win over the group's.
        untitled.setArtists(artists("D"));
        com.bravaza.musicschema.Recording fromRelease = query.convertAcoustIdTrackToMusicBrainzTrack(recording, group, untitled, medium);
        assertEquals("D", credited(fromRelease.getReleaseList().getRelease().get(0).getArtistCredit().getNameCredit()));

        // With neither the release nor the group holding artists, the recording's artists are
        // credited, so the order is release, then group, then recording.
        untitled.setArtists(null);
        group.setArtists(null);
        com.bravaza.musicschema.Recording fromRecording = query.convertAcoustIdTrackToMusicBrainzTrack(recording, group, untitled, medium);
        assertEquals("R", credited(fromRecording.getReleaseList().getRelease().get(0).getArtistCredit().getNameCredit()));
    }
}
