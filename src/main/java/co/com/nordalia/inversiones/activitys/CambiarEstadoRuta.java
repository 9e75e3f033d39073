/*
 * Shows the signed-in user's collection route as a filterable list of loans and lets the user
 * change one loan's payment state on the server. onPostCreate starts cargarBuscarClientes, which
 * POSTs to the routes service, rebuilds listaItem_Clientes from the JSON "data" array and
 * refreshes the SimpleAdapter. Tapping a row copies that row's shown values into a BuscarDato and
 * opens cambiarEstado's choice dialog; picking one of the first three options sends
 * requestCambiarEstado, whose success path postEnRutar removes the row and then reloads through
 * recargar. Both requests share dialogProgress, the "REQUEST" tag, the _REQUEST_ACTIVA and
 * _REQUEST_SEG fields and the one-second timer of CONTROL_REQUEST, which CONTROL_REQUEST_CANCEL
 * stops and resets.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

public class CambiarEstadoRuta extends AppCompatActivity {

    /**
     * Starts as the class name, but cargarBuscarClientes overwrites it with
     * "CambiarEstadoRuta->cargarBuscarClientes", so every log line tagged with it after the first
     * load, including those from cambiarEstado, carries that longer tag.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Replaced by each request method. The callbacks and the timer read this field when they run,
     * not the dialog built beside them, so they always act on the most recently built dialog.
     */
    private MaterialDialog dialogProgress;
    /**
     * One list object for the activity's lifetime: reloads clear and refill it and never assign a
     * new list, so each adapter built by iniAdapter sees the same rows.
     */
    private ArrayList<HashMap<String, String>> listaItem_Clientes;
    private ListView lv_listaClientes;
    private SimpleAdapter itemadapter;
    private Activity activity;
    /**
     * Turns the numeric "tipocuotas" code from the server into a label by position in
     * R.array.tipoCobro, so a code of "0" shows the array's first entry and "1" its second.
     */
    private ArrayAdapter<CharSequence> adapterCobro;
    private RequestQueue requestQueue;

    /**
     * Loan the user tapped last; getParams_rGP reads its id and estado. It is null after recargar
     * until the next tap builds a new one.
     */
    private BuscarDato dato;
    /**
     * True from the moment a request is queued until CONTROL_REQUEST_CANCEL runs; the timer stops
     * itself once it sees false. _REQUEST_SEG counts timer ticks from 1, and POSITEM keeps the
     * adapter position of the last tapped row for postEnRutar.
     */
    private Boolean _REQUEST_ACTIVA = false;
    private int _REQUEST_SEG = 1, POSITEM = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscarclientes);
        activity = this;
        // One queue per activity, stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.mipmap.ic_menu_back);
            supportActionBar.setTitle("");
        }
        lv_listaClientes = findViewById(R.id.lv_lista_clientes);
        listaItem_Clientes = new ArrayList<HashMap<String, String>>();
        dato = new BuscarDato();

        adapterCobro = ArrayAdapter.createFromResource(activity, R.array.tipoCobro, R.layout.view_item_spinner);


        // Attaches an adapter over the still empty list so the filter and click handlers have an
        // adapter before the first download arrives.
        iniAdapter();

        lv_listaClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Values are read back from the tapped row's views, not from listaItem_Clientes,
                // so dato gets exactly what the row shows, including the tipocuotas label rather
                // than its numeric code.
                TextView tv_no_identificacion = view.findViewById(R.id.tv_identificacion),
                        tv_nombre = view.findViewById(R.id.tv_nombre),
                        tv_numCuenta = view.findViewById(R.id.tv_cuenta),
                        tv_id = view.findViewById(R.id.tv_idprestamo),
                        tv_tCuotas = view.findViewById(R.id.tv_tipocuotas);
                // A fresh object per tap, so nothing from an earlier selection, such as a previous
                // estado, carries over.
                dato = new BuscarDato();
                dato.setIdCliente(tv_no_identificacion.getText().toString());
                dato.setNombreCliente(tv_nombre.getText().toString());
                dato.setCuenta(tv_numCuenta.getText().toString());
                dato.setId(tv_id.getText().toString());
                dato.setTipoCobro(tv_tCuotas.getText().toString());
                dato.setBuscando(true);
                // This is a position in the adapter's current rows, which may be a filtered subset
                // of listaItem_Clientes.
                POSITEM = position;
                cambiarEstado();
            }
        });

        EditText txt = findViewById(R.id.txt_filtro_buscarclientes);
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every keystroke; SimpleAdapter's filter matches against the row
                // values bound to the views, and an empty string restores every row.
                itemadapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
        });
    }

    /**
     * Drops the selected loan, empties the list, rebuilds the adapter over the same list and
     * downloads the route again.
     */
    private void recargar() {
        // Any later use of dato needs a new tap first, since only the click handler sets it again.
        dato = null;
        if (itemadapter != null) {
            try {
                listaItem_Clientes.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A new adapter starts unfiltered, so after a reload every downloaded row shows even if
        // filter text is still typed in the box.
        iniAdapter();
        cargarBuscarClientes();
    }

    private void iniAdapter() {
        // The two arrays pair by index, key i filling view i, e.g. "tv_estado" fills
        // R.id.tv_estado; the keys must match those cargarBuscarClientes puts into each row map or
        // the view stays blank.
        itemadapter = new SimpleAdapter(
                getBaseContext(),
                listaItem_Clientes,
                R.layout.item_ruta_normal,
                new String[]{"tv_nombre", "tv_identificacion", "tv_cuenta", "tv_estado","tv_idprestamo","tv_tipocuotas","tv_direccion","tv_nota_prestamo"},
                new int[]{R.id.tv_nombre, R.id.tv_identificacion, R.id.tv_cuenta, R.id.tv_estado, R.id.tv_idprestamo, R.id.tv_tipocuotas,R.id.tv_direccion,R.id.tv_nota_prestamo});
        // The adapter wraps listaItem_Clientes itself until a filter is typed, so later clear/add
        // on that list shows up after notifyDataSetChanged; the filter then shows its own copy.
        lv_listaClientes.setAdapter(itemadapter);
        itemadapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first download runs here, after onCreate has set up the list, adapter and queue that
        // its callbacks use.
        cargarBuscarClientes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's back arrow closes the screen; the reload item reruns the full
            // download.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_buscar_recargar:
                recargar();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void cargarBuscarClientes() {

        // The anonymous class's enclosing method is this one, so the tag ends in
        // "cargarBuscarClientes".
        TAG = this.getClass().getSimpleName() + "->" + new Object() {
        }.getClass().getEnclosingMethod().getName();

        // The dialog cannot be dismissed by back or outside taps; its one button, labelled with
        // the cancel text, is the way to abort, and it does so through CONTROL_REQUEST_CANCEL.
        dialogProgress = new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(R.string.descargardo_estado_ruta)
                .progress(true, 0)
                .cancelable(false)
                .positiveText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        // Sends getParamsER as the request body; the two listeners below are the only places the
        // progress dialog is dismissed for this request.
        VolleyRequest request = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosRutas(), getParamsER(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Runs before anything else so the timer stops and the counter goes back
                        // to 1 whether the data turns out good or bad.
                        CONTROL_REQUEST_CANCEL();
                        if (dialogProgress.isShowing()) {
                            dialogProgress.dismiss();
                        }
                        try {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                Log.i("DATA => ", "[" + jsonArray + "]");

                                // A first element with id_cliente "-1" means the server found no
                                // rows; the list is left untouched then, so rows from an earlier
                                // load stay visible.
                                if (jsonArray.getJSONObject(0).getString("id_cliente").equals("-1")) {
                                    Log.w(TAG, "........FALSE");
                                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                        Index.fx.alert();
                                    }
                                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
                                } else {
                                    Log.v(TAG, "DATA:OK");
                                    // Cleared before refilling so a reload replaces the rows
                                    // instead of appending duplicates.
                                    listaItem_Clientes.clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject dato = jsonArray.getJSONObject(i);
                                        HashMap<String, String> item = new HashMap<>();
                                        item.put("tv_identificacion", dato.getString("id_cliente"));
                                        item.put("tv_nombre", dato.getString("nombre"));
                                        item.put("tv_cuenta", dato.getString("cuenta"));
                                        item.put("tv_direccion", dato.getString("direccion"));
                                        item.put("tv_nota_prestamo", dato.getString("nota_prestamo"));
                                        item.put("tv_idprestamo", dato.getString("id_prestamo"));
                                        // The code goes through Integer.valueOf and is used as a
                                        // position in adapterCobro, e.g. "2" shows the third label
                                        // of R.array.tipoCobro.
                                        item.put("tv_tipocuotas", String.valueOf(adapterCobro.getItem(Integer.valueOf(dato.getString("tipocuotas")))));
                                        // Decodes "activo": "0" shows "Pago", "1" "Debe", "2"
                                        // "Aplazado", and any other value also shows "Debe".
                                        switch (dato.getString("activo")) {
                                            case "0":
                                                item.put("tv_estado", "Pago");
                                                break;
                                            case "1":
                                                item.put("tv_estado", "Debe");
                                                break;
                                            case "2":
                                                item.put("tv_estado", "Aplazado");
                                                break;
                                            default:
                                                item.put("tv_estado", "Debe");
                                                break;
                                        }
                                        Log.v("ID: " + dato.getString("id_cliente"), "Nombre: " + dato.getString("nombre"));
                                        listaItem_Clientes.add(item);
                                    }
                                    Mensaje.snackBar(Index.contenedor, "Total " + listaItem_Clientes.size() + " clientes.");
                                    // The adapter is notified once after all rows are added rather
                                    // than after each one.
                                    itemadapter.notifyDataSetChanged();
                                }
                            } else {
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                                Log.e(TAG, "DATA:NULL");
                            }
                        } catch (JSONException e) {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                            Log.e(TAG, e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CONTROL_REQUEST_CANCEL();
                        if (dialogProgress.isShowing()) {
                            dialogProgress.dismiss();
                        }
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
                }
        );
        // Timeout in milliseconds is REQUEST_TIEMPO_ESPERA times 2500 with zero retries, so a
        // value of 4 would allow 10 000 ms, and one failure goes straight to onErrorResponse.
        request.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Both requests in this activity use this tag, so a single cancelAll in
        // CONTROL_REQUEST_CANCEL drops whichever is pending.
        request.setTag("REQUEST");
        requestQueue.add(request);
        // The flag is set before the timer starts, so its first tick, which runs at once, already
        // counts.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParamsER() {
        // TAG_CASE picks the server operation; the routes are requested for the user whose id is
        // in Variable.usuarioId.
        Map<String, String> m = new HashMap<>();
        m.put("TAG_CASE", "TAG_CargarRutasTodosXUsuario");
        m.put("id_usuario", Variable.usuarioId);
        return m;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no response, so no callback runs once the screen is
        // gone. A screen that only stops keeps its request, and the answer shows on its return.
        CONTROL_REQUEST_CANCEL();
        // Stops the queue's dispatch threads after the pending requests are cancelled above.
        requestQueue.stop();
    }

    // Ticks every second while a request runs, advancing the dialog and warning about slow connections.
    private void CONTROL_REQUEST() {
        // Built on the calling thread, which is the UI thread here, so the posted runnable can
        // touch the dialog and show Toasts even though Timer runs its tasks on its own thread.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Once the flag is false the timer is cancelled, but this last run
                            // still advances the dialog and checks the counter, which
                            // CONTROL_REQUEST_CANCEL has reset to 1, so no Toast follows.
                            if (_REQUEST_ACTIVA) {
                                _REQUEST_SEG++;
                            } else {
                                timer.cancel();
                            }
                            dialogProgress.incrementProgress(1);
                            // Each tick raises the counter from its start of 1, so the ninth tick,
                            // about eight seconds in at one per second, reaches 10 and shows the
                            // slow-connection Toast, and it repeats at 20, 30 and so on.
                            if (_REQUEST_SEG % 10 == 0) {
                                Toast.makeText(activity, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e("CONTROL_REQUEST", "" + e.getMessage());
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Called from the cancel buttons, at the start of every response and error callback, and from
     * onDestroy; it clears the flag the timer watches and resets the tick count for the next
     * request.
     */
    private void CONTROL_REQUEST_CANCEL() {
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        requestQueue.cancelAll("REQUEST");
    }

    private void cambiarEstado() {
        // The dialog shows the tapped loan's name, id, account and payment type, and lists the
        // options of R.array.opcionesModificarRuta with none preselected (-1).
        new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content("Nombre: " + dato.getNombreCliente() + "\nCC: " + dato.getIdCliente() + "\nCuenta: " + dato.getCuenta() + " - " + dato.getTipoCobro())
                .positiveText(R.string.continuar)
                .negativeText(R.string.cancelar)
                .negativeColorRes(R.color.Red)
                .items(R.array.opcionesModificarRuta)
                .itemsCallbackSingleChoice(
                        -1,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // The chosen option's position becomes the estado code sent to the
                                // server, e.g. the second option sends "1"; positions beyond the
                                // third only show a Toast and send nothing.
                                switch (which) {
                                    case 0:
                                        dato.setEstado("0");
                                        requestCambiarEstado();
                                        break;
                                    case 1:
                                        dato.setEstado("1");
                                        requestCambiarEstado();
                                        break;

                                    case 2:
                                        dato.setEstado("2");
                                        requestCambiarEstado();
                                        break;
                                    default:
                                        Log.i(TAG, which + " : " + text);
                                        Toast.makeText(activity, "Opción no disponible.", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                // Returning true accepts the choice in the single-choice dialog.
                                return true;
                            }
                        })
                .show();
    }

    /**
     * Uses the same progress dialog, timeout, tag, queue and timer scheme as cargarBuscarClientes,
     * so Cancelar and onDestroy drop it too.
     */
    private void requestCambiarEstado() {

        dialogProgress = new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.txt_rutaCambiarEstado)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        // Sends getParams_rGP, which reads dato, so this request only works after a row tap has
        // filled dato.
        VolleyRequest request = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosRutas(), getParams_rGP(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CONTROL_REQUEST_CANCEL();
                        if (dialogProgress.isShowing()) {
                            dialogProgress.dismiss();
                        }
                        try {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                JSONObject resultado = jsonArray.getJSONObject(0);
                                // The server marks a failed change with "response" equal to "-1"
                                // and explains it in "data_message"; any other value counts as
                                // success.
                                if (resultado.getString("response").equals("-1")) {
                                    Log.e("Mensaje Error", "" + resultado.getString("data_message"));
                                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                        Index.fx.alert();
                                    }
                                    Mensaje.snackBar(Index.contenedor, "ERROR: al cambiar el estado del pago, intentelo nuevamente.");
                                } else {
                                    Log.i("Estado cambiado ", "OK........TRUE");
                                    // Only a confirmed change removes the row and offers a reload;
                                    // failures leave the list as it was.
                                    postEnRutar();
                                }
                            } else {
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                                Log.i("requestCambiarEstado", "DATA:NULL");
                            }
                        } catch (JSONException e) {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                            Log.e("requestCambiarEstado", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CONTROL_REQUEST_CANCEL();
                        if (dialogProgress.isShowing()) {
                            dialogProgress.dismiss();
                        }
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
                }
        );
        request.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("REQUEST");
        requestQueue.add(request);
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    /**
     * Reached only through requestCambiarEstado, which runs only from cambiarEstado's choice
     * callback, so dato is always set by a tap and has its estado by then.
     */
    private Map<String, String> getParams_rGP() {

        Map<String, String> m = new HashMap<>();
        m.put("TAG_CASE", "TAG_RutaCambiarEstado");
        m.put("id_usuario", Variable.usuarioId);
        m.put("id_prestamo", dato.getId());
        m.put("estado", dato.getEstado());
        return m;
    }

    private void postEnRutar() {
        try {
            // POSITEM indexes the adapter's rows, which a typed filter may narrow, so the row is
            // taken from the adapter. The catch covers a POSITEM that no longer indexes them.
            listaItem_Clientes.remove(itemadapter.getItem(POSITEM));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A filtered adapter keeps its own copy of the rows, so a fresh one shows the removal.
        iniAdapter();
        Spanned mensaje;
        // From API 24 fromHtml takes a mode flag; older devices only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mensaje = Html.fromHtml(activity.getString(R.string.txt_postRutaCambiarEstado), Html.FROM_HTML_MODE_LEGACY);
        } else {
            mensaje = Html.fromHtml(activity.getString(R.string.txt_postRutaCambiarEstado));
        }
        // Accepting the dialog reloads the route from the server, which also clears dato until the
        // next tap.
        new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(mensaje)
                .positiveText(R.string.aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        recargar();
                    }
                })
                .show();

    }
}
