/*
 * Read-only payload describing a downloadable item: its name, description, layer names, layer
 * count and star rating. getApiRespType supplies the wrapped envelope type.
 */
package com.quavonex.parallaxwp.webstuff;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class DownloadResp
{
    private String name;
    private String description;

    private String[] layerNames;
    /**
     * Kept separately from layerNames, and nothing here checks that it equals layerNames.length.
     */
    private int nLayers;

    private float stars;

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String[] getLayerNames()
    {
        return layerNames;
    }

    public int getNLayers()
    {
        return nLayers;
    }

    public float getStars()
    {
        return stars;
    }

    /**
     * The anonymous TypeToken subclass keeps the generic argument that erasure would drop. It
     * matches ApiResp.getTypeOf(DownloadResp.class).
     */
    public static Type getApiRespType()
    {
        return new TypeToken<ApiResp<DownloadResp>>() {}.getType();
    }
}
