/*
 * Lists the available wallpaper packs as choices and stores the one the user picks. Built-in packs
 * come from a fixed set of asset folders, and downloaded packs from subfolders of a "wallpapers"
 * directory. Each pack is read from its info.json with libGDX Json. The packs are kept in one
 * list, and the same list backs the entry strings ("internal:" or "external:" plus the folder
 * path) and the dialog's adapter, so a list position is also the entry index. Tapping a row stores
 * the matching entry at once.
 */
package com.quavonex.parallaxwp.customprefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.quavonex.lwp.R;
import com.quavonex.parallaxwp.Utils;
import com.quavonex.parallaxwp.core.WallpaperPOJO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WallpaperPreference extends ListPreference {

    /**
     * The row last tapped in the dialog, or the index of the current value when the dialog opens.
     * It is -1 when that value is not among the entries.
     */
    private int mClickedDialogEntryIndex;

    private final List<WallpaperPOJO> pojos = new ArrayList<>();
    private final String[] dirsOfPojos;

    public WallpaperPreference(Context context) {
        this(context, null);
    }

    public WallpaperPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        // Asset folders of the built-in packs. They are loaded with Gdx.files.internal and marked
        // as not external.
        String[] alreadyIncluded = {"data-autumn" };
        Json json = new Json();
        json.setIgnoreUnknownFields(true);
        // A single try covers the whole loop, so one unreadable info.json skips that pack and
        // every built-in pack listed after it.
        try {
            for (int i = 0; i < alreadyIncluded.length; i++) {
                WallpaperPOJO wallpaperPOJO = json.fromJson(WallpaperPOJO.class, Gdx.files.internal(alreadyIncluded[i] + "/info.json"));
                wallpaperPOJO.setRelativePathToMediaStorage(alreadyIncluded[i]);
                wallpaperPOJO.setExternal(false);
                pojos.add(wallpaperPOJO);
            }
        } catch (Exception e) {
        }


        File wpDirectories = new File(Utils.getCacheDirectory(context, true).getParentFile(), "wallpapers");
        // Removes the app's external files directory prefix from the absolute path. The remainder
        // is used both to load info.json and as the stored relative path, and the adapter adds the
        // prefix back when loading thumbnails.
        String pathRelativeToExternal = wpDirectories.getAbsolutePath().replace(context.getExternalFilesDir(null).getAbsolutePath(), "");

        File[] files = wpDirectories.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Each folder is parsed on its own, so a folder without a readable info.json
                    // is left out and the scan continues.
                    try {
                        WallpaperPOJO tmp = json.fromJson(WallpaperPOJO.class, Gdx.files.external(pathRelativeToExternal + "/" + f.getName() + "/info.json"));
                        tmp.setExternal(true);
                        tmp.setRelativePathToMediaStorage(pathRelativeToExternal + "/" + f.getName());
                        pojos.add(tmp);
                    } catch (Exception e) {
                    }
                }
            }
        }
        dirsOfPojos = new String[pojos.size()];
        for (int i = 0; i < pojos.size(); i++) {
            // The label and the stored value are the same string, for example
            // "internal:data-autumn".
            dirsOfPojos[i] = (pojos.get(i).isExternal() ? "external" : "internal") + ":" + pojos.get(i).getRelativePathToMediaStorage();
        }

        setEntries(dirsOfPojos);
        setEntryValues(dirsOfPojos);

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        mClickedDialogEntryIndex = findIndexOfValue(getValue());
        // Replaces the framework's plain list with a row for each pack, with the current value's
        // row checked.
        builder.setSingleChoiceItems(new MyAdapter(pojos, getContext().getAssets()), mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                mClickedDialogEntryIndex = which;
                // Passing BUTTON_POSITIVE records a positive result, so the dismiss that follows
                // leads to onDialogClosed(true) and the tapped row is saved without an OK button.
                WallpaperPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // The index check covers the case where the dialog closes positively while the current
        // value matched no entry. callChangeListener can still reject the new value.
        if (positiveResult && mClickedDialogEntryIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[mClickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    private static class MyAdapter extends BaseAdapter{

        private List<WallpaperPOJO> pojos;
        private AssetManager assets;

        private MyAdapter(List<WallpaperPOJO> pojos, AssetManager assets) {
            this.pojos = pojos;
            this.assets = assets;
        }

        @Override
        public int getCount() {
            return pojos.size();
        }

        @Override
        public WallpaperPOJO getItem(int position) {
            return pojos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row view is reused, and only a newly inflated one is created.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_wp, parent, false);
            }
            ImageView logo = (ImageView) convertView.findViewById(android.R.id.icon);
            TextView name = (TextView) convertView.findViewById(android.R.id.text1);
            TextView desc = (TextView) convertView.findViewById(android.R.id.text2);

            WallpaperPOJO cur = getItem(position);
            name.setText(cur.getName());
            desc.setText(cur.getDescription());
            // Each pack's thumb.jpg is decoded on every call, from an absolute file path for
            // external packs and from assets for built-in ones.
            if (cur.isExternal()) {
                logo.setImageBitmap(getBitmapFromSdcard(parent.getContext().getExternalFilesDir(null) + "/" + cur.getRelativePathToMediaStorage() + "/thumb.jpg"));
            } else {
                logo.setImageBitmap(getBitmapFromAsset(cur.getRelativePathToMediaStorage() + "/thumb.jpg"));
            }

            return convertView;
        }
        private Bitmap getBitmapFromSdcard(String absolutePathOfFile) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks the decoder for 32-bit ARGB pixels.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(absolutePathOfFile,options);
        }

        private Bitmap getBitmapFromAsset(String strName)
        {
            InputStream istr = null;
            try {
                istr = assets.open(strName);
            } catch (IOException e) {
                // When the asset cannot be opened, the error is printed and the stream stays null.
                e.printStackTrace();
            }
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            try {
                if (istr != null)
                    istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
    }
}
