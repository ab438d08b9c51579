package com.bravaza.acoustid.query;

import com.bravaza.acoustid.acoustidschema.Recording;
import com.bravaza.acoustid.acoustidschema.Recordings;
import com.bravaza.acoustid.acoustidschema.Release;
import com.bravaza.acoustid.acoustidschema.Releasegroup;

import java.util.Iterator;

/**
 * Validate input
 *
 */
public class AcoustIdValidation
{
    
    /**
     * Allowed gap either side of the expected length, in milliseconds.
     */
    private static final int TRACK_LENGTH_RANGE_IN_MILLISECONDS = 15000;
    /**
     * Remove any recording where the track length is not that close to the track length we expect
     *
     * @param trackLengthInMilliseconds - what we expect
     * @param  recordings      - information about the audio supplied by Acoustid, includes
     *                           Metadata matches, each possible candidate is known as a Recording
     *
     */
    public static void stripTracksThatArentWithinDuration(long trackLengthInMilliseconds, Recordings recordings)
    {
        // Removal goes through the iterator of the list that getRecording returns, so nothing is
        // copied and the walk does not fail on concurrent modification.
        Iterator<Recording> i = recordings.getRecording().listIterator();
        while(i.hasNext())
        {
            Recording recording = i.next();

            if(isTrackLengthWithinDuration(recording, trackLengthInMilliseconds) == false)
            {
                i.remove();
            }
        }
    }



    /**
     * Remove any release where the number of tracks is not the same as expected for this track
     *
     * @param  releaseTrackCount - expected number of tracks on the release
     * @param  recordings - information about audio supplied by Acoustid server
     *
     */
    public static void stripReleaseWithIncorrectNumberOfTracks(int releaseTrackCount, Recordings recordings)
    {
        // Only releases are removed. A recording stays even when none of its releases are left.
        for(Recording recording : recordings.getRecording())
        {
            //Can occur with Acoustid data
            if(recording.getReleasegroups() == null)
            {
                continue;
            }
            
            for(Releasegroup releaseGroup : recording.getReleasegroups().getReleasegroup())
            {
                Iterator<Release> ri = releaseGroup.getReleases().getRelease().listIterator();
                while(ri.hasNext())
                {
                    Release release = ri.next();
                    // Keeps only releases whose track count equals releaseTrackCount exactly.
                    if(release.getTrackCount().intValue() != releaseTrackCount)
                    {
                        ri.remove();
                    }
                }
            }
        }
    }


    /**
     * Recording duration is in seconds and trackLength is in milliseconds, so the duration is
     * scaled by 1000. For example, with 200000 ms expected, durations from 185 s to 215 s pass and
     * 216 s fails. A missing or zero duration always passes.
     */
    public static boolean isTrackLengthWithinDuration(Recording recording, long trackLength)
    {
        if((recording.getDuration() != null) && (recording.getDuration().intValue() > 0))
        {
            if(recording.getDuration().longValue() * 1000 > trackLength + TRACK_LENGTH_RANGE_IN_MILLISECONDS)
            {
                return false;
            }

            if(recording.getDuration().longValue() * 1000 < trackLength - TRACK_LENGTH_RANGE_IN_MILLISECONDS)
            {
                return false;
            }
        }
        return true;
    }
}
