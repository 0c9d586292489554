/*
 * Static helpers for the storage layout, HTTP fetching and local wallpaper checks. The Func1
 * factories are meant to be chained with flatMap: toOkHttp runs a request on subscription,
 * checkErr turns non-success responses into errors, and toApiResp parses the body with Gson.
 * checkWallpaperConsistency and listAvailable both read the info.json kept in each wallpaper
 * directory.
 */
package com.quavonex.parallaxwp;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.quavonex.parallaxwp.core.WallpaperPOJO;
import com.quavonex.parallaxwp.webstuff.ApiResp;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class Utils {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    public static File getCacheDirectory(Context context, boolean preferExternal) {
        // Falls back to the internal cache when external storage is not preferred or
        // getExternalFilesDir returns null.
        File external = preferExternal ? context.getExternalFilesDir(null) : null;
        return external != null ? new File(external, "cache") : context.getCacheDir();
    }

    public static File getWpStorageDirectory(Context context, String key) {
        // Goes up to the cache directory's parent, so "wallpapers" sits beside "cache" under
        // external files, or beside the internal cache dir when falling back.
        return new File(new File(getCacheDirectory(context, true).getParentFile(), "wallpapers"), key);
    }

    public static Func1<Request, Observable<Response>> toOkHttp() {
        // The blocking execute runs only when subscribed, on the subscriber's thread. An
        // IOException it throws becomes onError.
        return request -> Observable.fromCallable(() -> client.newCall(request).execute());
    }

    public static Func1<Response, Observable<Response>> checkErr() {
        return response -> {
            if (response.isSuccessful()) {
                return Observable.just(response);
            }
            // Closes the failed response because nothing downstream will read its body.
            response.close();
            return Observable.error(new IOException("HTTP " + response.code() + " " + response.request().url()));
        };
    }

    public static <T> Func1<Response, Observable<ApiResp<T>>> toApiResp(Type type) {
        return response -> Observable.fromCallable(() -> {
            // Try-with-resources closes the body stream once parsing is done.
            try (Reader body = response.body().charStream()) {
                // type must be the full generic type, because Gson cannot recover T at runtime.
                return gson.<ApiResp<T>>fromJson(body, type);
            }
        });
    }

    public static boolean checkWallpaperConsistency(File dir) {
        try (Reader reader = new FileReader(new File(dir, "info.json"))) {
            WallpaperPOJO pojo = gson.fromJson(reader, WallpaperPOJO.class);
            // A directory counts as complete only if info.json parses and lists layers, thumb.jpg
            // exists, and every listed layer file exists.
            if (pojo == null || pojo.getLayerNames() == null || !new File(dir, "thumb.jpg").isFile()) {
                return false;
            }
            for (String layer : pojo.getLayerNames()) {
                if (!new File(dir, layer).isFile()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure, such as a missing info.json or malformed JSON, counts as inconsistent.
            return false;
        }
    }

    public static Observable<WallpaperPOJO> listAvailable(Application application) {
        return Observable.defer(() -> {
            // An empty key gives the wallpapers root itself. listFiles returns null when that root
            // does not exist, so the stream is empty.
            File[] dirs = getWpStorageDirectory(application, "").listFiles();
            return dirs == null ? Observable.<File>empty() : Observable.from(dirs);
        })
                .map(dir -> new File(dir, "info.json"))
                .filter(File::isFile)
                .map(info -> {
                    try (Reader reader = new FileReader(info)) {
                        // Lists any directory that has an info.json, without the layer checks of
                        // checkWallpaperConsistency.
                        return gson.fromJson(reader, WallpaperPOJO.class);
                    } catch (IOException e) {
                        // Wraps the checked exception so that the Observable emits it as an error.
                        throw Exceptions.propagate(e);
                    }
                });
    }

    public static Observable<Bitmap> loadPicasso(String url, Context context) {
        // Picasso's get blocks and refuses the main thread, so subscribe to this on a background
        // scheduler.
        return Observable.fromCallable(() -> Picasso.with(context).load(url).get());
    }
}
