/*
 * Covers the settings screen, the collector screen and the blocked-phone login, against the server
 * tables reached through servidor. pantalla writes ajustes through Arranque and builds Index with
 * a kept controller, so a test can move its lifecycle. It then declines the opening cash-box
 * question and opens one drawer item. Tests check SharedPreferences, snackbar texts gathered by
 * walking the view tree, tones recorded by ShadowToneGenerator, local routes read through Rutas
 * and rows in the server tables.
 */
package co.com.nordalia.inversiones;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import arranque.Arranque;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.activitys.LoginBloqueado;
import co.com.nordalia.inversiones.fragments.Fragment_Cobradores;
import co.com.nordalia.inversiones.fragments.Fragment_Configuracion;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Rutas;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfiguracionTest extends PruebaApp {

    /**
     * The collector screen shows this text in the question field instead of the stored question;
     * saving leaves the stored question and answer as they were.
     */
    private static final String MARCADOR = "Administre estos datos desde la web";
    /**
     * Kept by pantalla so a test can pause and resume the same Index.
     */
    private ActivityController<Index> control;

    /** Opens the app, answers the cash-box question of the daily-payments screen, then opens a drawer item. */
    private View pantalla(int item) {
        // The settings are written before Index is built, so it starts with them.
        Arranque.escribirAjustes(ajustes);
        control = Robolectric.buildActivity(Index.class).setup();
        index = control.get();
        // The question is matched by part of its text, and declining it keeps the cash box open.
        responder("preparar la ruta del día", DialogAction.NEGATIVE);
        ((NavigationView) index.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = index.getFragmentManager().findFragmentById(R.id.content_frame);
        // Only these two screens are opened here; anything else fails the test at once.
        assertTrue(f instanceof Fragment_Configuracion || f instanceof Fragment_Cobradores);
        return f.getView();
    }

    private SharedPreferences prefs() {
        // The app's own preference file, read back to check what a screen saved.
        return index.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    }

    /** The texts of the snackbars shown in the activity. */
    private static String snackbars(Activity a) {
        StringBuilder sb = new StringBuilder();
        juntar(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth-first and treats any view with the snackbar_text id as a TextView.
     */
    private static void juntar(View v, StringBuilder sb) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private void clic(View v, int id) {
        v.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void muestraLaClaveDinamicaYLaCuentaAtras() {
        // The key is read both before and after opening because it may change meanwhile; either
        // value passes.
        String antes = Funciones.getClaveDinamica();
        View v = pantalla(R.id.action_drawer_configuracion);
        List<String> claves = Arrays.asList(antes, Funciones.getClaveDinamica());
        TextView clave = v.findViewById(R.id.tv_clavedinamica);
        assertEquals(View.VISIBLE, clave.getVisibility());
        assertTrue(claves.contains(clave.getText().toString()));
        TextView cabecera = ((NavigationView) index.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvClaveDinamica);
        assertTrue(claves.contains(cabecera.getText().toString()));

        ProgressBar cuenta = v.findViewById(R.id.pbar_clavedinamica);
        // The countdown bar starts moving once the screen's refresh runs.
        esperar(() -> cuenta.getProgress() > 0);
        // The countdown never goes past 300.
        assertTrue(cuenta.getProgress() <= 300);
        // Leaving the app and coming back: the refresh starts again.
        control.pause().stop().start().resume();
        int vuelta = cuenta.getProgress();
        // Progress changing after the resume shows the refresh restarted.
        esperar(() -> cuenta.getProgress() != vuelta);
    }

    @Test
    public void elRolUnoNoVeLaClaveNiLimpiaYSinPermisoNoDesbloquea() {
        // Role 1 hides the dynamic key, and desbloquearUsuarios at 0 withdraws the unlock
        // permission.
        ajustes.setProperty("rolUsuario", "1");
        ajustes.setProperty("desbloquearUsuarios", "0");
        View v = pantalla(R.id.action_drawer_configuracion);
        // The drawer header masks the key as "????".
        assertEquals("????", ((TextView) ((NavigationView) index.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.tvClaveDinamica)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.tv_clavedinamica).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.btn_conf_desbloqueo).getVisibility());

        // A route row is seeded so that its survival shows the denied cleanup did nothing.
        new Rutas().dbInsertaRuta(index, "c1", "Cliente", "1", "1");
        clic(v, R.id.btn_conf_limpieza);
        responder("Acceso denegado", DialogAction.POSITIVE);
        clic(v, R.id.btn_conf_copiaseguridad);
        responder("Acceso denegado", DialogAction.POSITIVE);
        // The route is still there after both denials.
        assertEquals(1, new Rutas().dbRutasCargarActual(index).size());
    }

    @Test
    public void guardaSonidoSesionYMantenimiento() {
        View v = pantalla(R.id.action_drawer_configuracion);
        CheckBox sonido = v.findViewById(R.id.cb_conf_sonido);
        // Sound is on by default.
        assertTrue(sonido.isChecked());
        sonido.performClick();
        // Unchecking the box is saved at once.
        assertFalse(prefs().getBoolean("cb_conf_sonido", true));
        // Clears recorded tones so only the backup dialogs below count.
        ShadowToneGenerator.reset();
        clic(v, R.id.btn_conf_copiaseguridad);
        responder("Copia de seguridad", DialogAction.NEGATIVE);
        // With sound off no tone is recorded; once it is turned back on, the same steps record
        // exactly one.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        sonido.performClick();
        assertTrue(prefs().getBoolean("cb_conf_sonido", false));
        clic(v, R.id.btn_conf_copiaseguridad);
        responder("Copia de seguridad", DialogAction.NEGATIVE);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        CheckBox sesion = v.findViewById(R.id.cb_sesion_activa);
        sesion.performClick();
        assertTrue(prefs().getBoolean("cb_sesion_activa", false));
        // Turning the session on stores the current user id, "1"; turning it off blanks both the
        // id and the name.
        assertEquals("1", prefs().getString("idUsuario", null));
        sesion.performClick();
        assertFalse(prefs().getBoolean("cb_sesion_activa", true));
        assertEquals("", prefs().getString("idUsuario", null));
        assertEquals("", prefs().getString("nombreUsuario", null));

        // Monthly maintenance stores 30 days, today as the start and today plus 30 days as the
        // next date: a start on the 1st of a 31-day month gives the 31st.
        clic(v, R.id.rb_conf_mensual);
        String hoy = Funciones.fechaCorta();
        assertEquals("30", prefs().getString("conf_mantenimientoRapido", null));
        assertEquals(hoy, prefs().getString("conf_mantenimientoFecha", null));
        assertEquals(java.time.LocalDate.parse(hoy).plusDays(30).toString(), prefs().getString("conf_mantenimientoProximo", null));

        // Opening the screen again shows the choice and keeps the stored dates.
        prefs().edit().putString("conf_mantenimientoFecha", "2020-01-01").putString("conf_mantenimientoProximo", "2020-01-31").commit();
        ((NavigationView) index.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_drawer_cobradores, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) index.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_drawer_configuracion, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The monthly choice is restored from preferences, and the stored dates stay untouched.
        assertTrue(((RadioButton) index.findViewById(R.id.rb_conf_mensual)).isChecked());
        assertEquals("2020-01-01", prefs().getString("conf_mantenimientoFecha", null));
        assertEquals("2020-01-31", prefs().getString("conf_mantenimientoProximo", null));
    }

    @Test
    public void desbloqueaUsuariosYTelefonos() throws Exception {
        // One blocked user and one blocked device for the unlock to clear.
        servidor.conexion().createStatement().execute("INSERT INTO usuarios (id_usuario, nombre_usuario, bloqueado) VALUES ('2', 'cobrador2', 1)");
        servidor.conexion().createStatement().execute("INSERT INTO dispositivos (imei, bloqueado) VALUES ('123456', 1)");
        View v = pantalla(R.id.action_drawer_configuracion);
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_conf_desbloqueo).getVisibility());
        clic(v, R.id.btn_conf_desbloqueo);
        responder("desbloquear usuarios", DialogAction.POSITIVE);
        esperar(() -> snackbars(index).contains("Usuarios desbloqueados."));
        // The unlock clears the block in both tables.
        assertEquals("0", valor("SELECT COUNT(*) FROM usuarios WHERE bloqueado <> 0"));
        assertEquals("0", valor("SELECT COUNT(*) FROM dispositivos WHERE bloqueado <> 0"));

        // Nothing blocked any more: the server's marker, which the screen shows as no records.
        clic(v, R.id.btn_conf_desbloqueo);
        responder("desbloquear usuarios", DialogAction.POSITIVE);
        esperar(() -> snackbars(index).contains(index.getString(R.string.errorCeroRegistros)));
    }

    @Test
    public void laLimpiezaVaciaLasRutasLocales() {
        View v = pantalla(R.id.action_drawer_configuracion);
        Rutas rutas = new Rutas();
        rutas.dbInsertaRuta(index, "c1", "Cliente uno", "1", "1");
        rutas.dbInsertaRutaTemporal(index, "c2", "Cliente dos", "2", "1", "0", "7", "0");
        clic(v, R.id.btn_conf_limpieza);
        responder("Limpieza de datos", DialogAction.POSITIVE);
        // Cleanup empties both the current and the temporary local routes.
        assertEquals(0, rutas.dbRutasCargarActual(index).size());
        assertEquals(0, rutas.dbRutasCargarTemporal(index).size());
    }

    @Test
    public void actualizaLosDatosDelCobrador() throws Exception {
        // Sets a stored question and answer that the save must keep.
        servidor.conexion().createStatement().execute("UPDATE usuarios SET pregunta = 'Color', respuesta = 'Azul' WHERE id_usuario = '1'");
        View v = pantalla(R.id.action_drawer_cobradores);
        assertEquals("1", ((EditText) v.findViewById(R.id.et_cobrador_id)).getText().toString());
        assertEquals("Cobrador", ((EditText) v.findViewById(R.id.et_cobrador_rol)).getText().toString());
        assertEquals("Administrador", ((EditText) v.findViewById(R.id.et_cobrador_nombrepila)).getText().toString());
        assertEquals("cobrador1", ((EditText) v.findViewById(R.id.et_cobrador_nombre)).getText().toString());
        assertEquals("cobrador1@inversiones.local", ((EditText) v.findViewById(R.id.et_cobrador_email)).getText().toString());
        // The question field shows the marker, not the stored question.
        assertEquals(MARCADOR, ((EditText) v.findViewById(R.id.et_cobrador_pregunta)).getText().toString());

        ((EditText) v.findViewById(R.id.et_cobrador_nombrepila)).setText("Ana Ruiz");
        ((EditText) v.findViewById(R.id.et_cobrador_clave)).setText("secreta");
        shadowOf(index).clickMenuItem(R.id.action_cobrador_guardar);
        responder("actualizar los datos", DialogAction.POSITIVE);
        responder("Datos actualizados", DialogAction.POSITIVE);
        // A successful save finishes Index.
        assertTrue(index.isFinishing());
        assertEquals("Ana Ruiz", valor("SELECT nombre_pila FROM usuarios WHERE id_usuario = '1'"));
        assertEquals("secreta", valor("SELECT clave FROM usuarios WHERE id_usuario = '1'"));
        // The question and answer are unchanged even though the form showed the marker.
        assertEquals("Color", valor("SELECT pregunta FROM usuarios WHERE id_usuario = '1'"));
        assertEquals("Azul", valor("SELECT respuesta FROM usuarios WHERE id_usuario = '1'"));
    }

    @Test
    public void cobradorPideLosRequeridosYMuestraElErrorDelServidor() throws Exception {
        // With idUsuario at 9 the server update fails, as the second save below shows.
        ajustes.setProperty("idUsuario", "9");
        View v = pantalla(R.id.action_drawer_cobradores);
        EditText email = v.findViewById(R.id.et_cobrador_email);
        email.setText("");
        shadowOf(index).clickMenuItem(R.id.action_cobrador_guardar);
        // An empty e-mail is reported before any confirmation is asked.
        esperar(() -> snackbars(index).contains("Requerido: E-mail"));

        email.setText("otro@inversiones.local");
        shadowOf(index).clickMenuItem(R.id.action_cobrador_guardar);
        responder("actualizar los datos", DialogAction.POSITIVE);
        esperar(() -> snackbars(index).contains("ERROR: al actualizar"));
        // After the server error Index stays open, and no row took the new e-mail.
        assertFalse(index.isFinishing());
        assertEquals("0", valor("SELECT COUNT(*) FROM usuarios WHERE email = 'otro@inversiones.local'"));
    }

    @Test
    public void elTelefonoEsperaAlAdministradorYLuegoEntra() throws Exception {
        Arranque.escribirAjustes(ajustes);
        // Builds the blocked-login activity directly, after writing the settings first.
        LoginBloqueado login = Robolectric.buildActivity(LoginBloqueado.class).setup().get();
        login.findViewById(R.id.btnDesbloquear).performClick();
        // The first press leaves the device recorded as blocked and reports that the administrator
        // has not authorized it yet.
        esperar(() -> snackbars(login).contains("ERROR: ADMIN no ha autorizado aún"));
        // The device identifier is read through Funciones to find its row.
        String imei = Funciones.getImei(login);
        assertEquals("1", valor("SELECT bloqueado FROM dispositivos WHERE imei = ?", imei));
        // The login stays open while the device is blocked.
        assertFalse(login.isFinishing());

        // An administrator unblocks it (the settings screen's unlock, through the server's table).
        servidor.conexion().createStatement().execute("UPDATE dispositivos SET bloqueado = 0");
        login.findViewById(R.id.btnDesbloquear).performClick();
        // With the block cleared, the next press finishes the login.
        esperar(login::isFinishing);
        // A successful unblock stores loginEstado 1 in the app's preferences.
        assertEquals(1, login.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getInt("loginEstado", 0));
    }
}
