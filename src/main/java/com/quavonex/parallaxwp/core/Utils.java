/*
 * Turns a prefixed directory string and a file name into a libGDX file handle, choosing internal
 * or external storage by the prefix.
 */
package com.quavonex.parallaxwp.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public class Utils {
    public static FileHandle getFile(String dir, String name){
        FileHandle returnFP;
        if(dir.startsWith("internal:")){
            String finalPath = dir.substring("internal:".length())+"/"+name;
            returnFP =  Gdx.files.internal(finalPath);
        }else if(dir.startsWith("external:")){
            String finalPath = dir.substring("external:".length())+"/"+name;
            returnFP =  Gdx.files.external(finalPath);
        }else{
            // Any other prefix, or none, throws.
            throw new UnsupportedOperationException("IMPLEMENT ME");
        }
        return returnFP;
    }
}
