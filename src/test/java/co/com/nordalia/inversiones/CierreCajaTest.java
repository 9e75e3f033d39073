/*
 * Drives the daily-collection screens end to end under Robolectric. Each test seeds loans,
 * payments and cash rows with AyudaCobro's helpers, opens Index and follows its menus into child
 * activities. It answers dialogs by their text, then checks both what the screens show and what
 * the database holds. Child activities are built by hand from the intent Index recorded, because
 * Robolectric only records started intents.
 */
package co.com.nordalia.inversiones;

import android.widget.ListView;

import co.com.nordalia.inversiones.activitys.ListarPrestamos;
import co.com.nordalia.inversiones.activitys.ModificarPagoDiario;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Daily collection: today's payments, the list of active loans and the cash box. */
public class CierreCajaTest extends AyudaCobro {

    @Test
    public void modificaElMontoDeUnPagoDeHoy() throws Exception {
        // prestamo returns the new loan's id, which the later queries filter on.
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        sql("INSERT INTO pagos (id_prestamo, id_usuario, id_cliente, cuenta, fecha, monto) VALUES (?, '1', '101', 1, ?, 100)", ana, HOY);
        abrirConCliente("Ana Pérez");
        menu(R.id.action_pagodiario_modificar);
        // The editing screen is started for a result, so its intent comes from the for-result
        // record rather than from getNextStartedActivity.
        ModificarPagoDiario modificar = Robolectric.buildActivity(ModificarPagoDiario.class,
                shadowOf(index).getNextStartedActivityForResult().intent).setup().get();
        ListView lista = modificar.findViewById(R.id.lv_lista_clientes);
        // The list fills asynchronously; clicking before its one row exists would hit an empty
        // list.
        esperar(() -> lista.getAdapter().getCount() == 1);
        // populateItems lays out the rows so getChildAt(0) returns a view to click.
        shadowOf(lista).populateItems();
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        escribir("Ingrese el monto nuevo", "250");
        // The confirmation names both amounts, old 100 and new 250, so matching it proves the
        // right payment was picked.
        responder("¿Cambiar el monto actual de 100 por el nuevo valor de 250?", DialogAction.POSITIVE);
        responder("El valor del pago fue actualizado correctamente", DialogAction.POSITIVE);
        esperar(() -> muestra(modificar, "250"));
        assertEquals("250", valor("SELECT monto FROM pagos WHERE id_prestamo = ?", ana));

        // Cancelar en el diálogo de progreso: la respuesta del cambio ya no abre el aviso de éxito.
        shadowOf(lista).populateItems();
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        escribir("Ingrese el monto nuevo", "300");
        // Waiting for the confirmation for 300 makes sure aceptarYCancelar acts on that dialog and
        // not on a leftover one.
        esperar(() -> dialogo() != null && contenido(dialogo()).contains("por el nuevo valor de 300?"));
        aceptarYCancelar();
        assertNull(dialogo());
    }

    @Test
    public void listaLosPrestamosActivosEnrutaUnoYEliminaOtro() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        int beatriz = prestamo("102", "Beatriz Gómez", "3007654321");
        // With no route row, Beatriz's loan is the one the list offers to add to the route.
        sql("DELETE FROM ruta WHERE id_prestamo = ?", beatriz);
        abrirConCliente("Ana Pérez");
        menu(R.id.action_prestamo_listarprestamos);
        ListarPrestamos listar = Robolectric.buildActivity(ListarPrestamos.class, shadowOf(index).getNextStartedActivity()).setup().get();
        ListView lista = listar.findViewById(R.id.lv_lista_clientes);
        esperar(() -> lista.getAdapter().getCount() == 2);

        elegir(lista, 1, 2);
        responder("¿Agregar a la Ruta?", DialogAction.POSITIVE);
        responder("El préstamo se agregó a la ruta correctamente.", DialogAction.POSITIVE);
        // Beatriz now has a route row with estado 1.
        assertEquals("1", valor("SELECT estado FROM ruta WHERE id_prestamo = ?", beatriz));

