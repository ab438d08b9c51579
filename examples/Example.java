/*
 * Sets the API key and service address from the arguments and creates an anonymous user whose key
 * is sent as USER. It then submits two fingerprints, each with its duration and MusicBrainz id, in
 * one numbered post. Finally it looks the same fingerprints up in one batch and prints each song's
 * best result id with its recordings' titles. The submission and the lookup both read the song
 * data from the three parallel arrays in the same loop.
 */
import com.bravaza.acoustid.acoustidschema.Fingerprint;
import com.bravaza.acoustid.acoustidschema.Recording;
import com.bravaza.acoustid.acoustidschema.Response;
import com.bravaza.acoustid.acoustidschema.Result;
import com.bravaza.acoustid.query.AcoustIdQuery;
import com.bravaza.acoustid.query.AcoustIdServerQuery;
import com.bravaza.acoustid.query.AcoustIdSubmitParams;
import com.bravaza.songlayer.Song;
import com.bravaza.songlayer.SongFieldKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Submits two songs' fingerprints with their MusicBrainz ids, then looks both songs up in one batch
 * and prints each song's best result with its recordings' titles.
 */
public class Example
{
    /**
     * @param args the API key and the address of the web service
     */
    public static void main(String[] args) throws Exception
    {
        // These settings are static and read by every query: the key is read back at the CLIENT
        // step, and each post's URL is the server URL plus a path such as "lookup", so the address
        // must end with "/".
        AcoustIdQuery.setApiKey(args[0]);
        AcoustIdQuery.setServerUrl(args[1]);
        AcoustIdQuery query = AcoustIdQuery.getInstance(args[0]);
        String user = query.createUser().getUser().getApikey();

        // The three arrays are parallel: index i of each belongs to the same song, and durations
        // are in seconds.
        String[] fingerprints = {"AQADtEmUJEkSJYmCBHmBHOmRHHmBPMkR", "AQADtEqiKImUPNGRIEmOJDnyHEmi5Mg"};
        String[] durations = {"215", "187"};
        String[] mbids = {"4e0d8649-1f89-44f3-91af-4c0dbee81f28", "46909ba9-46c7-461e-a2ef-280eacd550e4"};
        AcoustIdServerQuery submission = new AcoustIdServerQuery();
        submission.prepareForSubmission();
        submission.setParam(AcoustIdSubmitParams.FORMAT, "xml");
        submission.setParam(AcoustIdSubmitParams.CLIENT, AcoustIdQuery.getApiKey());
        submission.setParam(AcoustIdSubmitParams.USER, user);
        List<Song> songs = new ArrayList<Song>();
        for (int i = 0; i < fingerprints.length; i++)
        {
            // setParamCount numbers the parameters by song index, so song 0's and song 1's
            // fingerprint, duration and mbid stay grouped within the single post.
            submission.setParamCount(i, AcoustIdSubmitParams.FINGERPRINT, fingerprints[i]);
            submission.setParamCount(i, AcoustIdSubmitParams.DURATION, durations[i]);
            submission.setParamCount(i, AcoustIdSubmitParams.MBID, mbids[i]);
            Song song = new Song();
            song.setField(SongFieldKey.ACOUSTID_FINGERPRINT, fingerprints[i]);
            song.setField(SongFieldKey.DURATION, durations[i]);
            songs.add(song);
        }
        // Sends both songs in one post.
        submission.performQuery();

        Response response = query.lookupRecordingsReleaseGroupsReleasesForFingerprints(songs);
        for (Fingerprint fingerprint : response.getFingerprints().getFingerprint())
        {
            // The first result with the highest score is chosen; for example, scores 0.6, 0.9, 0.9
            // pick the second result.
            Result best = AcoustIdQuery.getBestResult(fingerprint.getResults());
            // The index is the song's position in the list passed to the lookup, here 0 or 1.
            System.out.println("Song " + fingerprint.getIndex() + ": " + best.getId());
            for (Recording recording : best.getRecordings().getRecording())
            {
                System.out.println("    " + recording.getTitle());
            }
        }
    }
}
