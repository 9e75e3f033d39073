/*
 * Runs each job test against an in-process replacement server with a fresh database, and points
 * the app's saved settings at that server's port before Index is built. Every test follows the
 * same order: iniciarServidor starts the server and resets static screen state, abrir writes the
 * settings and starts Index, and detenerServidor stops the server afterwards. In between, tests
 * use esperar and responder to idle the main looper until Volley answers arrive and dialogs
 * appear. They seed data through post or straight SQL, and read results back with valor.
 */
package co.com.nordalia.inversiones;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import arranque.Arranque;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.util.Variable;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import servidor.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the replacement server in-process with a fresh database, the device's
 * settings from stubs/dispositivo.properties pointed at it, and Index started as the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
    protected Servidor servidor;
    protected Properties ajustes;
    protected Index index;

    @Before
    public void iniciarServidor() throws Exception {
        ajustes = Arranque.ajustes();
        // The URL below uses the port that puerto() reports, not the 0 that is passed in.
        servidor = Servidor.iniciar(0, ajustes);
        // This only changes the in-memory Properties; the app sees the new address once abrir
        // writes the settings.
        ajustes.setProperty("servidorAcual", "http://127.0.0.1:" + servidor.puerto());
        // The app keeps its screen state in statics, which live on between tests of one sandbox.
        Variable.fragmentActual = "Fragment_Launcher";
        Index.PAGODIADIO_ARRANQUE = true;
        Index.RUTA_ARRANQUE = true;
        Index.CLIENTE_TO_PRESTAMO = false;
    }

    @After
    public void detenerServidor() {
        // Stopping the server after every test means the next test starts from a new server and
        // database.
        servidor.detener();
    }

    /** Writes the settings (a test may change a flag first) and starts Index. */
    protected Index abrir() {
        // The settings must be written before the activity is built, because Index reads them
        // while it starts.
        Arranque.escribirAjustes(ajustes);
        index = Robolectric.buildActivity(Index.class).setup().get();
        return index;
    }

    /** Idles the main looper, where Volley answers, until the condition holds (about 10 s at most). */
    protected void esperar(BooleanSupplier condicion) {
        // The condition is checked only after an idle pass, so even one that is already true costs
        // one pass. The sleep gives network threads time to answer: 200 rounds of 50 ms is about
        // 10 s.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption turns into a failed test rather than silently ending the wait.
                throw new AssertionError(e);
            }
        }
        fail("la condición no se cumplió a tiempo");
    }

    /** Presses the dialog's positive button, then Cancelar on the progress dialog it opens before the looper can deliver the answer; then idles about a second, ample for that answer. */
    protected void aceptarYCancelar() throws InterruptedException {
        dialogo().getActionButton(DialogAction.POSITIVE).performClick();
        // This proves that the first click opened the progress dialog, whose positive button reads
        // Cancelar, before the second click.
        assertEquals("Cancelar", dialogo().getActionButton(DialogAction.POSITIVE).getText().toString());
        dialogo().getActionButton(DialogAction.POSITIVE).performClick();
        // 20 rounds of 50 ms lets a late answer reach the looper, so the test can check that the
        // answer was discarded.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The dialog shown last, while it is showing. */
    protected MaterialDialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when the latest one is dismissed, or when it is
        // not a MaterialDialog; callers poll until it is non-null.
        return d instanceof MaterialDialog && d.isShowing() ? (MaterialDialog) d : null;
    }

    /** Waits for a dialog whose text holds the given words, and answers it. */
    protected MaterialDialog responder(String texto, DialogAction boton) {
        esperar(() -> dialogo() != null && contenido(dialogo()).contains(texto));
        MaterialDialog d = dialogo();
        // The dialog is read again after the wait, because the lambda only checks it and does not
        // keep it.
        d.getActionButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    protected static String contenido(MaterialDialog d) {
        // Joins the content and the title, so a search can match words in either; a missing view
        // adds nothing.
        return (d.getContentView() == null ? "" : d.getContentView().getText().toString())
                + (d.getTitleView() == null ? "" : " " + d.getTitleView().getText());
    }

    protected <T extends View> T vista(AppCompatActivity a, int id) {
        return a.findViewById(id);
    }

    /** Posts the fields to a script of the server as the app does (for seeding); answers the body. */
    protected String post(String script, String... campos) throws Exception {
        StringBuilder b = new StringBuilder();
        // The arguments alternate name and value, and only values are URL-encoded, so ("nota", "a
        // b") becomes "nota=a+b". An odd count throws ArrayIndexOutOfBoundsException on campos[i +
        // 1].
        for (int i = 0; i < campos.length; i += 2) {
            b.append(i == 0 ? "" : "&").append(campos[i]).append('=').append(URLEncoder.encode(campos[i + 1], "UTF-8"));
        }
        // Every script is served at /mobile/<script>.php on the test server's port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + servidor.puerto() + "/mobile/" + script + ".php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For an error status, getInputStream throws IOException, so a refused seed fails the test
        // right away.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Whether Index shows a snackbar with this text. */
    protected boolean snack(String texto) {
        return buscar(index.getWindow().getDecorView(), texto);
    }

    private static boolean buscar(View v, String texto) {
        // This is a depth-first search through the window: a snackbar text view that holds other
        // text returns false for that branch, and the search goes on to its siblings.
        if (v instanceof TextView && v.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) v).getText().toString().equals(texto);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (buscar(((ViewGroup) v).getChildAt(i), texto)) return true;
        }
        return false;
    }

    /** One value from the server's database. */
    protected String valor(String sql, Object... params) throws Exception {
        // Reads through the server's own connection, so it sees exactly what the app's requests
        // stored.
        try (PreparedStatement st = servidor.conexion().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            try (ResultSet rs = st.executeQuery()) {
                // Returns the first column of the first row as a string, or null when the query
                // returns no rows.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
