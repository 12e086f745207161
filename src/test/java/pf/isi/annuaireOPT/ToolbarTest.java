/*
 * Checks the four-tab bottom toolbar and the ad banner against an AnnuaireServer that is started
 * before and closed after each test. The tab test walks the tabs in a ring from the search screen
 * back to it. On each step it checks that the new screen was started with the reorder-to-front
 * flag and that only its own tab is selected. The banner test checks that a banner shown online is
 * written to the cache directory and drawn from there on a later offline screen.
 */
package pf.isi.annuaireOPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pf.isi.annuaireOPT.AppTestSupport.next;
import static pf.isi.annuaireOPT.AppTestSupport.offline;
import static pf.isi.annuaireOPT.AppTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pf.isi.annuaireOPT.stub.AnnuaireServer;

/** Jobs 11 and 13: the bottom toolbar and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    /**
     * Same order as the screens array in eachTabOpensItsScreenWithItsTabSelected. With tab % 4,
     * the fourth step (tab 4) wraps to index 0 and returns to AnnuaireOPT.
     */
    private static final int[] TABS = { R.id.rechercheLayout, R.id.rubriqueproLayout, R.id.adminLayout, R.id.favLayout };

    private AnnuaireServer server;

    @Before
    public void startServer() throws Exception {
        server = AnnuaireServer.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void eachTabOpensItsScreenWithItsTabSelected() {
        Activity screen = Robolectric.buildActivity(AnnuaireOPT.class).setup().get();
        assertSelected(screen, 0);
        Class<?>[] screens = { AnnuaireOPT.class, RubriquesPro.class, Administrations.class, Favoris.class };
        for (int tab = 1; tab <= 4; tab++) {
            screen.findViewById(TABS[tab % 4]).performClick();
            screen = next(screen, screens[tab % 4].asSubclass(Activity.class));
            // REORDER_TO_FRONT brings an existing instance of the screen forward rather than
            // stacking a new one.
            assertTrue((screen.getIntent().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            assertSelected(screen, tab % 4);
        }
    }

    @Test
    public void bannerShownOnlineIsShownOfflineFromTheCache() throws Exception {
        AnnuaireOPT search = Robolectric.buildActivity(AnnuaireOPT.class).setup().get();
        ImageView banner = search.findViewById(R.id.advert);
        File cached = new File(search.getCacheDir(), "OPT_11_pub.png");
        // Waits until the banner has a drawable, then checks that the cache file was written with
        // content.
        waitFor(() -> banner.getDrawable() != null);
        assertTrue(cached.length() > 0);

        offline();
        ImageView cachedBanner = Robolectric.buildActivity(AnnuaireOPT.class).setup().get().findViewById(R.id.advertImageView);
        // Offline, the advertImageView of a fresh search screen still gets a background, which can
        // only come from the cached file.
        assertNotNull(cachedBanner.getBackground());
        // zone 12 has no cached copy yet: nothing
        assertNull(Robolectric.buildActivity(Favoris.class).setup().get().findViewById(R.id.advertImageView).getBackground());
    }

    private static void assertSelected(Activity screen, int tab) {
        for (int i = 0; i < TABS.length; i++) {
            // Only the given tab may be selected; every other tab must not be.
            assertEquals(i == tab, screen.findViewById(TABS[i]).isSelected());
        }
        // These casts assume each tab's current background is a plain ColorDrawable, and fail with
        // ClassCastException otherwise. The neighbour (tab + 1) % 4 was just shown to be
        // unselected, so the two colours must differ.
        int on = ((ColorDrawable) screen.findViewById(TABS[tab]).getBackground().getCurrent()).getColor();
        int off = ((ColorDrawable) screen.findViewById(TABS[(tab + 1) % 4]).getBackground().getCurrent()).getColor();
        assertFalse(on == off);
    }
}
