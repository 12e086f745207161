package pf.isi.annuaireOPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pf.isi.annuaireOPT.AppTestSupport.holdTasks;
import static pf.isi.annuaireOPT.AppTestSupport.next;
import static pf.isi.annuaireOPT.AppTestSupport.runTasks;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.stub.AnnuaireServer;
import pf.isi.annuaireOPT.utils.OptVariables;

/** Jobs 2, 3 and 4: search by name, by number, and the 4499. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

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
    public void nameSearchShowsTheThreePagesAndOpensASheet() {
        AnnuaireOPT search = Robolectric.buildActivity(AnnuaireOPT.class).setup().get();
        ((EditText) search.findViewById(R.id.search_field)).setText("TEMARII");
        search.findViewById(R.id.search).performClick();

        Results_list results = next(search, Results_list.class);
        runTasks();
        assertEquals("P.Blanches(2)", text(results, R.id.tab_pagesBlanches_label));
        assertEquals("P.Jaunes(0)", text(results, R.id.tab_pagesJaunes_label));
        assertEquals("Pages Blanches (2)", text(results, R.id.HeaderText));

        ListView list = results.getListView();
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Contact contact = ((OptVariables) results.getApplication()).getCurrentContact();
        assertEquals("TEMARII", contact.getNom());
        assertEquals(Contact_fiche.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Results_list screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
