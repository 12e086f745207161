/*
 * Drives the app's screens under Robolectric to check the contact sheet and the favourites. Each
 * test starts an AnnuaireServer and holds AsyncTasks before building any screen. It then reaches a
 * screen through result(), which types a name, runs the held tasks and taps the first row of the
 * chosen tab. Favourite tests save through the options menu with menu(), close the server and drop
 * the network with offline(), reopen the entry through open() and remove it with deleted(), so
 * what they show must come from what Favoris stored. text() and tab() carry most assertions:
 * text() reads the first text inside a view, and tab() checks which panel shows.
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
import static pf.isi.annuaireOPT.AppTestSupport.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.model.ContactBleu;
import pf.isi.annuaireOPT.stub.AnnuaireServer;
import pf.isi.annuaireOPT.utils.IsiUtils;

/** Jobs 5 and 6: the contact sheet, and favourites (sheets and blue lists). */
@RunWith(RobolectricTestRunner.class)
public class FicheFavorisTest {

    /**
     * Recreated before each test; the favourite tests close it partway through so the reopened
     * screens cannot reach it.
     */
    private AnnuaireServer server;

    @Before
    public void startServer() throws Exception {
        server = AnnuaireServer.start();
        // Must run before any screen is built in the test, so the screens' AsyncTasks wait for
        // runTasks instead of running on their own.
        holdTasks();
    }

    @After
    public void stopServer() {
        // Runs after every test, including the tests that already closed the server to cut the
        // screens off from it.
        server.close();
    }

