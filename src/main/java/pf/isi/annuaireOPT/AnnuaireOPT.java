/*
 * Home search screen: the user types a name or, with the reverse-search box checked, a phone
 * number, and gofind() opens the results list with that text. Checking the box swaps the field's
 * key listener and keeps a separate draft for each mode. The screen also sets up the advert (live
 * widget when online, cached image otherwise) and a button that dials a short number. Each search
 * sends one analytics event. A link carried by a notification intent is opened both at creation
 * and when a new intent arrives.
 */
package pf.isi.annuaireOPT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import pf.isi.annuaireOPT.utils.OpenXWidget;
import pf.isi.annuaireOPT.utils.OptVariables;

public class AnnuaireOPT extends Activity {

    private EditText search_field = null;
    private TextKeyListener alphaKeyListener;
    private NumberKeyListener phoneKeyListener;
    private CheckBox search_checkbox;
    private ImageView button4499;
    private Button button;
    /**
     * Drafts for the mode not currently shown; the checkbox listener swaps them in and out of the
     * field.
     */
    private String nameTemp = "";
    private String telTemp = "";
    private final AnnuaireOPT ACTIVE_INSTANCE = this;
    private ConnectivityManager connexion;
    private NetworkInfo networkInfo;
    private Tracker mTracker;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        Toolbar.setup(ACTIVE_INSTANCE, 0);

        button = (Button) findViewById(R.id.search);
        button4499 = (ImageView) findViewById(R.id.annuaireTelCall);
        search_field = (EditText) findViewById(R.id.search_field);
        search_checkbox = (CheckBox) findViewById(R.id.rechercheInverseeCheckbox);

        // Plain text input without suggestions, used for name searches.
        alphaKeyListener = new TextKeyListener(TextKeyListener.Capitalize.NONE, false) {
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }
        };

        // Accepts digits only, with a phone-keypad input type, for reverse search by number.
        phoneKeyListener = new NumberKeyListener() {
            protected char[] getAcceptedChars() {
                return new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
            }

            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }
        };

        search_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                // Example: with "abc" typed, checking saves "abc" into nameTemp and shows telTemp
                // (empty at first); typing "123" and unchecking saves "123" into telTemp and
                // brings back "abc".
                if(checked)
                {
                    nameTemp = search_field.getText().toString();
                    search_field.setKeyListener(phoneKeyListener);
                    search_field.setText(telTemp);
                }
                else
                {
                    telTemp = search_field.getText().toString();
                    search_field.setKeyListener(alphaKeyListener);
                    search_field.setText(nameTemp);
                }
            }
        });

        // Google analytics Tracker
        OptVariables application = (OptVariables) getApplication();
        // Used by gofind() to send one event per search.
        mTracker = application.getDefaultTracker();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gofind();
            }
        });

        search_field.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // A non-null event comes from a key press; Shift+Enter or an empty field returns
                // false so the key is handled normally.
                if (event != null) {
                    if ((!event.isShiftPressed())
                            && (search_field.getText().length() > 0)) {
                        gofind();
                        return true;
                    }
                } else {
                    if (search_field.getText().length() > 0) {
                        gofind();
                        return true;
                    }
                    return true;
                }
                return false;
            }
        });

        button4499.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in; the user still has to
                // place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+4499"));
                startActivity(intent);
            }
        });

        // OpenX :
        // Si on a du reseau, alors on utilise le widget
        // Sinon on va chercher la publicite dans le cache et si la pub n'est pas en cache
        // on affiche rien.
        connexion = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connexion.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected())
        {
            OpenXWidget openXWidget = (OpenXWidget) findViewById(R.id.advert);
            openXWidget.setServer("v2.annuaireopt.pf/openx/www/delivery");
            openXWidget.setZoneId(11);
        }
        else
        {
            ImageView imageView = (ImageView) findViewById(R.id.advertImageView);
            String cachePath = AnnuaireOPT.this.getCacheDir().toString();
            File imgFile = new File(cachePath, "OPT_11_pub.png");

            if (imgFile.canRead()) {
                imageView.setBackgroundDrawable(Drawable.createFromPath(imgFile.getPath()));
            }
        }
        // Keeps the soft keyboard closed when the screen first opens.
        hide_keyboard();

        // Ouvert depuis une notification : on ouvre le lien qu'elle porte
        openNotificationLink(getIntent());
    } // fin onCreate()

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openNotificationLink(intent);
    }

    private void openNotificationLink(Intent intent) {
        String linkUrl = intent.getStringExtra("linkUrl");
        // Opens the link only when the intent is flagged as coming from a notification and the URL
        // is non-empty; otherwise nothing happens.
        if (intent.getBooleanExtra("loadedFromNotification", false) && linkUrl != null && linkUrl.length() > 0) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
        }
    }


    public void gofind() {
        // Connectivity is checked again on every search rather than reusing the onCreate result,
        // since the network may have changed meanwhile.
        connexion = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connexion.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // An empty field shows a hint and returns focus to the field; no event is logged and
            // nothing is started.
            if(search_field.getText().length()<1) {
                Toast toast = Toast.makeText(ACTIVE_INSTANCE, "Veuillez rentrer un nom à rechercher", Toast.LENGTH_LONG);
                // Gravity.CENTER | Gravity.CENTER is just CENTER; the offsets are half of the
                // toast's default ones.
                toast.setGravity(Gravity.CENTER | Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                search_field.requestFocus();
            } else {
                Intent intent = new Intent(ACTIVE_INSTANCE, Results_list.class);

                // Log search
                if (search_checkbox.isChecked()) {
                    mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AnnuaireOPT_V2")
                        .setAction("search-by-tel")
                        .setLabel("Android")
                        .build());
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AnnuaireOPT_V2")
                        .setAction("search-by-name")
                        .setLabel("Android")
                        .build());
                }
                // The same extra key is used in both modes; the checkbox state itself is not put
                // in the intent.
                intent.putExtra("search_value", search_field.getText().toString());
                startActivity(intent);
                hide_keyboard();
            }
        } else {
            Toast toast = Toast.makeText(ACTIVE_INSTANCE, "Pour utiliser la recherche, une connexion internet est nécessaire. Veuillez vérifier que vous êtes bien connectés", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER | Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the toolbar, with the same index as in onCreate, each time the screen returns
        // to the foreground.
        Toolbar.setup(ACTIVE_INSTANCE, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hide_keyboard();
    }

    private void hide_keyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // search_field must already be bound, which onCreate does before the first call here.
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(search_field.getWindowToken(), 0);
    }
}
