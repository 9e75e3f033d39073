/*
 * Shows a list of clients loaded from the server for the current user and hands the tapped client
 * back to the calling screen as a result. onCreate builds the list along with its click and filter
 * listeners. onPostCreate or the reload menu item then run cargarBuscarClientes, which opens a
 * modal progress dialog, queues a tagged Volley POST and starts a one-second ticker. The response
 * or error callback first calls CONTROL_REQUEST_CANCEL, which clears _REQUEST_ACTIVA so the ticker
 * stops on its next tick. It then fills listaItem_Clientes and rebinds the ListView, or shows a
 * snackbar. The request flag, the seconds counter and the dialog are shared by the loader, the
 * ticker and the callbacks.
 */
package co.com.nordalia.inversiones.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscarClientesPagoDiario extends AppCompatActivity {

    /**
     * Reassigned by cargarBuscarClientes to the class name plus the method name, giving
     * "BuscarClientesPagoDiario->cargarBuscarClientes", which the response callback then uses in
     * its log lines.
     */
    private String TAG = getClass().getSimpleName();

    private Activity activity;
    /**
     * Replaced on each load. The callbacks and the ticker read this field when they run, so they
     * act on the dialog built by the latest load.
     */
    private MaterialDialog dialogProgress;
    private RequestQueue requestQueue;
    /**
     * Backing rows of the list, one map per client keyed by the tv_* names bound in the adapter. A
     * successful load clears and refills it.
     */
    private ArrayList<HashMap<String, String>> listaItem_Clientes;
    private SimpleAdapter itemadapter;
    /**
     * Only ever read and written on the main thread. Volley callbacks, onDestroy and the timer's
     * posted runnable all run there.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Ticker counter. It starts at 1, grows once per tick while a request is active, and
     * CONTROL_REQUEST_CANCEL resets it to 1.
     */
    private int _REQUEST_SEG = 1;
    /**
     * Built only to turn the numeric tipocuotas code from the server into its label, by position
     * in R.array.tipoCobro.
     */
    private ArrayAdapter<CharSequence> adapterCobro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscarclientes);
        activity = this;
        // One queue per screen. onDestroy cancels its tagged request and then stops it.
        requestQueue = Volley.newRequestQueue(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_menu_back);
            actionBar.setTitle("");
        }
        ListView lv_lista = findViewById(R.id.lv_lista_clientes);
        listaItem_Clientes = new ArrayList<>();
        adapterCobro =
                ArrayAdapter.createFromResource(activity, R.array.tipoCobro, R.layout.view_item_spinner);
        //Items
        itemadapter = new SimpleAdapter(getBaseContext(), listaItem_Clientes, R.layout.item_ruta_normal,
                new String[]{"tv_nombre", "tv_identificacion", "tv_cuenta", "tv_estado", "tv_idprestamo",
                        "tv_tipocuotas", "tv_direccion", "tv_nota_prestamo"},
                new int[]{R.id.tv_nombre, R.id.tv_identificacion, R.id.tv_cuenta, R.id.tv_estado, R.id.tv_idprestamo,
                        R.id.tv_tipocuotas, R.id.tv_direccion, R.id.tv_nota_prestamo});
        // Each key in the from array is bound to the view at the same position in the to array, so
        // the response callback must put exactly these keys. The list is still empty here, so rows
        // only appear after a load.
        lv_lista.setAdapter(itemadapter);
        itemadapter.notifyDataSetChanged();
        //Items Click
        lv_lista.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Values are read from the tapped row's views rather than from listaItem_Clientes by
            // position. After filtering, the position counts only the matching rows, not the full
            // list.
            TextView tv_identificacion = view.findViewById(R.id.tv_identificacion);
            TextView tv_nombre = view.findViewById(R.id.tv_nombre);
            TextView tv_cuenta = view.findViewById(R.id.tv_cuenta);
            BuscarDato dato = new BuscarDato();
            dato.setIdCliente(tv_identificacion.getText().toString());
            dato.setNombreCliente(tv_nombre.getText().toString());
            dato.setCuenta(tv_cuenta.getText().toString());
            dato.setBuscando(true);
            Intent intent = new Intent();
            intent.putExtra("Dato", dato);
            // The caller receives the BuscarDato under the "Dato" extra with RESULT_OK. Leaving by
            // Home or back sets no result, so the caller sees RESULT_CANCELED.
            setResult(Activity.RESULT_OK, intent);
            activity.finish();
        });
        //Filtro
        EditText txt_filtro = findViewById(R.id.txt_filtro_buscarclientes);
        // Each keystroke reruns SimpleAdapter's filter with the whole text. The filter works in
        // the background and redraws the list when it publishes its result.
        txt_filtro.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Se ejecuta cuando digitan caracteres
                itemadapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loading starts here, after onCreate has built the views and the adapter, once each time
        // the screen is created.
        cargarBuscarClientes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_buscar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_buscar_recargar:
                // Reload runs the whole load again with a fresh dialog and ticker. A successful
                // answer replaces the rows.
                cargarBuscarClientes();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Handled items still fall through to the superclass, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    private void cargarBuscarClientes() {
        // The anonymous class exists only so getEnclosingMethod can yield this method's name,
        // "cargarBuscarClientes", for the log tag.
        String TAG_METHOD = new Object() {
        }.getClass().getEnclosingMethod().getName();
        TAG = getClass().getSimpleName() + "->" + TAG_METHOD;
        // Back and outside taps cannot dismiss the dialog. Its Cancel button calls
        // CONTROL_REQUEST_CANCEL, which drops the tagged request and stops the ticker, so neither
        // callback then runs.
        dialogProgress = new MaterialDialog.Builder(activity).iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                .content(R.string.porFavorEspereCargando).progress(true, 80, false)
                .cancelable(false).positiveText(R.string.cancelar).onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();
        dialogProgress.show();
        //--------------- Volley Requerimiento ----------------
        VolleyRequest req = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosClientes(), getParams_cBC(),
                response -> {
                    // Stops the ticker before anything else, so no further progress steps or
                    // slow-connection toasts appear while the answer is handled.
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing()) {
                        dialogProgress.dismiss();
                    }
                    try {
                        // Obtencion de objeto data del servidor
                        JSONArray myresponse = response.getJSONArray("data");
                        // A missing or non-array data key throws JSONException into the catch
                        // below. An empty array takes the server-error branch.
                        if (myresponse != null && myresponse.length() > 0) {
                            // id_cliente -1 indica que no hay registros
                            if (myresponse.getJSONObject(0).getString("id_cliente").equals("-1")) {
                                // The rows already shown are kept. Only a warning log, the
                                // optional alert and a snackbar follow.
                                Log.w(TAG, "........FALSE");
                                // Index.fx.alert() runs only when the cb_conf_sonido preference is
                                // true. The same check comes before every error snackbar in this
                                // method.
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                    Index.fx.alert();
                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
                            } else {
                                // Cleared before refilling so that a reload replaces the rows
                                // instead of appending to them.
                                listaItem_Clientes.clear();
                                for (int i = 0; i < myresponse.length(); i++) {
                                    JSONObject item_data = myresponse.getJSONObject(i);
                                    HashMap<String, String> itemlista = new HashMap<>();
                                    itemlista.put("tv_identificacion", item_data.getString("id_cliente"));
                                    itemlista.put("tv_nombre", item_data.getString("nombre"));
                                    itemlista.put("tv_cuenta", item_data.getString("cuenta"));
                                    itemlista.put("tv_direccion", item_data.getString("direccion"));
                                    itemlista.put("tv_nota_prestamo", item_data.getString("nota_prestamo"));
                                    itemlista.put("tv_idprestamo", item_data.getString("id_prestamo"));
                                    // tipocuotas is parsed as an integer and used as a zero-based
                                    // position in R.array.tipoCobro, so "0" yields the first label
                                    // of that array.
                                    String tipoCobro = String.valueOf(adapterCobro.getItem(Integer.valueOf(item_data.getString("tipocuotas"))));
                                    itemlista.put("tv_tipocuotas", tipoCobro);
                                    // activo is first mapped to a local code: "1" becomes 0, "0"
                                    // becomes 1 and "2" becomes 2. Any other text keeps -1.
                                    byte estado = -1;
                                    switch (item_data.getString("activo")) {
                                        case "1":
                                            estado = 0;
                                            break;
                                        case "0":
                                            estado = 1;
                                            break;
                                        case "2":
                                            estado = 2;
                                            break;
                                    }
                                    // The code picks the label: 0 gives "Debe", 1 gives "Pago", 2
                                    // gives "Aplazado", and -1 falls to the default, also "Debe".
                                    // So activo "0" shows Pago, and an unlisted value such as "3"
                                    // shows Debe.
                                    switch (estado) {
                                        case 0:
                                            itemlista.put("tv_estado", "Debe");
                                            break;
                                        case 1:
                                            itemlista.put("tv_estado", "Pago");
                                            break;
                                        case 2:
                                            itemlista.put("tv_estado", "Aplazado");
                                            break;
                                        default:
                                            itemlista.put("tv_estado", "Debe");
                                            break;
                                    }
                                    listaItem_Clientes.add(itemlista);
                                }
                                // The count covers every loaded row; for example, 25 rows give
                                // "Total 25 clientes.".
                                Mensaje.snackBar(Index.contenedor, "Total " + listaItem_Clientes.size() + " clientes.");
                                // A typed filter leaves the adapter on its own copy of the rows, so a
                                // new adapter over the reloaded list is set on the ListView.
                                itemadapter = new SimpleAdapter(getBaseContext(), listaItem_Clientes, R.layout.item_ruta_normal,
                                        new String[]{"tv_nombre", "tv_identificacion", "tv_cuenta", "tv_estado", "tv_idprestamo",
                                                "tv_tipocuotas", "tv_direccion", "tv_nota_prestamo"},
                                        new int[]{R.id.tv_nombre, R.id.tv_identificacion, R.id.tv_cuenta, R.id.tv_estado, R.id.tv_idprestamo,
                                                R.id.tv_tipocuotas, R.id.tv_direccion, R.id.tv_nota_prestamo});
                                ((ListView) findViewById(R.id.lv_lista_clientes)).setAdapter(itemadapter);
                                itemadapter.notifyDataSetChanged();
                            }
                        } else {
                            // Reached when the data array is empty.
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                            Log.e(TAG, "DATA:NULL");
                        }
                    } catch (JSONException e) {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e(TAG, e.getMessage());
                    }
                }, error -> {
            // Also reached when the timeout below expires, since no retries are allowed. It stops
            // the ticker and closes the dialog just as a response does.
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {
                dialogProgress.dismiss();
            }
            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                Index.fx.alert();
            VolleyLog.e("onErrorResponse", error.getMessage());
            // The snackbar call has its own guard, so any failure inside it is only logged.
            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception ex) {
                Log.e("Exception TRY",""+ex.getMessage());
            }
        });
        //Tiempo de espera de la conexion, sin reintentos
        req.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The timeout above is Variable.REQUEST_TIEMPO_ESPERA times 2500 ms, so a value of 4 waits
        // 10,000 ms before the error callback. The tag set here is the one CONTROL_REQUEST_CANCEL
        // passes to cancelAll.
        req.setTag("REQUEST");
        requestQueue.add(req);
        // The ticker counts only while this flag is true, and a tick that finds it false cancels
        // its Timer.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    /**
     * Body of the POST: the server action name, the user id held in Variable.usuarioId, and activo
     * set to "1".
     */
    private Map<String, String> getParams_cBC() {
        Map<String, String> params = new HashMap<>();
        //parametros del servidor
        params.put("TAG_CASE", "TAG_CargarRutasTodosXUsuario");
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
        // stop() halts the queue's dispatch threads, so nothing more is sent from this screen's
        // queue.
        requestQueue.stop();
    }

    private void CONTROL_REQUEST() {
        // Cuenta los segundos de la peticion y avisa si la conexion es lenta
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        // Fires at once and then every 1000 ms. Starting from 1, the first tick makes the counter
        // 2, so it reaches 10 on the ninth tick, about 8 s in. A slow-connection toast shows then
        // and at every tenth value after that.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {
                        // A tick that finds the flag cleared cancels the Timer but still steps the
                        // progress once. The counter was already reset to 1, so that tick shows no
                        // toast.
                        if (_REQUEST_ACTIVA)
                            _REQUEST_SEG++;
                        else
                            timer.cancel();
                        dialogProgress.incrementProgress(1);
                        if (_REQUEST_SEG % 10 == 0) {
                            Toast.makeText(activity, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("CONTROL_REQUEST",""+e.getMessage());
                    }
                });
            }
        }, 0, 1000);
    }

    private void CONTROL_REQUEST_CANCEL() {
        // Used by the Cancel button, both Volley callbacks and onDestroy. Resetting the counter
        // stops a leftover count from reaching the next load. cancelAll drops any "REQUEST"-tagged
        // request, so its callbacks then do not run.
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        //***************************** Cancelar cola REQUEST
        requestQueue.cancelAll("REQUEST");
    }
}
