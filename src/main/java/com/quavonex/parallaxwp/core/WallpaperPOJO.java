/*
 * Holds a wallpaper's metadata as read from info.json by the libGDX Json reader in Test3dParallax,
 * with plain getters and setters. The render code reads only layerNames; the other fields pass
 * through unchanged.
 */
package com.quavonex.parallaxwp.core;

public class WallpaperPOJO {
    private String name;
    private String description;
    private int nLayers;
    private String thumbName;
    /**
     * The order sets each layer's index: index 0 fixes the camera fit, and each index is also the
     * depth the layer is built at. The array's length, not nLayers, decides how many layers load.
     */
    private String[] layerNames;
    private boolean free;
    private boolean isExternal;

    public String getRelativePathToMediaStorage() {
        return relativePathToMediaStorage;
    }

    public void setRelativePathToMediaStorage(String relativePathToMediaStorage) {
        this.relativePathToMediaStorage = relativePathToMediaStorage;
    }

    private String relativePathToMediaStorage;

    private String sku;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }



    /**
     * Json fills fields by reflection, so the keys in info.json must match the field names, for
     * example isExternal rather than external.
     */
    public WallpaperPOJO() {
        //Needed by Json
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getnLayers() {
        return nLayers;
    }

    public void setnLayers(int nLayers) {
        this.nLayers = nLayers;
    }

    public String getThumbName() {
        return thumbName;
    }

    public void setThumbName(String thumbName) {
        this.thumbName = thumbName;
    }

    public String[] getLayerNames() {
        return layerNames;
    }

    public void setLayerNames(String[] layerNames) {
        this.layerNames = layerNames;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean external) {
        isExternal = external;
    }
}
