/*
 * Drives the expense and budget screens end to end. Each test seeds rows through the same server
 * scripts the app posts to, opens the app and moves through the drawer or toolbar. It answers the
 * prompts that appear, then checks both the fields on screen and the database rows behind them.
 * PruebaReportes, which the report tests share, adds helpers that seed loans, payments and
 * expenses and helpers that type, click and pick dates. The UI helpers idle the main looper after
 * each action, so queued work runs before the next assertion. Dates are always counted from today,
 * so results do not depend on the day the suite runs.
 */
package co.com.nordalia.inversiones;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Seeded data always belongs to id_usuario 1, the user whose name the budget screen shows as
 * cobrador1.
 */
public class GastosPresupuestoTest extends PruebaReportes {

    @Test
    public void registraUnGastoTrasLaConfirmacion() throws Exception {
        abrir();
        ir(R.id.action_drawer_gastosdia);
        escribir(R.id.txt_id_monto, "15000");
        escribir(R.id.txt_id_concepto, "Gasolina");
        menu(R.id.action_gasto_guardar);
        // The expected prompt text carries the typed 15000, so this step fails if the amount never
        // reached the confirmation.
        responder("un valor de: $15000", DialogAction.POSITIVE);
        responder("Gasto registrado", DialogAction.POSITIVE);

        // An emptied amount field shows the form was reset after saving. The two queries then
        // check the expense row dated today and the matching outgoing movement tagged GASTO.
        assertEquals("", texto(R.id.txt_id_monto));
        assertEquals("15000|Gasolina|" + dia(0), valor("SELECT monto || '|' || concepto || '|' || fecha FROM gastos WHERE id_usuario = '1'"));
        assertEquals("15000", valor("SELECT sale FROM movimientos WHERE extra = 'GASTO'"));
    }

    @Test
    public void unGastoSinMontoMuestraElErrorDelServidor() throws Exception {
        abrir();
        ir(R.id.action_drawer_gastosdia);
        escribir(R.id.txt_id_concepto, "Almuerzo");
        // No amount is typed, so the confirmation carries no figure and is matched by its title.
        // The rejection comes back from the server as a snackbar, and the gastos table must stay
        // empty.
        menu(R.id.action_gasto_guardar);
        responder("Registrar gasto", DialogAction.POSITIVE);

        esperar(() -> snack("Monto inválido"));
        assertEquals("0", valor("SELECT COUNT(*) FROM gastos"));
    }

    @Test
    public void listaLosGastosEntreDosFechas() throws Exception {
        gasto("5000", dia(-1), "almuerzo");
        gasto("12000", dia(0), "gasolina");
        // The list opens on today's range, so only the 12000 expense shows at first, not
        // yesterday's 5000.
        verGastos();
        esperar(() -> texto(R.id.tv_gastos_no).equals("1"));
        assertEquals(List.of(dia(0) + "|" + pesos(12000) + "|GASOLINA"), filasGastos());
        assertEquals(pesos(12000), texto(R.id.tv_gastos_valor));

        // Moving the start to yesterday widens the range to both rows, oldest first, with a total
        // of 5000 + 12000 = 17000.
        index.findViewById(R.id.ll_seleccionar_fecha_inicial).performClick();
        elegirFecha(-1);
        esperar(() -> texto(R.id.tv_gastos_no).equals("2"));
        assertEquals(List.of(dia(-1) + "|" + pesos(5000) + "|ALMUERZO", dia(0) + "|" + pesos(12000) + "|GASOLINA"), filasGastos());
        assertEquals(pesos(17000), texto(R.id.tv_gastos_valor));

        // action_hoy puts the start date back on today, so yesterday's row drops out again.
        menu(R.id.action_hoy);
        esperar(() -> texto(R.id.tv_gastos_no).equals("1"));
        assertEquals(dia(0), texto(R.id.tv_id_fechainicial));
        assertEquals(pesos(12000), texto(R.id.tv_gastos_valor));

        // A total above sixteen million keeps every peso.
        gasto("16765217", dia(0), "moto");
        // Today now holds 12000 + 16765217 = 16777217, and the shown total must equal that exact
        // sum.
        menu(R.id.action_hoy);
        esperar(() -> texto(R.id.tv_gastos_no).equals("2"));
        assertEquals(pesos(16777217), texto(R.id.tv_gastos_valor));
    }

