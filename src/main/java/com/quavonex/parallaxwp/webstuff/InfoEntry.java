/*
 * Read-only catalogue entry: name, description, free flag, modification stamp, size, layer count,
 * store SKU, key and star rating. Two static helpers give the envelope types for one entry or an
 * array of entries.
 */
package com.quavonex.parallaxwp.webstuff;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class InfoEntry
{
    private String name;
    private String description;

    private boolean free;
    private long modified;

    private int size;
    private int nLayers;
    private String playStoreSku;
    private String key;

    private float stars;

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isFree()
    {
        return free;
    }

    public long getModified()
    {
        return modified;
    }

    public String getKey()
    {
        return key;
    }

    public int getNLayers()
    {
        return nLayers;
    }

    public String getPlayStoreSku()
    {
        return playStoreSku;
    }

    public float getStars()
    {
        return stars;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * Envelope type for a response whose data field holds a single InfoEntry object.
     */
    public static Type getApiRespType()
    {
        return new TypeToken<ApiResp<InfoEntry>>() {}.getType();
    }

    /**
     * Envelope type for a response whose data field holds a JSON array of InfoEntry objects. It is
     * needed because a single-entry type cannot parse a list.
     */
    public static Type getApiMultiRespType()
    {
        return new TypeToken<ApiResp<InfoEntry[]>>() {}.getType();
    }
}
