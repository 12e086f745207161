package pf.isi.annuaireOPT;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Classe qui gère le setup des toolbar inférieurs pour les différents onglets de l'application
 * Chaque classe de l'application doit en effet la réutiliser s'il elle fait apparaître le toolbar inférieur
 */
public class Toolbar {

    /**
     * These static fields are shared by every activity; only the activity that called setup last
     * owns the toolbar.
     */
    private static RelativeLayout rechercheIcon;
    private static RelativeLayout proIcon;
    private static RelativeLayout adminIcon;
    private static RelativeLayout favIcon;

    private static int currentTab;
    private static Activity currentActivity;

    /**
     * Fonction de setup appelée depuis une autre activité en lui passant le statut de cette dernière
     * ainsi que le nombre correspondant
     * Enregistre ainsi le contexte d'appel et l'onglet courant
     *
     * @param currentActivity l'activité appelante
     * @param currentTab le nombre correspondant  à l'onglet courant
     */
    public static void setup(Activity currentActivity, int currentTab) {
        //on memorise le contexte et l'index de tab en cours
        Toolbar.currentActivity = currentActivity;
        // Tab numbers are 0 search, 1 rubriques, 2 administrations, 3 favourites.
        Toolbar.currentTab = currentTab;
        //setup de l'onglet
        rechercheIcon = (RelativeLayout) currentActivity.findViewById(R.id.rechercheLayout);
        // The calling layout must contain all four layouts, otherwise findViewById returns null
        // and setting the listener throws.
        rechercheIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //on reset le focus puis appelle l'activité
                setNewFocus(0);
                // The static field is used, so the click starts from whichever activity called
                // setup last.
                Intent intent = new Intent(Toolbar.currentActivity, AnnuaireOPT.class);
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one; SINGLE_TOP avoids a duplicate when the target is already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Toolbar.currentActivity.startActivity(intent);
            }
        });
        proIcon = (RelativeLayout) currentActivity.findViewById(R.id.rubriqueproLayout);
        proIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNewFocus(1);
                Intent intent = new Intent(Toolbar.currentActivity, RubriquesPro.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Toolbar.currentActivity.startActivity(intent);
            }
        });
        adminIcon = (RelativeLayout) currentActivity.findViewById(R.id.adminLayout);
        adminIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNewFocus(2);
                Intent intent = new Intent(Toolbar.currentActivity, Administrations.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Toolbar.currentActivity.startActivity(intent);
            }
        });
        favIcon = (RelativeLayout) currentActivity.findViewById(R.id.favLayout);
        favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNewFocus(3);
                Intent intent = new Intent(Toolbar.currentActivity, Favoris.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Toolbar.currentActivity.startActivity(intent);
            }
        });
        //quel que soit le cas, appliquer le changement sur l'élément de list qui a changé
        setNewFocus(Toolbar.currentTab);
    }

    /**
     * Fonction  utilisée pour changer le focus sur l'onglet demandé
     * @param newTab   entier correspondant à l'onglet à activer
     */
    public static void setNewFocus(int newTab) {
        //on active l'image correspondante et désactive les autres
        switch (newTab) {
            // Values outside 0 to 3 leave all four icons unchanged in this switch.
            case 0:
                rechercheIcon.setSelected(true);
                proIcon.setSelected(false);
                adminIcon.setSelected(false);
                favIcon.setSelected(false);
                break;
            case 1:
                rechercheIcon.setSelected(false);
                proIcon.setSelected(true);
                adminIcon.setSelected(false);
                favIcon.setSelected(false);
                break;
            case 2:
                rechercheIcon.setSelected(false);
                proIcon.setSelected(false);
                adminIcon.setSelected(true);
                favIcon.setSelected(false);
                break;
            case 3:
                rechercheIcon.setSelected(false);
                proIcon.setSelected(false);
                adminIcon.setSelected(false);
                favIcon.setSelected(true);
                break;
        }
        //si le nouveau tab en cours est différent du tab en cours
        if (newTab != currentTab) {
            //on désactive le tab en cours
            switch (currentTab) {
                case 0:
                    rechercheIcon.setSelected(false);
                    break;
                case 1:
                    proIcon.setSelected(false);
                    break;
                case 2:
                    adminIcon.setSelected(false);
                    break;
                case 3:
                    favIcon.setSelected(false);
                    break;
            }
        }
    }

}
