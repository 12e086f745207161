package pf.isi.annuaireOPT;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pf.isi.annuaireOPT.stub.AnnuaireServer;

/**
 * Starts the app under Robolectric, its host here, with the stand-in servers of stubs/server:
 * launches Accueil, answers the location permission prompt as the system would, lets the 2 s
 * splash hand over, opens the screen it started and writes a PNG of it to target/annuaire.png.
 * Run: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (AnnuaireServer server = AnnuaireServer.start()) {
            Activity accueil = Robolectric.buildActivity(Accueil.class).setup().get();
            shadowOf(accueil).clearNextStartedActivities(); // the system's permission prompt
            String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
            shadowOf(accueil.getApplication()).grantPermissions(permissions);
            accueil.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            Intent started = shadowOf(accueil).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            ImageView banner = screen.findViewById(R.id.advert);
            for (int i = 0; i < 50 && banner.getDrawable() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }

            View window = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/annuaire.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(screen.getClass().getSimpleName() + " : target/annuaire.png");
        }
    }
}
