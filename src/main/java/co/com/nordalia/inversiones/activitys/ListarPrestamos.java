/*
 * Loads the user's active loans from the loans service with a Volley POST and shows them in a
 * ListView that the text box above it filters as the user types. Tapping a row copies that row's
 * shown values into dato and records POSITEM, then opens an options dialog. Delete goes through
 * preEliminar, requestEliminar and postEliminar; add to route goes through preEnrutar,
 * requestEnrutar and postEnRutar. Each post step removes the row and offers a full reload through
 * recargar. All three requests share one progress dialog, the "REQUEST" tag and the
 * _REQUEST_ACTIVA / _REQUEST_SEG pair, which the per-second timer in CONTROL_REQUEST reads, so
 * they are meant to run one at a time.
 */
package co.com.nordalia.inversiones.activitys;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListarPrestamos extends AppCompatActivity {
    /**
     * Kept so that lambdas and dialog builders inside this class can pass the activity as their
     * Context.
     */
    private Activity activity;
    /**
     * Holds the loan the user last tapped, with client id, name, account, loan id, charge type
     * label and charge type id. Every delete and route request reads its fields from here, so a
     * row tap must happen before any of those flows start.
     */
    private BuscarDato dato;
    /**
     * Log tag. The request and confirmation methods overwrite it with
     * "ListarPrestamos->methodName", and later log lines in any method keep that value until
     * another method sets it.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * True from the moment a request is queued until CONTROL_REQUEST_CANCEL runs. The timer stops
     * itself on the first tick that finds it false.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter for the running request. It starts at 1 and is reset to 1 by
     * CONTROL_REQUEST_CANCEL, so the slow-connection toast fires every ten ticks of one request
     * and not across requests.
     */
    private int _REQUEST_SEG = 1;
    /**
     * Position of the last tapped row. After a successful delete or route, the adapter's row at
     * that position is removed from listaItem_Clientes.
     */
    private int POSITEM = 0;

    private ListView lv_listaClientes;
    /**
     * One map per loan, keyed by the same "txt_*" names that iniAdapter binds to row views. Every
     * value is already formatted as display text.
     */
    private ArrayList<HashMap<String, String>> listaItem_Clientes;
    private SimpleAdapter itemadapter;
    /**
     * Charge type labels from R.array.tipoCobro. A loan's numeric "tipocuotas" value is used as an
     * index into this adapter to get its label.
     */
    private ArrayAdapter<CharSequence> adapterCobro;
    /**
     * Rebuilt by each request method, and closed by that request's callbacks or its own cancel
     * button. Only the most recent dialog is reachable through this field.
     */
    private MaterialDialog dialogProgress;
    /**
     * One queue for the screen's lifetime. Requests are cancelled by tag and the queue is stopped
     * in onDestroy.
     */
    private RequestQueue requestQueue;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscarclientes);

        activity = this;
        // Created before any request method can run. cargarBuscarClientes is first called from
        // onPostCreate, which runs after onCreate.
        requestQueue = Volley.newRequestQueue(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_menu_back);
            actionBar.setTitle("");
        }

        // Only its items are used, as a lookup table from charge type index to label. It is never
        // attached to a view.
        adapterCobro = ArrayAdapter.createFromResource(activity, R.array.tipoCobro, R.layout.view_item_spinner);

        lv_listaClientes = findViewById(R.id.lv_lista_clientes);
        listaItem_Clientes = new ArrayList<>();
        dato= new BuscarDato();
        iniAdapter();
        // The tapped row's values are read back from its TextViews, not from the list. This works
        // because iniAdapter binds every field, including the ids in txt_idprestamo and
        // txt_tipocobroid, to a view in the row layout.
        lv_listaClientes.setOnItemClickListener((adapterView, view, i, l) -> {
            TextView txt_id, txt_nombre, txt_cuenta, txt_idPrestamo, txt_tipocobroid, txt_cuotastipo;

            txt_id = view.findViewById(R.id.txt_id);
            txt_nombre = view.findViewById(R.id.txt_nombre);
            txt_cuenta = view.findViewById(R.id.txt_cuenta);
            txt_idPrestamo = view.findViewById(R.id.txt_idprestamo);
            txt_tipocobroid = view.findViewById(R.id.txt_tipocobroid);
            txt_cuotastipo = view.findViewById(R.id.txt_cuotastipo);

            // A fresh object per tap, so no field from an earlier selection carries over.
            dato = new BuscarDato();
            dato.setIdCliente(txt_id.getText().toString());
            dato.setNombreCliente(txt_nombre.getText().toString());
            dato.setCuenta(txt_cuenta.getText().toString());
            dato.setId(txt_idPrestamo.getText().toString());
            // The label goes to TipoCobro, which the delete confirmation shows, and the raw
            // numeric id goes to TipoCobroId, which the route request sends as "tipocuotas".
            dato.setTipoCobro(txt_cuotastipo.getText().toString());
            dato.setTipoCobroId(txt_tipocobroid.getText().toString());
            dato.setBuscando(true);

            // The position counts rows in the adapter as currently shown, so with a filter typed
            // it indexes the filtered view, not listaItem_Clientes.
            POSITEM = i;
            opcionesPrestamo();
        });
        EditText input_filtro = findViewById(R.id.txt_filtro_buscarclientes);
        // Filtering runs on each keystroke against whatever adapter is installed at that moment.
        // An adapter created later by iniAdapter starts unfiltered until the text changes again.
        input_filtro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // SimpleAdapter's built-in filter keeps rows where a word of any bound "from"
                // value starts with the typed text, ignoring case. An empty string restores all
                // rows.
                itemadapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Called from the confirmation dialogs after a delete or route. The new adapter shows the list
     * as it is now, and the rows are replaced once the server answers.
     */
    private void recargar() {
        iniAdapter();
        cargarBuscarClientes();
    }

    /**
     * Installs a new SimpleAdapter over listaItem_Clientes. Callers that clear or refill the list
     * call this afterwards so the view shows the list's current contents.
     */
    private void iniAdapter() {
        // Paired by position with the keys in from: the nth key fills the nth view id. Both arrays
        // need the same length and order, for example "txt_idprestamo", the 14th key, fills
        // R.id.txt_idprestamo, the 14th id.
        int[] to = new int[]{R.id.txt_nombre,R.id.txt_id, R.id.txt_cuenta, R.id.txt_activo,
                        R.id.txt_finicial, R.id.txt_ffinal, R.id.txt_dias, R.id.txt_interes,
                        R.id.txt_cuotas, R.id.txt_prestado, R.id.txt_recuperar, R.id.txt_cuotastipo,
                        R.id.txt_cuotastotales, R.id.txt_idprestamo, R.id.txt_tipocobroid,
                        R.id.txt_telefono, R.id.txt_abonado, R.id.txt_restante, R.id.txt_interesactual, R.id.txt_interespagado};
        String[] from = new String[]{"txt_nombre","txt_id", "txt_cuenta", "txt_activo",
                        "txt_finicial", "txt_ffinal", "txt_dias", "txt_interes",
                        "txt_cuotas", "txt_prestado", "txt_recuperar", "txt_cuotastipo",
                        "txt_cuotastotales", "txt_idprestamo", "txt_tipocobroid", "txt_telefono", "txt_abonado",
                            "txt_restante", "txt_interesactual", "txt_interespagado" };

        // The adapter shows listaItem_Clientes itself until a filter is typed; the filter then
        // shows its own copy, so each load installs a new adapter over the list.
        itemadapter = new SimpleAdapter(getBaseContext(), listaItem_Clientes, R.layout.item_listar_prestamos, from, to);
        lv_listaClientes.setAdapter(itemadapter);
        itemadapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first load happens here, once the activity's views and queue are set up in onCreate.
        cargarBuscarClientes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. The refresh item reloads, and any other item falls through to
        // the superclass result.
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_buscar_recargar:
                // Unlike recargar, this keeps the current adapter until the rows arrive.
                cargarBuscarClientes();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the active loans for Variable.usuarioId and rebuilds listaItem_Clientes from the
     * "data" array of the response. A progress dialog with a cancel button is shown while the
     * request runs, and CONTROL_REQUEST counts its seconds.
     */
    private void cargarBuscarClientes() {
        // The anonymous class's enclosing method is this method, so TAG becomes
        // "ListarPrestamos->cargarBuscarClientes".
        TAG = getClass().getSimpleName() + "->" + new Object() {}.getClass().getEnclosingMethod().getName();

        // DIALOG PROGRESS
        dialogProgress = new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.porFavorEspereCargando)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) ->  {
                    // Cancelling drops the tagged request, so neither callback runs, and it stops
                    // the timer on its next tick.
                    CONTROL_REQUEST_CANCEL();
                }).build();
        dialogProgress.show();

        // Success and error are both delivered to the callbacks below. Each one starts by clearing
        // the request state, which stops the seconds counter and cancels any other request still
        // tagged "REQUEST".
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST,
                Index.variable.getServiciosPrestamos(),
                getParamsCBC(),
                (JSONObject response) -> {
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    try{
                        // A missing "data" key throws JSONException, handled in the catch below,
                        // which keeps the current rows.
                        JSONArray data = response.getJSONArray("data");
                        // An empty array is treated as a server error: a snackbar appears and the
                        // list stays as it was.
                        if (data != null && data.length() > 0 ){

                            // The server reports "no loans" as a single row whose id_cliente is
                            // "-1". In that case the list is emptied.
                            if (data.getJSONObject(0).getString("id_cliente").equals("-1")){
                                Log.w(TAG, "........FALSE");
                                listaItem_Clientes.clear();
                                iniAdapter();
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
                            }
                            else {
                                // Cleared only once an answer has arrived; the error paths keep
                                // the previous rows.
                                listaItem_Clientes.clear();

                                for (int i= 0; i < data.length(); i++){
                                    JSONObject jsonObject = data.getJSONObject(i);
                                    HashMap<String, String> item = new HashMap<>();

                                    item.put("txt_id", jsonObject.getString("id_cliente"));
                                    // Names are upper-cased for display, so the row shows them
                                    // that way, and the name copied into dato on a tap is
                                    // upper-case as well.
                                    item.put("txt_nombre", jsonObject.getString("nombre").toUpperCase());
                                    item.put("txt_cuenta", jsonObject.getString("cuenta"));
                                    // Only the exact string "1" shows as "Si". Any other value,
                                    // such as "0", shows as "No".
                                    if (jsonObject.getString("activo").equals("1")){
                                        item.put("txt_activo", "Si");
                                    } else {
                                        item.put("txt_activo", "No" );
                                    }
                                    item.put("txt_finicial", jsonObject.getString("fechainicial"));
                                    item.put("txt_ffinal", jsonObject.getString("fechafinal"));
                                    item.put("txt_dias", jsonObject.getString("diasplazo"));
                                    item.put("txt_interes", jsonObject.getString("interes"));
                                    // getLong reads the amount as a number, which is then turned
                                    // into text with the shared money format. The same applies to
                                    // the next two amounts.
                                    item.put("txt_cuotas", Variable.formatoDinero.format(jsonObject.getLong("cuotadiaria")));
                                    item.put("txt_prestado", Variable.formatoDinero.format(jsonObject.getLong("montoinicial")));
                                    item.put("txt_recuperar", Variable.formatoDinero.format(jsonObject.getLong("montofinal")));
                                    // The numeric "tipocuotas" string picks a label by position in
                                    // R.array.tipoCobro. For example "2" gives the third label.
                                    item.put("txt_cuotastipo", String.valueOf(adapterCobro.getItem(Integer.valueOf(jsonObject.getString("tipocuotas")))));
                                    item.put("txt_cuotastotales", jsonObject.getString("cuotastotales"));
                                    item.put("txt_idprestamo", jsonObject.getString("id"));
                                    item.put("txt_tipocobroid", jsonObject.getString("tipocuotas"));

                                    // Amounts are read again as numbers so the two derived values
                                    // below can be computed before formatting.
                                    Long montopagado = jsonObject.getLong("montopagado");
                                    Long montoinicial = jsonObject.getLong("montoinicial");
                                    Long montofinal = jsonObject.getLong("montofinal");
                                    // Remaining balance is the total to recover minus what was
                                    // paid. For example 120000 - 30000 gives 90000.
                                    Long montorestante = montofinal - montopagado;
                                    // Interest is the total to recover minus the amount lent. For
                                    // example 120000 - 100000 gives 20000.
                                    Long montointeres = montofinal - montoinicial;

                                    item.put("txt_telefono", jsonObject.getString("telefono"));
                                    item.put("txt_abonado", Variable.formatoDinero.format(jsonObject.getLong("montopagado")));
                                    item.put("txt_restante", Variable.formatoDinero.format(montorestante));
                                    item.put("txt_interesactual", Variable.formatoDinero.format(montointeres));
                                    item.put("txt_interespagado", Variable.formatoDinero.format(jsonObject.getLong("interespagado")));

                                    listaItem_Clientes.add(item);
                                }
                                // A new adapter over the list: after a typed filter the old one
                                // shows its own copy, without the rows just added.
                                iniAdapter();
                                // The count is of rows from this answer, since the list was
                                // cleared before the loop.
                                Toast.makeText(activity, listaItem_Clientes.size() + " prestamos encontrados", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                            Log.e(TAG, "DATA:NULL");
                        }
                    } catch (JSONException e) {
                        // JSON parse failures keep the previous rows and show only the JSON error
                        // message.
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e(TAG, e.getMessage());
                    }
                },
                (VolleyError error) -> {
                    // Network, timeout or HTTP errors end the request the same way as a success
                    // and keep the current list.
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }
                    VolleyLog.e("onErrorResponse", error.getMessage());

                    try{
                        // Any exception from building or showing the snackbar is logged instead of
                        // escaping the callback.
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                    } catch (Exception e){
                        Log.e("Exception TRY", "" + e.getMessage());
                    }

                });

        // The timeout in milliseconds is Variable.REQUEST_TIEMPO_ESPERA times 2500, so a value of
        // 4 gives 10000 ms. Zero retries means one attempt, after which the error callback runs.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Shared by all three request types, so cancelAll("REQUEST") in CONTROL_REQUEST_CANCEL
        // cancels whichever one is pending.
        volleyRequest.setTag("REQUEST");

        requestQueue.add(volleyRequest);
        // Set before CONTROL_REQUEST so the first timer tick, posted to the main thread after this
        // method returns, finds the request active and keeps counting.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

     /**
      * Body for the loan list query: the TAG_CASE value selects the server operation, and "activo"
      * = "1" asks for active loans of the current user.
      */
     private Map<String, String> getParamsCBC() {
         Map<String, String> params = new HashMap<>();
         params.put("TAG_CASE", "TAG_CargarPrestamoInfo");
         params.put("id_usuario", Variable.usuarioId);
         params.put("activo", "1");
         return params;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no response, so no callback runs once the screen is
        // gone. A screen that only stops keeps its request, and the answer shows on its return.
        CONTROL_REQUEST_CANCEL();
        requestQueue.stop();
    }

    /**
     * Starts a one-second timer for the request just queued. Each tick goes to the main thread to
     * advance the dialog and, every tenth second, warn of a slow connection. The timer cancels
     * itself on the first tick after _REQUEST_ACTIVA goes false.
     */
    private void CONTROL_REQUEST() {
        // Created on the main thread, so posts through it run there. The TimerTask itself runs on
        // the Timer's own thread and must not touch views directly.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {
                        // Once the request has ended, this tick still runs the lines below.
                        // _REQUEST_SEG has been reset to 1 by then, so no toast appears.
                        if (_REQUEST_ACTIVA) {
                            _REQUEST_SEG++;
                        } else {
                            timer.cancel();
                        }

                        // Exceptions here, such as from a dialog already dismissed, are caught
                        // below and only logged.
                        dialogProgress.incrementProgress(1);

                        // _REQUEST_SEG starts at 1 and gains one per tick, so it first reaches 10
                        // on the ninth tick, about eight seconds in, and then every ten seconds
                        // after that.
                        if (_REQUEST_SEG % 10 == 0)
                            Toast.makeText(activity, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e("CONTROL_REQUEST", "" + e.getMessage());
                    }
                });
            }
        };

        // A zero delay with a 1000 ms period gives the first tick at once and then one per second.
        timer.schedule(task, 0, 1000);
    }

    /**
     * Marks the request finished, resets the seconds counter and drops every queued request with
     * the "REQUEST" tag. Each request's success and error callbacks and each progress dialog's
     * cancel button call it.
     */
    private void CONTROL_REQUEST_CANCEL() {
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        requestQueue.cancelAll("REQUEST");
    }

    /**
     * Shows the loan options from R.array.opcionesPrestamo as a single choice. Position 1 leads to
     * delete and position 2 to add to route, and positions 3 or more show a not-available toast.
     */
    private void opcionesPrestamo() {
        final String[] opciones = getResources().getStringArray(R.array.opcionesPrestamo);

        // When the user lacks the edit or delete permission, the matching option is kept in the
        // list but its text gets " - No disponible", which the callback below checks for.
        if (Variable.prestamoEditar.equals("0")) {
            opciones[0] = opciones[0] + " - No disponible";
        }

        if (Variable.prestamoEliminar.equals("0")){
            opciones[1] = opciones[1] + " - No disponible";
        }

        new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.continuar)
                .negativeText(R.string.cancelar)
                .negativeColorRes(R.color.Red)
                .items(opciones)
                .itemsCallbackSingleChoice(-1, (dialog, view, which, text) -> {
                    Log.i(TAG, which + " : " + String.valueOf(text));

                    // For "Eliminar - No disponible" the split gives "Eliminar " and " No
                    // disponible". The second part, trimmed, matches and the choice is refused.
                    String[] valor = String.valueOf(text).split("-");

                    // Only the text between the first and second hyphen is compared, so a label
                    // with its own hyphen is blocked only if that part is exactly "No disponible".
                    if (valor.length > 1){
                        if (valor[1].trim().equals("No disponible")) {
                            return false;
                        }
                    }

                    // The switch is on position, not text, so options are recognised by their
                    // order in the string array resource.
                    switch (which){
                        case 0:
                            Log.i(TAG, which + " : " + String.valueOf(text));
                            break;
                        case 1:
                            Log.i(TAG, which + " : " + String.valueOf(text));
                            // dato was filled by the row tap that opened this dialog, so the
                            // confirmation shows that loan.
                            preEliminar();
                            break;
                        case 2:
                            Log.i(TAG, which + " : " + String.valueOf(text));
                            preEnrutar();
                            break;
                        case 3:
                            Log.i(TAG, which + " : " + String.valueOf(text));
                            Toast.makeText(activity, "Opción no disponible.", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Log.i(TAG, which + " : " + String.valueOf(text));
                            Toast.makeText(activity, "Opción no disponible.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    return true;
                }).show();
    }

    /**
     * Asks for confirmation with the selected loan's details. Only the positive button goes on to
     * requestEliminar, and cancel does nothing.
     */
    private void preEliminar() {
        TAG = getClass().getSimpleName() + "->" + new Object() {}.getClass().getEnclosingMethod().getName();

        MaterialDialog dialog = new MaterialDialog
                .Builder( activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content("Seguro que desea ELIMINAR el siguiente prestamo:\n" +
                        "\nPrestamo ID: " + dato.getId() +
                        "\nCliente: " + dato.getNombreCliente() +
                        "\nCC: " + dato.getIdCliente()+
                        "\nCuenta: " + dato.getCuenta() +
                        "\nTipo cobro: " + dato.getTipoCobro() +
                        "\n\nSe eliminará de préstamo, ruta y abonos realizados, y se devolverá el monto prestado al presupuesto.\n")
                .positiveText(R.string.eliminar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog1, which) -> requestEliminar() )
                .onNegative((dialog1, which) -> {} )
                .show();
    }

    /**
     * Sends the delete for the loan in dato with today's short date. A reply whose first row has
     * "response" equal to "-1" is a refused delete; any other first row counts as success and
     * leads to postEliminar.
     */
    private void requestEliminar() {
        dialogProgress = new MaterialDialog
                .Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.eliminando_prestamo)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL()).build();
        dialogProgress.show();

        // Client, name and account are the values read from the tapped row's views, not looked up
        // again.
        Map<String, String> params  = new HashMap<>();
        params.put("TAG_CASE", "TAG_PrestamoEliminar");
        params.put("id_usuario", Variable.usuarioId);
        params.put("id_cliente", dato.getIdCliente() );
        params.put("nombre", dato.getNombreCliente());
        params.put("cuenta", dato.getCuenta());
        params.put("fecha_hoy", Funciones.fechaCorta());
        params.put("id_prestamo", dato.getId());

        // Same callback pattern as the list load: clear the request state, close the dialog, then
        // read the first row of "data".
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST,
                Index.variable.getServiciosPrestamos(),
                params,
                (JSONObject response) -> {
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    try{
                        JSONArray data = response.getJSONArray("data");
                        if (data != null && data.length() > 0 ){
                            JSONObject object = data.getJSONObject(0);
                            // On refusal the server's "data_message" is only logged, and the user
                            // sees a fixed retry message.
                            if (object.getString("response").equals("-1") ){
                                Log.e(TAG, "" + object.getString("data_message"));
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar( Index.contenedor, "ERROR: al eliminar el prestamo seleccionado, intentelo nuevamente.");
                            } else {
                                Log.i(TAG, "Prestamo Eliminado - OK........TRUE");
                                // The list is not reloaded here. postEliminar removes the row
                                // locally and offers a reload.
                                postEliminar();
                            }
                        } else {
                            // An empty "data" array counts as a server error, and the row stays in
                            // the list.
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                            Log.i(TAG, "DATA : NULL");
                        }
                    } catch (JSONException e) {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e(TAG, e.getMessage());
                    }
                },
                (VolleyError error) -> {
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }
                    VolleyLog.e("onErrorResponse", error.getMessage());

                    // Any exception from the snackbar is only logged, as in the other error
                    // callbacks.
                    try{
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                    } catch (Exception e){
                        Log.e("Exception TRY", "" + e.getMessage());
                    }

                });

        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequest.setTag("REQUEST");
        requestQueue.add(volleyRequest);
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    /**
     * Asks for confirmation before adding the selected loan to the collection route, showing name,
     * id and account from dato. Only the positive button continues.
     */
    private void preEnrutar() {
        TAG = getClass().getSimpleName() + "->" + new Object() {}.getClass().getEnclosingMethod().getName();

        MaterialDialog dialog = new MaterialDialog
                .Builder( activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content("Seguro que desea agregar a la Ruta de cobro el siguiente prestamo: \n" +
                        "\nNombre: " + dato.getNombreCliente() +
                        "\nCC: " + dato.getIdCliente()+
                        "\nCuenta: " + dato.getCuenta() + "\n\n¿Agregar a la Ruta?\n")
                .positiveText(R.string.agregar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog1, which) -> requestEnrutar() )
                .onNegative((dialog1, which) -> {} )
                .show();
    }

    /**
     * Posts the selected loan to the routes service, not the loans service. Success and refusal
     * are told apart by the first row's "response" value, as in requestEliminar.
     */
    private void requestEnrutar() {
        dialogProgress = new MaterialDialog
                .Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.txt_enrutarPrestamo)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL()).build();
        dialogProgress.show();

        // Same retry policy, tag and timer as the other requests, so the same cancel button and
        // the one seconds counter apply.
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST,
                Index.variable.getServiciosRutas(),
                getParams_rGP() ,
                (JSONObject response) -> {
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    try{
                        JSONArray dataArray = response.getJSONArray("data");
                        if (dataArray != null && dataArray.length() > 0 ){
                            JSONObject object = dataArray.getJSONObject(0);
                            // "-1" is the only value treated as a failure. Any other value counts
                            // as routed.
                            if (object.getString("response").equals("-1") ){
                                Log.e(TAG, "" + object.getString("data_message"));
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar( Index.contenedor, "ERROR: al registrar el prestamo seleccionado, intentelo nuevamente.");
                            } else {
                                Log.i(TAG, "Prestamo EnRutado - OK........TRUE");
                                // A successful route removes the loan from this list through
                                // postEnRutar.
                                postEnRutar();
                            }
                        } else {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                            Log.i(TAG, "DATA : NULL");
                        }
                    } catch (JSONException e) {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e(TAG, e.getMessage());
                    }
                },
                (VolleyError error) -> {
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }
                    VolleyLog.e("onErrorResponse", error.getMessage());

                    try{
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                    } catch (Exception e){
                        Log.e("Exception TRY", "" + e.getMessage());
                    }

                });

        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequest.setTag("REQUEST");
        requestQueue.add(volleyRequest);
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    /**
     * Body for the add-to-route call. It sends the loan's numeric charge type id rather than its
     * label, plus today's date from Funciones.fechaCorta().
     */
    private Map<String, String> getParams_rGP() {
        Map<String, String> params = new HashMap<>();
        params.put("TAG_CASE", "TAG_EnRutarPrestamo");
        params.put("id_usuario", Variable.usuarioId);
        params.put("id_cliente", dato.getIdCliente());
        params.put("nombre", dato.getNombreCliente());
        params.put("cuenta", dato.getCuenta() );
        params.put("activo", "1");
        params.put("fecha_hoy", Funciones.fechaCorta() );
        params.put("id_prestamo", dato.getId() );
        // Comes from the hidden txt_tipocobroid view of the tapped row.
        params.put("tipocuotas", dato.getTipoCobroId() );
        return params;
    }

    /**
     * Removes the routed loan from the list, then shows the confirmation text. Accepting it
     * reloads the list from the server through recargar.
     */
    private void postEnRutar() {
        try {
            // Removes the tapped row right away, taken from the adapter, which may show a filtered
            // copy. An invalid position is caught so the confirmation still appears.
            listaItem_Clientes.remove(itemadapter.getItem(POSITEM));
            iniAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Spanned mensaje;
        // From API 24 the one-argument fromHtml is deprecated, so the mode flag form is used there
        // and the older form below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mensaje = Html.fromHtml(activity.getString(R.string.str_postenrutar), Html.FROM_HTML_MODE_LEGACY);
        else
            mensaje = Html.fromHtml(activity.getString(R.string.str_postenrutar));

        MaterialDialog dialog = new MaterialDialog
                .Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(mensaje)
                .positiveText(R.string.aceptar)
                .onPositive((dialog1, which) ->  recargar())
                .show();
    }

    /**
     * Removes the deleted loan from the list, then shows the delete confirmation. Accepting it
     * reloads the list from the server.
     */
    private void postEliminar() {
        try {
            // Same removal of the tapped row as after routing. A bad index is caught.
            listaItem_Clientes.remove(itemadapter.getItem(POSITEM));
            iniAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same version split as in postEnRutar, for the delete confirmation text.
        Spanned mensaje;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mensaje = Html.fromHtml(activity.getString(R.string.str_post_prestamo_eliminar), Html.FROM_HTML_MODE_LEGACY);
        else
            mensaje = Html.fromHtml(activity.getString(R.string.str_post_prestamo_eliminar));

        MaterialDialog dialog = new MaterialDialog
                .Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(mensaje)
                .positiveText(R.string.aceptar)
                .onPositive((dialog1, which) ->  recargar())
                .show();
    }
}
