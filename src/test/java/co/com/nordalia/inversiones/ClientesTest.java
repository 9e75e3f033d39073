/*
 * Exercises the client screen shown inside Index: registering with a generated identification,
 * required-field messages, searching through the BuscarClientes picker with its punctuality
 * figures, deleting, and dialing. PruebaClientes supplies the shared steps. pantalla opens a
 * drawer screen and clears the startup dialogs. buscador and elegir run a picker activity and feed
 * its result back to Index by hand. menu, escribir, texto and aviso drive and read the UI. sql,
 * cliente and pago seed the server tables over JDBC. Every UI step idles the main looper so posted
 * work has run before the next assertion.
 */
package co.com.nordalia.inversiones;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.com.nordalia.inversiones.activitys.BuscarClientes;
import co.com.nordalia.inversiones.fragments.Fragment_Prestamo;

import com.afollestad.materialdialogs.DialogAction;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClientesTest extends PruebaClientes {

    @Test
    public void registrarClienteYOfrecerElPrestamo() throws Exception {
        pantalla(R.id.action_drawer_cliente);
        escribir(R.id.txtRegistroClienteNombre, "Ana Pérez");
        // Generating an identification fills the field with 14 digits and locks it against edits.
        vista(R.id.ivGenerarId).performClick();
        String id = texto(R.id.txtRegistroClienteIdentificacion);
        assertTrue(id.matches("\\d{14}"));
        assertFalse(vista(R.id.txtRegistroClienteIdentificacion).isEnabled());
        escribir(R.id.txtRegistroClienteTelefono, "3001234567");
        escribir(R.id.txtRegistroClienteDireccion, "Calle 1 # 2-3");
        escribir(R.id.txtRegistroClienteNota, "Tienda");
        menu(R.id.action_clientes_guardar);
        responder("¿Desea registrar este cliente?", DialogAction.POSITIVE);
        // The success message carries the name and the generated identification.
        responder("Cliente Ana Pérez (" + id + ") registrado.", DialogAction.POSITIVE);

        // All four typed fields are joined with '|' in one query, so a single comparison checks
        // that every one was stored.
        assertEquals("Ana Pérez|3001234567|Calle 1 # 2-3|Tienda",
                valor("SELECT nombre || '|' || telefono || '|' || direccion || '|' || nota FROM clientes WHERE id_cliente = ?", id));
        // After registering, the screen switches to the loan fragment prefilled with this client,
        // and the drawer marks the loans item.
        assertTrue(fragmento() instanceof Fragment_Prestamo);
        assertEquals("Ana Pérez", texto(R.id.tv_prestamo_nombre));
        assertEquals(id, texto(R.id.txt_gp_identificacion));
        assertTrue(((NavigationView) index.findViewById(R.id.nav_view)).getMenu().findItem(R.id.action_drawer_prestamos).isChecked());
    }

    @Test
    public void cadaCampoRequeridoSeAvisaEnElOrdenDelCodigo() throws Exception {
        pantalla(R.id.action_drawer_cliente);
        // Each check overwrites the last one, so the last empty field in the order checked is named.
        String[][] pasos = {{"Requerido: Dirección", "txtRegistroClienteDireccion", "Calle 5"},
                {"Requerido: Telefono", "txtRegistroClienteTelefono", "3005550000"},
                {"Requerido: Identificación", "txtRegistroClienteIdentificacion", "900"},
                {"Requerido: Nombre de cliente", "txtRegistroClienteNombre", "Eva"}};
        // Each round saves with one more field filled. With all four empty the message names
        // Dirección; after that is filled it names Telefono, then Identificación, then Nombre. The
        // final save therefore reaches the confirmation.
        for (String[] paso : pasos) {
            menu(R.id.action_clientes_guardar);
            aviso(paso[0]);
            // Field ids are looked up by name so the table can list them as plain strings.
            escribir(index.getResources().getIdentifier(paso[1], "id", index.getPackageName()), paso[2]);
        }
        menu(R.id.action_clientes_guardar);
        // Declining the confirmation leaves the clients table empty.
        responder("¿Desea registrar este cliente?", DialogAction.NEGATIVE);
        assertEquals("0", valor("SELECT COUNT(*) FROM clientes"));
    }

    @Test
    public void buscarClienteConSuPuntualidadYCargarloConSusArcos() throws Exception {
        cliente("101", "Ana Pérez");
        cliente("202", "Beto Ruiz");
        // Three of Ana's four payments are nonzero and one is 0, giving 75% punctuality and one
        // zero payment; Beto has no payments and shows 0%.
        for (int monto : new int[]{5000, 5000, 0, 5000}) pago("101", monto);
        pantalla(R.id.action_drawer_cliente);
        ListView lista = buscador(R.id.action_clientes_buscar, BuscarClientes.class);
        assertEquals(2, lista.getAdapter().getCount());
        View ana = lista.getChildAt(0);
        assertEquals("Ana Pérez", ((TextView) ana.findViewById(R.id.txt_vistaCliente_nombre)).getText().toString());
        assertEquals("75%", ((TextView) ana.findViewById(R.id.tvEfectividad)).getText().toString());
        assertEquals("1", ((TextView) ana.findViewById(R.id.tvTotalNulos)).getText().toString());
        // A 75% client is shown with the rating_70 picture.
        assertEquals(R.mipmap.rating_70, shadowOf(((ImageView) ana.findViewById(R.id.iv_rating)).getDrawable()).getCreatedFromResId());
        assertEquals("0%", ((TextView) lista.getChildAt(1).findViewById(R.id.tvEfectividad)).getText().toString());

        EditText filtro = buscando.findViewById(R.id.txt_filtro_buscarclientes);
        filtro.setText("beto");
        // Typing lowercase "beto" still finds Beto Ruiz, so the filter ignores case.
        esperar(() -> lista.getAdapter().getCount() == 1 && "Beto Ruiz".equals(primero(lista)));
        filtro.setText("ana");
        esperar(() -> lista.getAdapter().getCount() == 1 && "Ana Pérez".equals(primero(lista)));
        // Reloading from the menu with the filter typed shows the new data, still filtered.
        cliente("505", "Anabel Soto");
        shadowOf(buscando).clickMenuItem(R.id.action_buscar_recargar);
        // After the reload "ana" matches Ana Pérez and the new Anabel Soto, with Ana Pérez first;
        // the loading dialog must be gone as well.
        esperar(() -> dialogo() == null && lista.getAdapter().getCount() == 2 && "Ana Pérez".equals(primero(lista)));
        elegir(lista, 0);

        assertEquals("Ana Pérez", texto(R.id.txtRegistroClienteNombre));
        assertEquals("101", texto(R.id.txtRegistroClienteIdentificacion));
        // Phone, address and note are the values cliente derives from id 101.
        assertEquals("3005550101", texto(R.id.txtRegistroClienteTelefono));
        assertEquals("Calle 101", texto(R.id.txtRegistroClienteDireccion));
        assertEquals("Nota 101", texto(R.id.txtRegistroClienteNota));
        // The arcs show 75 percent, 4 payments and 1 zero payment.
        assertEquals(75, ((ArcProgress) vista(R.id.arc_progress1)).getProgress());
        assertEquals(4, ((ArcProgress) vista(R.id.arc_progress2)).getProgress());
        assertEquals(1, ((ArcProgress) vista(R.id.arc_progress3)).getProgress());
        // A client loaded from the picker keeps its identification locked.
        assertFalse(vista(R.id.txtRegistroClienteIdentificacion).isEnabled());
    }

    @Test
    public void eliminarClienteTrasLaConfirmacion() throws Exception {
        cliente("303", "Carla Díaz");
        pantalla(R.id.action_drawer_cliente);
        elegir(buscador(R.id.action_clientes_buscar, BuscarClientes.class), 0);
        // The picked client's identification is locked before the delete.
        assertFalse(vista(R.id.txtRegistroClienteIdentificacion).isEnabled());
        menu(R.id.action_clientes_eliminar);
        responder("Confirme que desea eliminar el cliente con identificación 303", DialogAction.POSITIVE);
        aviso("Cliente eliminado.");
        assertNull(valor("SELECT id_cliente FROM clientes WHERE id_cliente = '303'"));
        // After the delete the form is cleared.
        assertEquals("", texto(R.id.txtRegistroClienteIdentificacion));
        // The cleared form takes the next client: its identification can be typed or generated again.
        assertTrue(vista(R.id.txtRegistroClienteIdentificacion).isEnabled());
        assertTrue(vista(R.id.ivGenerarId).isEnabled());
    }

    @Test
    public void eliminarSinClienteCanceladoOConPrestamoActivoNoBorra() throws Exception {
        cliente("404", "Dora Gil");
        sql("INSERT INTO prestamos (id_usuario, id_cliente, cuenta, fechainicial, fechafinal, diasplazo, montoinicial, montofinal,"
                + " cuotadiaria, interes, tipocuotas, cuotastotales) VALUES ('1', '404', 1, CURRENT_DATE, CURRENT_DATE + 30, 30, 1000, 1200, 40, 20, 0, 30)");
        pantalla(R.id.action_drawer_cliente);
        menu(R.id.action_clientes_eliminar);
        // With no identification in the form, delete only asks for a client to be picked first.
        responder("Primero seleccione un cliente.", DialogAction.POSITIVE);

        escribir(R.id.txtRegistroClienteIdentificacion, "404");
        menu(R.id.action_clientes_eliminar);
        // The first attempt is declined; the second is confirmed and fails while the loan exists.
        responder("eliminar el cliente con identificación 404", DialogAction.NEGATIVE);
        menu(R.id.action_clientes_eliminar);
        responder("eliminar el cliente con identificación 404", DialogAction.POSITIVE);
        aviso("Error al eliminar el registro.");
        assertEquals("404", valor("SELECT id_cliente FROM clientes WHERE id_cliente = '404'"));
        // The form keeps the identification after the failed delete.
        assertEquals("404", texto(R.id.txtRegistroClienteIdentificacion));
    }

    /**
     * Rows in the picker's adapter are maps; the first row's txt_nombre entry holds its client
     * name.
     */
    private static Object primero(ListView lista) {
        return ((java.util.Map<?, ?>) lista.getAdapter().getItem(0)).get("txt_nombre");
    }

    @Test
    public void llamarAbreElMarcadorConElTelefono() {
        pantalla(R.id.action_drawer_cliente);
        // Eight digits are rejected without opening the dialer; ten digits open it.
        escribir(R.id.txtRegistroClienteTelefono, "30012345");
        vista(R.id.ivLlamar).performClick();
        aviso("El número de teléfono no es válido.");
        assertNull(shadowOf(index).getNextStartedActivity());

        escribir(R.id.txtRegistroClienteTelefono, "3001234567");
        vista(R.id.ivLlamar).performClick();
        Intent marcador = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, marcador.getAction());
        // The number is placed in a tel: URI for ACTION_DIAL, which opens the dialer without
        // placing a call.
        assertEquals(Uri.parse("tel:3001234567"), marcador.getData());
    }
}

