/*
 * Robolectric tests of the administrations screen and the blue-page list it opens, run against a
 * local AnnuaireServer that is started before each test and closed after it. Background tasks are
 * held with holdTasks, then released with runTasks or awaited with waitFor, so each test decides
 * when replies land. The tests cover updating the list from the server, filtering, dialling
 * numbers from a blue page, and IsiUtils.splitTel. They also check the messages shown when the
 * server is down or the device is offline.
 */
package pf.isi.annuaireOPT;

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

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pf.isi.annuaireOPT.model.access.impl.AdministrationsDAOImpl;
import pf.isi.annuaireOPT.model.access.impl.OptDB;
import pf.isi.annuaireOPT.stub.AnnuaireServer;
import pf.isi.annuaireOPT.utils.IsiUtils;

/** Job 10: the administrations and their blue pages. */
@RunWith(RobolectricTestRunner.class)
public class AdministrationsTest {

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
    public void updatedListOpensTheBluePageWhoseNumbersDial() throws Exception {
        Administrations first = Robolectric.buildActivity(Administrations.class).setup().get();
        // Accepting the update prompt shown on first launch makes this activity fetch the list and
        // finish; the test then picks up the Administrations that it starts.
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        waitFor(first::isFinishing);
        // The dialog count taken here lets the check below prove that the refreshed screen shows
        // no new prompt.
        int dialogs = ShadowDialog.getShownDialogs().size();

        Administrations admins = next(first, Administrations.class);
        // The server's six administrations come back sorted by name, because ListesDAO reads them
        // ordered by nom.
        assertEquals("[Caisse de prévoyance sociale (CPS), Gendarmerie, Haut-commissariat de la République, "
                + "Hôpital du Taaone, Mairie de Papeete, Office des postes et télécommunications]", items(admins.getListAdapter()));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // updated now: no prompt
        // Position 4 in that sorted list is "Mairie de Papeete".
        tap(admins, 4);

        Results_bleus_list blue = next(admins, Results_bleus_list.class);
        // runTasks releases the held fetch of the blue page, so its rows are in the list before
        // they are read.
        runTasks();
        assertEquals("Mairie de Papeete", ((TextView) blue.findViewById(R.id.HeaderText)).getText().toString());
        ListView list = blue.getListView();
        // A section header has no tel_text and shows only its name. "Standard 40 41 57 00 8" is
        // the name, the first number and visibility 8 (View.GONE) of the other-numbers mark. The 0
        // (View.VISIBLE) for État civil marks a line with more numbers.
        assertEquals("Accueil", line(list, 0));
        assertEquals("Standard 40 41 57 00 8", line(list, 1));
        assertEquals("État civil 40 41 57 10  0", line(list, 2));

        // Tapping the one-number line opens a dialog that its cancel button closes.
        tap(blue, 1);
        Dialog standard = ShadowDialog.getLatestDialog();
        standard.findViewById(R.id.cancel_button).performClick();
        assertFalse(standard.isShowing());
        // Tapping the header opens nothing, so the latest dialog is still the one just closed.
        tap(blue, 0);
        assertSame(standard, ShadowDialog.getLatestDialog());

        // Row 3 has two numbers and gets one button for each. The second button dials "tel:"
        // followed by its own text, spaces kept.
        tap(blue, 3);
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.buttonsLayout);
        assertEquals("[ 40 41 57 50 ,  40 41 57 51]", texts(buttons));
        buttons.getChildAt(1).performClick();
        Intent dial = shadowOf(blue).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel: 40 41 57 51", dial.getDataString());
    }

    @Test
    public void splitTelCutsAtOuAndSlashWithoutTheAreaCode() {
        // Splitting at "/" keeps the spaces on each side, giving "40 46 86 67 " and " 40 46 86
        // 68".
        assertEquals(Arrays.asList("40 46 86 67 ", " 40 46 86 68"), IsiUtils.splitTel("40 46 86 67 / 40 46 86 68"));
        // The "(689)" prefix is dropped and "ou" splits like "/", leaving a leading space on the
        // first part.
        assertEquals(Arrays.asList(" 40 48 48 48 ", " 40 48 48 49"), IsiUtils.splitTel("(689) 40 48 48 48 ou 40 48 48 49"));
        // "poste" is not a separator: it becomes "," inside the single number.
        assertEquals(Arrays.asList("40 41 57 80 , 215"), IsiUtils.splitTel("40 41 57 80 poste 215"));
        assertEquals(Arrays.asList("17"), IsiUtils.splitTel("17"));
    }

    @Test
    public void aFilteredTapOpensTheIdOfTheNameShown() throws Exception {
        // Ids 7, 3 and 9 differ from the row positions, so an id of "3" can only come from looking
        // up the name shown.
        administrations("{\"7\":\"Caisse de prévoyance sociale (CPS)\",\"3\":\"Mairie de Papeete\",\"9\":\"Hôpital du Taaone\"}");
        Administrations admins = Robolectric.buildActivity(Administrations.class).setup().get();
        ((EditText) admins.findViewById(R.id.search_box)).setText("mairie");
        // The lowercase query "mairie" still matches "Mairie de Papeete"; the test waits until the
        // filter leaves exactly one row.
        waitFor(() -> admins.getListAdapter().getCount() == 1);
        tap(admins, 0);
        Intent blue = shadowOf(admins).getNextStartedActivity();
        assertEquals("Mairie de Papeete", blue.getStringExtra("name"));
        assertEquals("3", blue.getStringExtra("id"));
    }

    @Test
    public void serverDownOrOfflineShowsItsMessage() throws Exception {
        administrations("{\"3\":\"Mairie de Papeete\"}");
        Administrations admins = Robolectric.buildActivity(Administrations.class).setup().get();
        // Closing the server after the screen is up makes both the menu update and the blue-page
        // fetch fail with a server error rather than the offline message.
        server.close();
        shadowOf(admins).clickMenuItem(0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("merci de vérifier votre connexion internet"));
        // A failed update leaves the stored list as it was.
        assertEquals("[Mairie de Papeete]", items(admins.getListAdapter()));
        tap(admins, 0);
        next(admins, Results_bleus_list.class);
        runTasks();
        assertEquals("Erreur lors de la connexion au serveur", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With no connection, both the update and the tap stop at a toast before any request is
        // made, and no activity starts.
        offline();
        shadowOf(admins).clickMenuItem(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pour mettre à jour, une connexion"));
        tap(admins, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pour utiliser la recherche"));
        assertNull(shadowOf(admins).getNextStartedActivity());
    }

    /**
     * Seeds the administrations table directly from a JSON object of id to name, through
     * IsiUtils.toAdministrationsList, without going to the server.
     */
    private static void administrations(String json) throws Exception {
        OptDB db = new OptDB(RuntimeEnvironment.getApplication());
        new AdministrationsDAOImpl().putAdministrations(db.getOptDB(), IsiUtils.toAdministrationsList(new JSONObject(json)));
        db.close();
    }

    /** A row's name, then its first number and the other-numbers mark's visibility. */
    private static String line(ListView list, int position) {
        // Builds the row through the adapter, so the check does not depend on the ListView having
        // laid out its children.
        View row = list.getAdapter().getView(position, null, list);
        String name = ((TextView) row.findViewById(R.id.name_text)).getText().toString();
        TextView tel = row.findViewById(R.id.tel_text);
        // Header rows have no tel_text, so only the name is returned for them.
        return tel == null ? name : name + " " + tel.getText() + " " + row.findViewById(R.id.other_text).getVisibility();
    }
}
