/*
 * Exercises the report screens: account book, day report, global report, per-client report, custom
 * date range and portfolio sum. Each test seeds loans, payments, route entries, budgets or
 * expenses with the PruebaReportes helpers. It then opens a report from the drawer, accepts its
 * load prompt and reads the table rows or summary fields back as strings. Expected amounts are
 * built with pesos and dates with dia, so they follow the app's money format and stay relative to
 * today. Several tests then change a date, a column check box or the permissions and check that
 * the report redraws to match.
 */
package co.com.nordalia.inversiones;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import co.com.nordalia.inversiones.activitys.BuscarClientesPagoDiario;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InformesTest extends PruebaReportes {

    @Test
    public void libroDeCuentasDeUnaFechaConSusColumnas() throws Exception {
        // Seeds a loan of 100000, due 120000, dated two days ago, with 10000 paid yesterday and
        // 20000 today.
        String a = prestamo("700", "Luis Paz", 1, 100000, 120000, dia(-2));
        pago(a, 10000, dia(-1));
        pago(a, 20000, dia(0));
        abrir();
        ir(R.id.action_drawer_libro);
        responder("Cargar página del día de hoy?", DialogAction.POSITIVE);
        esperar(() -> index.findViewById(R.id.tl_informeCliente).getVisibility() == View.VISIBLE);
        // Today's page shows only today's 20000 and a remainder of 120000 − 30000 = 90000. The
        // last row is the total line, with the count of payments.
        assertEquals(List.of("CTA|NOMBRE DEL CLIENTE|Abono|Resta", "1|LUIS PAZ|" + pesos(20000) + "|" + pesos(90000),
                " |1 Cobros|" + pesos(20000) + "|" + pesos(90000)), filasTabla());

        // Two more columns are switched on and the date moves to yesterday. The page then shows
        // 10000 paid that day, 10000 under Cancelado, 120000 lent and 110000 remaining.
        index.findViewById(R.id.cb_cancelado).performClick();
        index.findViewById(R.id.cb_prestado).performClick();
        menu(R.id.action_seleccionar_fecha);
        elegirFecha(-1);
        esperar(() -> index.findViewById(R.id.tl_informeCliente).getVisibility() == View.VISIBLE);
        assertEquals(dia(-1), texto(R.id.tv_id_fechahoy));
        assertEquals(List.of("CTA|NOMBRE DEL CLIENTE|Abono|Cancelado|Prestado|Resta",
                "1|LUIS PAZ|" + pesos(10000) + "|" + pesos(10000) + "|" + pesos(120000) + "|" + pesos(110000),
                " |1 Cobros|" + pesos(10000) + "|" + pesos(10000) + "|" + pesos(120000) + "|" + pesos(110000)), filasTabla());
    }

    @Test
    public void informeDelDiaDeUnaFechaElegida() throws Exception {
        // Seeds a budget of 500000 dated yesterday and a loan of 100000 dated today. The loan is
        // put on the route and paid 5000, and an 8000 expense is added today.
        post("ServiciosPresupuestos", "TAG_CASE", "TAG_RegistrarPresupuesto", "truncar", "0", "concepto", "Agregar Presupuesto",
                "extra", "PRESUPUESTO", "id_usuario", "1", "entra", "500000", "sale", "0", "fecha_hoy", dia(-1));
        String a = prestamo("701", "Eva Rios", 1, 100000, 120000, dia(0));
        enrutar(a);
        pago(a, 5000, dia(0));
        gasto("8000", dia(0), "gasolina");
        abrir();
        ir(R.id.action_drawer_informedia);
        responder("Cargar informe del día de hoy?", DialogAction.POSITIVE);
        // Polls the collected total, which must be 5000, and reads the other fields once it
        // matches.
        esperar(() -> texto(R.id.tv_id_totalrecaudado).equals(pesos(5000)));
        // Today shows one new loan and one enabled client who paid, with no null or missing
        // payments.
        assertEquals(List.of(pesos(500000), pesos(100000), pesos(8000), "1", "1", "1", "0", "0"), informeDia());

        menu(R.id.action_informedia_fecha);
        elegirFecha(-1);
        // Yesterday shows nothing collected, lent or spent, and the routed client counts as
        // enabled but unpaid.
        esperar(() -> texto(R.id.tv_id_totalrecaudado).equals(pesos(0)));
        assertEquals(dia(-1), texto(R.id.tv_id_fechahoy));
        assertEquals(List.of(pesos(0), pesos(0), pesos(0), "0", "1", "0", "0", "1"), informeDia());
    }

    @Test
    public void informeGlobalDeTodosLosUsuarios() throws Exception {
        // A second user is written straight into the server's database, so the report has two
        // collectors.
        servidor.conexion().createStatement().execute("INSERT INTO usuarios (id_usuario, nombre_usuario) VALUES ('2', 'cobrador2')");
        post("ServiciosPresupuestos", "TAG_CASE", "TAG_RegistrarPresupuesto", "truncar", "0", "concepto", "Agregar Presupuesto",
                "extra", "PRESUPUESTO", "id_usuario", "2", "entra", "300000", "sale", "0", "fecha_hoy", dia(0));
        post("ServiciosPresupuestos", "TAG_CASE", "TAG_RegistrarPresupuesto", "truncar", "0", "concepto", "Agregar Presupuesto",
                "extra", "PRESUPUESTO", "id_usuario", "1", "entra", "500000", "sale", "0", "fecha_hoy", dia(-1));
        // User 1 has 500000 − 100000 lent + 20000 paid = 420000 available, and 420000 + (120000 −
        // 20000) still owed = 520000 in total. With user 2's 300000 added, the summary shows
        // 720000 available and 820000 in total.
        pago(prestamo("702", "Ana Diaz", 1, 100000, 120000, dia(0)), 20000, dia(0));
        abrir();
        ir(R.id.action_drawer_informeglobal);
        responder("Cargar informe global de usuarios", DialogAction.POSITIVE);
        esperar(() -> index.findViewById(R.id.tl_informeCliente).getVisibility() == View.VISIBLE);
        List<String> informe = filasTabla();
        assertEquals(List.of("COBRADOR1", "Prestamos activos|1", "Presupuesto disponible|" + pesos(420000), "Monto prestado|" + pesos(100000),
                "Utilidad (intereses)|" + pesos(20000), "Monto prestado + utilidad|" + pesos(120000), "Presupuesto total|" + pesos(520000),
                "COBRADOR2", "Prestamos activos|0", "Presupuesto disponible|" + pesos(300000), "Monto prestado|" + pesos(0),
                "Utilidad (intereses)|" + pesos(0), "Monto prestado + utilidad|" + pesos(0), "Presupuesto total|" + pesos(300000),
                "RESUMEN TOTAL", "Usuarios/Cobradores|2", "Prestamos activos|1", "Presupuesto disponible|" + pesos(720000),
                "Monto prestado + utilidad|" + pesos(120000), "Presupuesto total|" + pesos(820000)), informe);

        // A refresh shows the report once, not a second copy under the first.
        menu(R.id.action_informeglobal_actualizarvista);
        esperar(() -> dialogo() == null);
        // After the refresh the table must equal the first read exactly, with no repeated block.
        assertEquals(informe, filasTabla());
    }

    @Test
    public void informeDeUnClienteElegidoDeLaRuta() throws Exception {
        // Seeds a routed loan due 120000, paid 10000 yesterday and 20000 today.
        String a = prestamo("703", "Ana Diaz", 1, 100000, 120000, dia(-2));
        enrutar(a);
        pago(a, 10000, dia(-1));
        pago(a, 20000, dia(0));
        abrir();
        ir(R.id.action_drawer_infoclientes);
        elegirCliente(0, 1);
        // The table is ready at three rows: the header and the two payments.
        esperar(() -> ((TableLayout) index.findViewById(R.id.tl_informeCliente)).getChildCount() == 3);
        assertEquals("703|Ana Diaz|1|120000", texto(R.id.txt_ic_identificacion) + "|" + texto(R.id.txt_ic_nombre) + "|"
                + texto(R.id.txt_ic_cuenta) + "|" + texto(R.id.txt_ic_montoprestado));
        // The remainder runs 120000 − 10000 = 110000 after the first payment, then 110000 − 20000
        // = 90000.
        assertEquals(List.of("#|Fecha|Abono|Resta", "1|" + dia(-1) + "|" + pesos(10000) + "|" + pesos(110000),
                "2|" + dia(0) + "|" + pesos(20000) + "|" + pesos(90000)), filasTabla());
    }

    @Test
    public void unClienteSinAbonosNoMuestraLosAbonosDelAnterior() throws Exception {
        String a = prestamo("703", "Ana Diaz", 1, 100000, 120000, dia(-2));
        enrutar(a);
        pago(a, 10000, dia(0));
        enrutar(prestamo("708", "Luis Paz", 1, 50000, 60000, dia(0)));
        abrir();
        ir(R.id.action_drawer_infoclientes);
        // The first of the two routed clients has one payment, so its table holds a header and one
        // row.
        elegirCliente(0, 2);
        esperar(() -> ((TableLayout) index.findViewById(R.id.tl_informeCliente)).getChildCount() == 2);

        // The second client has no payments, so the table must be emptied rather than keep the
        // first client's row.
        elegirCliente(1, 2);
        esperar(() -> snack("El cliente no tiene abonos registrados."));
        // Identification and the 60000 due match the second loan, so the header fields were
        // refreshed too.
        assertEquals("708|60000", texto(R.id.txt_ic_identificacion) + "|" + texto(R.id.txt_ic_montoprestado));
        assertEquals(List.of(), filasTabla());
    }

    @Test
    public void informePersonalizadoDeUnRangoDeFechas() throws Exception {
        // Seeds a budget from two days ago, a 100000 loan from yesterday paid 10000 today, a 50000
        // loan today and an 8000 expense yesterday.
        post("ServiciosPresupuestos", "TAG_CASE", "TAG_RegistrarPresupuesto", "truncar", "0", "concepto", "Agregar Presupuesto",
                "extra", "PRESUPUESTO", "id_usuario", "1", "entra", "500000", "sale", "0", "fecha_hoy", dia(-2));
        pago(prestamo("704", "Ana Diaz", 1, 100000, 120000, dia(-1)), 10000, dia(0));
        prestamo("705", "Luis Paz", 1, 50000, 60000, dia(0));
        gasto("8000", dia(-1), "almuerzo");
        abrir();
        ir(R.id.action_drawer_informe_personalizado);
        // The final date starts on today. Moving the start to yesterday makes the range field read
        // 1.
        assertEquals(dia(0), texto(R.id.btnFechaFinal));
        index.findViewById(R.id.btnFechaInicial).performClick();
        elegirFecha(-1);
        assertEquals(dia(-1), texto(R.id.btnFechaInicial));
        assertEquals("1", texto(R.id.tv_rangofechas));

        menu(R.id.action_informe_actualizar);
        esperar(() -> snack("Informe cargado.."));
        // These fields hold plain decimal strings, not pesos. Lent is 100000 + 50000 = 150000 over
        // 2 loans, in both the period and history fields.
        assertEquals(List.of("500000.0", "10000.0", "150000.0", "2", "150000.0", "2", "8000.0"),
                textos(R.id.tv_presupuesto, R.id.tv_id_totalrecaudado, R.id.tv_id_totalprestado, R.id.tv_id_nuevosprestamos,
                        R.id.tv_totalprestado_historial, R.id.tv_cantidad_prestamos_historial, R.id.tv_id_totalgastos));

        // Totals of ten million or more keep every digit and show no exponent.
        prestamo("709", "Eva Rios", 1, 16777217, 20000000, dia(0));
        menu(R.id.action_informe_actualizar);
        esperar(() -> texto(R.id.tv_cantidad_prestamos_historial).equals("3"));
        assertEquals(List.of("16927217.0", "16927217.0"), textos(R.id.tv_id_totalprestado, R.id.tv_totalprestado_historial));
    }

    @Test
    public void informePersonalizadoConFechasInvertidasMuestraElErrorDelServidor() {
        abrir();
        ir(R.id.action_drawer_informe_personalizado);
        // Only the final date is moved, to yesterday. The server rejects the range, and its
        // message is shown.
        index.findViewById(R.id.btnFechaFinal).performClick();
        elegirFecha(-1);
        menu(R.id.action_informe_actualizar);
        esperar(() -> snack("La fecha inicial es posterior a la final"));
    }

    @Test
    public void sumaDeCarteraConSusColumnas() throws Exception {
        // Seeds a loan due 120000 with 30000 paid and a second loan due 60000 with nothing paid.
        pago(prestamo("706", "Ana Diaz", 1, 100000, 120000, dia(-3)), 30000, dia(-1));
        prestamo("707", "Luis Paz", 1, 50000, 60000, dia(-1));
        abrir();
        ir(R.id.action_drawer_sumacartera);
        responder("Cargar suma de cartera actual?", DialogAction.POSITIVE);
        esperar(() -> index.findViewById(R.id.tl_informeCliente).getVisibility() == View.VISIBLE);
        // The remainders are 90000 and 60000, so the total row shows 30000 paid and 150000
        // remaining over 2 payments.
        assertEquals(List.of("CTA|NOMBRE DEL CLIENTE|Abono|Resta", "1|Ana Diaz|" + pesos(30000) + "|" + pesos(90000),
                "1|Luis Paz|" + pesos(0) + "|" + pesos(60000), " |2 Cobros|" + pesos(30000) + "|" + pesos(150000)), filasTabla());

        // The Prestado column appears before Abono and totals 120000 + 60000 = 180000.
        index.findViewById(R.id.cb_prestado).performClick();
        menu(R.id.action_sumacartera_actualizarvista);
        responder("Cargar suma de cartera actual?", DialogAction.POSITIVE);
        esperar(() -> index.findViewById(R.id.tl_informeCliente).getVisibility() == View.VISIBLE);
        assertEquals(List.of("CTA|NOMBRE DEL CLIENTE|Prestado|Abono|Resta", "1|Ana Diaz|" + pesos(120000) + "|" + pesos(30000) + "|" + pesos(90000),
                "1|Luis Paz|" + pesos(60000) + "|" + pesos(0) + "|" + pesos(60000),
                " |2 Cobros|" + pesos(180000) + "|" + pesos(30000) + "|" + pesos(150000)), filasTabla());
    }

    @Test
    public void informesSinRegistrosMuestranElMensajeDelServidor() {
        abrir();
        ir(R.id.action_drawer_libro);
        responder("Cargar página del día de hoy?", DialogAction.POSITIVE);
        esperar(() -> snack("No hay abonos el " + dia(0)));
        // With no data, each report shows the server's message and keeps its table hidden.
        assertEquals(View.GONE, index.findViewById(R.id.tl_informeCliente).getVisibility());

        ir(R.id.action_drawer_sumacartera);
        responder("Cargar suma de cartera actual?", DialogAction.POSITIVE);
        esperar(() -> snack("No hay préstamos activos"));
        assertEquals(View.GONE, index.findViewById(R.id.tl_informeCliente).getVisibility());
    }

    @Test
    public void sinPermisosLosInformesMuestranElPanelSinPermiso() {
        // Both permissions are cleared before the app opens, so every report screen is built
        // without them.
        ajustes.setProperty("permisoPresupuesto", "0");
        ajustes.setProperty("verGlobal", "0");
        abrir();
        ir(R.id.action_drawer_informeglobal);
        assertTrue(dialogo() == null || !contenido(dialogo()).contains("informe global"));
        assertEquals(View.VISIBLE, index.findViewById(R.id.llSinPermiso).getVisibility());
        menu(R.id.action_informeglobal_actualizarvista);
        esperar(() -> snack("No tiene permisos de esta sesión"));
        // A refresh without permission must leave the table with no rows at all.
        assertEquals(0, ((TableLayout) index.findViewById(R.id.tl_informeCliente)).getChildCount());

        ir(R.id.action_drawer_informedia);
        responder("Cargar informe del día de hoy?", DialogAction.NEGATIVE);
        assertEquals(View.GONE, index.findViewById(R.id.llControles).getVisibility());
        assertEquals(View.VISIBLE, index.findViewById(R.id.llSinPermiso).getVisibility());

        ir(R.id.action_drawer_libro);
        responder("Cargar página del día de hoy?", DialogAction.NEGATIVE);
        // Only the Abono check box stays visible; Cancelado, Prestado and Resta are hidden.
        assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE, View.GONE), List.of(index.findViewById(R.id.cb_abono).getVisibility(),
                index.findViewById(R.id.cb_cancelado).getVisibility(), index.findViewById(R.id.cb_prestado).getVisibility(),
                index.findViewById(R.id.cb_resta).getVisibility()));

        ir(R.id.action_drawer_sumacartera);
        assertTrue(dialogo() == null || !contenido(dialogo()).contains("suma de cartera"));
        assertEquals(View.GONE, index.findViewById(R.id.llControles).getVisibility());
        assertEquals(View.VISIBLE, index.findViewById(R.id.llSinPermiso).getVisibility());
    }

    // ---- helpers of these jobs ----

    /** Picks a row of the route's client list that the client report opens, and hands the result back. */
    private void elegirCliente(int fila, int clientes) {
        menu(R.id.action_informecliente_buscar);
        // The search screen is started for a result. Its intent is taken and used to build that
        // activity, so it gets the same extras.
        ShadowActivity.IntentForResult pedido = shadowOf(index).getNextStartedActivityForResult();
        BuscarClientesPagoDiario buscar = Robolectric.buildActivity(BuscarClientesPagoDiario.class, pedido.intent).setup().get();
        ListView lv = buscar.findViewById(R.id.lv_lista_clientes);
        // Waits until the list holds the expected number of clients, so the row to click exists.
        esperar(() -> lv.getAdapter().getCount() == clientes);
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(fila), fila, lv.getItemIdAtPosition(fila));
        // The picked client's result intent is handed back to index with RESULT_OK, as if the
        // search screen had returned.
        shadowOf(index).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(buscar).getResultIntent());
    }

    private void enrutar(String idPrestamo) throws Exception {
        // Puts the loan on user 1's route dated today. The client id is read from the loan row.
        post("ServiciosRutas", "TAG_CASE", "TAG_EnRutarPrestamo", "id_prestamo", idPrestamo, "id_usuario", "1",
                "id_cliente", valor("SELECT id_cliente FROM prestamos WHERE id = ?", idPrestamo), "activo", "1", "fecha_hoy", dia(0));
    }

    /** Presupuesto, prestado, gastos, nuevos, habilitados, abonaron, nulos and sin abonar of the day report. */
    private List<String> informeDia() {
        // The order of ids here fixes the order of the expected lists in
        // informeDelDiaDeUnaFechaElegida.
        return textos(R.id.tv_presupuesto, R.id.tv_id_totalprestado, R.id.tv_id_totalgastos, R.id.tv_id_nuevosprestamos,
                R.id.tv_id_clienteshabilitados, R.id.tv_id_abonaron, R.id.tv_abonaronnulo, R.id.tv_id_sinabonar);
    }

    private List<String> textos(int... ids) {
        List<String> t = new ArrayList<>();
        // Keeps the texts in the order the ids are given.
        for (int id : ids) t.add(texto(id));
        return t;
    }

    /** The rows of the report table with text, each as its cells joined by "|". */
    private List<String> filasTabla() {
        ViewGroup tabla = index.findViewById(R.id.tl_informeCliente);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < tabla.getChildCount(); i++) {
            ViewGroup fila = (ViewGroup) tabla.getChildAt(i);
            List<String> celdas = new ArrayList<>();
            // Every cell must be a TextView, or the cast fails.
            for (int j = 0; j < fila.getChildCount(); j++) celdas.add(((TextView) fila.getChildAt(j)).getText().toString());
            // Rows whose cells are all blank are skipped. The total row still counts, since only
            // its first cell is a blank " ".
            if (!String.join("", celdas).trim().isEmpty()) filas.add(String.join("|", celdas));
        }
        return filas;
    }
}
