/*
 * Checks the category list, the search of a category in a place and the location service under
 * Robolectric. Categories either come from the server after the update prompt, or from
 * categories(), which writes them into the app's database and stamps today's date through dateMaj
 * so no prompt shows. A category tap opens a dialog whose buttons depend on the localités
 * LocationUpdate stored in the OptVariables application; the result screens then load through held
 * AsyncTasks that runTasks runs. Filtering and the first-start download run on plain threads,
 * hence waitFor.
 */
package pf.isi.annuaireOPT;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pf.isi.annuaireOPT.AppTestSupport.click;
import static pf.isi.annuaireOPT.AppTestSupport.holdTasks;
import static pf.isi.annuaireOPT.AppTestSupport.items;
import static pf.isi.annuaireOPT.AppTestSupport.next;
import static pf.isi.annuaireOPT.AppTestSupport.offline;
import static pf.isi.annuaireOPT.AppTestSupport.runTasks;
import static pf.isi.annuaireOPT.AppTestSupport.tap;
import static pf.isi.annuaireOPT.AppTestSupport.texts;
import static pf.isi.annuaireOPT.AppTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pf.isi.annuaireOPT.model.Localite;
import pf.isi.annuaireOPT.model.access.impl.OptDB;
import pf.isi.annuaireOPT.model.access.impl.RubriquesProDAOImpl;
import pf.isi.annuaireOPT.stub.AnnuaireServer;
import pf.isi.annuaireOPT.utils.IsiUtils;
import pf.isi.annuaireOPT.utils.LocationUpdate;
import pf.isi.annuaireOPT.utils.OptVariables;

/** Jobs 7, 8 and 9: the categories, a category in a place, and the location service. */
@RunWith(RobolectricTestRunner.class)
public class RubriquesTest {

    /**
     * The application object holds the position, the current localités and the current contact
     * that screens and service share.
     */
    private final OptVariables app = (OptVariables) RuntimeEnvironment.getApplication();
    private AnnuaireServer server;

