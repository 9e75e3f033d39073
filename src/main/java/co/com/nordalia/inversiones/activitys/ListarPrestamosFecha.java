/*
 * Shows the loans found for one date, fetched from a server by POST, in a filterable list, and
 * lets the user delete a loan or add it to the collection route. The date label is the shared
 * state: onPostCreate, the reload menu action and each date pick send its text to
 * cargarPrestamosFecha, whose response fills listaItem_Clientes and rebuilds the adapter. Tapping
 * a row copies that row's values into dato and its position into POSITEM. The options dialog then
 * leads through a confirmation to requestEliminar or requestEnrutar, and success removes the row
 * locally before a reload. All three requests share one Volley queue, one tag, one progress dialog
 * field and one seconds counter driven by CONTROL_REQUEST.
 */
package co.com.nordalia.inversiones.activitys;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListarPrestamosFecha extends AppCompatActivity {

    /**
     * Log tag that cargarPrestamosFecha, preEliminar and preEnrutar overwrite with
     * "Class->method". Later log lines, including those in network callbacks, use whichever value
     * was set last: requestEliminar logs under "...->preEliminar", for example.
     */
    private String TAG = this.getClass().getSimpleName();

    /**
     * List of loans for the selected date. Its adapter is replaced on every iniAdapter call.
     */
    private ListView lv_listaClientes;
    /**
     * Current adapter over listaItem_Clientes. The search box filters through it, and POSITEM
     * indexes its rows, which may be a filtered subset.
     */
    private SimpleAdapter itemadapter;
    /**
     * Shows the selected date as yyyy-MM-dd. getParamsCBC reads this text as the query date, so it
     * is the only place the chosen date is stored.
     */
    private TextView tv_fechaHoy;
    /**
     * Backing rows for the adapter, one map per loan, keyed by the names in iniAdapter's "from"
     * array.
     */
    private ArrayList<HashMap<String, String>> listaItem_Clientes;

    /**
     * Loan picked by the last row tap. preEliminar, requestEliminar, preEnrutar and getParams_rGP
     * read it.
     */
    private BuscarDato dato;

    /**
     * Labels from R.array.tipoCobro. In this class they are used only to turn a numeric tipocuotas
     * value into its label, by position.
     */
    private ArrayAdapter<CharSequence> adapterCobro;

    /**
     * Progress dialog of the current request. Each request builds a new one into this field, so
     * callbacks and the timer act on whichever dialog was created last.
     */
    private MaterialDialog dialogProgress;
    private Activity activity;

    /**
     * Volley queue owned by this activity. It is created in onCreate and stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * True while a request is pending. CONTROL_REQUEST's timer stops at its first tick after this
     * turns false.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter for the pending request. It starts at 1 and is reset to 1 by
     * CONTROL_REQUEST_CANCEL.
     */
    private int _REQUEST_SEG = 1;

    /**
     * Position of the last tapped row. postEliminar and postEnRutar remove the adapter's row at
     * this position from listaItem_Clientes.
     */
    private int POSITEM = 0;
    /**
     * Gate for onfechaOk: a picked date triggers a reload only while this is true. The click
     * handler clears it, but showDatePickerDialog sets it again right away, so every pick reloads.
     */
    boolean SW_BUSCANDO = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and the queue are set up here. The first load waits for onPostCreate, so the date
        // label already holds its default when getParamsCBC reads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prestamos_fecha);

        activity = this;

        requestQueue = Volley.newRequestQueue(this);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_menu_back);
            actionBar.setTitle("");
        }


        //spinner adapter CUOTAS
        adapterCobro = ArrayAdapter.createFromResource(activity, R.array.tipoCobro, R.layout.view_item_spinner);

        lv_listaClientes = findViewById(R.id.lv_lista_clientes);
        listaItem_Clientes = new ArrayList<>();

        dato = new BuscarDato();

        // Attaches an empty adapter so the filter and item clicks have a target before data
        // arrives.
        iniAdapter();

        // Values are read from the tapped row's views rather than from listaItem_Clientes, because
        // with a filter active the adapter position does not match the list index.
        lv_listaClientes.setOnItemClickListener((adapterView, view, i, l) -> {
            TextView idCliente = view.findViewById(R.id.txt_id);
            TextView nombre = view.findViewById(R.id.txt_nombre);
            TextView cuenta = view.findViewById(R.id.txt_cuenta);
            TextView id_prestamo = view.findViewById(R.id.txt_idprestamo);
            TextView tipoCobro_id = view.findViewById(R.id.txt_tipocobroid);
            TextView tipoCobro = view.findViewById(R.id.txt_cuotastipo);

            dato = new BuscarDato();
            dato.setIdCliente(idCliente.getText().toString());
            dato.setNombreCliente(nombre.getText().toString());
            dato.setCuenta(cuenta.getText().toString());
            dato.setId(id_prestamo.getText().toString());
            dato.setTipoCobro(tipoCobro.getText().toString());
            dato.setTipoCobroId(tipoCobro_id.getText().toString());
            dato.setBuscando(true);

            POSITEM = i;
            opcionesPrestamo();
        });

        EditText editText_buscar = findViewById(R.id.txt_filtro_buscarclientes);
        editText_buscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters on each keystroke. SimpleAdapter's filter keeps maps where any bound
                // value, or a space-separated word in it, starts with the typed text, ignoring
                // case. It runs asynchronously and shows a filtered copy, not listaItem_Clientes
                // itself.
                itemadapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        tv_fechaHoy = findViewById(R.id.tv_id_fechahoy);
        // Default date from Funciones.fechaCorta(), shown until the user picks another one.
        tv_fechaHoy.setText(Funciones.fechaCorta());

        findViewById(R.id.ll_seleccionar_fecha).setOnClickListener(view -> {
            SW_BUSCANDO = false;
            showDatePickerDialog();
        });
    }

    private void showDatePickerDialog() {
        SW_BUSCANDO = true;
        final Calendar calendar = Calendar.getInstance();

        // The picker always opens on the device's current date, not on the date in the label.
        DatePickerDialog dpd = new DatePickerDialog(activity, this::onfechaOk, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dpd.show();
    }

    /**
     * Date picker callback. It writes the picked date into the label as yyyy-MM-dd, padding month
     * and day to two digits, then reloads if SW_BUSCANDO is set.
     */
    public void onfechaOk(DatePicker datePicker, int año, int mes, int dia) {
        String a = String.valueOf(año);
        // Calendar months are zero-based, so mes 8 becomes "9", padded below to "09". A dia of 15
        // stays "15".
        String m = String.valueOf(mes + 1);
        String d = String.valueOf(dia);
        String time_set = String.format("%s-%s-%s",
                a,
                (mes + 1) < 10 ? "0" + m : m,
                dia < 10 ? "0" + d : d);

        tv_fechaHoy.setText(time_set.trim());

        if (SW_BUSCANDO) cargarPrestamosFecha();
    }

    /**
     * Used after an accepted delete or route. It rebuilds the adapter, then queries again with the
     * current date label.
     */
    private void recargar() {
        iniAdapter();
        cargarPrestamosFecha();
    }

    /**
     * Each call builds a fresh adapter over the same list. The "from" keys and the "to" view ids
     * pair up by index, so both arrays must stay in the same order and length.
     */
    private void iniAdapter() {
        itemadapter = new SimpleAdapter(
                this.getBaseContext(),
                listaItem_Clientes,
                R.layout.item_listar_prestamos,
                new String[]{
                        "txt_nombre",   //TP0
                        "txt_id",       //TP1
                        "txt_cuenta",   //TP2
                        "txt_activo",   //TP3
                        "txt_finicial", //TP4
                        "txt_ffinal",   //TP5
                        "txt_dias",     //TP6
                        "txt_interes",  //TP7
                        "txt_cuotas",   //TP8
                        "txt_prestado", //TP9
                        "txt_recuperar",//TP10
                        "txt_cuotastipo",               //TP11
                        "txt_cuotastotales",            //TP12
                        "txt_idprestamo",               //TP13
                        "txt_tipocobroid"               //TP14
                },
                new int[]{
                        R.id.txt_nombre,
                        R.id.txt_id,
                        R.id.txt_cuenta,
                        R.id.txt_activo,
                        R.id.txt_finicial,
                        R.id.txt_ffinal,
                        R.id.txt_dias,
                        R.id.txt_interes,
                        R.id.txt_cuotas,
                        R.id.txt_prestado,
                        R.id.txt_recuperar,
                        R.id.txt_cuotastipo,
                        R.id.txt_cuotastotales,
                        R.id.txt_idprestamo,
                        R.id.txt_tipocobroid
                });

        // Replacing the adapter drops any active filter. The new one shows all of
        // listaItem_Clientes even if the search box still holds text.
        lv_listaClientes.setAdapter(itemadapter);
        itemadapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // First load. It runs after onCreate has set the default date label.
        cargarPrestamosFecha();  //carga los prestamos de la fecha seleccionada
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. The reload action queries again without rebuilding the adapter
        // first; the response handler rebuilds it.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_buscar_recargar:
                cargarPrestamosFecha();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog, posts the date query, and turns the response into rows. Success
     * replaces the list; a "-1" marker empties it. An empty array, a JSON error or a network error
     * keeps the old rows and only warns.
     */
    private void cargarPrestamosFecha() {
        // The empty anonymous class is declared inside this method, so getEnclosingMethod()
        // returns this method's name for the tag.
        TAG = this.getClass().getSimpleName() + "->" + new Object() {
        }.getClass().getEnclosingMethod().getName();

        //CREAR DIALOG PROGRESS
        dialogProgress = new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.porFavorEspereCargando)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();

        dialogProgress.show();

        //INICIALIZAR REQUEST
        VolleyRequest volleyRequest = new VolleyRequest(
                Request.Method.POST,
                Index.variable.getServiciosPrestamos(),
                getParamsCBC(),
                response -> {
                    // Marks the request finished first, so the timer stops at its next tick,
                    // whatever the outcome below.
                    CONTROL_REQUEST_CANCEL();

                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    try {
                        JSONArray data = response.getJSONArray("data");
                        // A present but empty array goes to the server-error branch below, not to
                        // the zero-rows message.
                        if (data != null && data.length() > 0) {
                            // The server signals no rows with a single row whose id_cliente is
                            // "-1". In that case the list is emptied.
                            if (data.getJSONObject(0).getString("id_cliente").equals("-1")) {
                                Log.w(TAG, "........FALSE");
                                listaItem_Clientes.clear();
                                iniAdapter();

                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }

                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
                            } else {
                                // The list is cleared only once a usable array has arrived. The
                                // error paths keep the previous rows.
                                listaItem_Clientes.clear();

                                for (int x = 0; x < data.length(); x++) {
                                    JSONObject o = data.getJSONObject(x);

                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("txt_id", o.getString("id_cliente"));       //cedula
                                    map.put("txt_nombre", o.getString("nombre"));               //nombre
                                    map.put("txt_cuenta", o.getString("cuenta"));               //cuenta
                                    // Only the exact string "1" shows as "Si". Any other value
                                    // shows "No".
                                    if (o.getString("activo").equals("1"))
                                        map.put("txt_activo", "Si");                                //activo
                                    else
                                        map.put("txt_activo", "No");                                //activo
                                    map.put("txt_finicial", o.getString("fechainicial"));       //fecha inicial
                                    map.put("txt_ffinal", o.getString("fechafinal"));           //fecha final
                                    map.put("txt_dias", o.getString("diasplazo"));              //dias plazo
                                    map.put("txt_interes", o.getString("interes"));             //interes
                                    // Amounts are read as longs and formatted with
                                    // Variable.formatoDinero before display.
                                    map.put("txt_cuotas", Variable.formatoDinero.format(o.getLong("cuotadiaria")));          //cuota dia
                                    map.put("txt_prestado", Variable.formatoDinero.format(o.getLong("montoinicial")));       //monto inicial
                                    map.put("txt_recuperar", Variable.formatoDinero.format(o.getLong("montofinal")));        //monto final
                                    // The numeric tipocuotas value picks a label from
                                    // R.array.tipoCobro by position: "2" gives the third entry.
                                    // The raw number is also kept under txt_tipocobroid for the
                                    // route request.
                                    map.put("txt_cuotastipo", String.valueOf(adapterCobro.getItem(Integer.valueOf(o.getString("tipocuotas")))));//tipo cuotas cobro
                                    map.put("txt_cuotastotales", o.getString("cuotastotales"));   //total cuotas
                                    map.put("txt_idprestamo", o.getString("id"));                     //id prestamo
                                    map.put("txt_tipocobroid", o.getString("tipocuotas"));            //tipo cobro id

                                    listaItem_Clientes.add(map); //agregar registro al ArrayList
                                } //for

                                // A new adapter over the list, once all rows have been added: after
                                // a typed filter the old one shows its own copy, without them.
                                iniAdapter();

                                // Reports how many rows the response produced.
                                Toast.makeText(activity, listaItem_Clientes.size() + " prestamos encontrados", Toast.LENGTH_LONG).show();
                            } //if (data.getJSONObject(0).getString("id_cliente").equals("-1"))
                        } else {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }

                            // Reached when "data" is an empty array.
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));

                            Log.e(TAG, "DATA:NULL");
                        } //else

                    } catch (JSONException e) {
                        //JSONException
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }

                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));

                        Log.e(TAG, e.getMessage());
                    } //catch (JSONException e)
                }, error -> {
            //onErrorResponse
            CONTROL_REQUEST_CANCEL();

            if (dialogProgress.isShowing())
                dialogProgress.dismiss();

            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                Index.fx.alert();
            }

            // Logs the Volley error message, then shows a generic error snackbar.
            VolleyLog.e("onErrorResponse", error.getMessage());

            try {
                // The snackbar call is guarded, so a failure there is only logged and the callback
                // still ends normally.
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e("Exception TRY", "" + e.getMessage());
            }

        }
        ); //volley request

        // Añadir el request a la cola
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // All three request types share this tag, so one cancelAll("REQUEST") stops any of them.
        volleyRequest.setTag("REQUEST");
        requestQueue.add(volleyRequest);

        //ACTIVAR VARIABLE REQUEST ACTIVA
        _REQUEST_ACTIVA = true;
        // The flag must be set before the timer starts, or its first tick, which runs at once,
        // would cancel the timer.
        CONTROL_REQUEST();
    }

    /**
     * Builds the POST body for the date query. fecha_hoy is the label's text, not necessarily
     * today's date.
     */
    private Map<String, String> getParamsCBC() {
        Map<String, String> params = new HashMap<>();
        params.put("TAG_CASE", "TAG_CargarPrestamoInfoFecha");
        params.put("id_usuario", Variable.usuarioId);
        params.put("fecha_hoy", tv_fechaHoy.getText().toString());
        params.put("activo", "1");

        return params;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no response, so no callback runs once the screen is
        // gone. A screen that only stops keeps its request, and the answer shows on its return.
        CONTROL_REQUEST_CANCEL();
        // Stopping the queue keeps it from dispatching anything left after the cancel.
        requestQueue.stop();
    }

    /**
     * Counts seconds while a request is pending and advances the progress dialog. Each call starts
     * its own Timer.
     */
    private void CONTROL_REQUEST() {
        // The Handler is bound to the calling thread, the main thread here. Posting through it
        // lets the timer's background thread touch the dialog and show toasts.
        final Handler handler = new Handler();

        final Timer timer = new Timer();
        TimerTask contadorTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {
                        //----------------------------------
                        if (_REQUEST_ACTIVA)
                            _REQUEST_SEG++;
                        else
                            timer.cancel();

                        dialogProgress.incrementProgress(1);

                        // The counter starts at 1 and rises once per tick from time 0, so it hits
                        // 10 on the tick about 8 s in and 20 about 18 s in. A slow-connection
                        // toast shows each time.
                        if ((_REQUEST_SEG % 10) == 0) {
                            Toast.makeText(activity, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        Log.e("CONTROL_REQUEST", "" + e.getMessage());
                    }
                });
            }
        };
        // First tick has no delay, then one tick every 1000 ms.
        timer.schedule(contadorTask, 0, 1000);
    }

    /**
     * Marks no request as active, resets the counter, and cancels every queued or in-flight
     * request with the shared tag. Cancelled requests deliver no response callback.
     */
    private void CONTROL_REQUEST_CANCEL() {
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        requestQueue.cancelAll("REQUEST");
    }

    /**
     * Lists the actions for the tapped loan. Entries the user lacks permission for are marked and
     * do nothing when chosen.
     */
    private void opcionesPrestamo() {
        String[] item = getResources().getStringArray(R.array.opcionesPrestamo);

        // A permission value of "0" disables entry 0. Entry 1 is checked the same way just below.
        // Entry 2 is never marked.
        if (Variable.prestamoEditar.equals("0")) {
            item[0] += " - No disponible";
        }

        if (Variable.prestamoEliminar.equals("0")) {
            item[1] += " - No disponible";
        }

        new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.continuar)
                .negativeText(R.string.cancelar)
                .negativeColorRes(R.color.Red)
                .items(item)
                .itemsCallbackSingleChoice(-1, (dialog, view, which, text) -> {
                    Log.i(TAG, which + " : " + text);
                    // A marked label "X - No disponible" splits into "X " and " No disponible".
                    // The trimmed second part matches, so the callback returns false before any
                    // action runs.
                    String[] string = String.valueOf(text).split("-");

                    if (string.length > 1) {
                        if (string[1].trim().equals("No disponible")) {
                            return false;
                        }
                    }

                    switch (which) {
                        // Entry 0 only logs; no edit action is started.
                        case 0://EDITAR PRESTAMO
                            Log.i(TAG, which + " : " + text);
                            break;
                        case 1://ELIMINAR PRESTAMO
                            Log.i(TAG, which + " : " + text);
                            preEliminar();
                            break;
                        case 2://ENRUTAR PRESTAMO
                            Log.i(TAG, which + " : " + text);
                            preEnrutar();
                            break;
                        default:
                            Log.i(TAG, which + " : " + text);
                            // Any position past 2, if the array has more entries, only shows this
                            // toast.
                            Toast.makeText(activity, "Opción no disponible.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    return true;
                })
                .show();
    }

    /**
     * Asks for confirmation, showing the fields held in dato. Only the positive button sends the
     * delete request.
     */
    private void preEliminar() {
        TAG = this.getClass().getSimpleName() + "->" + new Object() {
        }.getClass().getEnclosingMethod().getName();
        new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(
                        "Seguro que desea ELIMINAR el siguiente prestamo:"
                                + "\n\nPrestamo ID: " + dato.getId()
                                + "\nCliente: " + dato.getNombreCliente()
                                + "\nCC: " + dato.getIdCliente()
                                + "\nCuenta: " + dato.getCuenta()
                                + "\nTipo cobro: " + dato.getTipoCobro()
                                + "\n\nSe eliminará de préstamo, ruta y abonos realizados, y se devolverá el monto prestado al presupuesto."
                                + "\n"
                )
                .positiveText(R.string.eliminar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> requestEliminar())
                .onNegative((dialog, which) -> {
                })
                .show();
    }

    /**
     * Sends the delete for dato's loan, using the same dialog, tag, timeout and counter as the
     * list query. fecha_hoy here is today's date from Funciones.fechaCorta(), not the date in the
     * label.
     */
    private void requestEliminar() {
        //CREAR DIALOG PROGRESS
        dialogProgress = new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.eliminando_prestamo)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();

        dialogProgress.show();

        Map<String, String> params = new HashMap<>();
        //1... tag identificador
        params.put("TAG_CASE", "TAG_PrestamoEliminar");
        //2... id_usuario
        params.put("id_usuario", Variable.usuarioId);
        params.put("id_cliente", dato.getIdCliente());
        params.put("nombre", dato.getNombreCliente());
        params.put("cuenta", dato.getCuenta());
        params.put("fecha_hoy", Funciones.fechaCorta());
        params.put("id_prestamo", dato.getId());

        VolleyRequest volleyRequest = new VolleyRequest(
                Request.Method.POST,
                Index.variable.getServiciosPrestamos(),
                params,
                response -> {
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    try {
                        JSONArray data = response.getJSONArray("data");
                        if (data != null && data.length() > 0) {

                            JSONObject o = data.getJSONObject(0);
                            // Only the first array element is read. A "response" of "-1" means
                            // failure, and its data_message is logged. Any other value counts as
                            // success.
                            if (o.getString("response").equals("-1")) {

                                Log.e(TAG, "" + o.getString("data_message"));

                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }

                                Mensaje.snackBar(Index.contenedor, "ERROR: al eliminar el prestamo seleccionado, intentelo nuevamente.");
                            } else {
                                Log.i(TAG, "Prestamo Eliminado - OK........TRUE");

                                // Success updates the local list at once. The server list is
                                // reloaded only when the user accepts the follow-up dialog.
                                postEliminar();
                            } //else
                        } else {

                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }

                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));

                            Log.i(TAG, "DATA : NULL");
                        } //else

                    } catch (JSONException e) {
                        //JSONException
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }

                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));

                        Log.e(TAG, e.getMessage());
                    } //catch (JSONException e)
                }, error -> {
            //onErrorResponse
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing())
                dialogProgress.dismiss();

            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                Index.fx.alert();
            }

            VolleyLog.e("onErrorResponse", error.getMessage());

            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e("Exception TRY", "" + e.getMessage());
            }

        }
        ); //volley request


        // Añadir el request a la cola
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequest.setTag("REQUEST");
        // Added to this activity's requestQueue, which Cancelar and onDestroy clear.
        requestQueue.add(volleyRequest);

        //ACTIVAR VARIABLE REQUEST ACTIVA
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();

    }

    /**
     * Asks for confirmation before routing dato's loan. Only the positive button calls
     * requestEnrutar.
     */
    private void preEnrutar() {
        TAG = this.getClass().getSimpleName() + "->" + new Object() {
        }.getClass().getEnclosingMethod().getName();
        new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(
                        "Seguro que desea agregar a la Ruta de cobro el siguiente prestamo: "
                                + "\n\nNombre: " + dato.getNombreCliente()
                                + "\nCC: " + dato.getIdCliente()
                                + "\nCuenta: " + dato.getCuenta()
                                + "\n\n¿Agregar a la Ruta?"
                                + "\n")
                .positiveText(R.string.agregar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> requestEnrutar())
                .onNegative((dialog, which) -> {
                })
                .show();
    }

    /**
     * Sends dato's loan to the routes service instead of the loans service. Its dialog, tag,
     * counter and response format match requestEliminar.
     */
    private void requestEnrutar() {
        //CREAR DIALOG PROGRESS
        dialogProgress = new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.txt_enrutarPrestamo)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();

        dialogProgress.show();

        VolleyRequest volleyRequest = new VolleyRequest(
                Request.Method.POST,
                Index.variable.getServiciosRutas(),
                getParams_rGP(),
                response -> {
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    try {
                        JSONArray data = response.getJSONArray("data");
                        if (data != null && data.length() > 0) {

                            JSONObject o = data.getJSONObject(0);
                            // As in requestEliminar, a "-1" response means failure and anything
                            // else means success.
                            if (o.getString("response").equals("-1")) {

                                Log.e(TAG, "" + o.getString("data_message"));

                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }

                                Mensaje.snackBar(Index.contenedor, "ERROR: al registrar el prestamo seleccionado, intentelo nuevamente.");
                            } else {
                                Log.i(TAG, "Prestamo EnRutado - OK........TRUE");

                                postEnRutar();
                            } //else
                        } else {

                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }

                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));

                            Log.i(TAG, "DATA : NULL");
                        } //else

                    } catch (JSONException e) {
                        //JSONException
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }

                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));

                        Log.e(TAG, e.getMessage());
                    } //catch (JSONException e)
                }, error -> {
            //onErrorResponse
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing())
                dialogProgress.dismiss();

            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                Index.fx.alert();
            }

            VolleyLog.e("onErrorResponse", error.getMessage());

            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e("Exception TRY", "" + e.getMessage());
            }

        }
        ); //volley request

        // Añadir el request a la cola
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequest.setTag("REQUEST");
        // Added to this activity's requestQueue, which Cancelar and onDestroy clear.
        requestQueue.add(volleyRequest);

        //ACTIVAR VARIABLE REQUEST ACTIVA
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();

    }

    /**
     * Builds the route request body. It includes the numeric collection-type id from the tapped
     * row, not its label, and today's date rather than the selected one.
     */
    private Map<String, String> getParams_rGP() {
        Map<String, String> params = new HashMap<>();

        //1... tag identificador
        params.put("TAG_CASE", "TAG_EnRutarPrestamo");

        //2... id_usuario
        params.put("id_usuario", Variable.usuarioId);
        params.put("id_cliente", dato.getIdCliente());
        params.put("nombre", dato.getNombreCliente());
        params.put("cuenta", dato.getCuenta());
        params.put("activo", "1");

        //3... fecha de hoy
        params.put("fecha_hoy", Funciones.fechaCorta());
        params.put("id_prestamo", dato.getId());
        params.put("tipocuotas", dato.getTipoCobroId());
        return params;
    }

    /**
     * Removes the routed row from the local list at once, taken from the adapter, which may show
     * a filtered copy. Any exception, for example an index that no longer exists, is only printed.
     * Pressing accept then reloads from the server.
     */
    private void postEnRutar() {
        try {
            listaItem_Clientes.remove(itemadapter.getItem(POSITEM));
            iniAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Spanned spanned;
        // On API 24 and later the flagged fromHtml overload is used. FROM_HTML_MODE_LEGACY keeps
        // the same output as the older single-argument call used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(activity.getString(R.string.str_postenrutar), Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(activity.getString(R.string.str_postenrutar));
        }
        new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.aceptar)
                .onPositive((dialog, which) -> recargar())
                .show();
    }

    /**
     * Same steps as postEnRutar, but for a deleted loan. It removes the adapter's row at POSITEM,
     * rebuilds the adapter, then shows the deletion message, whose accept button reloads from the
     * server.
     */
    private void postEliminar() {
        try {
            listaItem_Clientes.remove(itemadapter.getItem(POSITEM));
            iniAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(activity.getString(R.string.str_post_prestamo_eliminar), Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(activity.getString(R.string.str_post_prestamo_eliminar));
        }
        new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.aceptar)
                .onPositive((dialog, which) -> recargar())
                .show();
    }
}
