package com.bravaza.songlayer;

/**
 * Fields of a song that the acoustid lookups read and write
 */
public enum SongFieldKey
{
    ACOUSTID_FINGERPRINT,
    ACOUSTID_ID,
    // Length of the song in seconds
    DURATION
}
