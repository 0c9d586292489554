/*
 * Downloads a JSON list of wallpaper entries from the endpoint stored in the fragment arguments
 * and shows them in a three-column grid, with a full-width WebView banner in the first cell while
 * the banner is enabled. The fetched array is kept in listEntries, and the fragment is retained,
 * so later resumes rebuild the adapter without going back to the network. The Otto bus hands in
 * the BillingProcessor and purchase events, and loadPlayStoreStuff uses them to hide the banner
 * once the all-wallpapers item is owned. The banner page can call back into Java to start that
 * purchase.
 */
package com.quavonex.parallaxwp.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quavonex.lwp.R;
import com.quavonex.parallaxwp.Application;
import com.quavonex.parallaxwp.GoProDialogBuilder;
import com.quavonex.parallaxwp.Utils;
import com.quavonex.parallaxwp.webstuff.ApiResp;
import com.quavonex.parallaxwp.webstuff.InfoEntry;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import hugo.weaving.DebugLog;

import okhttp3.Request;

import proguard.annotation.KeepPublicClassMembers;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RemoteWallpaperListFragment extends RxFragment {

  public static final String EXTRA_ENDPOINT = "EXTRA_ENDPOINT";
  public static final String EXTRA_SHOWNEW = "EXTRA_SHOWNEW";
  public static final String EXTRA_LASTVIEWTIME = "EXTRA_LASTVIEWTIME";

  public static final String HOST = "wallpapers.example";

  protected RecyclerView gridView;
  private MyGridAdapter adapter;

  /**
   * Stays null until the first successful fetch; because the instance is retained, the array
   * survives activity recreation.
   */
  protected InfoEntry[] listEntries = null;
  protected BillingProcessor bp;
  /**
   * Reset from the "all_wp" preference in onCreateView and cleared once the purchase is seen; the
   * span lookup reads this fragment field, not the adapter's own flag.
   */
  protected boolean showBanner = true;
  public static final String ALL_WALLPAPERS = "all_wallpapers";

  public static final int INAPP_REQUESTCODE = 1002;

  public RemoteWallpaperListFragment() {
    // Retaining the instance keeps listEntries across rotation, and the options-menu flag lets the
    // refresh item reach onOptionsItemSelected.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  @Override @SuppressWarnings("CheckResult")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Paired with the unregister in onDestroyView, so the bus only delivers the BillingProcessor
    // and TransactionDetails while a view exists.
    Application.bus.register(this);

    View toRet = inflater.inflate(R.layout.store_gridlayout, container, false);
    gridView = ((RecyclerView) toRet.findViewById(R.id.gridview));

    showBanner = !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("all_wp", false);

    GridLayoutManager layout = new GridLayoutManager(getContext(), 3);
    layout.setOrientation(GridLayoutManager.VERTICAL);
    // With the banner on, position 0 takes all 3 columns; e.g. 7 entries give a banner row, then
    // rows of 3, 3 and 1.
    layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override public int getSpanSize(int position) {
        //For the webview
        return (showBanner && position == 0) ? 3 : 1;
      }
    });
    gridView.setLayoutManager(layout);

    return toRet;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean ok = false;
    if (item.getItemId() == R.id.menu_refresh) {
      fetchData();
      ok = true;
    }
    // Only the refresh item is consumed; other items return false so other handlers can take them.
    return ok;
  }

  @Subscribe
  @DebugLog
  public void setBP(BillingProcessor bp) {
    this.bp = bp;
  }

  @Override @DebugLog public void onResume() {
    super.onResume();
    // The first resume fetches; later resumes, e.g. returning from the details screen, reuse the
    // retained entries.
    if (listEntries == null) {
      fetchData();
    } else {
      adapter =
          new MyGridAdapter(listEntries, getArguments().getBoolean(EXTRA_SHOWNEW, false),
              getArguments().getLong(EXTRA_LASTVIEWTIME, Long.MAX_VALUE));
      gridView.setAdapter(adapter);
      adapter.toggleBanner(showBanner);
      loadPlayStoreStuff();
    }
  }

  private void loadPlayStoreStuff() {
    // Expects bp to have arrived on the bus already; it can only hide the banner, never show it
    // again.
    if (bp.isInitialized() && bp.isPurchased(ALL_WALLPAPERS)) {
      adapter.toggleBanner(false);
      showBanner = false;
    }
  }

  protected void fetchData() {
    String endpoint = getArguments().getString(EXTRA_ENDPOINT);

    // The request passes through OkHttp, an error check and JSON parsing into InfoEntry[];
    // subscribeOn(io) keeps the network work off the main thread, observeOn moves results onto it,
    // and bindUntilEvent drops them once the view is destroyed, so gridView isn't touched after
    // that.
    Observable.just(new Request.Builder().url(endpoint).get().build()).flatMap(Utils.toOkHttp())
        .flatMap(Utils.checkErr())
        .flatMap(Utils.<InfoEntry[]>toApiResp(InfoEntry.getApiMultiRespType()))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .compose(this.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
        .subscribe(resp -> {
          listEntries = resp.getData();
          adapter =
              new MyGridAdapter(listEntries, getArguments().getBoolean(EXTRA_SHOWNEW, false),
                  getArguments().getLong(EXTRA_LASTVIEWTIME, Long.MAX_VALUE));
          gridView.setAdapter(adapter);
          // A new adapter starts with its banner flag true, so passing false here removes item 0
          // and keeps the count consistent.
          adapter.toggleBanner(showBanner);

          gridView.requestLayout();

          loadPlayStoreStuff();
        }, e -> Toast.makeText(getActivity(), "Error!!!! " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
  }

  @DebugLog @Override public void onDestroyView() {
    super.onDestroyView();

    Application.bus.unregister(this);
  }

  /**
   * Hides the list found under the tag "wplist" and adds the details screen; the back stack entry
   * restores the list on back.
   */
  public void onClick(InfoEntry entry) {
    getFragmentManager().beginTransaction()
        .hide(getFragmentManager().findFragmentByTag("wplist"))
        .add(R.id.fl, ParallaxDetailsFragment.build(entry.getKey()), "parallax-details")
        .addToBackStack("parallax-details")
        .commit();
  }

  /**
   * Arguments read later by fetchData and the adapter; if lastViewtime is absent, the readers
   * default to Long.MAX_VALUE, so no entry counts as new.
   */
  @DebugLog public static RemoteWallpaperListFragment build(String endPoint, boolean showNew, long lastViewtime) {
    RemoteWallpaperListFragment toRet = new RemoteWallpaperListFragment();

    Bundle args = new Bundle();
    args.putString(EXTRA_ENDPOINT, endPoint);
    args.putBoolean(EXTRA_SHOWNEW, showNew);
    args.putLong(EXTRA_LASTVIEWTIME, lastViewtime);
    toRet.setArguments(args);
    return toRet;
  }

  /**
   * A completed purchase re-runs the ownership check so the banner can disappear.
   */
  @Subscribe
  public void onPurchase(TransactionDetails td) {
    loadPlayStoreStuff();
  }

  /**
   * Adapter positions are shifted by one while the banner occupies position 0.
   */
  protected class MyGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_BANNER = 0;
    public static final int TYPE_WP = 1;

    private InfoEntry[] entries;
    private boolean showNew;
    private long lastViewTime;
    /**
     * Starts true to match the fragment's default; toggleBanner compares against it.
     */
    private boolean showBanner = true;

    protected MyGridAdapter(InfoEntry[] entries, boolean showNew, long lastViewTime) {
      super();
      this.entries = entries;
      this.showNew = showNew;
      this.lastViewTime = lastViewTime;
    }

    @DebugLog
    public void toggleBanner(boolean showBanner) {
      // Notifies only on an actual change, so the reported count and the notifications agree; e.g.
      // 5 entries give a count of 6, and hiding the banner gives 5 plus a removal at 0.
      if (this.showBanner != showBanner) {
        this.showBanner = showBanner;

        if (showBanner) {
          notifyItemInserted(0);
        } else {
          notifyItemRemoved(0);
        }
      }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return viewType == TYPE_WP
          ? new WallpaperHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.listitem_store, parent, false))
          : new WebViewHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.webview, parent, false));
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      int type = getItemViewType(position);

      // With the banner shown, position 3 binds entries[2]; without it, position 3 binds
      // entries[3].
      if (type == TYPE_BANNER) {
        ((WebViewHolder) holder).updateUI();
      } else {
        ((WallpaperHolder) holder).updateUI(entries[position - (showBanner ? 1 : 0)], this.showNew, lastViewTime);
      }
    }

    @Override public int getItemViewType(int position) {
      return (showBanner && position == 0) ? TYPE_BANNER : TYPE_WP;
    }

    @Override public int getItemCount() {
      return entries.length + (showBanner ? 1 : 0);
    }
  }

  private class WallpaperHolder extends RecyclerView.ViewHolder {
    private final View root;
    private final ImageView thumbImage;
    private final ImageView starsImage;
    private final ImageView ivRibbon;
    private final TextView tvName;
    private final TextView tvLayers;

    public WallpaperHolder(View root) {
      super(root);
      this.root = root;
      this.thumbImage = (ImageView) root.findViewById(R.id.iv_thumb);
      this.starsImage = (ImageView) root.findViewById(R.id.iv_stars);
      this.ivRibbon = (ImageView) root.findViewById(R.id.iv_ribbon);
      this.tvName = (TextView) root.findViewById(R.id.tv_name);
      this.tvLayers = (TextView) root.findViewById(R.id.tv_nlayers);
    }

    public void updateUI(InfoEntry item, boolean showNew, long lastViewTime) {
      // Holders are recycled, so the click target is rebound to the current item on every bind.
      this.root.setOnClickListener(v -> onClick(item));

      tvName.setText(item.getName());
      tvLayers.setText(tvLayers.getContext()
          .getResources()
          .getQuantityString(R.plurals.layers, item.getNLayers(), item.getNLayers()));

      int starsImageResID;
      // Strict thresholds pick the image; e.g. 4.3 gives stars_45, exactly 3.6 falls to stars_35,
      // and anything at or below 3.25 gives stars_30.
      if (item.getStars() > 4.6) {
        starsImageResID = R.drawable.stars_50;
      } else if (item.getStars() > 4.25) {
        starsImageResID = R.drawable.stars_45;
      } else if (item.getStars() > 3.6) {
        starsImageResID = R.drawable.stars_40;
      } else if (item.getStars() > 3.25) {
        starsImageResID = R.drawable.stars_35;
      } else {
        starsImageResID = R.drawable.stars_30;
      }

      starsImage.setImageResource(starsImageResID);

      Picasso.with(thumbImage.getContext())
          .load("http://wallpapers.example/bigthumb/" + item.getKey())
          .into(thumbImage);

      // The "new" ribbon wins when enabled and the entry changed after lastViewTime; otherwise
      // free/paid is shown unless the "all_wp" preference is set, and INVISIBLE keeps the ribbon's
      // layout space.
      if (showNew && lastViewTime < item.getModified()) {
        ivRibbon.setImageResource(R.drawable.ribbon_new);
        ivRibbon.setVisibility(View.VISIBLE);
      } else if (!PreferenceManager.getDefaultSharedPreferences(ivRibbon.getContext()).getBoolean("all_wp", false)) {
        if (item.isFree()) {
          ivRibbon.setImageResource(R.drawable.ribbon_free);
        } else {
          ivRibbon.setImageResource(R.drawable.ribbon_paid);
        }
        ivRibbon.setVisibility(View.VISIBLE);
      } else {
        ivRibbon.setVisibility(View.INVISIBLE);
      }
    }
  }

  private class WebViewHolder extends RecyclerView.ViewHolder {
    WebView wv;

    public WebViewHolder(View itemView) {
      super(itemView);

      // The inflated webview layout's root is itself the WebView, hence the direct cast.
      wv = (WebView) itemView;
      wv.getSettings().setUseWideViewPort(true);
      wv.setInitialScale(1);
      wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

      wv.getSettings().setJavaScriptEnabled(true);
      // Exposes purchaseAll to the page's JavaScript under the name bannerInterface.
      wv.addJavascriptInterface(new BannerJavascriptInterface(), "bannerInterface");
    }

    public void updateUI() {
      // The URL comes from the remote config key "banner_url" and is reloaded on every bind.
      wv.loadUrl(FirebaseRemoteConfig.getInstance().getString("banner_url"));
    }
  }

  /**
   * The keep annotation stops ProGuard from stripping or renaming purchaseAll, which JavaScript
   * looks up by name.
   */
  @KeepPublicClassMembers
  private class BannerJavascriptInterface {
    @JavascriptInterface
    public void purchaseAll() {
      GoProDialogBuilder goProDialogBuilder = new GoProDialogBuilder(getActivity());
      goProDialogBuilder.setGoProOnClickListener((dialog, which) -> {
        bp.purchase(getActivity(), RemoteWallpaperListFragment.ALL_WALLPAPERS);
        dialog.dismiss();
      });
      goProDialogBuilder.build().show();
    }
  }
}
