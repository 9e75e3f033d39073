// The host's part of the start (the app runs under Robolectric as its host): writes the device's
// settings from stubs/dispositivo.properties into the app's SharedPreferences, launches the activity
// named by the system property "pantalla" (Index, the manifest's launcher, by default; on
// LoginBloqueado it taps Desbloquear), lets it talk to the replacement server, prints the texts the
// screen shows and saves a PNG of it in target/pantalla.png. The server is started beforehand by
// stubs/arrancar.sh.
package arranque;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.activitys.LoginBloqueado;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Arranque.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Writes every setting but the server's own port into the app's preferences file. */
    public static void escribirAjustes(Properties ajustes) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
        for (String clave : ajustes.stringPropertyNames()) {
            if (!clave.equals("puerto")) e.putString(clave, ajustes.getProperty(clave));
        }
        e.commit();
    }

    public static Properties ajustes() throws Exception {
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/dispositivo.properties"), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void iniciar() throws Exception {
        escribirAjustes(ajustes());
        Activity actividad = Robolectric.buildActivity(Class.forName("co.com.nordalia.inversiones.activitys."
                + System.getProperty("pantalla", "Index")).asSubclass(Activity.class)).setup().get();
        if (actividad instanceof LoginBloqueado) actividad.findViewById(R.id.btnDesbloquear).performClick();
        // Volley answers on the main looper: give the server's answers time to arrive.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== Pantalla: " + actividad.getClass().getSimpleName());
        textos(actividad.getWindow().getDecorView());
        if (actividad instanceof Index) {
            System.out.println("== Menú lateral:");
            textos(((NavigationView) actividad.findViewById(R.id.nav_view)).getHeaderView(0));
        }
        View vista = actividad.getWindow().getDecorView();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("== Diálogo:");
            vista = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            textos(vista);
        }
        View pantalla = actividad.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(pantalla.getWidth(), 1), Math.max(pantalla.getHeight(), 1), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/pantalla.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Captura: target/pantalla.png");
    }

    private static void textos(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) textos(g.getChildAt(i));
        }
    }
}