    @Test
    public void unRangoSinGastosDejaLaListaVacia() throws Exception {
        gasto("5000", dia(-1), "almuerzo");
        verGastos();
        // Only yesterday has an expense, so the default range of today is empty and the message
        // names today at both ends.
        esperar(() -> snack("No hay gastos entre " + dia(0) + " y " + dia(0)));
        assertEquals("0", texto(R.id.tv_gastos_no));

        index.findViewById(R.id.ll_seleccionar_fecha_inicial).performClick();
        // Widening the range to yesterday picks up the single 5000 row.
        elegirFecha(-1);
        esperar(() -> texto(R.id.tv_gastos_no).equals("1"));
        assertEquals(1, filasGastos().size());

        // Back to a range without expenses: the rows of the previous range must go.
        index.findViewById(R.id.ll_seleccionar_fecha_inicial).performClick();
        elegirFecha(0);
        // The wait ends once no dialog is showing, so the count and rows are read after the reload
        // has finished.
        esperar(() -> dialogo() == null);
        assertEquals("0", texto(R.id.tv_gastos_no));
        assertEquals(List.of(), filasGastos());
    }

    @Test
    public void cargaYRegistraElPresupuesto() throws Exception {
        // This seeds a budget of 500000 dated yesterday and a loan of 100000, due 120000, dated
        // today. The screen should show a base of 500000 − 100000 = 400000, 120000 in the street,
        // and 400000 + 120000 = 520000 in total.
        post("ServiciosPresupuestos", "TAG_CASE", "TAG_RegistrarPresupuesto", "truncar", "0", "concepto", "Agregar Presupuesto",
                "extra", "PRESUPUESTO", "id_usuario", "1", "entra", "500000", "sale", "0", "fecha_hoy", dia(-1));
        prestamo("900", "Ana Diaz", 1, 100000, 120000, dia(0));
        abrir();
        ir(R.id.action_drawer_presupuesto);
        responder("Cargar el pressupuesto disponible?", DialogAction.POSITIVE);
        esperarPresupuesto(400000, 120000, 520000);
        assertEquals("cobrador1", texto(R.id.tv_gpp_usuario));

        // Add to the budget (the "Nuevo presupuesto" radio unchecked).
        escribir(R.id.txt_gesPresu_efectivoCaja, "50000");
        menu(R.id.action_presupuesto_guardar);
        responder("entonces en: " + pesos(450000), DialogAction.POSITIVE);
        responder("Presupuesto guardado", DialogAction.POSITIVE);
        esperarPresupuesto(450000, 120000, 570000);

        // Replace it.
        ((RadioButton) index.findViewById(R.id.rbtn_nuevo_presupuesto)).setChecked(true);
        escribir(R.id.txt_gesPresu_efectivoCaja, "300000");
        menu(R.id.action_presupuesto_guardar);
        responder("Se Eliminará el Presupuesto existente que es de: " + pesos(450000), DialogAction.POSITIVE);
        responder("Presupuesto guardado", DialogAction.POSITIVE);
        esperarPresupuesto(300000, 120000, 420000);
        assertEquals("300000", valor("SELECT SUM(entra - sale) FROM movimientos WHERE id_usuario = '1'"));

        // A budget above sixteen million is shown to the peso.
        escribir(R.id.txt_gesPresu_efectivoCaja, "16777217");
        menu(R.id.action_presupuesto_guardar);
        responder("Se Eliminará el Presupuesto existente que es de: " + pesos(300000), DialogAction.POSITIVE);
        responder("Presupuesto guardado", DialogAction.POSITIVE);
        esperarPresupuesto(16777217, 120000, 16897217);
    }