        // The list reloads after routing and still holds both loans.
        esperar(() -> lista.getAdapter().getCount() == 2);
        elegir(lista, 0, 1);
        responder("Seguro que desea ELIMINAR el siguiente prestamo", DialogAction.POSITIVE);
        responder("El préstamo se eliminó correctamente.", DialogAction.POSITIVE);
        assertEquals("0", valor("SELECT COUNT(*) FROM prestamos WHERE id = ?", ana));
        // Deleting a loan also removes its route row.
        assertEquals("0", valor("SELECT COUNT(*) FROM ruta WHERE id_prestamo = ?", ana));
    }

    @Test
    public void sinPermisoEliminarLaOpcionNoEstaDisponible() throws Exception {
        // With prestamoEliminar at 0, the delete option stays in the list but only as an
        // unavailable entry.
        ajustes.setProperty("prestamoEliminar", "0");
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        abrirConCliente("Ana Pérez");
        menu(R.id.action_prestamo_listarprestamos);
        ListarPrestamos listar = Robolectric.buildActivity(ListarPrestamos.class, shadowOf(index).getNextStartedActivity()).setup().get();
        ListView lista = listar.findViewById(R.id.lv_lista_clientes);
        esperar(() -> lista.getAdapter().getCount() == 1);
        elegir(lista, 0, 1);
        // Item 1 of the options dialog is the delete entry, carrying its unavailable label.
        assertEquals("Eliminar préstamo - No disponible", ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().get(1).toString());
        // No confirmation dialog is open afterwards, and the loan remains.
        assertNull(dialogo());
        assertEquals("1", valor("SELECT COUNT(*) FROM prestamos WHERE id = ?", ana));
    }

    @Test
    public void muestraLosTotalesDeHoyYCierraLaCaja() throws Exception {
        int ana = prestamo("101", "Ana Pérez", "3001234567");
        sql("INSERT INTO pagos (id_prestamo, id_usuario, id_cliente, cuenta, fecha, monto) VALUES (?, '1', '101', 1, ?, 300)", ana, HOY);
        sql("INSERT INTO gastos (id_usuario, fecha, monto, concepto) VALUES ('1', ?, 50, 'Almuerzo')", HOY);
        // Yesterday's budget movement of 5000 is what appears as today's base.
        sql("INSERT INTO movimientos (id_usuario, fecha, entra, extra) VALUES ('1', ?, 5000, 'PRESUPUESTO')", LocalDate.parse(HOY).minusDays(1).toString());
        abrir();
        // Declining the startup question leaves the cash box open so the report can be loaded.
        responder("¿Desea cerrarla y preparar la ruta del día?", DialogAction.NEGATIVE);
        ((NavigationView) index.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_drawer_cierrecaja, 0);
        responder("Cargar el informe antes de cerrar caja hoy?", DialogAction.POSITIVE);
        esperar(() -> texto(R.id.tv_gcc_totalrecaudado).equals("$300"));
        assertEquals("$5,000", texto(R.id.tv_gcc_basedia));
        // The $1,000 lent comes from the loan that prestamo seeded.
        assertEquals("$1,000", texto(R.id.tv_gcc_totalprestado));
        assertEquals("$50", texto(R.id.tv_gcc_totalgastos));
        // Viewing the report writes no closing row; only the close action below does.
        assertEquals("0", valor("SELECT COUNT(*) FROM cierres_caja"));

        menu(R.id.action_cierrecaja_cerrar);
        responder("¿Desea cerrar la caja de hoy y preparar la ruta del día?", DialogAction.POSITIVE);
        responder("El cierre de caja se registró correctamente.", DialogAction.POSITIVE);
        assertTrue(muestra(index, "Caja cerrada."));
        // Exactly one closing row exists, for user 1 and dated today.
        assertEquals("1", valor("SELECT COUNT(*) FROM cierres_caja WHERE id_usuario = '1' AND fecha_cierre = ?", HOY));
    }
}