    /** Job 5: a yellow result's sheet, its tabs and panels, the mail chooser and the call dialog. */
    @Test
    public void sheetShowsItsDataTabsAndCallDialog() throws Exception {
        // result() has already run the sheet's held tasks, so its details are loaded when the
        // assertions start.
        Activity sheet = result("Annuaire", R.id.pagesJaunesButton, Contact_fiche.class);
        // The expected name ends with a space because the sheet's view holds it that way; the
        // add-contact intent further down carries it without one.
        assertEquals("Annuaire OPT ", text(sheet, R.id.ContactName));
        assertEquals("L'annuaire officiel de la Polynésie française", text(sheet, R.id.desciption_courte));
        ImageView logo = sheet.findViewById(R.id.contactLogo);
        // The logo loads on a plain thread, not an AsyncTask, so waitFor polls up to 10 s instead
        // of calling runTasks.
        waitFor(() -> logo.getDrawable() != null);
        sheet.findViewById(R.id.rubrique_text).performClick();
        // A null action matches an intent built from a component only; its search_value extra is
        // the category shown on the sheet.
        Intent rubrique = started(sheet, null);
        assertEquals(Results_jaune_list.class.getName(), rubrique.getComponent().getClassName());
        assertEquals("Annuaires", rubrique.getStringExtra("search_value"));

        // The phone tab starts selected, so the first tab() call expects the phone panel to be the
        // one that hides.
        assertTrue(sheet.findViewById(R.id.telephoneButton).isSelected());
        // The map container's first text joins the marker title and, on a second line, its two
        // coordinates.
        assertEquals("Rue de la Reine Pomare IV\n-17.536, -149.5662", text(sheet, R.id.mapContainer));
        WebView description = (WebView) ((ViewGroup) sheet.findViewById(R.id.descriptionLayout)).getChildAt(0);
        // The description is HTML loaded with loadDataWithBaseURL into a WebView, so it is read
        // from the shadow rather than from a text view.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.startsWith("<p>L'annuaire de l'OPT"));
        // Each tab() call names the panel shown just before it: phone, then mail, web,
        // description, gallery and address.
        tab(sheet, R.id.mailButton, R.id.mailLayout, R.id.telephoneLayout);
        ((ViewGroup) sheet.findViewById(R.id.mailLayout)).getChildAt(0).findViewById(R.id.value_text).performClick();
        // Tapping the address wraps the mail intent in a chooser, so the recipient is read from
        // the chooser's EXTRA_INTENT.
        Intent mail = started(sheet, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("annuaire@directory.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tab(sheet, R.id.sitewebButton, R.id.sitewebLayout, R.id.mailLayout);
        // Reads the type label of the second row in the web panel.
        assertEquals("Site Web 2", text(((ViewGroup) sheet.findViewById(R.id.sitewebLayout)).getChildAt(1), R.id.type_text));
        tab(sheet, R.id.descriptionButton, R.id.descriptionLayout, R.id.sitewebLayout);
        tab(sheet, R.id.galleryButton, R.id.GalleryLayout, R.id.descriptionLayout);
        Gallery gallery = sheet.findViewById(R.id.gallery);
        // Gallery images also load on plain threads; the wait needs both a first item and a
        // drawable on its image, since the item can exist before its image arrives.
        waitFor(() -> gallery.getChildCount() > 0
                && ((ImageView) gallery.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        tab(sheet, R.id.adresseButton, R.id.adresseLayout, R.id.GalleryLayout);

        // call() taps the phone number again each time, so each of the three buttons is tried on
        // the dialog that tap opened.
        Dialog choice = call(sheet, R.id.call_button);
        assertEquals("tel:40 41 44 00", started(sheet, Intent.ACTION_DIAL).getDataString());
        assertFalse(choice.isShowing());
        // The add button starts an insert intent whose name extra is the contact's name.
        call(sheet, R.id.add_button);
        assertEquals("Annuaire OPT", started(sheet, Intent.ACTION_INSERT).getStringExtra("name"));
        // Cancel only closes the dialog; since each earlier intent was consumed as it was checked,
        // no started activity may be left.
        assertFalse(call(sheet, R.id.cancel_button).isShowing());
        assertNull(shadowOf(sheet).getNextStartedActivity());
    }

    /** Job 5's rules: only the tabs with data, the address as text without a map, panels in landscape. */
    @Test
    @Config(qualifiers = "land")
    public void sheetWithoutMapSwitchesPanelsInLandscape() {
        // In landscape the phone panel is telephoneScrollView rather than telephoneLayout, so the
        // tab checks name it instead.
        Activity sheet = result("Tania", R.id.pagesJaunesButton, Contact_fiche.class);
        // Tania's sheet has no mail, web, gallery or description, so those tabs are GONE rather
        // than just hidden.
        for (int id : new int[] { R.id.mailButton, R.id.sitewebButton, R.id.galleryButton, R.id.descriptionButton })
            assertEquals(View.GONE, sheet.findViewById(id).getVisibility());
        // With no map, the address panel's second row shows the street as plain text.
        assertEquals("Route de l'aéroport", text(((ViewGroup) sheet.findViewById(R.id.adresseLayout)).getChildAt(1), R.id.value_text));
        tab(sheet, R.id.adresseButton, R.id.adresseLayout, R.id.telephoneScrollView);
        tab(sheet, R.id.telephoneButton, R.id.telephoneScrollView, R.id.adresseLayout);
    }

    /** Job 5: a sheet with only a long description (its marker lacks the longitude) switches to it and back. */
    @Test
    public void sheetWithOnlyADescriptionSwitchesToItAndBack() {
        // Mataiea's sheet opens on its phone panel, so the description is the first panel switched
        // to.
        Activity sheet = result("Mataiea", R.id.pagesJaunesButton, Contact_fiche.class);
        tab(sheet, R.id.descriptionButton, R.id.descriptionLayout, R.id.telephoneLayout);
        tab(sheet, R.id.telephoneButton, R.id.telephoneLayout, R.id.descriptionLayout);
        // Saves while the server still runs; the sheet reopened from Favoris must show the same
        // phone number.
        menu(sheet, "Sauvegarder le contact");
        assertEquals("40 57 11 22", text(open(sheet, "Pharmacie de Mataiea", Contact_fiche.class), R.id.value_text));
    }

    /** Job 6: a sheet saved from its menu, listed in Favoris, opened there with no network, then deleted. */
    @Test
    public void savedSheetOpensFromFavorisOfflineAndIsDeleted() throws Exception {
        // After saving, the server is closed and the network dropped, so the reopened sheet can
        // only be rebuilt from the stored form.
        Activity sheet = result("Annuaire", R.id.pagesJaunesButton, Contact_fiche.class);
        menu(sheet, "Sauvegarder le contact");
        server.close();
        offline();
        Activity saved = open(sheet, "Annuaire OPT", Contact_fiche.class);
        assertEquals("40 41 44 00", text(saved, R.id.value_text));
        // the stored form keeps no info_voies: the marker's title falls back to the name
        assertEquals("Annuaire OPT\n-17.536, -149.5662", text(saved, R.id.mapContainer));
        // The mail tab is still offered, so the stored form keeps the emails.
        assertEquals(View.VISIBLE, saved.findViewById(R.id.mailButton).getVisibility());
        deleted(saved);
    }

    /** Job 6: a blue list saved from its menu, opened from Favoris with no network, then deleted. */
    @Test
    public void savedBlueListOpensFromFavorisOfflineAndIsDeleted() throws Exception {
        // On the blue tab the first result opens a list of services rather than a sheet.
        Activity blue = result("Mairie", R.id.pagesBleuesButton, Results_bleus_list.class);
        menu(blue, "Sauvegarder le contact");
        server.close();
        offline();
        Activity saved = open(blue, "Mairie de Papeete", Results_bleus_list.class);
        assertEquals("Mairie de Papeete", text(saved, R.id.HeaderText));
        ListView list = ((Results_bleus_list) saved).getListView();
        // populateItems lays out the rows so getChildAt can reach them.
        shadowOf(list).populateItems();
        assertEquals(6, list.getCount());
        // Row 2 keeps its name, its phone with a trailing space, and its other_text view stays
        // visible.
        assertEquals("État civil", text(list.getChildAt(2), R.id.name_text));
        assertEquals("40 41 57 10 ", text(list.getChildAt(2), R.id.tel_text));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.other_text).getVisibility());
        deleted(saved);
    }

    /** Jobs 5 and 6: the stored forms of a sheet and of a blue list read back as they were written. */
    @Test
    public void storedFormsRoundTrip() throws Exception {
        // Fills the text fields and the lists of emails, sites and two coordinate pairs, so each
        // kind of field takes part in the round trip.
        Contact c = new Contact();
        c.setNom("Hôtel");
        c.setPrenom("Te Ava");
        c.setAdresse("Matira");
        c.setCommune("Bora-Bora");
        c.setTelephone("40 60 55 00");
        c.setId_fiche("11");
        c.setRubrique("Hôtels");
        c.setDescription_courte("Pilotis");
        c.setLogoUrl("logo.png");
        c.setGm_zoom("15");
        c.setEmails(new ArrayList<>(Arrays.asList("a@b.example", "c@d.example")));
        c.setSites(new ArrayList<>(Arrays.asList("https://e.example")));
        c.setGm_marker(new ArrayList<>(Arrays.asList("-16.5", "-151.7")));
        c.setGm_carte(new ArrayList<>(Arrays.asList("-16.4", "-151.6")));
        // Serialises, reparses the JSON text and reads it back, so the contact passes through its
        // string form and not the live object.
        Contact back = IsiUtils.dbToContact(new JSONObject(IsiUtils.contactToDb(c).toString()));
        // Comparing the two serialised forms checks every field at once; the asserts after it pin
        // a few fields directly, in case both directions drop the same one.
        assertEquals(IsiUtils.contactToDb(c).toString(), IsiUtils.contactToDb(back).toString());
        assertEquals("40 60 55 00", back.getTelephone());
        assertEquals(c.getEmails(), back.getEmails());
        assertEquals(c.getGm_carte(), back.getGm_carte());
        // An empty contact reads back with null emails, not an empty list.
        assertNull(IsiUtils.dbToContact(IsiUtils.contactToDb(new Contact())).getEmails());

        // A header row of class S has no phones; the detail row of class L has an ok flag and two
        // numbers.
        ContactBleu header = new ContactBleu();
        header.setDes("Accueil");
        header.setClassContact("S");
        ContactBleu row = new ContactBleu();
        row.setDes("Standard");
        row.setClassContact("L");
        row.setOk("1");
        row.setTelephone(new ArrayList<>(Arrays.asList("40 41 57 00", "40 41 57 01")));
        // The blue form wraps the list's name and its rows in one object, under name and
        // contactBleuArray.
        JSONObject stored = new JSONObject(IsiUtils.contactBleuToDb("Mairie", new ArrayList<>(Arrays.asList(header, row))).toString());
        assertEquals("Mairie", stored.getString("name"));
        ArrayList<ContactBleu> rows = IsiUtils.dbToContactBleuList(stored.getJSONArray("contactBleuArray"));
        assertEquals("S", rows.get(0).getClassContact());
        // A row stored without phones reads back as null.
        assertNull(rows.get(0).getTelephone());
        assertEquals("Standard", rows.get(1).getDes());
        assertEquals("1", rows.get(1).getOk());
        assertEquals(row.getTelephone(), rows.get(1).getTelephone());
    }

    /** Searches {@code name}, opens the first row of {@code tab} and builds the screen it starts. */
    private static Activity result(String name, int tab, Class<? extends Activity> screen) {
        // A fresh search screen is built on each call, so result() does not depend on a screen
        // left by an earlier step.
        AnnuaireOPT search = Robolectric.buildActivity(AnnuaireOPT.class).setup().get();
        ((EditText) search.findViewById(R.id.search_field)).setText(name);
        search.findViewById(R.id.search).performClick();
        // The results screen queues its search as an AsyncTask, so runTasks must follow the build
        // for that task to exist and run.
        Results_list results = next(search, Results_list.class);
        runTasks();
        // Switches to the requested tab before laying out rows, so row 0 is the first result of
        // that tab.
        results.findViewById(tab).performClick();
        shadowOf(results.getListView()).populateItems();
        shadowOf(results.getListView()).performItemClick(0);
        Activity opened = next(results, screen);
        // The opened screen loads its details in its own AsyncTask, run here before returning.
        runTasks();
        return opened;
    }

    /** Opens Favoris from the toolbar: it lists only {@code name}; a tap opens it. */
    private static Activity open(Activity from, String name, Class<? extends Activity> screen) {
        ListView list = favoris(from).getListView();
        // Exactly one entry is expected, so the saved item must be the only favourite at this
        // point.
        assertEquals(1, list.getCount());
        assertEquals(name, text(list.getChildAt(0), R.id.name_text));
        shadowOf(list).performItemClick(0);
        // The list's context is the Favoris screen, so the started intent is read from it.
        Activity opened = next((Activity) list.getContext(), screen);
        runTasks();
        return opened;
    }

    private static Favoris favoris(Activity from) {
        // favLayout is the toolbar entry tapped on each of these screens; populateItems lets
        // callers count and reach the rows.
        from.findViewById(R.id.favLayout).performClick();
        Favoris favoris = next(from, Favoris.class);
        shadowOf(favoris.getListView()).populateItems();
        return favoris;
    }

    /** The favourite's menu deletes it: Favoris no longer lists it. */
    private static void deleted(Activity saved) {
        menu(saved, "Supprimer le contact");
        // Deletion waits for confirmation in a dialog; after it, Favoris is opened again from the
        // same screen and must be empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_button).performClick();
        assertEquals(0, favoris(saved).getListView().getCount());
    }

    /** The screen's options menu holds only {@code title}; selects it. */
    private static void menu(Activity screen, String title) {
        RoboMenu menu = new RoboMenu(screen);
        // Lets the screen fill a fresh RoboMenu, then selects its single item with feature id 0 as
        // a tap would.
        screen.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        MenuItem item = menu.getItem(0);
        assertEquals(title, item.getTitle());
        screen.onMenuItemSelected(0, item);
    }

    /** Taps {@code button} in the dialog the phone number opens. */
    private static Dialog call(Activity sheet, int button) {
        // Taps the first phone value on the sheet; its dialog is the latest one shown.
        sheet.findViewById(R.id.value_text).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(button).performClick();
        return choice;
    }

    /** Taps a tab: its panel and tab show, the panel shown before hides. */
    private static void tab(Activity sheet, int tab, int shown, int hidden) {
        sheet.findViewById(tab).performClick();
        assertTrue(sheet.findViewById(tab).isSelected());
        assertEquals(View.VISIBLE, sheet.findViewById(shown).getVisibility());
        // The panel that gives way must be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, sheet.findViewById(hidden).getVisibility());
    }

    private static Intent started(Activity from, String action) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // A null action here matches intents built from a component only, such as the category
        // list.
        assertEquals(action, started.getAction());
        return started;
    }

    private static String text(Object in, int id) {
        // Accepts an activity or a view, then descends through first children until a view that is
        // not a group, so a container such as mapContainer yields the text of its first leaf.
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        while (view instanceof ViewGroup)
            view = ((ViewGroup) view).getChildAt(0);
        return ((TextView) view).getText().toString();
    }
}
