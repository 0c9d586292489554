/*
 * End-to-end Robolectric tests of the main activity's store. A local web service serves a per-test
 * copy of the stub wallpapers, and the HTTP proxy properties point the app's requests at it. Each
 * test starts MainActivity and polls with waitUntil, which advances the paused main looper while
 * background loads run. It then inspects the recent, most downloaded and your wallpapers grids,
 * located by endpoint. Detail tests open a recent cell and drive its buttons for install,
 * uninstall, set wallpaper and purchases through FakeBilling. Other tests cover rotation, restart,
 * refresh and failure toasts. tearDown ends the activity and the server.
 */
package com.quavonex.parallaxwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonex.lwp.R;
import com.quavonex.parallaxwp.fragments.ParallaxDetailsFragment;
import com.quavonex.parallaxwp.fragments.RemoteWallpaperListFragment;
import com.quavonex.parallaxwp.fragments.YourWallpapersListFragment;
import com.quavonex.parallaxwp.stubs.WallpaperWebService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * These constants must equal the endpoint argument of each list fragment, because grid() finds
     * a tab by comparing against it.
     */
    private static final String RECENT = "http://wallpapers.example/list/orderbydate";
    private static final String MOST_DOWNLOADED = "http://wallpapers.example/list/mostdownloaded";
    /**
     * Purchase results are delivered with this request code so the activity hands them to its
     * billing handling.
     */
    private static final int PURCHASE_FLOW_REQUEST_CODE = 32459; // anjlab's

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File data;
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws IOException {
        // frames only as the test's clock advances, so that the looping animations cannot hold the main looper
        ShadowChoreographer.setPaused(true);
        // Each test serves a fresh copy of the stubs, so tests that add folders, such as
        // forest-dawn, leave the originals unchanged.
        data = tmp.newFolder("wallpapers");
        copy(new File("stubs/wallpapers"), data);
        // Port 0 lets the server pick a free port. The proxy properties then send the app's HTTP
        // requests there whatever host the endpoints name.
        server = new WallpaperWebService(data).start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // controller stays null when a test never started the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    /**
     * Copies files and directories recursively. Files.copy throws FileAlreadyExistsException for
     * an existing target, so copying the same wallpaper twice to one place fails.
     */
    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private File installed(String key) {
        return Utils.getWpStorageDirectory(RuntimeEnvironment.getApplication(), key);
    }

    /**
     * Checks the condition first. While it is false, waitUntil advances the main looper by 16 ms
     * and sleeps 20 ms of real time, so both posted UI work and background threads make progress.
     * It fails after 10 s of wall-clock time. An exception thrown by the condition is not retried
     * and ends the test.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    // the grid of the list fragment that loads endpoint (null: your wallpapers)
    private RecyclerView grid(String endpoint) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RemoteWallpaperListFragment && f.getView() != null && (endpoint == null ? f instanceof YourWallpapersListFragment
                    : endpoint.equals(f.getArguments().getString(RemoteWallpaperListFragment.EXTRA_ENDPOINT)))) {
                return (RecyclerView) f.getView().findViewById(R.id.gridview);
            }
        }
        return null;
    }

    private int count(String endpoint) {
        RecyclerView grid = grid(endpoint);
        // -1 means there is no grid or adapter yet, which is distinct from an empty list. The
        // rotation test relies on this when it waits for 0.
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    private View cell(String endpoint, int position) throws Exception {
        // A cell exists only once the grid has laid it out, so this waits for it. The condition
        // calls grid() again, so it needs the grid to exist already; callers first wait on count.
        waitUntil(() -> grid(endpoint).findViewHolderForAdapterPosition(position) != null);
        return grid(endpoint).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id) {
        // Gives the resource id the drawable was loaded from, so a ribbon or stars image can be
        // compared with its R.drawable constant.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ParallaxDetailsFragment details() {
        return (ParallaxDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("parallax-details");
    }

    private Button button(int id) {
        return (Button) details().getView().findViewById(id);
    }

    // taps the wallpaper at position of the recent list and waits for its details
    private void openDetails(int position, String name) throws Exception {
        // The recent list holds the banner at position 0 plus three wallpapers.
        waitUntil(() -> count(RECENT) == 4);
        cell(RECENT, position).performClick();
        // The details are ready only when the expected name is shown and the right button is
        // enabled.
        waitUntil(() -> details() != null && details().getView() != null && name.equals(text(details().getView(), R.id.tv_name))
                && button(R.id.btn_right).isEnabled());
    }

    @Test
    public void recentTabShowsTheBannerThenTheWallpapersNewestFirst() throws Exception {
        // The stored last-view time affects the ribbons. With this value only the newest cell
        // shows the new ribbon and City Lights at position 2 shows the paid ribbon. The rotation
        // test stores a smaller value, and City Lights then shows the new ribbon.
        prefs.edit().putLong("lastviewtime", 1760000000000L).commit();
        start();
        waitUntil(() -> count(RECENT) == 4);
        // Position 0 of the recent list is the banner, shown in a WebView.
        assertTrue(cell(RECENT, 0) instanceof WebView);
        View newest = cell(RECENT, 1);
        assertEquals("Mountain Lake", text(newest, R.id.tv_name));
        assertEquals("2 layers", text(newest, R.id.tv_nlayers));
        assertEquals(R.drawable.stars_40, image(newest, R.id.iv_stars));
        assertEquals(R.drawable.ribbon_new, image(newest, R.id.iv_ribbon));
        assertEquals(R.drawable.ribbon_paid, image(cell(RECENT, 2), R.id.iv_ribbon));
        assertEquals(R.drawable.stars_50, image(cell(RECENT, 3), R.id.iv_stars));
        assertEquals(R.drawable.ribbon_free, image(cell(RECENT, 3), R.id.iv_ribbon));
        // Thumbnails load after the cells appear, hence the separate wait.
        waitUntil(() -> ((ImageView) cell(RECENT, 1).findViewById(R.id.iv_thumb)).getDrawable() != null);
    }

    @Test
    public void mostDownloadedTabOrdersByDownloadsWithoutNewRibbons() throws Exception {
        // Even with a stored last-view time of 0, the last cell of this tab carries the free
        // ribbon.
        prefs.edit().putLong("lastviewtime", 0).commit();
        start();
        waitUntil(() -> count(MOST_DOWNLOADED) == 4);
        assertEquals("City Lights", text(cell(MOST_DOWNLOADED, 1), R.id.tv_name));
        assertEquals("Forest Night", text(cell(MOST_DOWNLOADED, 2), R.id.tv_name));
        assertEquals("Mountain Lake", text(cell(MOST_DOWNLOADED, 3), R.id.tv_name));
        assertEquals(R.drawable.ribbon_free, image(cell(MOST_DOWNLOADED, 3), R.id.iv_ribbon));
    }

    @Test
    public void yourWallpapersTabListsTheInstalledOnesWhenSelected() throws Exception {
        copy(new File(data, "forest-night"), installed("forest-night"));
        start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        waitUntil(() -> count(null) == 1);
        assertEquals("Forest Night", text(cell(null, 0), R.id.tv_name));
    }

    @Test
    public void aRotationOrARestartKeepsTheNewRibbonsAndTheRefreshOfYourWallpapers() throws Exception {
        prefs.edit().putLong("lastviewtime", 1740000000000L).commit();
        start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        // Nothing is installed yet, so the grid exists and is empty.
        waitUntil(() -> count(null) == 0);
        ShadowChoreographer.setPaused(false); // else Robolectric finds no window to focus after the recreation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // recreate() destroys and rebuilds the activity as a configuration change does, so
        // fragments and views must be looked up again.
        activity = controller.recreate().get();
        pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(0);
        waitUntil(() -> count(RECENT) == 4);
        assertEquals("City Lights is newer than the last visit", R.drawable.ribbon_new, image(cell(RECENT, 2), R.id.iv_ribbon));
        // Installing after the recreation and switching to the tab must refresh the grid to 1.
        copy(new File(data, "forest-night"), installed("forest-night"));
        pager.setCurrentItem(2);
        waitUntil(() -> count(null) == 1);

        // restarted from the saved state alone, as after the process was ended
        Bundle state = new Bundle();
        // The state is saved before the activity is torn down. The new controller is built from
        // that bundle alone.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        waitUntil(() -> count(null) == 1);
        pager = (ViewPager) activity.findViewById(R.id.pager);
        // Leaving the tab, installing city-lights and returning must reload the list, so the count
        // reaches 2.
        pager.setCurrentItem(1);
        copy(new File(data, "city-lights"), installed("city-lights"));
        pager.setCurrentItem(2);
        waitUntil(() -> count(null) == 2);
    }

    @Test
    public void refreshReloadsTheList() throws Exception {
        start();
        waitUntil(() -> count(RECENT) == 4);
        // Adding a folder on the served side gives a fifth cell once the refresh menu item reloads
        // the list.
        copy(new File(data, "forest-night"), new File(data, "forest-dawn"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> count(RECENT) == 5);
    }

    @Test
    public void aFailingListLoadShowsTheErrorToast() throws Exception {
        start();
        waitUntil(() -> count(RECENT) == 4);
        // With the server stopped, the refresh fails and shows the error toast instead of a list.
        server.stop(0);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error!!!! "));
    }

    @Test
    public void tappingACellShowsItsDetailsAndAnimatesItsLayers() throws Exception {
        start();
        openDetails(3, "Forest Night");
        View view = details().getView();
        assertEquals("Pines under a starry sky.", text(view, R.id.tv_description));
        // The stub layer files are small, so the size rounds to 0.0 MB.
        assertEquals("0.0 MB - 3 layers", text(view, R.id.tv_sizeandlayers));
        // The list fragment is hidden while the details are shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("wplist").isHidden());
        Object canvas = view.findViewById(R.id.previewCanvas);
        // The preview canvas is checked through its private state. It must report itself
        // initialized, and each layer bitmap must be loaded.
        waitUntil(() -> GdxSupport.<Boolean>field(canvas, "initialized"));
        for (Bitmap layer : GdxSupport.<Bitmap[]>field(canvas, "bitmaps")) {
            assertNotNull(layer);
        }
    }

    @Test
    public void installDownloadsEveryFileIntoTheWallpaperFolder() throws Exception {
        // Billing is bound before the activity starts, so the activity's billing connection
        // reaches the fake.
        FakeBilling.bind();
        start();
        openDetails(3, "Forest Night");
        assertEquals("Install", button(R.id.btn_right).getText().toString());
        button(R.id.btn_right).performClick();
        // After the download, the right button offers to set the wallpaper and the left button
        // offers to uninstall.
        waitUntil(() -> "Set wallpaper".equals(button(R.id.btn_right).getText().toString()));
        assertEquals("Uninstall", button(R.id.btn_left).getText().toString());
        assertEquals(View.VISIBLE, button(R.id.btn_left).getVisibility());
        for (String file : new String[]{"info.json", "thumb.jpg", "layer0.png", "layer1.png", "layer2.png"}) {
            assertTrue(file, new File(installed("forest-night"), file).isFile());
        }
        // No underscore-prefixed folder is left beside the installed one.
        assertFalse(installed("_forest-night").exists());
    }

    @Test
    public void uninstallDeletesTheWallpaperFolder() throws Exception {
        FakeBilling.bind();
        copy(new File(data, "forest-night"), installed("forest-night"));
        start();
        openDetails(3, "Forest Night");
        assertEquals(View.VISIBLE, button(R.id.btn_left).getVisibility());
        button(R.id.btn_left).performClick();
        // After uninstalling, the right button offers Install again, the folder is gone and the
        // left button is hidden.
        waitUntil(() -> "Install".equals(button(R.id.btn_right).getText().toString()));
        assertFalse(installed("forest-night").exists());
        assertEquals(View.GONE, button(R.id.btn_left).getVisibility());
    }

    @Test
    public void setWallpaperPointsTheWallpaperAtTheInstalledFolder() throws Exception {
        FakeBilling.bind();
        copy(new File(data, "forest-night"), installed("forest-night"));
        start();
        openDetails(3, "Forest Night");
        assertEquals("Set wallpaper", button(R.id.btn_right).getText().toString());
        button(R.id.btn_right).performClick();

        // Setting the wallpaper stores an "external:" value pointing at the installed folder, as
        // the settings chooser does.
        String wallpaper = prefs.getString("pref_wallpaper", null);
        assertEquals("external:/wallpapers/forest-night", wallpaper);
        // setUp fills the Gdx statics before core Utils.getFile resolves the stored value to a
        // layer file.
        GdxSupport.setUp(activity);
        assertTrue(com.quavonex.parallaxwp.core.Utils.getFile(wallpaper, "layer2.png").exists());
        // The click also starts the live wallpaper chooser, which names WallPaperService as the
        // component.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        ComponentName service = chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(WallPaperService.class.getName(), service.getClassName());
    }

    @Test
    public void buyingAPaidWallpaperOffersItsInstall() throws Exception {
        FakeBilling billing = FakeBilling.bind();
        // Only city_lights gets a price, so its details button reads "BUY " followed by that
        // price.
        billing.prices.put("city_lights", "€1.99");
        start();
        openDetails(2, "City Lights");
        assertEquals("BUY €1.99", button(R.id.btn_right).getText().toString());
        button(R.id.btn_right).performClick();
        // The click reaches getBuyIntent before it returns, so boughtSku is already set.
        assertEquals("city_lights", billing.boughtSku);

        // The purchase result is delivered by hand because the fake buy intent opens nothing. The
        // details button then turns to Install and the details record the purchase.
        activity.onActivityResult(PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, billing.purchaseResult());
        waitUntil(() -> "Install".equals(button(R.id.btn_right).getText().toString()));
        assertEquals("city_lights", details().purchaseInfo.productId);
    }

    @Test
    public void buyingAllWallpapersFromTheBannerRemovesIt() throws Exception {
        FakeBilling billing = FakeBilling.bind();
        start();
        waitUntil(() -> count(RECENT) == 4);
        // The banner's JavaScript interface is called directly, as page script would call it.
        // setAccessible allows the call even if the interface class is not public.
        Object banner = shadowOf((WebView) cell(RECENT, 0)).getJavascriptInterface("bannerInterface");
        Method purchaseAll = banner.getClass().getMethod("purchaseAll");
        purchaseAll.setAccessible(true);
        purchaseAll.invoke(banner);
        // purchaseAll first shows a confirmation dialog. Its positive button starts the purchase
        // of "all_wallpapers", which is awaited because the purchase does not start at once.
        AlertDialog goPro = ShadowAlertDialog.getLatestAlertDialog();
        goPro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "all_wallpapers".equals(billing.boughtSku));

        activity.onActivityResult(PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, billing.purchaseResult());
        // Once everything is bought, the banner leaves the recent list, which drops to 3 cells,
        // and the all_wp flag is stored.
        waitUntil(() -> count(RECENT) == 3);
        assertTrue(prefs.getBoolean("all_wp", false));
    }

    @Test
    public void aRefusedOrUnreachableDownloadShowsTheErrorAndLeavesNoFolder() throws Exception {
        // No billing is bound here. The first attempt runs with the server up and ends in the
        // download error, leaving neither the final folder nor an underscore-prefixed one.
        start();
        openDetails(2, "City Lights");
        button(R.id.btn_right).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error downloading wallpaper"));
        waitUntil(() -> !installed("_city-lights").exists() && !installed("city-lights").exists());

        server.stop(0);
        // The toast is reset so that the second wait sees only a toast from the attempt made with
        // the server stopped.
        ShadowToast.reset();
        button(R.id.btn_right).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error downloading wallpaper"));
        // After the failure, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