    @Test
    public void presupuestoSinMontoNoSeGuarda() throws Exception {
        abrir();
        ir(R.id.action_drawer_presupuesto);
        // Declining the load prompt leaves the form as it is, so the save is tried on a screen
        // with nothing loaded.
        responder("Cargar el pressupuesto disponible?", DialogAction.NEGATIVE);
        // Both a lone dot and an empty field count as no amount. Each attempt must end in the same
        // snackbar, and neither may write a movement.
        escribir(R.id.txt_gesPresu_efectivoCaja, ".");
        menu(R.id.action_presupuesto_guardar);
        esperar(() -> snack("DATOS NULOS: monto invalido o vacio"));
        escribir(R.id.txt_gesPresu_efectivoCaja, "");
        menu(R.id.action_presupuesto_guardar);
        esperar(() -> snack("DATOS NULOS: monto invalido o vacio"));
        assertEquals("0", valor("SELECT COUNT(*) FROM movimientos"));
    }

    @Test
    public void presupuestoSinPermisoOcultaElFormulario() {
        // The permission is cleared before the app opens. The screen must then skip the load
        // prompt, hide its controls and save action, and show the no-permission panel.
        ajustes.setProperty("permisoPresupuesto", "0");
        abrir();
        ir(R.id.action_drawer_presupuesto);
        // This passes when no dialog is up, or when the one showing is not the budget load prompt.
        assertTrue(dialogo() == null || !contenido(dialogo()).contains("pressupuesto"));
        assertEquals(View.GONE, index.findViewById(R.id.llControles).getVisibility());
        assertEquals(View.VISIBLE, index.findViewById(R.id.llSinPermiso).getVisibility());
        assertFalse(((Toolbar) index.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_presupuesto_guardar).isVisible());
    }

    // ---- helpers of these jobs ----

    private void verGastos() {
        // Opens the expenses screen, asks for the list and accepts the prompt that loads today's
        // expenses.
        abrir();
        ir(R.id.action_drawer_gastosdia);
        menu(R.id.action_gasto_ver);
        responder("Cargar gastos del día de hoy?", DialogAction.POSITIVE);
    }

    /** Each row of the expense list as "fecha|monto|concepto". */
    private List<String> filasGastos() {
        ListView lv = index.findViewById(R.id.lv_lista_gastos);
        // populateItems makes Robolectric lay out the adapter's rows as child views. Without it
        // getChildCount could stay at 0, and the list would read as empty.
        shadowOf(lv).populateItems();
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View f = lv.getChildAt(i);
            // Each row must hold all three text views. Their text is joined as date, amount and
            // concept, for example today's date, the pesos form of 12000 and GASOLINA.
            filas.add(((TextView) f.findViewById(R.id.txt_fecha)).getText() + "|" + ((TextView) f.findViewById(R.id.txt_monto)).getText()
                    + "|" + ((TextView) f.findViewById(R.id.txt_concepto)).getText());
        }
        return filas;
    }

    private void esperarPresupuesto(long base, long calle, long total) {
        // Only the base is polled. Calle and total are read right after it, so they must already
        // be on screen once the base matches.
        esperar(() -> texto(R.id.tv_gpp_presupuestobase).equals(pesos(base)));
        assertEquals(pesos(calle), texto(R.id.tv_gpp_presupuestocalle));
        assertEquals(pesos(total), texto(R.id.tv_gpp_presupuesto_total));
    }
}

/** What the expense, budget and report tests share: seeding through the server's calls and driving the screens. */
abstract class PruebaReportes extends PruebaApp {

    /** Posts the fields to a script as the app does; fails on the server's "-1" marker. */
    @Override
    protected String post(String script, String... campos) throws Exception {
        // The reply is passed as the failure message, so a rejected seed shows what the server
        // answered. Only a quoted "-1" trips the check, not the digits -1 inside other text.
        String r = super.post(script, campos);
        assertFalse(r, r.contains("\"-1\""));
        return r;
    }

