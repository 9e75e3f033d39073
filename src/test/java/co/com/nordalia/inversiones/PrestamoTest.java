/*
 * Robolectric tests of the loans screen. They seed clients, loans and cash movements with SQL,
 * open the screen from the drawer, fill in and validate a new loan, and check the stored row, the
 * movimientos ledger and the lists of loans by date and in full. Validation fills in the account
 * number, end date and instalments. It must succeed again after any change before saving is
 * allowed. Budgets enter the ledger and disbursements and expenses leave it, so the sums checked
 * here follow from the seeded rows. The list screens offer per-loan options whose confirmations,
 * cancellations and server refusals are exercised through the helpers at the end.
 */
package co.com.nordalia.inversiones;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.com.nordalia.inversiones.activitys.BuscarClientesPestamos;
import co.com.nordalia.inversiones.activitys.ListarPrestamos;
import co.com.nordalia.inversiones.activitys.ListarPrestamosFecha;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrestamoTest extends PruebaClientes {

    /**
     * Today as a LocalDate, used to work out the expected start and end dates.
     */
    private final LocalDate hoy = LocalDate.parse(Funciones.fechaCorta());

    @Test
    public void nuevoPrestamoValidadoYGuardadoApareceEnLaListaDelDia() throws Exception {
        cliente("501", "Luis Mora");
        presupuesto(500000);
        pantalla(R.id.action_drawer_prestamos);
        // Leaving the picker while its list loads, then coming back: the list loads again.
        menu(R.id.action_prestamo_buscar);
        // The picker is built from the intent the search menu started and stopped while its list
        // may still be loading. Restarting it must load the list again: one row shows and no
        // dialog is left.
        ActivityController<BuscarClientesPestamos> picker = Robolectric.buildActivity(BuscarClientesPestamos.class,
                shadowOf(index).getNextStartedActivityForResult().intent).create().start().postCreate(null).resume().pause().stop();
        picker.restart().resume().visible();
        esperar(() -> ((ListView) picker.get().findViewById(R.id.lv_lista_clientes)).getCount() == 1 && dialogo() == null);
        // A fresh search picks row 0, Luis Mora, which fills in the client's name and id.
        elegir(buscador(R.id.action_prestamo_buscar, BuscarClientesPestamos.class), 0);
        assertEquals("Luis Mora", texto(R.id.tv_prestamo_nombre));
        assertEquals("501", texto(R.id.txt_gp_identificacion));

        escribir(R.id.txt_gp_montoprestado, "100000");
        // The spaced value is accepted as 30 days.
        escribir(R.id.txt_gp_diasplazo, " 30 ");
        escribir(R.id.txt_gp_interes, "20");
        escribir(R.id.txt_gp_referencia, "Tienda");
        ((Spinner) vista(R.id.sp_cobro)).setSelection(1);
        // Spinner entry 1 is shown as Pago Semanal and stored as tipocuotas 1.
        menu(R.id.action_prestamo_validar);
        aviso("Prestamo valido completamente.");
        assertEquals("1", texto(R.id.tv_prestamo_cuenta));
        assertEquals(hoy.plusDays(30).toString(), texto(R.id.tv_prestamo_fechafinal));
        // 100000 at 20 percent gives 120000 to recover, split into 5 instalments of 24000. The end
        // date is 30 days on, and this client's first account is 1.
        assertEquals(Variable.formatoDinero.format(120000), texto(R.id.tv_prestamo_montorecuperar));
        assertEquals(Variable.formatoDinero.format(24000), texto(R.id.tv_prestamo_cuotasdiarias));
        assertEquals("5.0", texto(R.id.tv_prestamo_cuotastotales));
        assertEquals("Pago Semanal", texto(R.id.tv_prestamo_tipocuotasdiarias));

        // An amount changed after validating asks for a new validation before saving.
        escribir(R.id.txt_gp_montoprestado, "200000");
        menu(R.id.action_prestamo_guardar);
        aviso("Requerido: debe validar el prestamo.");
        // Saving is refused with a notice, and no confirmation dialog opens.
        assertTrue(dialogo() == null);
        // Even restoring the validated amount needs a new validation; the wait confirms no dialog
        // is left open.
        escribir(R.id.txt_gp_montoprestado, "100000");
        menu(R.id.action_prestamo_validar);
        esperar(() -> dialogo() == null);

        menu(R.id.action_prestamo_guardar);
        responder("¿Desea registrar este préstamo?", DialogAction.POSITIVE);
        responder("El préstamo se registró correctamente.", DialogAction.POSITIVE);
        // The stored row matches the validated figures, including tipocuotas 1 and the reference.
        assertEquals("1|" + hoy + "|" + hoy.plusDays(30) + "|100000|120000|24000|20|1|5|Tienda",
                valor("SELECT cuenta || '|' || fechainicial || '|' || fechafinal || '|' || montoinicial || '|' || montofinal || '|' || cuotadiaria"
                        + " || '|' || interes || '|' || tipocuotas || '|' || cuotastotales || '|' || referencia FROM prestamos WHERE id_cliente = '501'"));
        // The ledger holds the 500000 budget less the 100000 disbursement, which is 400000.
        assertEquals("400000", valor("SELECT SUM(entra - sale) FROM movimientos"));
        // After saving, the account field resets to "...".
        assertEquals("...", texto(R.id.tv_prestamo_cuenta));

        menu(R.id.action_prestamo_listarprestamos_fecha);
        // The by-date list opens on today's loans, so the new loan is its first row.
        AppCompatActivity lista = Robolectric.buildActivity(ListarPrestamosFecha.class, shadowOf(index).getNextStartedActivity()).setup().get();
        View fila = fila(lista, 0);
        assertEquals("Luis Mora", campo(fila, R.id.txt_nombre));
        assertEquals("1", campo(fila, R.id.txt_cuenta));
        assertEquals("Pago Semanal", campo(fila, R.id.txt_cuotastipo));
        assertEquals(Variable.formatoDinero.format(100000), campo(fila, R.id.txt_prestado));
        cliente("502", "Pedro Gil");
        // A second client's loan makes two rows in the full list, where row 0 shows the name in
        // upper case.
        prestamo("502", 1, hoy, 0);
        menu(R.id.action_prestamo_listarprestamos);
        lista = Robolectric.buildActivity(ListarPrestamos.class, shadowOf(index).getNextStartedActivity()).setup().get();
        assertEquals("LUIS MORA", campo(fila(lista, 0), R.id.txt_nombre));

        // A typed filter, then the menu's reload: the reloaded loans show.
        filtrar(lista, "luis", 1);
        // A second account for Luis is seeded after the filtered list has loaded.
        prestamo("501", 2, hoy, 0);
        shadowOf(lista).clickMenuItem(R.id.action_buscar_recargar);
        // The reload shows account 2 as row 1 even though the filter text is still in the box.
        assertEquals("2", campo(fila(lista, 1), R.id.txt_cuenta));

        // Cancelar on the progress stops the route and the delete: no answer follows.
        cancelar(lista, 2, "¿Agregar a la Ruta?");
        // Option 2 is routing and option 1 is deleting, as their confirmations show.
        cancelar(lista, 1, "Seguro que desea ELIMINAR el siguiente prestamo:");
    }

    @Test
    public void validarAvisaLosCamposEnElOrdenDelCodigoYElClienteDesconocido() throws Exception {
        pantalla(R.id.action_drawer_prestamos);
        // Each row gives the notice validation shows, then the field and value typed to get past
        // it, so the next validation reports the next check; the first notice comes from the empty
        // form. For example '0' days brings Días de plazo inválidos, ' 30 ' passes, and '-1' and
        // '2.5' bring the interest notices until ' 20 ' is accepted.
        String[][] pasos = {{"Requerido: los días de plazo.", "txt_gp_diasplazo", "0"},
                {"Días de plazo inválidos.", "txt_gp_diasplazo", " 30 "},
                {"Requerido: los intereses.", "txt_gp_interes", "-1"},
                {"Interés inválido.", "txt_gp_interes", "2.5"},
                {"Interés inválido.", "txt_gp_interes", " 20 "},
                {"Requerido: el monto.", "txt_gp_montoprestado", "0"},
                {"Monto inválido.", "txt_gp_montoprestado", "100000"},
                {"Requerido: el id del cliente.", "txt_gp_identificacion", "999"}};
        for (String[] paso : pasos) {
            menu(R.id.action_prestamo_validar);
            aviso(paso[0]);
            // Looks up each field's view id from its resource name in the app package.
            escribir(index.getResources().getIdentifier(paso[1], "id", index.getPackageName()), paso[2]);
        }
        menu(R.id.action_prestamo_guardar);
        aviso("Requerido: debe validar el prestamo.");
        // Validating now reaches the client lookup, which finds no client 999.
        menu(R.id.action_prestamo_validar);
        aviso("El cliente 999 no está registrado.");
        // No account is filled in and no loan is stored.
        assertEquals("", texto(R.id.tv_prestamo_cuenta));
        assertEquals("0", valor("SELECT COUNT(*) FROM prestamos"));
    }

    @Test
    public void sobreElPresupuestoMuestraLaNotaYLaCuentaLibreLlenaElHueco() throws Exception {
        cliente("701", "Olga Ríos");
        // Accounts 1 and 3 already exist, so validation must give the free account 2.
        prestamo("701", 1, hoy, 0);
        prestamo("701", 3, hoy, 0);
        // The ledger sums to 50000 less the two disbursements of 1000, which is 48000, below the
        // 80000 asked.
        presupuesto(50000);
        pantalla(R.id.action_drawer_prestamos);
        escribir(R.id.txt_gp_identificacion, "701");
        escribir(R.id.txt_gp_montoprestado, "80000");
        escribir(R.id.txt_gp_diasplazo, "30");
        escribir(R.id.txt_gp_interes, "10");
        menu(R.id.action_prestamo_validar);
        // Over budget, validation shows the note yet still fills in account 2. The loan stays
        // unvalidated, so saving asks for validation.
        responder("El monto a prestar supera el presupuesto disponible.", DialogAction.POSITIVE);
        assertEquals("2", texto(R.id.tv_prestamo_cuenta));
        menu(R.id.action_prestamo_guardar);
        aviso("Requerido: debe validar el prestamo.");
        assertEquals("2", valor("SELECT COUNT(*) FROM prestamos"));

        // Valid within a larger budget, then over it once the budget drops: the note left with
        // the back key still keeps the loan from being saved.
        presupuesto(100000);
        // The second budget of 100000 raises the ledger to 148000, enough for 80000.
        menu(R.id.action_prestamo_validar);
        aviso("Prestamo valido completamente.");
        // An expense of 100000 brings the ledger back to 48000, so the same loan is over budget
        // again.
        sql("INSERT INTO movimientos (id_usuario, fecha, concepto, sale, extra) VALUES ('1', CURRENT_DATE, 'Gasto: arriendo', 100000, 'GASTO')");
        menu(R.id.action_prestamo_validar);
        esperar(() -> dialogo() != null && contenido(dialogo()).contains("El monto a prestar supera el presupuesto disponible."));
        // The note is dismissed with the back key instead of its button; the loan must still count
        // as unvalidated.
        dialogo().onBackPressed();
        menu(R.id.action_prestamo_guardar);
        // Saving opens no confirmation.
        assertTrue(dialogo() == null);
    }

    @Test
    public void prestamosPorFechaEnrutarYEliminar() throws Exception {
        cliente("601", "Marta Sol");
        cliente("602", "Nico Paz");
        // Marta's loan starts today with tipocuotas 2. Nico's loan is dated yesterday, and its id
        // is kept for the checks below.
        prestamo("601", 1, hoy, 2);
        String ayer = prestamo("602", 1, hoy.minusDays(1), 0);
        presupuesto(500000);
        AppCompatActivity lista = listaPorFecha();
        // The list opens on today, so the label reads hoy and only Marta shows.
        assertEquals(hoy.toString(), ((TextView) lista.findViewById(R.id.tv_id_fechahoy)).getText().toString());
        assertEquals("Marta Sol", campo(fila(lista, 0), R.id.txt_nombre));
        assertEquals("Pago Quincenal", campo(fila(lista, 0), R.id.txt_cuotastipo));

        // A date with no loans empties the list.
        elegirFecha(lista, hoy.minusDays(5));
        // There are no loans five days back, so the adapter is empty once loading ends.
        esperar(() -> dialogo() == null);
        assertEquals(0, ((ListView) lista.findViewById(R.id.lv_lista_clientes)).getAdapter().getCount());

        // A typed filter does not keep another date's loans from showing.
        elegirFecha(lista, hoy);
        // Waits for today's list to load before the filter is typed.
        fila(lista, 0);
        // nico matches none of today's rows.
        filtrar(lista, "nico", 0);

        elegirFecha(lista, hoy.minusDays(1));
        assertEquals(hoy.minusDays(1).toString(), ((TextView) lista.findViewById(R.id.tv_id_fechahoy)).getText().toString());
        // Yesterday's list shows Nico even with the filter text still in the box, and a toast
        // reports the count.
        esperar(() -> "Nico Paz".equals(campo(fila(lista, 0), R.id.txt_nombre)));
        assertEquals("1 prestamos encontrados", ShadowToast.getTextOfLatestToast());

        opcion(lista, 2, "¿Agregar a la Ruta?");
        responder("El préstamo se agregó a la ruta correctamente.", DialogAction.POSITIVE);
        // The route row gets the client, account 1 and estado 1.
        assertEquals("602|1|1", valor("SELECT id_cliente || '|' || cuenta || '|' || estado FROM ruta WHERE id_prestamo = ?", ayer));

        opcion(lista, 1, "Seguro que desea ELIMINAR el siguiente prestamo:");
        // The answer left with the back key: the list drops the loan in step with its adapter.
        esperar(() -> dialogo() != null && contenido(dialogo()).contains("El préstamo se eliminó correctamente."));
        dialogo().onBackPressed();
        assertEquals(0, ((ListView) lista.findViewById(R.id.lv_lista_clientes)).getCount());
        // The loan and its route row are gone. 499000 is 500000 less Marta's 1000, so Nico's 1000
        // disbursement left the ledger with his loan.
        assertNull(valor("SELECT id FROM prestamos WHERE id = ?", ayer));
        assertEquals("0", valor("SELECT COUNT(*) FROM ruta"));
        assertEquals("499000", valor("SELECT SUM(entra - sale) FROM movimientos"));
    }

    @Test
    public void sinPermisoNoSeEliminaYEnrutarDosVecesLoRechazaElServidor() throws Exception {
        cliente("801", "Pia Luna");
        String id = prestamo("801", 1, hoy, 0);
        // The loan is already routed, so the server refuses to route it a second time.
        sql("INSERT INTO ruta (id_usuario, id_prestamo, id_cliente, cuenta, posicion) VALUES ('1', ?, '801', 1, 1)", Integer.valueOf(id));
        // prestamoEliminar '0' withdraws the delete permission, and the option shows as not
        // available.
        ajustes.setProperty("prestamoEliminar", "0");
        AppCompatActivity lista = listaPorFecha();
        MaterialDialog opciones = tocar(lista);
        assertEquals("Eliminar préstamo - No disponible", opciones.getItems().get(1).toString());
        opciones.setSelectedIndex(1);
        opciones.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the disabled option opens no dialog, and the loan stays.
        assertTrue(dialogo() == null);
        assertEquals(id, valor("SELECT id FROM prestamos WHERE id = ?", id));

        opcion(lista, 2, "¿Agregar a la Ruta?");
        aviso("ERROR: al registrar el prestamo seleccionado, intentelo nuevamente.");
        // The refusal leaves the route with its single row.
        assertEquals("1", valor("SELECT COUNT(*) FROM ruta"));
    }

    // ---- helpers ----

    private static void elegirFecha(AppCompatActivity lista, LocalDate d) {
        // Opens the date picker from the date row and takes the latest dialog Robolectric
        // recorded.
        lista.findViewById(R.id.ll_seleccionar_fecha).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so getMonthValue is lowered by one.
        fecha.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the list reloads for the chosen date before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppCompatActivity listaPorFecha() {
        pantalla(R.id.action_drawer_prestamos);
        menu(R.id.action_prestamo_listarprestamos_fecha);
        Intent intent = shadowOf(index).getNextStartedActivity();
        // Checks that the menu started the by-date list before building that activity from the
        // intent.
        assertEquals(ListarPrestamosFecha.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ListarPrestamosFecha.class, intent).setup().get();
    }

    /** The row at the position, once the list has loaded it. */
    private View fila(AppCompatActivity lista, int pos) {
        ListView lv = lista.findViewById(R.id.lv_lista_clientes);
        // Waits until the row exists and no dialog is shown. Without populateItems, getChildAt
        // would return null.
        esperar(() -> lv.getAdapter().getCount() > pos && dialogo() == null);
        shadowOf(lv).populateItems();
        return lv.getChildAt(pos);
    }

    private static String campo(View fila, int id) {
        // The field must be a TextView inside the row.
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /** Taps the first row and answers the loan's options dialog. */
    private MaterialDialog tocar(AppCompatActivity lista) {
        // Makes sure the first row has loaded before tapping it.
        fila(lista, 0);
        shadowOf((ListView) lista.findViewById(R.id.lv_lista_clientes)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        return dialogo();
    }

    /** Types in the screen's filter box and waits until the list shows this many rows. */
    private void filtrar(AppCompatActivity lista, String texto, int filas) {
        ((EditText) lista.findViewById(R.id.txt_filtro_buscarclientes)).setText(texto);
        esperar(() -> ((ListView) lista.findViewById(R.id.lv_lista_clientes)).getAdapter().getCount() == filas);
    }

    /** Picks an option of the tapped loan, confirms it, presses Cancelar on its progress at once, and sees no answer. */
    private void cancelar(AppCompatActivity lista, int posicion, String confirmacion) throws InterruptedException {
        MaterialDialog opciones = tocar(lista);
        opciones.setSelectedIndex(posicion);
        opciones.getActionButton(DialogAction.POSITIVE).performClick();
        esperar(() -> dialogo() != null && contenido(dialogo()).contains(confirmacion));
        // Accepts the confirmation and cancels its progress at once; no answer dialog may follow.
        aceptarYCancelar();
        assertNull(dialogo());
    }

    /** Picks an option of the tapped loan and confirms it. */
    private void opcion(AppCompatActivity lista, int posicion, String confirmacion) {
        MaterialDialog opciones = tocar(lista);
        opciones.setSelectedIndex(posicion);
        opciones.getActionButton(DialogAction.POSITIVE).performClick();
        responder(confirmacion, DialogAction.POSITIVE);
    }

    private void presupuesto(long monto) throws Exception {
        // A budget enters the ledger as entra, dated today by the database.
        sql("INSERT INTO movimientos (id_usuario, fecha, concepto, entra, extra) VALUES ('1', CURRENT_DATE, 'Nuevo Presupuesto', ?, 'PRESUPUESTO')", monto);
    }

    /** An active loan of the user (1000 lent at 20 %, 30 days) with its disbursement; answers its id. */
    private String prestamo(String cliente, int cuenta, LocalDate inicio, int tipocuotas) throws Exception {
        // 1200 is 1000 at 20 percent, spread over 30 days as 30 instalments of 40. The end date is
        // 30 days after inicio.
        sql("INSERT INTO prestamos (id_usuario, id_cliente, cuenta, fechainicial, fechafinal, diasplazo, montoinicial, montofinal,"
                + " cuotadiaria, interes, tipocuotas, cuotastotales) VALUES ('1', ?, ?, ?, ?, 30, 1000, 1200, 40, 20, ?, 30)",
                cliente, cuenta, inicio.toString(), inicio.plusDays(30).toString(), tipocuotas);
        String id = valor("SELECT MAX(id) FROM prestamos");
        // The matching disbursement takes 1000 out of the ledger on the start date and is linked
        // by id_prestamo, the link by which deleting the loan also drops it.
        sql("INSERT INTO movimientos (id_usuario, fecha, concepto, sale, extra, id_prestamo) VALUES ('1', ?, 'Préstamo', 1000, 'PRESTAMO', ?)",
                inicio.toString(), Integer.valueOf(id));
        // The id is returned as the string that valor read.
        return id;
    }
}
