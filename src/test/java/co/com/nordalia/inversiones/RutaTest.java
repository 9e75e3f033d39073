/*
 * Drives the route screen of Index and its two child screens end to end against the test server,
 * and checks what is shown and what ends up in the ruta table. Data is seeded through the server's
 * own scripts (prestamo, enruta), or changed behind the app's back with raw SQL to imitate another
 * device. The UI helpers tap rows, pick quick actions, press menu items and answer dialogs, then
 * poll the main looper until the rows or snackbars settle. The estado codes used throughout are 0
 * Pago, 1 Debe and 2 Aplazado. The tipocuotas codes are 0 Pago Diario, 1 Pago Semanal, 2 Pago
 * Quincenal and 3 Pago Mensual, as the row assertions show.
 */
package co.com.nordalia.inversiones;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.com.nordalia.inversiones.activitys.BuscarClientesEnRutar;
import co.com.nordalia.inversiones.activitys.CambiarEstadoRuta;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Rutas;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RutaTest extends PruebaApp {

    // ---- seeding through the server's own calls, as the app sends them ----


    /** A client with an active loan (account 1) of the user; returns the loan id. */
    private String prestamo(String id, String nombre, int tipocuotas) throws Exception {
        post("ServiciosClientes", "TAG_CASE", "TAG_RegistrarCliente", "identificacion", id, "nombre", nombre,
                "direccion", "Calle " + id, "telefono", "300" + id, "nota", "");
        // fechainicial must parse as an ISO date for LocalDate.parse; the final date is the start
        // date plus 30 days.
        String hoy = Funciones.fechaCorta();
        // The figures agree with each other: 100000 at 20 interest gives 120000, which is 30
        // quotas of 4000.
        post("ServiciosPrestamos", "TAG_CASE", "TAG_RegistrarPrestamos", "id_cliente", id, "nombre", nombre, "cuenta", "1",
                "fechainicial", hoy, "fechafinal", LocalDate.parse(hoy).plusDays(30).toString(), "diasplazo", "30",
                "diasexcedente", "0", "montoinicial", "100000.0", "montofinal", "120000.0", "cuotadiaria", "4000.0",
                "interes", "20", "referencia", "", "activo", "1", "id_usuario", "1",
                "tipocuotas", String.valueOf(tipocuotas), "cuotastotales", "30.0");
        // The lookup is by client, so each loan in a test needs its own client id; a second loan
        // for the same client would make this pick an arbitrary row.
        return valor("SELECT id FROM prestamos WHERE id_cliente = ?", id);
    }

    /**
     * Writes straight to the server database, bypassing the app, to imitate changes made
     * elsewhere.
     */
    private void sql(String sql, Object... params) throws Exception {
        try (PreparedStatement st = servidor.conexion().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            st.executeUpdate();
        }
    }

    /** Loans routed in the given order: pairs of (loan id, estado code). */
    private void enruta(String... pares) throws Exception {
        // Pairs sit at indexes 0, 2, 4, so i / 2 + 1 gives positions 1, 2, 3. For example,
        // enruta(b, "2", a, "1") puts b first as Aplazado and a second as Debe. User, client and
        // account are copied from the loan row, so an unknown loan id inserts nothing.
        for (int i = 0; i < pares.length; i += 2) {
            sql("INSERT INTO ruta (id_usuario, id_prestamo, id_cliente, cuenta, posicion, estado)"
                    + " SELECT id_usuario, id, id_cliente, cuenta, ?, ? FROM prestamos WHERE id = ?", i / 2 + 1, pares[i + 1], Integer.parseInt(pares[i]));
        }
    }

    /** The route as stored: "cliente:estado" in posicion order. */
    private String rutaGuardada() throws Exception {
        // Only user '1' is read. The result is ordered by position, for example
        // "103:2,104:1,101:1".
        return valor("SELECT LISTAGG(id_cliente || ':' || estado, ',') WITHIN GROUP (ORDER BY posicion) FROM ruta WHERE id_usuario = '1'");
    }

    /** The next client as the daily-payments screen asks for it (TAG_CargarPrimeroRutas). */
    private String siguienteCliente() throws Exception {
        JSONObject r = new JSONObject(post("ServiciosRutas", "TAG_CASE", "TAG_CargarPrimeroRutas", "id_usuario", "1", "activo", "1"))
                .getJSONArray("data").getJSONObject(0);
        // A response of "-1" means the server has no next client; otherwise the first element's
        // id_cliente is returned.
        return r.getString("response").equals("-1") ? "-1" : r.getString("id_cliente");
    }

    // ---- driving the route screen ----

    private ListView lista() {
        return index.findViewById(R.id.lv_lista_rutas);
    }

    /** Opens the app, goes to Rutas from the drawer and answers the "Cargar mi ruta de cobro?" dialog. */
    private void abrirRuta(DialogAction cargar) {
        abrir();
        ((NavigationView) index.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_drawer_rutas, 0);
        responder("Cargar mi ruta de cobro?", cargar);
    }

    /** Each row of the route as "nombre|cuenta|estado|tipo de cobro". */
    private List<String> filas() {
        ListView lv = lista();
        // Robolectric does not lay out list rows by itself; populateItems creates the child views
        // that getChildAt reads.
        shadowOf(lv).populateItems();
        List<String> f = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            f.add(texto(v, R.id.txt_vistaRutas_nombre) + "|" + texto(v, R.id.txt_vistaRutas_cuenta) + "|"
                    + texto(v, R.id.txt_vistaRutas_activo) + "|" + texto(v, R.id.txt_tipocuotas));
        }
        return f;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private List<String> nombres() {
        List<String> n = new ArrayList<>();
        // The name is the text before the first '|' of the row string.
        for (String f : filas()) n.add(f.substring(0, f.indexOf('|')));
        return n;
    }

    private List<String> esperarFilas(int n) {
        // Waiting for no dialog as well keeps rows from being read while a progress dialog is
        // still open.
        esperar(() -> dialogo() == null && filas().size() == n);
        return filas();
    }

    private void menu(int id) {
        // Acts as a click on the options menu item, then idles so that the dialog or request it
        // starts gets going.
        shadowOf(index).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog with a button of that text, and presses it. */
    private void pulsar(String boton) {
        esperar(() -> dialogo() != null && (boton.equals(dialogo().getActionButton(DialogAction.POSITIVE).getText().toString())
                || boton.equals(dialogo().getActionButton(DialogAction.NEGATIVE).getText().toString())));
        // Tries every action, NEUTRAL included, and clicks only the first button whose text
        // matches.
        for (DialogAction w : DialogAction.values()) {
            if (boton.equals(dialogo().getActionButton(w).getText().toString())) {
                dialogo().getActionButton(w).performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and picks an action of its quick action popup. */
    private void accion(int fila, String titulo) {
        ListView lv = lista();
        shadowOf(lv).populateItems();
        // A row tap opens a quick action popup; the latest popup window is taken from the
        // application shadow.
        lv.performItemClick(lv.getChildAt(fila), fila, lv.getItemIdAtPosition(fila));
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        ViewGroup items = (ViewGroup) p.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every entry whose title matches is clicked; each entry is assumed to be a TextView.
            if (((TextView) items.getChildAt(i)).getText().toString().equals(titulo)) items.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void mantenerPulsada(int fila) {
        ListView lv = lista();
        shadowOf(lv).populateItems();
        // Calls the long-click listener directly, because Robolectric has no long-press gesture on
        // list rows.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(fila), fila, lv.getItemIdAtPosition(fila));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the route screen started for a result. */
    private <T extends AppCompatActivity> T iniciada(Class<T> clase) {
        // Takes the next activity that Index started for a result, checks its class, then builds
        // that activity from the same intent.
        Intent i = shadowOf(index).getNextStartedActivityForResult().intent;
        assertEquals(clase.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(clase, i).setup().get();
    }

    private static String celda(ListView lv, int fila, int id) {
        shadowOf(lv).populateItems();
        // An empty string for a row that is not laid out lets polling lambdas compare without
        // throwing.
        return fila < lv.getChildCount() ? texto(lv.getChildAt(fila), id) : "";
    }

    /** Whether a snackbar with that text is shown (the app shows them all on Index). */

    // ---- jobs ----

    @Test
    public void cargaMiRuta() throws Exception {
        String a = prestamo("101", "Ana Diaz", 0), b = prestamo("102", "Luis Paz", 1), c = prestamo("103", "Eva Rios", 3);
        // Rows are inserted in the order b, a, c, and the screen must show them in that position
        // order.
        enruta(b, "2", a, "1", c, "0");
        abrirRuta(DialogAction.POSITIVE);
        List<String> esperado = List.of("Luis Paz|1|Aplazado|Pago Semanal", "Ana Diaz|1|Debe|Pago Diario", "Eva Rios|1|Pago|Pago Mensual");
        assertEquals(esperado, esperarFilas(3));

        accion(0, "Agregar");                       // an edit on screen, then the menu item loads the route again
        // The row moved by Agregar leaves the list before the route is loaded again.
        assertEquals(2, filas().size());
        menu(R.id.action_ruta_mofificaractual);
        responder("Modificar ruta actual", DialogAction.POSITIVE);
        assertEquals(esperado, esperarFilas(3));
    }

    @Test
    public void cargaMiRutaTrasLeerLaDelDispositivo() throws Exception {
        // The server holds the route while the device's copy is empty, so the first read shows
        // zero clients until the menu reloads from the server.
        enruta(prestamo("101", "Ana Diaz", 0), "1");
        Index.RUTA_ARRANQUE = false;                // as it resumes, the screen reads the route kept on the device
        abrir();
        ((NavigationView) index.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_drawer_rutas, 0);
        esperar(() -> snack("Total 0 clientes."));
        menu(R.id.action_ruta_mofificaractual);
        responder("Modificar ruta actual", DialogAction.POSITIVE);
        assertEquals(List.of("Ana Diaz|1|Debe|Pago Diario"), esperarFilas(1));
    }

    @Test
    public void reiniciaRutaConLosPrestamosActivos() throws Exception {
        String a = prestamo("101", "Ana Diaz", 0);
        // Luis has an active loan but no row in the route.
        prestamo("102", "Luis Paz", 2);
        enruta(a, "2");
        abrirRuta(DialogAction.POSITIVE);
        assertEquals(List.of("Ana Diaz|1|Aplazado|Pago Diario"), esperarFilas(1));
        accion(0, "Agregar");                       // an edit on screen before rebuilding
        assertEquals(0, filas().size());

        menu(R.id.action_ruta_reiniciarruta);
        responder("Reiniciar ruta", DialogAction.POSITIVE);
        // Rebuilding from active loans shows the names in capitals. Ana keeps her stored Aplazado,
        // and Luis, who had no route row, comes in as Debe.
        List<String> esperado = List.of("ANA DIAZ|1|Aplazado|Pago Diario", "LUIS PAZ|1|Debe|Pago Quincenal");
        assertEquals(esperado, esperarFilas(2));
        menu(R.id.action_ruta_reiniciarruta);       // again, with its rows shown: they are replaced
        responder("Reiniciar ruta", DialogAction.POSITIVE);
        assertEquals(esperado, esperarFilas(2));

        menu(R.id.action_ruta_guardar);
        // Mantener estados saves each client's current code, which gives Ana 2 and Luis 1.
        pulsar("Mantener estados");
        responder("Ruta guardada", DialogAction.POSITIVE);
        assertEquals("101:2,102:1", rutaGuardada());
    }

    @Test
    public void reordenaConAccionesRapidasYGuarda() throws Exception {
        String a = prestamo("101", "Ana", 0), b = prestamo("102", "Beto", 0), c = prestamo("103", "Caro", 0), d = prestamo("104", "Dani", 0);
        enruta(a, "1", b, "1", c, "2", d, "1");
        abrirRuta(DialogAction.POSITIVE);
        esperarFilas(4);
        accion(3, "Primero");                       // Dani, Ana, Beto, Caro
        accion(1, "Ultimo");                        // Dani, Beto, Caro, Ana
        accion(2, "Mover a");                       // Caro taken out
        accion(0, "Mover a");                       // Caro before Dani
        // Moves change only the order: Caro keeps Aplazado and the rest stay Debe.
        assertEquals(List.of("Caro|1|Aplazado|Pago Diario", "Dani|1|Debe|Pago Diario", "Beto|1|Debe|Pago Diario", "Ana|1|Debe|Pago Diario"), filas());
        accion(0, "Mover a");                       // Caro taken out, then another action: Caro goes back
        accion(2, "Ultimo");                        // Ana, already last
        // The order is unchanged, so the move left pending by the earlier step was undone rather
        // than applied.
        assertEquals(List.of("Caro", "Dani", "Beto", "Ana"), nombres());
        accion(2, "Agregar");                       // Beto to the local preview table
        assertEquals(List.of("Caro", "Dani", "Ana"), nombres());
        // Reads the device's local preview table, where Agregar put Beto under the key txt_nombre.
        List<HashMap<String, String>> previa = new Rutas().dbRutasCargarTemporal(index);
        assertEquals(1, previa.size());
        assertEquals("Beto", previa.get(0).get("txt_nombre"));

        accion(0, "Mover a");                       // Caro taken out, then saved before placing her
        menu(R.id.action_ruta_guardar);
        pulsar("Mantener estados");
        responder("Ruta guardada", DialogAction.POSITIVE);
        // Beto, who is only in the preview table, is not saved, and Caro's pending move was
        // dropped, so she is back in first place.
        assertEquals("103:2,104:1,101:1", rutaGuardada());
        // Caro is first but Aplazado (2), and the next client is 104, so an Aplazado client is
        // passed over.
        assertEquals("104", siguienteCliente());

        menu(R.id.action_ruta_guardar);
        pulsar("Reiniciar estados");
        responder("Ruta guardada", DialogAction.POSITIVE);
        // Reiniciar estados saves every client as Debe (1), so Caro, now first, becomes the next
        // client.
        assertEquals("103:1,104:1,101:1", rutaGuardada());
        assertEquals("103", siguienteCliente());
    }

    @Test
    public void quitaClienteConPulsacionLarga() throws Exception {
        String a = prestamo("101", "Ana", 0), b = prestamo("102", "Beto", 0);
        enruta(a, "1", b, "1");
        abrirRuta(DialogAction.POSITIVE);
        esperarFilas(2);
        accion(1, "Mover a");                       // Beto taken out, then a delete before placing him
        mantenerPulsada(0);
        responder("ELIMINAR el Cliente [Ana][101]", DialogAction.POSITIVE);
        responder("El cliente fue eliminado de la ruta.", DialogAction.POSITIVE);
        // Beto's pending move was dropped by the delete, so he stays in the list.
        assertEquals(List.of("Beto"), nombres());
        assertEquals("102:1", rutaGuardada());
        // Deleting from the route leaves the loan active.
        assertEquals("1", valor("SELECT activo FROM prestamos WHERE id = ?", a));
    }

    @Test
    public void reparaRutaConLosPagosDeHoy() throws Exception {
        String a = prestamo("101", "Ana", 0), b = prestamo("102", "Beto", 0), c = prestamo("103", "Caro", 0);
        enruta(a, "1", b, "2", c, "0");
        // A payment dated today for Ana's loan; the other two clients pay nothing today.
        sql("INSERT INTO pagos (id_prestamo, id_usuario, id_cliente, cuenta, fecha, monto) VALUES (?, '1', '101', 1, ?, 4000)",
                Integer.parseInt(a), Funciones.fechaCorta());
        // Declining the load leaves the screen empty, so the repair works on the server's route
        // alone.
        abrirRuta(DialogAction.NEGATIVE);
        menu(R.id.action_ruta_reparar);
        responder("marcará los pagos realizados hoy", DialogAction.POSITIVE);
        esperar(() -> snack("Ruta de cobro reparada con los pagos de hoy."));
        // Ana, who paid today, becomes Pago (0), while Beto (was Aplazado) and Caro (was Pago)
        // both become Debe (1).
        assertEquals("101:0,102:1,103:1", rutaGuardada());

        menu(R.id.action_ruta_mofificaractual);
        responder("Modificar ruta actual", DialogAction.POSITIVE);
        assertEquals(List.of("Ana|1|Pago|Pago Diario", "Beto|1|Debe|Pago Diario", "Caro|1|Debe|Pago Diario"), esperarFilas(3));
    }

    @Test
    public void enrutaPrestamoSinRuta() throws Exception {
        String a = prestamo("101", "Ana", 0);
        prestamo("102", "Beto", 1);
        enruta(a, "1");
        abrirRuta(DialogAction.NEGATIVE);
        menu(R.id.action_ruta_enrutar);
        BuscarClientesEnRutar buscar = iniciada(BuscarClientesEnRutar.class);
        ListView lv = buscar.findViewById(R.id.lv_lista_clientes);
        // The search screen lists only active loans with no route row, so only Beto's appears.
        esperar(() -> dialogo() == null && lv.getAdapter().getCount() == 1);
        assertEquals("Beto", celda(lv, 0, R.id.txt_vistaCliente_nombre));
        assertEquals("Si", celda(lv, 0, R.id.txt_vistaRutas_no));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        responder("¿Agregar a la Ruta?", DialogAction.POSITIVE);
        responder("Préstamo enrutado", DialogAction.POSITIVE);
        esperar(() -> snack("No se encontraron registros."));   // nothing left to route
        assertEquals(0, lv.getAdapter().getCount());
        // The newly routed loan is added after Ana with estado Debe.
        assertEquals("101:1,102:1", rutaGuardada());

        buscar.finish();
        menu(R.id.action_ruta_mofificaractual);
        responder("Modificar ruta actual", DialogAction.POSITIVE);
        assertEquals(List.of("Ana|1|Debe|Pago Diario", "Beto|1|Debe|Pago Semanal"), esperarFilas(2));
    }

    @Test
    public void cambiaEstadoConSusEtiquetasYCodigos() throws Exception {
        String a = prestamo("101", "Ana", 0), b = prestamo("102", "Beto", 2);
        enruta(a, "1", b, "1");
        abrirRuta(DialogAction.NEGATIVE);
        menu(R.id.action_ruta_cambiar);
        CambiarEstadoRuta cambiar = iniciada(CambiarEstadoRuta.class);
        ListView lv = cambiar.findViewById(R.id.lv_lista_clientes);
        esperar(() -> dialogo() == null && lv.getAdapter().getCount() == 2);
        assertEquals("Beto|Debe|Pago Quincenal", celda(lv, 1, R.id.tv_nombre) + "|" + celda(lv, 1, R.id.tv_estado) + "|" + celda(lv, 1, R.id.tv_tipocuotas));
        // Each pair is the stored code and its label. The dialog lists the labels in the order
        // Pago, Debe, Aplazado, so Aplazado is choice 2, Pago choice 0 and Debe choice 1.
        String[][] opciones = {{"2", "Aplazado"}, {"0", "Pago"}, {"1", "Debe"}};
        for (String[] o : opciones) {
            lv.performItemClick(lv.getChildAt(1), 1, 1);
            esperar(() -> dialogo() != null && contenido(dialogo()).contains("Beto"));
            dialogo().setSelectedIndex(List.of("Pago", "Debe", "Aplazado").indexOf(o[1]));
            responder("Beto", DialogAction.POSITIVE);
            responder("Estado actualizado", DialogAction.POSITIVE);
            esperar(() -> dialogo() == null && o[1].equals(celda(lv, 1, R.id.tv_estado)));
            // After each change Ana stays at 1, and Beto's stored code is the one paired with the
            // chosen label.
            assertEquals("101:1,102:" + o[0], rutaGuardada());
        }

        ((TextView) cambiar.findViewById(R.id.txt_filtro_buscarclientes)).setText("Beto");   // filtered, Beto is row 0
        esperar(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        esperar(() -> dialogo() != null && contenido(dialogo()).contains("Beto"));
        // Choice 0 is Pago.
        dialogo().setSelectedIndex(0);
        responder("Beto", DialogAction.POSITIVE);
        // Waits for the answer dialog without pressing it, so the list is checked while that
        // dialog is still showing.
        esperar(() -> dialogo() != null && contenido(dialogo()).contains("Estado actualizado"));
        assertEquals(1, lv.getAdapter().getCount());           // Beto's row is gone, Ana's stays
        assertEquals("Ana", celda(lv, 0, R.id.tv_nombre));
        assertEquals("101:1,102:0", rutaGuardada());
    }


    @Test
    public void cancelarDescartaLaRespuestaAlEnrutarYAlCambiarEstado() throws Exception {
        enruta(prestamo("101", "Ana", 0), "1");
        prestamo("102", "Beto", 0);
        abrirRuta(DialogAction.NEGATIVE);
        menu(R.id.action_ruta_enrutar);
        BuscarClientesEnRutar buscar = iniciada(BuscarClientesEnRutar.class);
        ListView lv = buscar.findViewById(R.id.lv_lista_clientes);
        esperar(() -> dialogo() == null && lv.getAdapter().getCount() == 1);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // The wait here stops at the confirmation dialog instead of answering it through
        // responder, because aceptarYCancelar has to press its button itself.
        esperar(() -> dialogo() != null && contenido(dialogo()).contains("¿Agregar a la Ruta?"));
        aceptarYCancelar();
        assertEquals(null, dialogo());                          // no "Préstamo enrutado"
        // The discarded answer means the list was not reloaded, so Beto's row is still shown.
        assertEquals("Beto", celda(lv, 0, R.id.txt_vistaCliente_nombre));
        buscar.finish();

        menu(R.id.action_ruta_cambiar);
        CambiarEstadoRuta cambiar = iniciada(CambiarEstadoRuta.class);
        ListView lc = cambiar.findViewById(R.id.lv_lista_clientes);
        esperar(() -> dialogo() == null && lc.getAdapter().getCount() > 0);
        int filas = lc.getAdapter().getCount();                 // Beto too, if the server got the routing before Cancelar
        lc.performItemClick(lc.getChildAt(0), 0, 0);
        esperar(() -> dialogo() != null && contenido(dialogo()).contains("Ana"));
        dialogo().setSelectedIndex(0);
        aceptarYCancelar();
        assertEquals(null, dialogo());                          // no "Estado actualizado"
        assertEquals(filas, lc.getAdapter().getCount());
        // Ana is still Debe on screen, because the answer to the cancelled change was never
        // applied.
        assertEquals("Ana|Debe", celda(lc, 0, R.id.tv_nombre) + "|" + celda(lc, 0, R.id.tv_estado));
    }

    // ---- rules and error answers ----

    @Test
    public void rutaVaciaYRespuestasDeErrorEnLaPantallaDeRuta() throws Exception {
        // With no loans and no route, accepting the load shows the empty-route snackbar.
        abrirRuta(DialogAction.POSITIVE);
        esperar(() -> snack("La ruta de cobro está vacía."));
        menu(R.id.action_ruta_guardar);                 // an empty route is never sent
        esperar(() -> snack("ERROR: al guardar la ruta vacia."));
        assertEquals(null, dialogo());
        menu(R.id.action_ruta_reiniciarruta);
        responder("Reiniciar ruta", DialogAction.POSITIVE);
        // A rebuild with no active loans leaves the list empty.
        esperar(() -> snack("No hay préstamos activos para armar la ruta."));
        assertEquals(0, filas().size());

        enruta(prestamo("101", "Ana", 0), "1");
        menu(R.id.action_ruta_mofificaractual);
        responder("Modificar ruta actual", DialogAction.POSITIVE);
        esperarFilas(1);
        sql("DELETE FROM ruta");                        // removed meanwhile from another device
        mantenerPulsada(0);
        responder("ELIMINAR el Cliente [Ana][101]", DialogAction.POSITIVE);
        // The app still shows Ana, but the server no longer has her row, so the delete is refused.
        esperar(() -> snack("El cliente no está en la ruta."));
    }

    @Test
    public void respuestasDeErrorAlEnrutarYAlCambiarEstado() throws Exception {
        String a = prestamo("101", "Ana", 0);
        abrirRuta(DialogAction.NEGATIVE);
        menu(R.id.action_ruta_enrutar);
        BuscarClientesEnRutar buscar = iniciada(BuscarClientesEnRutar.class);
        ListView lv = buscar.findViewById(R.id.lv_lista_clientes);
        esperar(() -> dialogo() == null && lv.getAdapter().getCount() == 1);
        // Ana's loan is routed after the search list was loaded, so the screen still offers it.
        enruta(a, "1");                                 // routed meanwhile from another device
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        responder("¿Agregar a la Ruta?", DialogAction.POSITIVE);
        esperar(() -> snack("ERROR: al registrar el prestamo seleccionado, intentelo nuevamente."));
        // The refused request leaves the single route row unchanged.
        assertEquals("101:1", rutaGuardada());
        buscar.finish();

        menu(R.id.action_ruta_cambiar);
        CambiarEstadoRuta cambiar = iniciada(CambiarEstadoRuta.class);
        ListView lc = cambiar.findViewById(R.id.lv_lista_clientes);
        esperar(() -> dialogo() == null && lc.getAdapter().getCount() == 1);
        // With the route row gone, the server refuses the status change and the app shows its
        // error snackbar.
        sql("DELETE FROM ruta");
        lc.performItemClick(lc.getChildAt(0), 0, 0);
        esperar(() -> dialogo() != null && contenido(dialogo()).contains("Ana"));
        dialogo().setSelectedIndex(0);
        responder("Ana", DialogAction.POSITIVE);
        esperar(() -> snack("ERROR: al cambiar el estado del pago, intentelo nuevamente."));
    }
}