/** What the client and loan tests share: opening a screen, typing, menus, messages and seeding. */
abstract class PruebaClientes extends PruebaApp {

    /** Starts the app and opens a drawer screen, leaving behind the daily-payments screen's dialogs. */
    protected void pantalla(int itemDelMenu) {
        // abrir starts Index; the drawer item then replaces the content fragment.
        abrir();
        ((NavigationView) index.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemDelMenu, 0);
        // Idling runs the fragment transaction before any views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Iterating a copy means dismissing a dialog never changes the list being walked.
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) d.dismiss();
    }

    /**
     * Saved by buscador for elegir, which replays this intent together with the picker's result.
     */
    private ShadowActivity.IntentForResult pedido;
    /**
     * The open picker; elegir needs buscador to have run first.
     */
    protected AppCompatActivity buscando;

    /** Opens a client picker from the screen's menu and waits for its list. */
    protected ListView buscador(int itemDelMenu, Class<? extends AppCompatActivity> picker) {
        menu(itemDelMenu);
        pedido = shadowOf(index).getNextStartedActivityForResult();
        // Fails early if the menu item started some other activity.
        assertEquals(picker.getName(), pedido.intent.getComponent().getClassName());
        buscando = Robolectric.buildActivity(picker, pedido.intent).setup().get();
        ListView lista = buscando.findViewById(R.id.lv_lista_clientes);
        // Waits for rows and for any loading dialog to close before the rows are laid out.
        esperar(() -> lista.getAdapter().getCount() > 0 && dialogo() == null);
        shadowOf(lista).populateItems();
        return lista;
    }

    /** Taps a row of the picker and hands its result back to the screen. */
    protected void elegir(ListView lista, int fila) {
        shadowOf(lista).populateItems();
        shadowOf(lista).performItemClick(fila);
        // Tapping a row must finish the picker with its result.
        assertTrue(buscando.isFinishing());
        // Robolectric does not pass results between activities built separately, so the picker's
        // result code and intent are handed to Index by hand.
        shadowOf(index).receiveResult(pedido.intent, shadowOf(buscando).getResultCode(), shadowOf(buscando).getResultIntent());
        // Runs the work posted by onActivityResult before the caller checks the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected android.app.Fragment fragmento() {
        // The screens are platform fragments in content_frame, so they are found through the
        // platform fragment manager.
        return index.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected View vista(int id) {
        // Searches only the current fragment's views, so a view from a replaced screen is never
        // found; throws if no fragment is shown.
        return fragmento().getView().findViewById(id);
    }

    protected void escribir(int id, String texto) {
        ((TextView) vista(id)).setText(texto);
    }

    protected String texto(int id) {
        return ((TextView) vista(id)).getText().toString();
    }

    protected void menu(int id) {
        // Idling after the click lets dialogs and posted work appear before the next step.
        shadowOf(index).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the Index screen shows a snackbar with this text. */
    protected void aviso(String texto) {
        esperar(() -> {
            // Each poll advances the clock by 100 ms so snackbar timers and animations move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return avisos().contains(texto);
        });
    }

    protected List<String> avisos() {
        List<String> textos = new ArrayList<>();
        // Snackbars are searched for only among main_content's direct children, looking for one
        // snackbar_text in each.
        ViewGroup c = (ViewGroup) index.findViewById(R.id.main_content);
        for (int i = 0; i < c.getChildCount(); i++) {
            View t = c.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (t instanceof TextView) textos.add(((TextView) t).getText().toString());
        }
        return textos;
    }

    protected void sql(String sql, Object... params) throws Exception {
        // Only the statement is closed here; the connection belongs to servidor.
        try (PreparedStatement st = servidor.conexion().prepareStatement(sql)) {
            // JDBC parameters count from 1.
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            // Uses executeUpdate, so this helper is for statements that return no rows.
            st.executeUpdate();
        }
    }

    protected void cliente(String id, String nombre) throws Exception {
        // The other fields are derived from the id: "101" gives phone 3005550101, address "Calle
        // 101" and note "Nota 101".
        sql("INSERT INTO clientes (id_cliente, nombre, telefono, direccion, nota) VALUES (?, ?, ?, ?, ?)",
                id, nombre, "3005550" + id, "Calle " + id, "Nota " + id);
    }

    protected void pago(String idCliente, int monto) throws Exception {
        // Payments use loan id 0, user '1' and today's date; an amount of 0 counts as a missed
        // payment in the client figures.
        sql("INSERT INTO pagos (id_prestamo, id_usuario, id_cliente, cuenta, fecha, monto) VALUES (0, '1', ?, 1, CURRENT_DATE, ?)", idCliente, monto);
    }
}
