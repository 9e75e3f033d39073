/*
 * Robolectric tests of the daily collection screen. AyudaCobro seeds clients, loans and route rows
 * through JDBC, opens the activity, and drives menu items, dialogs and list rows, idling the main
 * looper after each UI action so posted work runs before the next check. Each PagoDiarioTest case
 * seeds its loans, acts through menus, clicks or gestures, then checks both the fields shown and
 * the rows stored. Seeded loans are routed in id order, so the first client seeded is the first
 * one the screen loads.
 */
package co.com.nordalia.inversiones;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.com.nordalia.inversiones.activitys.BuscarClientesPagoDiario;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.fragments.Fragment_PagoInteres;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.util.Variable;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Seeding and screen helpers of the daily-collection tests (PagoDiarioTest, CierreCajaTest). */
abstract class AyudaCobro extends PruebaApp {
    /**
     * Today's date as Funciones.fechaCorta gives it, fixed once for the class. The seeding code
     * parses it with LocalDate.parse, so it must be in ISO year-month-day form, and the tests
     * compare it directly with the screen's date fields.
     */
    static final String HOY = Funciones.fechaCorta();

    /**
     * Runs one insert or update. Each param binds in order to a placeholder at index i + 1,
     * because JDBC counts parameters from 1. Try-with-resources closes the statement even when
     * executeUpdate throws.
     */
    protected void sql(String sql, Object... params) throws Exception {
        try (java.sql.PreparedStatement st = servidor.conexion().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            st.executeUpdate();
        }
    }

    /** A client with its active loan of cuenta 1 (1000 lent today, 1200 in 12 daily instalments of 100), routed at the end. */
    protected int prestamo(String id, String nombre, String telefono) throws Exception {
        sql("INSERT INTO clientes (id_cliente, nombre, telefono, direccion) VALUES (?, ?, ?, 'Calle 1')", id, nombre, telefono);
        // The end date is HOY plus the 12 days of diasplazo. 1200 is 1000 plus 20 percent
        // interest, due as 12 instalments of 100.
        sql("INSERT INTO prestamos (id_usuario, id_cliente, cuenta, fechainicial, fechafinal, diasplazo, montoinicial, montofinal,"
                + " cuotadiaria, interes, tipocuotas, cuotastotales) VALUES ('1', ?, 1, ?, ?, 12, 1000, 1200, 100, 20, 0, 12)",
                id, HOY, LocalDate.parse(HOY).plusDays(12).toString());
        // MAX(id) read right after the insert is taken as the new loan's id, so seeding relies on
        // no other insert landing in between.
        int p = Integer.parseInt(valor("SELECT MAX(id) FROM prestamos"));
        // posicion takes the loan id, so each new loan sits after the earlier ones and the first
        // client seeded loads first. estado '1' marks the stop as pending; the tests set '0' to
        // move the route past it.
        sql("INSERT INTO ruta (id_usuario, id_prestamo, id_cliente, cuenta, posicion, estado) VALUES ('1', ?, ?, 1, ?, '1')", p, id, p);
        return p;
    }

    /** Today's cash box already closed, so the screen loads the first client of the route on opening. */
    protected void abrirConCliente(String nombre) throws Exception {
        // Without this row the screen first asks whether to close the box, as
        // alAbrirCierraLaCajaYCargaElSiguienteCliente answers by hand.
        sql("INSERT INTO cierres_caja (id_usuario, fecha_cierre) VALUES ('1', ?)", HOY);
        abrir();
        // The client's name in the field is the sign that the loan has finished loading.
        esperar(() -> texto(R.id.tv_gpd_cliente).equals(nombre));
    }

    protected String texto(int id) {
        // Reads a view of the activity; the id must name a TextView or a subclass, or the cast
        // fails.
        return ((TextView) index.findViewById(id)).getText().toString();
    }