    @Before
    public void startServer() throws Exception {
        server = AnnuaireServer.start();
        holdTasks();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void firstStartPromptLoadsTheSortedCategoriesThenTheFilterNarrowsThem() throws Exception {
        // With no update date stored the screen prompts; accepting downloads the categories and
        // finishes this screen, which starts a new one.
        RubriquesPro first = Robolectric.buildActivity(RubriquesPro.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        waitFor(first::isFinishing);
        // The count of dialogs shown is taken here so the new screen can be shown to open none.
        int dialogs = ShadowDialog.getShownDialogs().size();

        RubriquesPro rubriques = next(first, RubriquesPro.class);
        ListAdapter list = rubriques.getListAdapter();
        // Categories come sorted, with one section per distinct initial: Annuaires and Avocats
        // share A, and Boulangeries gives B.
        assertEquals("[Annuaires, Avocats, Boulangeries, Garages, Hôtels, Pharmacies, Restaurants, Taxis]", items(list));
        assertEquals("[A, B, G, H, P, R, T]", Arrays.toString(((SectionIndexer) list).getSections()));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // updated now: no prompt

        ((EditText) rubriques.findViewById(R.id.search_box)).setText("pha");
        // Typing filters on a plain thread; waitFor polls until the adapter holds one row.
        waitFor(() -> list.getCount() == 1);
        assertEquals("[Pharmacies]", items(list));
    }

    /** Each section is an initial in code order (case apart, accents after Z) at its first row. */
    @Test
    public void sectionsPointAtTheFirstRowOfEachInitial() throws Exception {
        // Unsorted names in mixed case with an accent: code order puts uppercase first, then
        // lowercase, then É.
        categories("Écoles", "avocats", "Taxis", "Annuaires", "Avocats", "Taxes");
        RubriquesPro rubriques = Robolectric.buildActivity(RubriquesPro.class).setup().get();
        SectionIndexer index = (SectionIndexer) rubriques.getListAdapter();
        assertEquals("[Annuaires, Avocats, Taxes, Taxis, avocats, Écoles]", items(rubriques.getListAdapter()));
        assertEquals("[A, T, a, É]", Arrays.toString(index.getSections()));
        // Each section points at its first row: A at 0, T at Taxes 2, a at 4 and É at 5.
        int[] first = new int[4];
        for (int s = 0; s < 4; s++)
            first[s] = index.getPositionForSection(s);
        assertEquals("[0, 2, 4, 5]", Arrays.toString(first));
    }

    @Test
    public void promptComesBackAfter90DaysUntilNeverRemindIsChosen() {
        // 89 days after the last update no prompt shows; at 91 days it does.
        dateMaj(-89);
        Robolectric.buildActivity(RubriquesPro.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        dateMaj(-91);
        Robolectric.buildActivity(RubriquesPro.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the prompt, so the next start prompts again; after the
        // neutral one the last start shows none, leaving two prompts in all.
        click(prompt, BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());

        Robolectric.buildActivity(RubriquesPro.class).setup();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEUTRAL);
        Robolectric.buildActivity(RubriquesPro.class).setup();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void serverDownOrOfflineToastsAndKeepsTheList() throws Exception {
        categories("Taxis");
        RubriquesPro rubriques = Robolectric.buildActivity(RubriquesPro.class).setup().get();
        // With categories stored and the server closed, menu item 0 fails: a toast asks to check
        // the connection and the list stays.
        server.close();
        shadowOf(rubriques).clickMenuItem(0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("merci de vérifier votre connexion internet"));
        assertEquals("[Taxis]", items(rubriques.getListAdapter()));
        assertFalse(rubriques.isFinishing());

        // Offline, tapping a category toasts and starts nothing.
        offline();
        tap(rubriques, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pour utiliser la recherche"));
        assertNull(shadowOf(rubriques).getNextStartedActivity());
    }

    /** Jobs 8 and 9: the dialog offers the current localités that the location service found. */
    @Test
    public void categoryDialogSearchesAllPolynesiaOrTheCurrentCommune() throws Exception {
        categories("Restaurants");
        // Created without the location permission, the service still sets a position and its
        // localités, which the dialog then offers.
        Robolectric.buildService(LocationUpdate.class).create();
        RubriquesPro rubriques = Robolectric.buildActivity(RubriquesPro.class).setup().get();
        tap(rubriques, 0);
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.buttonsLayout);
        assertEquals("[Polynésie Française, Tahiti, Papeete, Choisir une localité]", texts(buttons));

        buttons.getChildAt(0).performClick();
        Results_jaune_list all = next(rubriques, Results_jaune_list.class);
        runTasks();
        // Of 4 restaurants, 2 can be located; on the geo tab row 1 becomes the current contact and
        // its sheet opens.
        assertEquals("Total (4)", text(all, R.id.tab_total_label));
        assertEquals("Géolocalisables (2)", text(all, R.id.tab_geo_label));
        all.findViewById(R.id.geoButton).performClick();
        tap(all, 1);
        assertEquals("Le Lagon Bleu", app.getCurrentContact().getNom());
        assertEquals(Contact_fiche.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());

        tap(rubriques, 0);
        buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.buttonsLayout);
        // Button 2 is the commune Papeete, which narrows the results to one.
        buttons.getChildAt(2).performClick();
        Results_jaune_list papeete = next(rubriques, Results_jaune_list.class);
        runTasks();
        assertEquals("Total (1)", text(papeete, R.id.tab_total_label));
    }

    @Test
    public void chosenLocaliteGivesTheResultsOfThatPlace() throws Exception {
        categories("Pharmacies");
        RubriquesPro rubriques = Robolectric.buildActivity(RubriquesPro.class).setup().get();
        tap(rubriques, 0);
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.buttonsLayout);
        // No location service ran, so no localité of the user is known and only two buttons show.
        assertEquals("[Polynésie Française, Choisir une localité]", texts(buttons));
        buttons.getChildAt(1).performClick();

        AllLocalites_list localites = next(rubriques, AllLocalites_list.class);
        runTasks();
        // The header counts follow the page button: 52 in all, 21 islands and 31 communes.
        assertEquals("Tous (52)", text(localites, R.id.HeaderText));
        localites.findViewById(R.id.pageIleButton).performClick();
        assertEquals("Iles (21)", text(localites, R.id.HeaderText));
        localites.findViewById(R.id.pageCommunesButton).performClick();
        assertEquals("Communes (31)", text(localites, R.id.HeaderText));
        tap(localites, 26); // Teva I Uta, sent encoded

        Results_jaune_list results = next(localites, Results_jaune_list.class);
        runTasks();
        assertEquals("Total (1)", text(results, R.id.tab_total_label));
        tap(results, 0);
        assertEquals("Pharmacie de Mataiea", app.getCurrentContact().getNom());
    }

    @Test
    public void locationServiceSetsThePositionAndItsLocalitesThenStopsAfter30s() {
        // Without the permission the service sets a default position, whose localités are Tahiti
        // and Papeete.
        ServiceController<LocationUpdate> fallback = Robolectric.buildService(LocationUpdate.class).create();
        assertEquals(-17.540248, app.getMyLocation().getLatitude(), 1e-9);
        assertEquals("[Tahiti ile, Papeete commune]", names(app.getCurrentLocaliteList()));
        // The service stops itself at 30 s: still running after 29 s, stopped one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(shadowOf(fallback.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(fallback.get()).isStoppedBySelf());
        fallback.destroy();

        // With the permission but no last known fix, the position still comes out, now from the
        // gps provider.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(LocationUpdate.class).create().destroy(); // no last known position
        assertEquals("gps", app.getMyLocation().getProvider());
        assertEquals(-149.567099, app.getMyLocation().getLongitude(), 1e-9);

        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location uturoa = location(-16.73, -151.44);
        // A last known gps fix is used as the very same object, and its localités follow from it.
        shadowOf(manager).setLastKnownLocation("gps", uturoa);
        ServiceController<LocationUpdate> service = Robolectric.buildService(LocationUpdate.class).create();
        assertSame(uturoa, app.getMyLocation());
        assertEquals("[Raiatea ile, Uturoa commune]", names(app.getCurrentLocaliteList()));
        // A new fix reaches the registered listener; after destroy the localités reflect it and no
        // listener remains.
        shadowOf(manager).simulateLocation(location(-17.53, -149.83));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        assertEquals("[Moorea ile, Moorea-Maiao commune]", names(app.getCurrentLocaliteList()));
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
    }

    private void categories(String... names) throws Exception {
        // Writes the names straight into the database through the DAO, closes it and stamps
        // today's date so no prompt shows.
        OptDB db = new OptDB(app);
        new RubriquesProDAOImpl().putRubriquesPro(db.getOptDB(), IsiUtils.toRubriquesList(new JSONArray(names)));
        db.close();
        dateMaj(0);
    }

    private void dateMaj(int days) {
        // Stores a last-update date that many days from now under optSettings; negative values
        // date it in the past.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, days);
        app.getSharedPreferences("optSettings", 0).edit().putLong("dateMaj", date.getTimeInMillis()).commit();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static String names(List<Localite> localites) {
        // Formats each localité as its name and type, such as Tahiti ile.
        List<String> items = new ArrayList<>();
        for (Localite localite : localites)
            items.add(localite.getNom() + " " + localite.getType());
        return items.toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
