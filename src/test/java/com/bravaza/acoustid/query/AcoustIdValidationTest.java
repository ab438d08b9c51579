package com.bravaza.acoustid.query;

import com.bravaza.acoustid.acoustidschema.Recording;

import java.math.BigInteger;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AcoustIdValidationTest
{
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
        assertTrue(AcoustIdValidation.isTrackLengthWithinDuration(recording(185), 200000));
        assertTrue(AcoustIdValidation.isTrackLengthWithinDuration(recording(215), 200000));
        assertFalse(AcoustIdValidation.isTrackLengthWithinDuration(recording(184), 200000));
        assertFalse(AcoustIdValidation.isTrackLengthWithinDuration(recording(216), 200000));
        assertTrue(AcoustIdValidation.isTrackLengthWithinDuration(recording(null), 200000));
        assertTrue(AcoustIdValidation.isTrackLengthWithinDuration(recording(0), 200000));
    }
}
