/*
 * Drives the search screen of AnnuaireOPT against an AnnuaireServer that is started before each
 * test and closed after it. Each test follows a query from the field and the search button or
 * keyboard action, through the Results_list tabs, to the screen that a tapped row opens. Analytics
 * hits are read from the "Tracker" log tag, and toasts and dialogs are read through Robolectric
 * shadows. The chosen contact is read from the OptVariables application object. Each results test
 * gets the started Results_list through next and calls runTasks before it reads the tab labels.
 * The last test calls the IsiUtils parsing and connect methods directly.
 */
package pf.isi.annuaireOPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pf.isi.annuaireOPT.AppTestSupport.holdTasks;
import static pf.isi.annuaireOPT.AppTestSupport.next;
import static pf.isi.annuaireOPT.AppTestSupport.offline;
import static pf.isi.annuaireOPT.AppTestSupport.runTasks;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.stub.AnnuaireServer;
import pf.isi.annuaireOPT.utils.IsiUtils;
import pf.isi.annuaireOPT.utils.OptVariables;

/** Jobs 2, 3 and 4: search by name, by number, and the 4499. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Started in openSearchScreen and stopped in stopServer;
     * serverDownShowsTheErrorDialogWithRetryAndBack closes it early so that the search fails.
     */
    private AnnuaireServer server;
    private AnnuaireOPT search;

    @Before
    public void openSearchScreen() throws Exception {
        server = AnnuaireServer.start();
        // holdTasks is called before the activity is built, ahead of any search it starts, and
        // each test later calls runTasks itself before checking results.
        holdTasks();
        search = Robolectric.buildActivity(AnnuaireOPT.class).setup().get();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void nameSearchShowsTheThreePagesAndOpensASheet() {
        field().setText("TEMARII");
        search.findViewById(R.id.search).performClick();
        // The stub Tracker logs the tracking id followed by the event map, whose toString looks
        // like "{category=…, action=search-by-name, label=…}", so a substring check on the latest
        // message is enough.
        assertTrue(lastHit().contains("action=search-by-name"));

        // next gives back the Results_list that the search button started.
        Results_list results = next(search, Results_list.class);
        runTasks();
        // Each label reads "P.<section>(count)". These counts come from the server's name match
        // over annuaire.txt: two white entries, no yellow entries and no administrations.
        assertEquals("P.Blanches(2)", text(results, R.id.tab_pagesBlanches_label));
        assertEquals("P.Jaunes(0)", text(results, R.id.tab_pagesJaunes_label));
        assertEquals("P.Bleues(0)", text(results, R.id.tab_pagesBleues_label));
        // The header opens on the white pages section and shows its count.
        assertEquals("Pages Blanches (2)", text(results, R.id.HeaderText));

        ListView list = results.getListView();
        // The ListView needs its child views before performItemClick can tap row 0.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Tapping a row stores that contact on the OptVariables application and then starts
        // Contact_fiche. The test checks both.
        Contact contact = ((OptVariables) results.getApplication()).getCurrentContact();
        assertEquals("TEMARII", contact.getNom());
        assertEquals(Contact_fiche.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void numberSearchKeepsEachDraftAndFindsTheNumber() {
        // Checking this box switches the field to search by number, and each mode keeps its own
        // draft.
        CheckBox byNumber = search.findViewById(R.id.rechercheInverseeCheckbox);
        field().setText("Tiare");
        byNumber.setChecked(true);
        // Checking the box stores "Tiare" as the name draft and shows the empty number draft.
        // Unchecking and checking it again swap the two drafts back in.
        assertEquals("", field().getText().toString());
        field().setText("40414400");
        byNumber.setChecked(false);
        assertEquals("Tiare", field().getText().toString());
        byNumber.setChecked(true);
        assertEquals("40414400", field().getText().toString());

        // The keyboard's search action starts the same search as the button does.
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(lastHit().contains("action=search-by-tel"));
        Results_list results = next(search, Results_list.class);
        runTasks();
        assertEquals("P.Blanches(0)", text(results, R.id.tab_pagesBlanches_label));
        assertEquals("P.Jaunes(1)", text(results, R.id.tab_pagesJaunes_label));

        // Switching to the blue tab changes the header but does not run the search again.
        results.findViewById(R.id.pagesBleuesButton).performClick();
        assertEquals("Pages Bleues (1)", text(results, R.id.HeaderText));
        ListView list = results.getListView();
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // A blue row opens Results_bleus_list. The intent carries the administration's id_bleu as
        // "id" and its n1 as "name", both taken from an A line of annuaire.txt.
        Intent blue = shadowOf(results).getNextStartedActivity();
        assertEquals(Results_bleus_list.class.getName(), blue.getComponent().getClassName());
        assertEquals("14", blue.getStringExtra("id"));
        assertTrue(blue.getStringExtra("name").startsWith("Office des postes"));
    }

    @Test
    public void the4499ImageOpensTheDialer() {
        search.findViewById(R.id.annuaireTelCall).performClick();
        Intent dial = shadowOf(search).getNextStartedActivity();
        // ACTION_DIAL only fills in the dialer, so the test needs no call permission.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4499", dial.getDataString());
    }

    @Test
    public void emptyFieldOrOfflineOnlyShowsAToast() {
        search.findViewById(R.id.search).performClick();
        // With an empty field, a toast is shown and no activity is started.
        assertEquals("Veuillez rentrer un nom à rechercher", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());

        offline();
        field().setText("TEMARII");
        search.findViewById(R.id.search).performClick();
        // Offline, the toast about needing a connection is the only result: no search activity is
        // queued.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pour utiliser la recherche, une connexion internet"));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void serverDownShowsTheErrorDialogWithRetryAndBack() {
        server.close();
        field().setText("TEMARII");
        search.findViewById(R.id.search).performClick();
        Results_list results = next(search, Results_list.class);
        runTasks();

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Erreur recherche", shadowOf(error).getTitle().toString());
        // The positive button restarts Results_list with the same search_value and finishes the
        // failing screen.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runTasks();
        Intent retry = shadowOf(results).getNextStartedActivity();
        assertEquals(Results_list.class.getName(), retry.getComponent().getClassName());
        assertEquals("TEMARII", retry.getStringExtra("search_value"));
        assertTrue(results.isFinishing());

        // The retry intent is built as a real activity. The server is still down, so the same
        // dialog appears, and its negative button finishes the screen.
        Results_list again = Robolectric.buildActivity(Results_list.class, retry).setup().get();
        runTasks();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertTrue(again.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void parsingKeepsTheSectionsGeolocatesYellowPagesAndCollapsesQuotes() throws Exception {
        // A response holding only pages_bleues gives a map with only "bleues". An empty object
        // gives null, and so does a section that has no "nb".
        Map<String, Object> blueOnly = IsiUtils.parseAnnuaireResultatsRecherche(
                new JSONObject("{\"pages_bleues\":{\"nb\":\"0\",\"data\":[]}}"));
        assertEquals(Collections.singleton("bleues"), blueOnly.keySet());
        assertNull(IsiUtils.parseAnnuaireResultatsRecherche(new JSONObject("{}")));
        assertNull(IsiUtils.parseAnnuaireResultatsRecherche(new JSONObject("{\"pages_blanches\":{\"data\":[]}}")));

        Map<String, Object> jaunes = (Map<String, Object>) IsiUtils.parseAnnuaireResultatsRecherche(new JSONObject(
                "{\"pages_jaunes\":{\"nb\":\"4\",\"data\":[{\"nom\":\"A\",\"gm_marker\":\"-17.5,-149.5\"},"
                        + "{\"nom\":\"B\",\"gm_marker\":\"0,-149.5\"},{\"nom\":\"C\"},{\"nom\":\"D\",\"gm_marker\":\"-17.5\"}]}}"))
                .get("jaunes");
        // All four yellow entries stay in "data". Only A, whose marker has two non-zero values,
        // reaches "dataGeo": B's marker starts with 0, C has none and D holds a single value.
        assertEquals(4, ((List<Contact>) jaunes.get("data")).size());
        List<Contact> geo = (List<Contact>) jaunes.get("dataGeo");
        assertEquals(1, geo.size());
        assertEquals("A", geo.get(0).getNom());

        String answer = IsiUtils.connect("https://www.directory.example/mobile_recherche.php?R_quoiqui=almeida");
        assertTrue(answer.contains("D'ALMEIDA"));
        assertFalse(answer.contains("''"));
    }

    private EditText field() {
        return search.findViewById(R.id.search_field);
    }

    /**
     * Returns the message of the most recent "Tracker" log entry. It throws
     * IndexOutOfBoundsException if no hit has been logged yet.
     */
    private static String lastHit() {
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        return hits.get(hits.size() - 1).msg;
    }

    private static String text(Results_list screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
