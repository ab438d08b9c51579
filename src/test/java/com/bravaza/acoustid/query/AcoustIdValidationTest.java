package com.bravaza.acoustid.query;

import com.bravaza.acoustid.acoustidschema.Recording;
import com.bravaza.acoustid.acoustidschema.Recordings;
import com.bravaza.acoustid.acoustidschema.Releasegroup;
import com.bravaza.songlayer.Song;

import java.math.BigInteger;
import java.util.List;

import org.junit.Test;

import static com.bravaza.acoustid.query.ServiceFixture.API_KEY;
import static com.bravaza.acoustid.query.ServiceFixture.MBID_WITH_TWO_RELEASE_GROUPS;
import static com.bravaza.acoustid.query.ServiceFixture.SINGLE_MBID;
import static com.bravaza.acoustid.query.ServiceFixture.songs;
import static com.bravaza.acoustid.query.ServiceFixture.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AcoustIdValidationTest
{
    /**
     * The duration is in seconds and stays unset for null, while the validation takes the song's
     * length in milliseconds, as 200000 for 200 s.
     */
    static Recording recording(Integer durationInSeconds)
    {
        Recording recording = new Recording();
        if (durationInSeconds != null)
        {
            recording.setDuration(BigInteger.valueOf(durationInSeconds));
        }
        return recording;
    }

    @Test
    public void durationWindowIsFifteenSecondsEitherSide()
    {
        // The window is 200 s plus or minus 15. So 185 and 215 pass, while 184 and 216, each 16 s
        // off, fail; an unset or zero duration passes.
        assertTrue(AcoustIdValidation.isTrackLengthWithinDuration(recording(185), 200000));
        assertTrue(AcoustIdValidation.isTrackLengthWithinDuration(recording(215), 200000));
        assertFalse(AcoustIdValidation.isTrackLengthWithinDuration(recording(184), 200000));
        assertFalse(AcoustIdValidation.isTrackLengthWithinDuration(recording(216), 200000));
        assertTrue(AcoustIdValidation.isTrackLengthWithinDuration(recording(null), 200000));
        assertTrue(AcoustIdValidation.isTrackLengthWithinDuration(recording(0), 200000));
    }

    @Test
    public void candidatesAreStrippedByDurationAndTrackCount() throws Exception
    {
        ServiceFixture.start();
        // One track linked to a recording of 215 s and one of 187 s
        List<Song> song = songs(1);
        // The second submission carries the same fingerprint and duration, so it scores 1.0
        // against the track the first made and joins it. That one track then holds both MBIDs, in
        // submission order.
        submit(song, MBID_WITH_TWO_RELEASE_GROUPS, null, null);
        submit(song, SINGLE_MBID, null, null);
        Recordings recordings = AcoustIdQuery.getInstance(API_KEY).lookupRecordingsReleaseGroupsReleasesForFingerprints(song)
                .getFingerprints().getFingerprint().get(0).getResults().getResult().get(0).getRecordings();
        assertEquals(2, recordings.getRecording().size());
        // A recording without duration or release groups
        recordings.getRecording().add(recording(null));

        // The 187 s recording lies 28 s from 215 s and is removed, while the one without a
        // duration stays, leaving two.
        AcoustIdValidation.stripTracksThatArentWithinDuration(215000, recordings);
        assertEquals(2, recordings.getRecording().size());
        assertEquals(MBID_WITH_TWO_RELEASE_GROUPS, recordings.getRecording().get(0).getId());

        // The asserts expect only releases to go. The first release group keeps one release, the
        // compilation keeps none, and no recording is dropped, not even the one without release
        // groups.
        AcoustIdValidation.stripReleaseWithIncorrectNumberOfTracks(12, recordings);
        List<Releasegroup> releaseGroups = recordings.getRecording().get(0).getReleasegroups().getReleasegroup();
        assertEquals(1, releaseGroups.get(0).getReleases().getRelease().size());
        assertEquals(0, releaseGroups.get(1).getReleases().getRelease().size());
        assertEquals(2, recordings.getRecording().size());
    }
}