    protected void menu(int id) {
        // Idling right after the click lets the work the handler posts, such as a dialog, run
        // before the caller checks anything.
        shadowOf(index).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a text (a snackbar, a field) is shown anywhere in the activity. */
    protected static boolean muestra(Activity a, String texto) {
        // Starts at the window's decor view, so it searches the activity's whole hierarchy,
        // snackbars included. Dialogs have their own windows and are not searched.
        return contiene(a.getWindow().getDecorView(), texto);
    }

    private static boolean contiene(View v, String texto) {
        // Matches a substring. An EditText is a TextView, so text typed in a field counts as well
        // as labels.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(texto)) return true;
        // Searches the children depth-first and stops at the first match; a view that is neither a
        // TextView nor a ViewGroup yields false.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contiene(((ViewGroup) v).getChildAt(i), texto)) return true;
            }
        }
        return false;
    }

    /** Types into the shown input dialog and presses its positive button. */
    protected void escribir(String dialogo, String entrada) {
        // Waits for a dialog whose content holds the prompt, so a leftover dialog with other text
        // is never typed into.
        esperar(() -> dialogo() != null && contenido(dialogo()).contains(dialogo));
        MaterialDialog d = dialogo();
        d.getInputEditText().setText(entrada);
        // The positive button submits the typed text; the idle lets the resulting work run.
        d.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a list row, then picks an option of the dialog it opens and continues. */
    protected void elegir(ListView lista, int fila, int opcion) {
        // Without populateItems the list has no child views under Robolectric, and getChildAt
        // would return null.
        shadowOf(lista).populateItems();
        // Position and id are both the row index.
        lista.performItemClick(lista.getChildAt(fila), fila, fila);
        // The option dialog is the one with an item list, which tells it apart from a plain
        // confirmation.
        esperar(() -> dialogo() != null && dialogo().getItems() != null);
        dialogo().setSelectedIndex(opcion);
        dialogo().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/** Daily collection: the daily-payments screen (Fragment_PagoDiario) and what it opens. */
public class PagoDiarioTest extends AyudaCobro {

    /**
     * Both clients are routed and no closing row exists for today, so opening asks to close the
     * box. Only after the positive answer does the screen load Ana, who has the lower route
     * position.
     */
    @Test
    public void alAbrirCierraLaCajaYCargaElSiguienteCliente() throws Exception {
        prestamo("101", "Ana Pérez", "3001234567");
        prestamo("102", "Beatriz Gómez", "3007654321");
        ajustes.setProperty("ultimoCobradorCerrado", "cobrador2"); // otro cobrador cerró antes en este equipo
        abrir();
        responder("¿Desea cerrarla y preparar la ruta del día?", DialogAction.POSITIVE);
        esperar(() -> texto(R.id.tv_gpd_cliente).equals("Ana Pérez"));
        assertEquals("1", texto(R.id.tv_gpd_cuenta));
        // The amount field starts at the daily instalment of 100. Nothing is paid yet, so the
        // remaining is the full 1200, and the paid total and today's payment are both 0.
        assertEquals("100", texto(R.id.txt_gpd_monto));
        assertEquals("$1,200", texto(R.id.tv_gpd_montorestante2));
        assertEquals("$0", texto(R.id.tv_gpd_montocancelado2));
        assertEquals(HOY, texto(R.id.tv_gpd_fechainicial));
        assertEquals(LocalDate.parse(HOY).plusDays(12).toString(), texto(R.id.tv_gpd_fechafinal));
        assertEquals("$0", texto(R.id.tv_gpd_abonadohoy));
        // The positive answer wrote exactly one closing row for user 1 today.
        assertEquals("1", valor("SELECT COUNT(*) FROM cierres_caja WHERE id_usuario = '1' AND fecha_cierre = ?", HOY));

        // cobrador2 entra después en el mismo equipo: su caja de hoy sigue abierta.
        ajustes.remove("ultimoCobradorCerrado");
        // idUsuario and nombreUsuario in ajustes switch the active collector to user 2 on the same
        // device.
        ajustes.setProperty("idUsuario", "2");
        ajustes.setProperty("nombreUsuario", "cobrador2");
        // Resets the static fragmentActual to the launcher value before reopening; the static
        // keeps its value between the two openings within the test.
        Variable.fragmentActual = "Fragment_Launcher";
        abrir();
        // The question comes again because user 2 has no closing row today; answering no leaves
        // that box open.
        responder("¿Desea cerrarla y preparar la ruta del día?", DialogAction.NEGATIVE);
    }

    @Test
    public void cargaElSiguienteClienteConElMenuYAlTirarParaActualizar() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        int beatriz = prestamo("102", "Beatriz Gómez", "3007654321");
        abrirConCliente("Ana Pérez");
        // estado '0' takes Ana off the pending route directly in the database. The menu's refresh
        // re-reads the route and loads Beatriz, the next pending stop.
        sql("UPDATE ruta SET estado = '0' WHERE id_prestamo = ?", ana);
        menu(R.id.action_pagodiario_actualizarvista);
        esperar(() -> texto(R.id.tv_gpd_cliente).equals("Beatriz Gómez"));

        // Now no stop is pending, so the swipe refresh must report an empty route.
        sql("UPDATE ruta SET estado = '0' WHERE id_prestamo = ?", beatriz);
        View refresco = index.findViewById(R.id.refresh);
        // A drag from y 20 down to y 900 in 20-pixel steps. Event times rise with y, so the layout
        // sees one continuous gesture lasting 950 ms.
        long t = SystemClock.uptimeMillis();
        refresco.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 900; y += 20) refresco.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresco.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, 100, 900, 0));
        // The layout reports the refresh when its spinner's animation ends, a view hook Robolectric never calls.
        ReflectionHelpers.callInstanceMethod(((ViewGroup) refresco).getChildAt(1), "onAnimationEnd");
        // With the route empty the screen shows the snackbar text and clears the client name.
        esperar(() -> muestra(index, "Ruta de cobro completa ó vacia."));
        assertEquals("", texto(R.id.tv_gpd_cliente));
    }

    @Test
    public void buscaUnClienteDeLaRutaYCargaSuPrestamo() throws Exception {
        prestamo("101", "Ana Pérez", "3001234567");
        prestamo("102", "Beatriz Gómez", "3007654321");
        abrirConCliente("Ana Pérez");
        // The search menu starts BuscarClientesPagoDiario for a result. The test builds that
        // activity itself from the started intent and feeds the result back by hand.
        menu(R.id.action_pagodiario_buscar);
        Intent pedido = shadowOf(index).getNextStartedActivityForResult().intent;
        // Counted before the search screen exists, so the final wait can see that screen's
        // dispatcher threads gone.
        long hilos = hilosVolley();
        ActivityController<BuscarClientesPagoDiario> pantalla = Robolectric.buildActivity(BuscarClientesPagoDiario.class, pedido).setup();
        BuscarClientesPagoDiario buscar = pantalla.get();
        ListView lista = buscar.findViewById(R.id.lv_lista_clientes);
        // The list loads both routed clients asynchronously, so the test waits until the adapter
        // holds them.
        esperar(() -> lista.getAdapter().getCount() == 2);
        ((EditText) buscar.findViewById(R.id.txt_filtro_buscarclientes)).setText("beatriz");
        // The lowercase filter matches one row, Beatriz Gómez.
        esperar(() -> lista.getAdapter().getCount() == 1);
        // A loan added after the list loaded appears only after the reload menu. The reload brings
        // all three rows back even though the filter text still reads beatriz, and retyping the
        // filter narrows them to the two Beatrices.
        prestamo("103", "Beatriz Ruiz", "3005550000");
        shadowOf(buscar).clickMenuItem(R.id.action_buscar_recargar);
        esperar(() -> lista.getAdapter().getCount() == 3);
        ((EditText) buscar.findViewById(R.id.txt_filtro_buscarclientes)).setText("beatriz");
        esperar(() -> lista.getAdapter().getCount() == 2);
        shadowOf(lista).populateItems();
        // Row 0 is Beatriz Gómez, who has the earlier route position. Tapping her row finishes the
        // screen with a result.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        assertTrue(buscar.isFinishing());
        // Delivers the picker's result intent to index under the original request, as a return
        // from the picker would.
        shadowOf(index).receiveResult(pedido, Activity.RESULT_OK, shadowOf(buscar).getResultIntent());
        esperar(() -> texto(R.id.tv_gpd_cliente).equals("Beatriz Gómez"));
        // The loaded loan is Beatriz's, with id 102 and the full 1200 still to pay.
        assertEquals("102", texto(R.id.tv_gpd_id));
        assertEquals("$1,200", texto(R.id.tv_gpd_montorestante2));
        // Driving the picker through pause, stop and destroy lets the wait below confirm that its
        // Volley dispatchers have ended.
        pantalla.pause().stop().destroy();
        esperar(() -> hilosVolley() == hilos); // la cola de la pantalla se detiene al destruirla
    }

    /** Live Volley dispatcher threads, of every request queue. */
    private static long hilosVolley() {
        // Counts every live CacheDispatcher or NetworkDispatcher thread in the process, whatever
        // queue owns it.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && (t instanceof CacheDispatcher || t instanceof NetworkDispatcher)).count();
    }

    @Test
    public void guardaUnPagoYLaRutaAvanza() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        prestamo("102", "Beatriz Gómez", "3007654321");
        abrirConCliente("Ana Pérez");
        ((EditText) index.findViewById(R.id.txt_gpd_monto)).setText("300");
        menu(R.id.action_pagodiario_guardar);
        // 300 taken off the full 1200 leaves 900.0, which the confirmation shows before saving.
        responder("Nuevo Saldo: 900.0", DialogAction.POSITIVE);
        responder("El pago diario se guardó correctamente.", DialogAction.POSITIVE);
        esperar(() -> texto(R.id.tv_gpd_cliente).equals("Beatriz Gómez"));
        // The payment row holds 300 for today, and Ana's route stop is set to '0', so Beatriz
        // loads next.
        assertEquals("300", valor("SELECT SUM(monto) FROM pagos WHERE id_prestamo = ? AND fecha = ?", ana, HOY));
        assertEquals("0", valor("SELECT estado FROM ruta WHERE id_prestamo = ?", ana));

        // Saltar a Beatriz envía su propio saldo, no el nuevo saldo calculado para Ana.
        List<String> enviados = new CopyOnWriteArrayList<>();
        // Records the body of every finished request on the shared Index queue. getBody can throw
        // AuthFailureError, which is rethrown as an AssertionError so that a failure shows in the
        // test. The CopyOnWriteArrayList stays readable from the test while the listener adds to
        // it.
        Index.requestQueue.addRequestFinishedListener(r -> {
            try {
                enviados.add(new String(r.getBody(), StandardCharsets.UTF_8));
            } catch (AuthFailureError e) {
                throw new AssertionError(e);
            }
        });
        index.findViewById(R.id.ivSaltar).performClick();
        responder("¿Saltar este cliente?", DialogAction.POSITIVE);
        responder("El pago diario se guardó correctamente.", DialogAction.NEGATIVE);
        // The skip posts a TAG_GuardarPagoDiario body carrying Beatriz's untouched balance,
        // 1200.0, not the 900.0 computed for Ana.
        assertTrue(enviados.stream().anyMatch(c -> c.contains("TAG_GuardarPagoDiario") && c.contains("nuevo_saldo=1200.0")));
    }

    @Test
    public void elPagoRechazaMontosInvalidosYAvisaElUltimoPago() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        // A payment of 200 dated yesterday leaves 1000 of the 1200 to pay. That 1000 is the limit
        // the amounts below are checked against.
        sql("INSERT INTO pagos (id_prestamo, id_usuario, id_cliente, cuenta, fecha, monto) VALUES (?, '1', '101', 1, ?, 200)",
                ana, LocalDate.parse(HOY).minusDays(1).toString());
        abrirConCliente("Ana Pérez");
        EditText monto = index.findViewById(R.id.txt_gpd_monto);

        // An empty amount is refused with a message on the screen and no dialog.
        monto.setText("");
        menu(R.id.action_pagodiario_guardar);
        esperar(() -> muestra(index, "Requerido: monto abonar."));

        // 1001 exceeds the remaining 1000, so a dialog refuses it.
        monto.setText("1001");
        menu(R.id.action_pagodiario_guardar);
        responder("El monto a abonar es mayor que el saldo restante.", DialogAction.POSITIVE);

        // Exactly the remaining 1000 is accepted. A warning first shows the 0.0 left after the
        // payment, and then the confirmation shows the new balance.
        monto.setText("1000");
        menu(R.id.action_pagodiario_guardar);
        MaterialDialog aviso = responder("monto restante despues del pago: 0.0", DialogAction.POSITIVE);
        // The warning must not mention 200, the amount paid yesterday.
        assertFalse(contenido(aviso).contains("200"));
        responder("Nuevo Saldo: 0.0", DialogAction.POSITIVE);
        responder("El pago diario se guardó correctamente.", DialogAction.NEGATIVE);
        // 200 plus 1000 makes 1200, the full amount due, so the loan is marked inactive.
        assertEquals("1200", valor("SELECT SUM(monto) FROM pagos WHERE id_prestamo = ?", ana));
        assertEquals("0", valor("SELECT activo FROM prestamos WHERE id = ?", ana));

        // The server refuses a payment on a loan it has closed meanwhile: "-1" and nothing stored.
        int beatriz = prestamo("102", "Beatriz Gómez", "3007654321");
        // Ana's loan is paid off, so the refresh loads Beatriz from the route.
        menu(R.id.action_pagodiario_actualizarvista);
        esperar(() -> texto(R.id.tv_gpd_cliente).equals("Beatriz Gómez"));
        // The loan is closed in the database after it is shown. The screen still offers the 100
        // instalment and computes 1100.0, but the save ends in the error text and no payment row.
        sql("UPDATE prestamos SET activo = 0 WHERE id = ?", beatriz);
        menu(R.id.action_pagodiario_guardar);
        responder("Nuevo Saldo: 1100.0", DialogAction.POSITIVE);
        esperar(() -> muestra(index, "ERROR: al registrar el pago"));
        assertEquals("0", valor("SELECT COUNT(*) FROM pagos WHERE id_prestamo = ?", beatriz));
    }

    @Test
    public void saltarUnClienteRegistraUnPagoNuloYLaRutaAvanza() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        prestamo("102", "Beatriz Gómez", "3007654321");
        abrirConCliente("Ana Pérez");
        index.findViewById(R.id.ivSaltar).performClick();
        responder("¿Saltar este cliente?", DialogAction.POSITIVE);
        responder("El pago diario se guardó correctamente.", DialogAction.POSITIVE);
        esperar(() -> texto(R.id.tv_gpd_cliente).equals("Beatriz Gómez"));
        // A skip stores a payment of 0 for today and closes Ana's route stop, just as a real
        // payment does.
        assertEquals("0", valor("SELECT monto FROM pagos WHERE id_prestamo = ? AND fecha = ?", ana, HOY));
        assertEquals("0", valor("SELECT estado FROM ruta WHERE id_prestamo = ?", ana));
    }

    @Test
    public void refinanciaElSaldo() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        abrirConCliente("Ana Pérez");
        menu(R.id.action_pagodiario_refinanciar);
        responder("¿Desea refinanciar el préstamo de este cliente?", DialogAction.POSITIVE);
        responder("El préstamo se refinanció correctamente.", DialogAction.NEGATIVE);
        // The old loan closes as refinanciado. The new one, linked through id_prestamo_anterior,
        // lends the 1200 balance, owes 1200 × 1.2 = 1440 at the same 20 percent, and is active.
        assertEquals("refinanciado", valor("SELECT cierre FROM prestamos WHERE id = ?", ana));
        assertEquals("1200 1440 1", valor("SELECT montoinicial || ' ' || montofinal || ' ' || activo FROM prestamos WHERE id_prestamo_anterior = ?", ana));
    }

    @Test
    public void refinanciarPideLaClaveDinamicaYSoloSinPagoDeHoy() throws Exception {
        // With pagoDiarioRefinanciar set to '0', the refinance menu asks for the dynamic key
        // before confirming.
        ajustes.setProperty("pagoDiarioRefinanciar", "0");
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        int beatriz = prestamo("102", "Beatriz Gómez", "3007654321");
        // Ana already paid 100 today, so her refinance is refused before any key is asked.
        sql("INSERT INTO pagos (id_prestamo, id_usuario, id_cliente, cuenta, fecha, monto) VALUES (?, '1', '101', 1, ?, 100)", ana, HOY);
        abrirConCliente("Ana Pérez");
        menu(R.id.action_pagodiario_refinanciar);
        responder("ya ingreso la cuota del día de hoy", DialogAction.POSITIVE);

        sql("UPDATE ruta SET estado = '0' WHERE id_prestamo = ?", ana);
        menu(R.id.action_pagodiario_actualizarvista);
        esperar(() -> texto(R.id.tv_gpd_cliente).equals("Beatriz Gómez"));
        menu(R.id.action_pagodiario_refinanciar);
        // The wrong key differs from Variable.claveDinamica in its first character, so it can
        // never match by chance: 2222 when the key starts with 1, and 1111 otherwise.
        escribir("Ingrese la clave dinámica", "1".equals(Variable.claveDinamica.substring(0, 1)) ? "2222" : "1111");
        assertEquals("Nada, esta no es... :(", ShadowToast.getTextOfLatestToast());
        menu(R.id.action_pagodiario_refinanciar);
        // The right key leads on to the refinance confirmation. Answering no leaves both loans
        // active, so the count is 2.
        escribir("Ingrese la clave dinámica", Variable.claveDinamica);
        responder("¿Desea refinanciar el préstamo de este cliente?", DialogAction.NEGATIVE);
        assertEquals("2", valor("SELECT COUNT(*) FROM prestamos WHERE activo = 1 AND id IN (?, ?)", ana, beatriz));
    }

    @Test
    public void aplicaUnDescuentoYLoGuarda() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        abrirConCliente("Ana Pérez");
        menu(R.id.action_pagodiario_descuento);
        responder("¿Desea aplicar un descuento", DialogAction.POSITIVE);
        // Confirming the discount fills the amount field with 1100.0, the 1200 due less a discount
        // of 100.
        assertEquals("1100.0", texto(R.id.txt_gpd_monto));
        menu(R.id.action_pagodiario_guardar);
        responder("monto restante despues del pago: 0.0", DialogAction.POSITIVE);
        responder("Nuevo Saldo: 0.0", DialogAction.POSITIVE);
        responder("El pago diario se guardó correctamente.", DialogAction.NEGATIVE);
        // Paying 1100 settles the loan: cierre becomes descuento and descuento holds 100.
        assertEquals("1100 descuento 100", valor("SELECT (SELECT SUM(monto) FROM pagos WHERE id_prestamo = ?) || ' ' || cierre || ' ' || descuento"
                + " FROM prestamos WHERE id = ?", ana, ana));
    }

    @Test
    public void agregaDiasMuertos() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        abrirConCliente("Ana Pérez");
        menu(R.id.action_pagodiario_dias_muertos);
        // 5# is not a whole number, so a toast refuses it and the loan is left unchanged.
        escribir("Ingrese la cantidad de dias", "5#");
        assertEquals("Cantidad inválida", ShadowToast.getTextOfLatestToast());
        menu(R.id.action_pagodiario_dias_muertos);
        escribir("Ingrese la cantidad de dias", "5");
        // Five extra days move the end date from HOY + 12 to HOY + 17. diasplazo becomes 17, and
        // diasexcedente records the 5 days added.
        String fin = LocalDate.parse(HOY).plusDays(17).toString();
        esperar(() -> texto(R.id.tv_gpd_fechafinal).equals(fin));
        assertEquals("17", texto(R.id.tv_gpd_diasplazo));
        assertEquals(fin + " 17 5", valor("SELECT fechafinal || ' ' || diasplazo || ' ' || diasexcedente FROM prestamos WHERE id = ?", ana));
    }

    @Test
    public void llamaAlClienteSoloConUnTelefonoValido() throws Exception {
        prestamo("101", "Ana Pérez", "3001234567");
        prestamo("102", "Beatriz Gómez", "555");
        abrirConCliente("Ana Pérez");
        index.findViewById(R.id.tv_gpd_telefono).performClick();
        Intent llamada = shadowOf(index).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in; the tel: URI carries Ana's
        // ten digits as stored.
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:3001234567", llamada.getData().toString());

        // Beatriz's number, 555, is refused with a snackbar, and no activity starts.
        sql("UPDATE ruta SET estado = '0' WHERE id_cliente = '101'");
        menu(R.id.action_pagodiario_actualizarvista);
        esperar(() -> texto(R.id.tv_gpd_cliente).equals("Beatriz Gómez"));
        index.findViewById(R.id.tv_gpd_telefono).performClick();
        esperar(() -> muestra(index, "El número de teléfono no es válido."));
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    @Test
    public void pagaLosInteresesDelPrestamoCargado() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        abrirConCliente("Ana Pérez");
        menu(R.id.action_prestamo_pagointeres);
        // The interest menu puts Fragment_PagoInteres in content_frame, filled from the loaded
        // loan. The interest of 200 is the 1200 owed less the 1000 lent, and the amount field
        // shows 1200.
        assertTrue(index.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Fragment_PagoInteres);
        assertEquals("200", texto(R.id.txt_gp_interespagado));
        assertEquals("1200", texto(R.id.txt_gp_montoprestado));
        menu(R.id.action_pagointeres_guardar);
        responder("¿Desea registrar este pago de intereses?", DialogAction.POSITIVE);
        responder("El préstamo se registró correctamente.", DialogAction.POSITIVE);
        // Paying the interest renews the loan. The old loan closes as renovado, and a new loan
        // linked by id_prestamo_anterior lends 1200 to owe 1440, with the 200 interest payment
        // attached to it.
        assertEquals("renovado", valor("SELECT cierre FROM prestamos WHERE id = ?", ana));
        assertEquals("200 1200 1440", valor("SELECT pi.monto || ' ' || pr.montoinicial || ' ' || pr.montofinal FROM pagos_interes pi"
                + " JOIN prestamos pr ON pr.id = pi.id_prestamo WHERE pr.id_prestamo_anterior = ?", ana));
    }

    @Test
    public void pagoDeInteresesPideClienteYCamposRequeridos() throws Exception {
        // No loans are seeded and no box is closed, so opening asks to close the box and then
        // finds the route empty.
        abrir();
        responder("¿Desea cerrarla y preparar la ruta del día?", DialogAction.POSITIVE);
        esperar(() -> muestra(index, "Ruta de cobro completa ó vacia."));
        menu(R.id.action_prestamo_pagointeres);
        // With no client loaded, the interest screen is refused with this message.
        esperar(() -> muestra(index, "Primero seleccione un cliente"));

        prestamo("101", "Ana Pérez", "3001234567");
        menu(R.id.action_pagodiario_actualizarvista);
        esperar(() -> texto(R.id.tv_gpd_cliente).equals("Ana Pérez"));
        menu(R.id.action_prestamo_pagointeres);
        ((EditText) index.findViewById(R.id.txt_gp_diasplazo)).setText("");
        menu(R.id.action_pagointeres_guardar);
        // Clearing the days field stops the save at the required-field message, so no interest
        // payment row is written.
        esperar(() -> muestra(index, "Requerido: los días de plazo."));
        assertEquals("0", valor("SELECT COUNT(*) FROM pagos_interes"));
    }
}
