/*
 * Shows one wallpaper, picked by the key in the fragment arguments, and drives its purchase,
 * install, activation and removal. onResume fetches the info entry over HTTP, keeps it in
 * cachedData and passes it to the preview canvas. updateUI then checks whether the wallpaper's
 * storage directory exists and asks the billing processor to set the button labels and the
 * needToBuy flag, which the click listener branches on. Install first posts for the layer names,
 * then downloads every file into an underscore-prefixed staging directory, checks it and renames
 * it to the final key directory. The event bus delivers the billing processor and purchases from
 * onCreateView until onDestroyView.
 */
package com.quavonex.parallaxwp.fragments;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.quavonex.lwp.R;
import com.quavonex.parallaxwp.Application;
import com.quavonex.parallaxwp.Utils;
import com.quavonex.parallaxwp.WallPaperService;
import com.quavonex.parallaxwp.views.PreviewCanvas;
import com.quavonex.parallaxwp.webstuff.ApiResp;
import com.quavonex.parallaxwp.webstuff.DownloadResp;
import com.quavonex.parallaxwp.webstuff.InfoEntry;
import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ParallaxDetailsFragment extends RxFragment {
    private static final int INAPP_REQUESTCODE = 1001;
    /**
     * Argument key for the wallpaper key; build() stores it and each handler reads it back through
     * getArguments().
     */
    public static final String EXTRA_PARALLAXKEY = "EXTRA_PARALLAXKEY";
    /**
     * SKU whose purchase loadPlayStoreStuff treats as owning this wallpaper too, whatever its own
     * SKU.
     */
    public static final String ALL_WALLPAPERS = "all_wallpapers";

    private Button btnLeft, btnRight;
    private TextView tvName, tvNLayers, tvDescription;
    private ImageView ivStars;
    private PreviewCanvas canvasPreview;
    private BillingProcessor bp;

    /**
     * is_WPInstalled is recomputed by updateUI from whether the storage directory exists;
     * needToBuy is set true only by loadPlayStoreStuff when a price exists and neither SKU is
     * owned, and cleared by onPurchase.
     */
    private boolean is_WPInstalled, needToBuy;
    /**
     * Latest info entry from fetchData; it stays null until a fetch succeeds, and until then
     * updateUI does nothing.
     */
    private InfoEntry cachedData;
    /**
     * Transaction whose response data and signature are sent, Base64-encoded, with every secure
     * download; while it is null the downloads post an empty form.
     */
    public TransactionDetails purchaseInfo;

    /**
     * Enables the options menu so that the refresh and set-wallpaper items reach
     * onOptionsItemSelected.
     */
    public ParallaxDetailsFragment() {
        setHasOptionsMenu(true);
    }

    @DebugLog
    private void onClickSetWallpaper() {
        final String parallaxKey = getArguments().getString(EXTRA_PARALLAXKEY);
        // first set the folder to the wallpaper
        File dirCache = Utils.getCacheDirectory(getContext(), true);
        // The installed wallpapers folder sits beside the cache directory, under the same parent,
        // as onClickInstall builds it.
        File wpFolder = new File(dirCache.getParentFile(), "wallpapers");
        // Strips the external files directory prefix to get a relative path; e.g.
        // "/ext/files/wallpapers" with external dir "/ext/files" gives "/wallpapers".
        String wp_abs_path = wpFolder.getAbsolutePath().replace(getContext().getExternalFilesDir(null).getAbsolutePath(), "");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference then reads e.g. "external:/wallpapers/<key>"; it is written before the
        // chooser opens so the service can find the folder.
        sp.edit().putString("pref_wallpaper", "external:" + wp_abs_path + "/" + parallaxKey).apply();
        try {
            // Asks the system to open its live wallpaper screen with this app's service
            // preselected.
            Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getContext(),
                    WallPaperService.class));

            startActivity(i);
        } catch (Exception e) {
            // fall back to the generic live wallpaper chooser
            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }
    }

    private void onClickInstall() {
        final String parallaxKey = getArguments().getString(EXTRA_PARALLAXKEY);
        // Non-cancelable, so it stays up until one of the subscriber callbacks below dismisses it.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.pd_loading_title),
                getString(R.string.pd_loading_text));
        pd.setCancelable(false);

        Request.Builder rB = new Request.Builder();

        // The first POST carries an empty form; its reply gives the layer file names needed for
        // the second stage.
        rB.url("http://wallpapers.example/download/" + parallaxKey) // start first from the metadata.
                .post(new FormBody.Builder().build());

        //OK so here we start the actual wallpaper download.
        //first get the download tokens
        Observable.just(rB.build())
                .flatMap(Utils.toOkHttp())
                .flatMap(Utils.checkErr())
                .flatMap(Utils.<DownloadResp>toApiResp(DownloadResp.getApiRespType()))
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Action1<ApiResp<DownloadResp>>() {
                    @Override
                    public void call(ApiResp<DownloadResp> respApiResp) {
                        // Layer names from the reply decide which files are fetched besides
                        // info.json and thumb.jpg.
                        String[] layerNames = respApiResp.getData().getLayerNames();
                        FormBody dlTokens = new FormBody.Builder().build();
                        // Without a stored purchase, every secure download posts an empty form
                        // body.
                        if (purchaseInfo != null)
                            dlTokens = new FormBody.Builder()
                                    .add("origJson",
                                            new String(Base64.encode(purchaseInfo.purchaseInfo.responseData.getBytes(), Base64.DEFAULT)))
                                    .add("signature",
                                            new String(Base64.encode(purchaseInfo.purchaseInfo.signature.getBytes(), Base64.DEFAULT)))
                                    .build();
                        final FormBody finalDlTokens = dlTokens;

                        // Files land in a staging directory "_<key>" next to the final one, so
                        // partly downloaded data never sits under the key name that updateUI
                        // checks.
                        final File dirCache = Utils.getCacheDirectory(getContext(), true),
                                cacheDirPt = new File(dirCache.getParentFile(), "wallpapers"),
                                cacheDirPtN = new File(cacheDirPt, "_" + parallaxKey);

                        // setup outdirectories
                        cacheDirPtN.mkdirs();
                        Timber.d(cacheDirPtN.toString());
                        try {
                            // A .nomedia file tells Android's media scanner to skip these images;
                            // a failure here is only logged.
                            new File(cacheDirPtN, ".nomedia").createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Each file name becomes its own request observable; toList gathers them
                        // and merge joins their responses into one stream of (response, file name)
                        // pairs.
                        Observable.from(new String[]{"info.json", "thumb.jpg"})
                                .mergeWith(Observable.from(layerNames))
                                .map(i -> secureDownload(parallaxKey, finalDlTokens, i))
                                .toList()
                                .flatMap(new Func1<List<Observable<Pair<Response, String>>>, Observable<Pair<Response, String>>>() {
                                    @Override
                                    public Observable<Pair<Response, String>> call(List<Observable<Pair<Response, String>>> pairObservables) {
                                        return Observable.merge(pairObservables);
                                    }
                                })
                                .flatMap(new Func1<Pair<Response, String>, Observable<Integer>>() {
                                    @Override
                                    public Observable<Integer> call(Pair<Response, String> result) {
                                        // Streams each body into the staging file named by the
                                        // pair's second part; returning empty on success means no
                                        // items flow on, and an IOException becomes an error that
                                        // onErrorReturn later turns into false.
                                        try (Response response = result.first;
                                             FileOutputStream fos = new FileOutputStream(new File(cacheDirPtN, result.second))) {
                                            byte[] buff = new byte[16384];
                                            int read;
                                            while ((read = result.first.body().byteStream().read(buff)) > -1) {
                                                fos.write(buff, 0, read);
                                            }
                                            fos.close();
                                            return Observable.empty();
                                        } catch (IOException e) {
                                            return Observable.error(e);
                                        }
                                    }
                                })
                                .defaultIfEmpty(null)
                                .last()
                                .map(new Func1<Integer, Boolean>() {
                                    @Override
                                    public Boolean call(Integer integer) {
                                        // Validates the staging directory as a whole only after
                                        // every file has been written.
                                        return Utils.checkWallpaperConsistency(cacheDirPtN);
                                    }
                                })
                                .map(new Func1<Boolean, Boolean>() {
                                    @Override
                                    public Boolean call(Boolean check) {
                                        boolean ret = false;
                                        if (check) {
                                            // Only a passing check leads to the rename, e.g.
                                            // ".../wallpapers/_abc" becomes ".../wallpapers/abc";
                                            // a failed rename also gives false.
                                            ret = cacheDirPtN.renameTo(new File(new File(Utils.getCacheDirectory(getContext(), true).getParentFile(), "wallpapers"), parallaxKey));
                                        }
                                        return ret;
                                    }
                                })
                                .onErrorReturn(throwable -> false)
                                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                                .subscribe(new Action1<Boolean>() {
                                               @Override
                                               public void call(Boolean isDownloadOK) {
                                                   if (isDownloadOK) {
                                                       pd.dismiss();
                                                       updateUI();
                                                   } else {
                                                       pd.dismiss();
                                                       // On failure the staging directory is moved to the
                                                       // key's storage directory, and onClickUninstall then
                                                       // deletes its contents and refreshes the UI.
                                                       cacheDirPtN.renameTo(Utils.getWpStorageDirectory(getContext(), parallaxKey));
                                                       onClickUninstall();
                                                       Toast.makeText(getActivity(),
                                                               "Error downloading wallpaper. Check your internet connectivity and try again.",
                                                               Toast.LENGTH_LONG).show();
                                                   }
                                               }
                                           },
                                        new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                // Reached only for errors that onErrorReturn does
                                                // not cover, such as ones thrown inside the
                                                // subscriber above.
                                                Timber.e(throwable, "CAN?");
                                            }
                                        });
                    }
                }, throwable -> {
                    // Failure of the first stage: no directories have been created yet, so closing
                    // the dialog and informing the user is enough.
                    pd.dismiss();
                    Toast.makeText(getActivity(),
                            "Error downloading wallpaper. Check your internet connectivity and try again.",
                            Toast.LENGTH_LONG).show();
                });


    }

    /**
     * Builds one POST per file carrying the purchase tokens, and pairs the response with the file
     * name so the writer knows where to save it; nothing is sent until the result is subscribed.
     */
    static Observable<Pair<Response, String>> secureDownload(String parallaxKey, FormBody finalDlTokens, final String fileName) {
        return Observable.just(new Request.Builder()
                .url("http://wallpapers.example/securedownload/" + parallaxKey + "/" + fileName)
                .post(finalDlTokens)
                .build())
                .flatMap(Utils.toOkHttp())
                .flatMap(Utils.checkErr())
                .map(r -> Pair.create(r, fileName));
    }

    /**
     * Deletion runs on an IO thread; the next item dismisses the dialog and completion then
     * refreshes the buttons through updateUI.
     */
    private void onClickUninstall() {
        ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.pd_loading_title),
                getString(R.string.pd_loading_text));
        pd.setCancelable(false);
        Observable.just(1)
                .map(this::deleteWallpaper)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe((Integer i) -> dismissDialog(pd, i), (Throwable t) -> ignoreError(t), () -> updateUI());
    }

    /**
     * Deletes the directory's direct entries, then the directory; listFiles returns null when the
     * directory is missing or unreadable, and then only the directory delete is tried. Returns its
     * input unchanged so it can serve as a map step.
     */
    Integer deleteWallpaper(Integer i) {
        File wpDir = Utils.getWpStorageDirectory(getActivity(), getArguments().getString(EXTRA_PARALLAXKEY));
        File[] wpFiles = wpDir.listFiles();

        if (wpFiles != null)
            for (File f : wpFiles) {
                f.delete();
            }
        wpDir.delete();
        return i;
    }

    /**
     * The emitted value is ignored; it only signals that deletion finished.
     */
    static void dismissDialog(ProgressDialog pd, Integer i) {
        pd.dismiss();
    }

    static void ignoreError(Throwable t) {
    }

    /**
     * Left button only uninstalls an installed wallpaper; right button sets an installed one,
     * otherwise buys or installs depending on needToBuy; any other view id throws.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_left) {
                if (is_WPInstalled)
                    onClickUninstall();
            } else if (v.getId() == R.id.btn_right) {
                if (is_WPInstalled)
                    onClickSetWallpaper();
                else {
                    if (needToBuy)
                        onClickBuy();
                    else
                        onClickInstall();
                }
            } else {
                throw new UnsupportedOperationException("Something was clicked whic is not supported");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers here so that the billing processor and purchase events can arrive;
        // onDestroyView undoes it.
        Application.bus.register(this);
        View toRet = inflater.inflate(R.layout.layout_details, container, false);
        btnLeft = (Button) toRet.findViewById(R.id.btn_left);
        btnRight = (Button) toRet.findViewById(R.id.btn_right);
        tvName = (TextView) toRet.findViewById(R.id.tv_name);
        tvDescription = (TextView) toRet.findViewById(R.id.tv_description);
        tvNLayers = (TextView) toRet.findViewById(R.id.tv_sizeandlayers);
        ivStars = (ImageView) toRet.findViewById(R.id.iv_stars);
        canvasPreview = (PreviewCanvas) toRet.findViewById(R.id.previewCanvas);

        btnLeft.setOnClickListener(mClickListener);
        btnRight.setOnClickListener(mClickListener);

        // Both buttons start disabled; loadPlayStoreStuff enables the right one and updateUI
        // enables the left one only when installed.
        btnRight.setEnabled(false);
        btnLeft.setEnabled(false);

        return toRet;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh refetches the info entry, which ends in updateUI; other items return false so
        // other handlers may take them.
        if (item.getItemId() == R.id.menu_refresh) {
            fetchData(getArguments().getString(EXTRA_PARALLAXKEY));
        } else if (item.getItemId() == R.id.menu_setwallpaper) {
            onClickSetWallpaper();
        } else
            return false;

        return true;
    }

    @Subscribe
    public void onPurchase(TransactionDetails td) {
        // Only a purchase whose product id matches this wallpaper's SKU is kept, and it becomes
        // the download token for a later install.
        if (TextUtils.equals(cachedData.getPlayStoreSku(), td.purchaseInfo.purchaseData.productId)) {
            purchaseInfo = td;
            needToBuy = false;
            updateUI();
        }
    }

    private void onClickBuy() {
        // Needs bp to have arrived through setBillingProcessor and cachedData to be loaded.
        bp.purchase(getActivity(), cachedData.getPlayStoreSku());
    }

    @Subscribe
    public void setBillingProcessor(BillingProcessor bp) {
        this.bp = bp;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the preview before each refetch, so coming back from the purchase or wallpaper
        // screens reloads the data.
        canvasPreview.setInitialized(false);

        // load data;
        final String parallaxKey = getArguments().getString(EXTRA_PARALLAXKEY);
        fetchData(parallaxKey);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Application.bus.unregister(this);
    }

    private void fetchData(String parallaxKey) {
        Request nR = new Request.Builder()
                .url("http://wallpapers.example/info/" + parallaxKey)
                .get()
                .build();

        // Bound until DESTROY_VIEW so no callback touches views after they are gone; the next item
        // stores the data, completion calls updateUI, and an error is only logged, so the screen
        // keeps its previous state.
        Observable.just(nR)
                .flatMap(Utils.toOkHttp())
                .flatMap(Utils.checkErr())
                .flatMap(Utils.<InfoEntry>toApiResp(InfoEntry.getApiRespType()))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .compose(this.<ApiResp<InfoEntry>>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe((ApiResp<InfoEntry> d) -> onInfoLoaded(parallaxKey, d), (Throwable t) -> logFetchError(t), this::updateUI);
    }

    final void onInfoLoaded(String parallaxKey, ApiResp<InfoEntry> result) {
        // Stores the entry before completion fires, so updateUI sees it.
        cachedData = result.getData();
        canvasPreview.setParallaxData(cachedData, parallaxKey);
    }

    static void logFetchError(Throwable t) {
        Timber.w(t, "gat?");
    }

    @DebugLog
    final void updateUI() {
        if (cachedData != null) {
            String parallaxKey = getArguments().getString(EXTRA_PARALLAXKEY);
            File f = Utils.getWpStorageDirectory(getActivity(), parallaxKey);
            // Existence of the key's storage directory is the only test of whether the wallpaper
            // is installed.
            if (f.exists())
                is_WPInstalled = true;
            else
                is_WPInstalled = false;

            tvName.setText(cachedData.getName());
            tvDescription.setText(cachedData.getDescription());
            long size = cachedData.getSize();
            // Size in bytes is shown in MiB with one decimal, e.g. 5242880 / 1048576 = 5.0 gives
            // "5.0 MB - " followed by the plural layer count.
            tvNLayers.setText(String.format("%.1f MB - %s", size / 1048576f,
                    tvNLayers.getResources().getQuantityString(R.plurals.layers, cachedData.getNLayers(), cachedData.getNLayers())));

            btnLeft.setEnabled(is_WPInstalled);
            btnLeft.setVisibility(is_WPInstalled ? View.VISIBLE : View.GONE);

            // Disabled until loadPlayStoreStuff has chosen the right button's action.
            btnRight.setEnabled(false);
            // just update the store bits;
            loadPlayStoreStuff();
        }
    }

    private void loadPlayStoreStuff() {

        // Requires bp to have been delivered; while it is not initialized the right button is
        // enabled with its current label and action.
        if (bp.isInitialized()) {
            SkuDetails price = bp.getPurchaseListingDetails(cachedData.getPlayStoreSku());

            // Ownership of either the all-wallpapers SKU or this wallpaper's SKU counts as
            // purchased.
            if (!bp.isPurchased(ALL_WALLPAPERS) && !bp.isPurchased(cachedData.getPlayStoreSku())) {
                if (price == null) { // null price is free.
                    if (is_WPInstalled) {
                        btnLeft.setText(getString(R.string.uninstall));
                        btnRight.setText(getString(R.string.set_wallpaper));
                    } else
                        btnRight.setText(getString(R.string.install));
                } else { // we need to buy this.
                    // Shows the store's price text, e.g. "BUY" followed by the price, and routes
                    // the right button to onClickBuy.
                    btnRight.setText(String.format("BUY %s", price.priceText));
                    needToBuy = true;
                }
            } else { // already purchased
                if (is_WPInstalled) {
                    btnLeft.setText(getString(R.string.uninstall));
                    btnRight.setText(getString(R.string.set_wallpaper));
                } else {
                    btnRight.setText(getString(R.string.install));
                    // Prefers the all-wallpapers transaction, so the download tokens come from
                    // that purchase when it exists.
                    if (bp.isPurchased(ALL_WALLPAPERS))
                        purchaseInfo = bp.getPurchaseTransactionDetails(ALL_WALLPAPERS);
                    else
                        purchaseInfo = bp.getPurchaseTransactionDetails(cachedData.getPlayStoreSku());
                }
            }

            btnRight.setEnabled(true);
        } else {
            btnRight.setEnabled(true);
        }
    }

    /**
     * Factory that stores the key in the arguments, where each handler looks for it.
     */
    public static ParallaxDetailsFragment build(String parallaxKey) {
        ParallaxDetailsFragment toRet = new ParallaxDetailsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_PARALLAXKEY, parallaxKey);
        toRet.setArguments(args);
        return toRet;
    }

    /**
     * Func1 that calls deleteWallpaper on the held fragment, casting its input to Integer;
     * newInstance and create both build a new instance.
     */
    private static final class DeleteWallpaperFunc implements Func1 {
        private final ParallaxDetailsFragment fragment;

        private DeleteWallpaperFunc(ParallaxDetailsFragment parallaxDetailsFragment) {
            this.fragment = parallaxDetailsFragment;
        }

        private static Func1 newInstance(ParallaxDetailsFragment parallaxDetailsFragment) {
            return new DeleteWallpaperFunc(parallaxDetailsFragment);
        }

        public static Func1 create(ParallaxDetailsFragment parallaxDetailsFragment) {
            return new DeleteWallpaperFunc(parallaxDetailsFragment);
        }

        @Override
        public Object call(Object obj) {
            // Casts the untyped input to Integer; any other type throws ClassCastException.
            return this.fragment.deleteWallpaper((Integer) obj);
        }
    }

    /**
     * Action1 that dismisses the held dialog through dismissDialog, casting the item to Integer.
     */
    private static final class DismissDialogAction implements Action1 {
        private final ProgressDialog progressDialog;

        private DismissDialogAction(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        private static Action1 newInstance(ProgressDialog progressDialog) {
            return new DismissDialogAction(progressDialog);
        }

        public static Action1 create(ProgressDialog progressDialog) {
            return new DismissDialogAction(progressDialog);
        }

        @Override
        public void call(Object obj) {
            ParallaxDetailsFragment.dismissDialog(this.progressDialog, (Integer) obj);
        }
    }

    /**
     * Stateless action that hands any Throwable to ignoreError; one shared instance is returned by
     * create.
     */
    private static final class IgnoreErrorAction implements Action1 {
        private static final IgnoreErrorAction instance = new IgnoreErrorAction();

        private IgnoreErrorAction() {
        }

        public static Action1 create() {
            return instance;
        }

        @Override
        public void call(Object obj) {
            ParallaxDetailsFragment.ignoreError((Throwable) obj);
        }
    }

    /**
     * Action0 that calls updateUI on the held fragment when the stream completes.
     */
    private static final class UninstallCompletedAction implements Action0 {
        private final ParallaxDetailsFragment fragment;

        private UninstallCompletedAction(ParallaxDetailsFragment parallaxDetailsFragment) {
            this.fragment = parallaxDetailsFragment;
        }

        private static Action0 newInstance(ParallaxDetailsFragment parallaxDetailsFragment) {
            return new UninstallCompletedAction(parallaxDetailsFragment);
        }

        public static Action0 create(ParallaxDetailsFragment parallaxDetailsFragment) {
            return new UninstallCompletedAction(parallaxDetailsFragment);
        }

        @Override
        public void call() {
            this.fragment.updateUI();
        }
    }

    /**
     * Action1 that passes each ApiResp, together with the key it was built with, to onInfoLoaded
     * on the held fragment.
     */
    private static final class InfoLoadedAction implements Action1 {
        private final ParallaxDetailsFragment fragment;
        private final String parallaxKey;

        private InfoLoadedAction(ParallaxDetailsFragment parallaxDetailsFragment, String parallaxKey) {
            this.fragment = parallaxDetailsFragment;
            this.parallaxKey = parallaxKey;
        }

        private static Action1 newInstance(ParallaxDetailsFragment parallaxDetailsFragment, String parallaxKey) {
            return new InfoLoadedAction(parallaxDetailsFragment, parallaxKey);
        }

        public static Action1 create(ParallaxDetailsFragment parallaxDetailsFragment, String parallaxKey) {
            return new InfoLoadedAction(parallaxDetailsFragment, parallaxKey);
        }

        @Override
        public void call(Object obj) {
            this.fragment.onInfoLoaded(this.parallaxKey, (ApiResp) obj);
        }
    }

    /**
     * Stateless action that logs a Throwable through logFetchError; create returns the single
     * shared instance.
     */
    private static final class LogFetchErrorAction implements Action1 {
        private static final LogFetchErrorAction instance = new LogFetchErrorAction();

        private LogFetchErrorAction() {
        }

        public static Action1 create() {
            return instance;
        }

        @Override
        public void call(Object obj) {
            ParallaxDetailsFragment.logFetchError((Throwable) obj);
        }
    }

    /**
     * Action0 that calls updateUI on the held fragment once the stream completes.
     */
    private static final class FetchCompletedAction implements Action0 {
        private final ParallaxDetailsFragment fragment;

        private FetchCompletedAction(ParallaxDetailsFragment parallaxDetailsFragment) {
            this.fragment = parallaxDetailsFragment;
        }

        private static Action0 newInstance(ParallaxDetailsFragment parallaxDetailsFragment) {
            return new FetchCompletedAction(parallaxDetailsFragment);
        }

        public static Action0 create(ParallaxDetailsFragment parallaxDetailsFragment) {
            return new FetchCompletedAction(parallaxDetailsFragment);
        }

        @Override
        public void call() {
            this.fragment.updateUI();
        }
    }

    /**
     * Func1 that maps a file name to the secureDownload observable for the stored key and tokens.
     */
    private static final class SecureDownloadFunc implements Func1 {
        private final String parallaxKey;
        private final FormBody dlTokens;

        private SecureDownloadFunc(String parallaxKey, FormBody dlTokens) {
            this.parallaxKey = parallaxKey;
            this.dlTokens = dlTokens;
        }

        private static Func1 newInstance(String parallaxKey, FormBody dlTokens) {
            return new SecureDownloadFunc(parallaxKey, dlTokens);
        }

        public static Func1 create(String parallaxKey, FormBody dlTokens) {
            return new SecureDownloadFunc(parallaxKey, dlTokens);
        }

        @Override
        public Object call(Object obj) {
            return ParallaxDetailsFragment.secureDownload(this.parallaxKey, this.dlTokens, (String) obj);
        }
    }

    /**
     * Func1 that pairs each Response with the fixed file name, matching the map step in
     * secureDownload.
     */
    private static final class FileNamePairFunc implements Func1 {
        private final String fileName;

        private FileNamePairFunc(String fileName) {
            this.fileName = fileName;
        }

        private static Func1 newInstance(String fileName) {
            return new FileNamePairFunc(fileName);
        }

        public static Func1 create(String fileName) {
            return new FileNamePairFunc(fileName);
        }

        @Override
        public Object call(Object obj) {
            return Pair.create((Response) obj, this.fileName);
        }
    }
}