    /** A client with an active loan of user 1 (30 daily instalments from `fecha`); returns the loan id. */
    protected String prestamo(String cliente, String nombre, int cuenta, long inicial, long fin, String fecha) throws Exception {
        // The client is registered first, and the loan then refers to it by the same
        // identification in id_cliente.
        post("ServiciosClientes", "TAG_CASE", "TAG_RegistrarCliente", "identificacion", cliente, "nombre", nombre,
                "direccion", "Calle 1", "telefono", "3001234567", "nota", "");
        // The loan runs 30 days from fecha, and its amounts are sent with a trailing .0. The daily
        // fee is the due total over 30, rounded up: 120000 gives 4000.0 and 20000000 gives
        // 666667.0.
        post("ServiciosPrestamos", "TAG_CASE", "TAG_RegistrarPrestamos", "id_cliente", cliente, "nombre", nombre, "cuenta", "" + cuenta,
                "fechainicial", fecha, "fechafinal", LocalDate.parse(fecha).plusDays(30).toString(), "diasplazo", "30", "diasexcedente", "0",
                "montoinicial", inicial + ".0", "montofinal", fin + ".0", "cuotadiaria", Math.ceil(fin / 30.0) + "", "interes", "20",
                "referencia", "", "activo", "1", "id_usuario", "1", "tipocuotas", "0", "cuotastotales", "30");
        // Takes the highest loan id as the one just registered, and the other helpers use it to
        // find the loan again.
        return valor("SELECT MAX(id) FROM prestamos");
    }

    /** A payment of the loan dated `fecha`, with the fields the daily-payments screen sends. */
    protected void pago(String idPrestamo, long monto, String fecha) throws Exception {
        // Client and account are read back from the loan row, so the payment matches the loan it
        // names, and nuevo_saldo is sent as a fixed 1.
        post("ServiciosPagosDiarios", "TAG_CASE", "TAG_GuardarPagoDiario", "id_usuario", "1", "id_prestamo", idPrestamo,
                "id_cliente", valor("SELECT id_cliente FROM prestamos WHERE id = ?", idPrestamo),
                "cuenta", valor("SELECT cuenta FROM prestamos WHERE id = ?", idPrestamo),
                "monto_pagar", "" + monto, "nuevo_saldo", "1", "fecha_hoy", fecha);
    }

    /**
     * Registers an expense for user 1 dated fecha, with no confirmation step.
     */
    protected void gasto(String monto, String fecha, String concepto) throws Exception {
        post("ServiciosGastos", "TAG_CASE", "TAG_RegistrarGastos", "id_usuario", "1", "monto", monto, "fecha", fecha, "concepto", concepto);
    }

    protected static String dia(int desdeHoy) {
        // Returns today shifted by desdeHoy days as an ISO year-month-day string. Negative values
        // give past days, so dia(-1) is yesterday.
        return LocalDate.now().plusDays(desdeHoy).toString();
    }

    protected static String pesos(double v) {
        // Uses the app's own money format, so expected strings match the screens. Long arguments
        // widen to double, and amounts up to 16927217 stay exact as doubles.
        return Variable.formatoDinero.format(v);
    }

    protected void ir(int itemDrawer) {
        ((NavigationView) index.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemDrawer, 0);
        // Idling runs the fragment switch and anything the item posted, so the caller can assert
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void menu(int id) {
        // Clicks an item of the activity's options menu through its shadow, then idles for the
        // same reason as ir.
        shadowOf(index).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void escribir(int id, String texto) {
        ((EditText) index.findViewById(id)).setText(texto);
    }

    protected String texto(int id) {
        // Casts to TextView, so the id must be a TextView or a subclass such as EditText or
        // Button.
        return ((TextView) index.findViewById(id)).getText().toString();
    }

    /** Answers the date picker just opened with a day counted from today. */
    protected void elegirFecha(int desdeHoy) {
        // Idling first lets the click that opened the picker finish, so the latest dialog is that
        // picker.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate f = LocalDate.now().plusDays(desdeHoy);
        // DatePickerDialog counts months from 0, so March, with getMonthValue 3, is passed as 2.
        d.updateDate(f.getYear(), f.getMonthValue() - 1, f.getDayOfMonth());
        // Confirming the picker and idling runs the screen's date callback and any reload it
        // starts.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
