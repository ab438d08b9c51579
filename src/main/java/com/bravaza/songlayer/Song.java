package com.bravaza.songlayer;

import java.util.EnumMap;
import java.util.Map;

/**
 * A song and the values of its fields
 */
public class Song
{
    private Map<SongFieldKey, String> fields = new EnumMap<SongFieldKey, String>(SongFieldKey.class);

    /**
     * Replaces any value the field already holds
     */
    public void setField(SongFieldKey key, String value)
    {
        fields.put(key, value);
    }

    public String getFieldValueOrEmptyString(SongFieldKey key)
    {
        String value = fields.get(key);
        if (value == null)
        {
            return "";
        }
        return value;
    }

    /**
     * A field holds one value, so this is that value
     */
    public String getFirstFieldValueOrEmptyString(SongFieldKey key)
    {
        return getFieldValueOrEmptyString(key);
    }
}
