/*
 * Lists the daily payments that the server returns for the logged-in user and lets the amount of
 * one payment be changed. onPostCreate starts a POST whose rows fill listaItem_Clientes behind a
 * SimpleAdapter, and the filter box narrows that list as text is typed. Tapping a row stores it in
 * dato, asks for a number and confirms it; modificarPago then posts the row id with nuevoMonto,
 * and on success a dialog whose Accept reloads the list. Both requests go to the same URL and
 * differ by TAG_CASE. They share the "REQUEST" tag and drive the same progress dialog and
 * one-second slow-connection timer through _REQUEST_ACTIVA and _REQUEST_SEG.
 */
package co.com.nordalia.inversiones.activitys;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

public class ModificarPagoDiario extends AppCompatActivity {

    /**
     * Reassigned at the start of each request method to "ClassName->methodName", so log lines from
     * the callbacks carry the name of the request that started last.
     */
    private String TAG = getClass().getSimpleName();
    private Activity activity;
    private MaterialDialog dialogProgress;
    /**
     * True while a request is in flight; the timer from CONTROL_REQUEST keeps counting only while
     * it holds, and CONTROL_REQUEST_CANCEL clears it.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter for the slow-connection toast; CONTROL_REQUEST_CANCEL resets it to 1, so
     * each request counts from the same starting point.
     */
    private int _REQUEST_SEG = 1;
    private RequestQueue requestQueue;
    ListView lv_listaClientes;
    /**
     * Backing rows for the list, each a map from the six tv_ keys to strings; it is changed in
     * place and the adapter is notified afterwards.
     */
    private ArrayList<HashMap<String, String>> listaItem_Clientes;
    private SimpleAdapter itemadapter;
    /**
     * The row picked last. The click handler sets it, and confirmarModificacion and getParams_mPD
     * read it later, so it must be set before modificarPago runs.
     */
    BuscarDato dato;
    /**
     * Amount typed in the input dialog, kept as the entered text and sent as the nuevoMonto
     * parameter.
     */
    private String nuevoMonto = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscarclientes);
        activity = this;
        // One queue per screen, so CONTROL_REQUEST_CANCEL and onDestroy reach only this screen's
        // requests.
        requestQueue = Volley.newRequestQueue(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_menu_back);
            actionBar.setTitle("");
        }

        lv_listaClientes = findViewById(R.id.lv_lista_clientes);
        listaItem_Clientes = new ArrayList<HashMap<String, String>>();
        // The from keys and the to ids pair up by position, so "tv_monto" fills R.id.tv_monto; any
        // key added to a row map needs a matching id at the same index in both arrays.
        itemadapter = new SimpleAdapter(getBaseContext(), listaItem_Clientes, R.layout.item_pagodiario_modificar,
                new String[]{"tv_nombre", "tv_cuenta",
                        "tv_identificacion", "tv_id", "tv_monto", "tv_fecha"},
                new int[]{R.id.tv_nombre, R.id.tv_cuenta,
                        R.id.tv_identificacion, R.id.tv_id, R.id.tv_monto, R.id.tv_fecha});
        lv_listaClientes.setAdapter(itemadapter);
        itemadapter.notifyDataSetChanged();
        lv_listaClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int pos, long rowId) {
                // Values are read from the clicked row's own TextViews rather than from
                // listaItem_Clientes at pos. The right row is used even while the filter hides
                // rows and positions no longer match the backing list.
                final String identificacion = ((TextView) v.findViewById(R.id.tv_identificacion)).getText().toString();
                final String nombre = ((TextView) v.findViewById(R.id.tv_nombre)).getText().toString();
                final String cuenta = ((TextView) v.findViewById(R.id.tv_cuenta)).getText().toString();
                final String id = ((TextView) v.findViewById(R.id.tv_id)).getText().toString();
                final String monto = ((TextView) v.findViewById(R.id.tv_monto)).getText().toString(); //--AGREGAR AL DATO
                dato = new BuscarDato();
                dato.setId(id);
                dato.setIdCliente(identificacion);
                dato.setNombreCliente(nombre);
                dato.setCuenta(cuenta);
                dato.setMonto(monto); //--SE ALMACENA EL MONTO DEL REQUEST ANTERIOR
                dato.setBuscando(true);

                // The fromHtml overload with a flags argument exists only from API 24 (N), so
                // older devices take the one-argument form; the string resource is first formatted
                // with name, identification and current amount.
                Spanned mensaje;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    mensaje = Html.fromHtml(String.format(activity.getString(R.string.monto_nuevo), nombre, identificacion, monto), Html.FROM_HTML_MODE_LEGACY);
                else
                    mensaje = Html.fromHtml(String.format(activity.getString(R.string.monto_nuevo), nombre, identificacion, monto));

                new MaterialDialog.Builder(activity)
                        .iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                        .content(mensaje).inputType(InputType.TYPE_CLASS_NUMBER)
                        .input(R.string.blank, R.string.blank, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence datoDialog) {
                                if (datoDialog.length() <= 0) {
                                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                        Index.fx.alert();
                                    Mensaje.snackBar(Index.contenedor, getString(R.string.valor_invalido));
                                } else {
                                    confirmarModificacion(datoDialog);
                                }
                            }
                        }).show();
            }

            // Second step: the typed amount is stored in nuevoMonto before the dialog shows, so
            // getParams_mPD already has it when Accept triggers modificarPago. Cancel leaves dato
            // and nuevoMonto as they are, and the next row tap overwrites both.
            private void confirmarModificacion(CharSequence datoDialog) {
                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                    Index.fx.alert();
                nuevoMonto = String.valueOf(datoDialog);
                String mensaje;
                mensaje = "¿Cambiar el monto actual de " + dato.getMonto() + " por el nuevo valor de " + datoDialog + "?";
                new MaterialDialog.Builder(activity)
                        .iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                        .content(mensaje)
                        .positiveText(R.string.aceptar).positiveColorRes(R.color.Green)
                        .negativeText(R.string.cancelar)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                modificarPago();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Mensaje.snackBar(Index.contenedor, "Modificación Cancelada");
                            }
                        }).show();
            }
        });

        //-- BUSQUEDA DINAMICA
        EditText filtroText = findViewById(R.id.txt_filtro_buscarclientes);
        filtroText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // SimpleAdapter's built-in filter runs asynchronously and keeps rows whose bound
                // values, or a space-separated word in them, start with the typed text, ignoring
                // case; an empty box shows every row again.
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

    /**
     * The load starts here, after onCreate has set up the activity, the queue and the adapter that
     * the response writes into.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //Recuperar clientes con pago hoy
        cargarBuscarClientes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        // Returning true makes the inflated menu, with its reload action, appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes this screen; onDestroy cancels any request still
                // running.
                finish();
                break;
            case R.id.action_buscar_recargar:
                recargar();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new adapter over the same listaItem_Clientes. Once the old adapter has filtered, it
     * displays its own copy of the rows, so without a fresh adapter the reloaded rows would not
     * show.
     */
    private void iniAdapter() {
        itemadapter = new SimpleAdapter(
                getBaseContext(),
                listaItem_Clientes,
                R.layout.item_pagodiario_modificar,
                new String[]{"tv_nombre", "tv_cuenta",
                        "tv_identificacion", "tv_id", "tv_monto", "tv_fecha"},
                new int[]{R.id.tv_nombre, R.id.tv_cuenta,
                        R.id.tv_identificacion, R.id.tv_id, R.id.tv_monto, R.id.tv_fecha});
        lv_listaClientes.setAdapter(itemadapter);
        itemadapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and rebuilds the adapter, then loads again from the server; a successful
     * load clears the list itself before adding rows.
     */
    private void recargar() {
        itemadapter.notifyDataSetChanged();
        if (itemadapter != null) {
            listaItem_Clientes.clear();
        }
        iniAdapter();
        cargarBuscarClientes();
    }

    private void cargarBuscarClientes() {
        // The anonymous Object's enclosing method is this one, so TAG becomes
        // "ModificarPagoDiario->cargarBuscarClientes".
        TAG = getClass().getSimpleName() + "->" + new Object() {
        }.getClass().getEnclosingMethod().getName();

        // Neither the back key nor a touch outside closes this dialog. Apart from a response, the
        // only way out is the Cancel button, which drops the request through
        // CONTROL_REQUEST_CANCEL.
        dialogProgress = new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.listado_clientes_pagoshoy)
                .progress(true, 0).cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL(); // CANCELAR PETICION EN CURSO
                    }
                })
                .build();
        dialogProgress.show();

        Log.i(TAG, Index.variable.getServiciosPagosDiarios());
        VolleyRequest stringRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosPagosDiarios(), getParams_clPD(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Called first so the flag turns false and the timer stops on its next tick;
                // cancelling the tag here does no harm because this request has already delivered.
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing())
                    dialogProgress.dismiss();
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // The server marks "no records" with a first row whose id_cliente is "-1";
                        // in that case the list keeps what it had.
                        if (jsonArray.getJSONObject(0).getString("id_cliente").equals("-1")) {
                            Log.w(TAG, "........FALSE");
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
                        } else {
                            Log.i(TAG, "DATA:OK");
                            // The list is cleared only after a usable answer, so an error or an
                            // empty result leaves the previous rows on screen.
                            listaItem_Clientes.clear();
                            for (int _numJson = 0; _numJson < jsonArray.length(); _numJson++) {
                                JSONObject json = jsonArray.getJSONObject(_numJson);
                                HashMap<String, String> resultItems = new HashMap<String, String>();
                                resultItems.put("tv_id", json.getString("id"));
                                resultItems.put("tv_identificacion", json.getString("id_cliente"));
                                resultItems.put("tv_nombre", json.getString("nombre"));
                                resultItems.put("tv_cuenta", json.getString("cuenta"));
                                resultItems.put("tv_monto", json.getString("monto"));
                                resultItems.put("tv_fecha", json.getString("log_fecha"));
                                Log.i("ID: " + json.getString("id_cliente"), "Nombre: " + json.getString("nombre"));
                                listaItem_Clientes.add(resultItems);
                            }
                            Mensaje.snackBar(Index.contenedor, "Total " + listaItem_Clientes.size() + " registros.");
                            itemadapter.notifyDataSetChanged();
                        }
                    } else {
                        // Reached when "data" is an empty array; a missing "data" key throws
                        // instead and lands in the catch below.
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
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing())
                    dialogProgress.dismiss();
                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                    Index.fx.alert();
                VolleyLog.e("onErrorResponse", volleyError.getMessage());
                try {
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                } catch (Exception e) {
                    Log.e("Exception TRY", "" + e.getMessage());
                }
            }
        });
        // The timeout in milliseconds is REQUEST_TIEMPO_ESPERA times 2500, so a value of 4 gives
        // 10000 ms. Zero retries means a single attempt, and a timeout goes straight to
        // onErrorResponse.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setTag("REQUEST");
        requestQueue.add(stringRequest);

        //-- CONTROL DE CONEXIONES LENTAS Y REQUEST ACTIVA
        _REQUEST_ACTIVA = true;
        // The flag is set after the request is queued and before the timer starts, so the first
        // tick already counts.
        CONTROL_REQUEST();
    }

    //-- PARAMETROS
    private Map<String, String> getParams_clPD() { //clientesPagosDiarios
        Map<String, String> params = new HashMap<String, String>();
        // TAG_CASE selects the server action; the modification request posts to the same URL with
        // a different TAG_CASE.
        params.put("TAG_CASE", "TAG_CargarPagosDiarioHoy");
        params.put("id_usuario", Variable.usuarioId);
        return params;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no response, so no callback runs once the screen is
        // gone. A screen that only stops keeps its request, and the answer shows on its return.
        CONTROL_REQUEST_CANCEL();
        // Stopping the queue ends its dispatcher threads; the activity is being destroyed, so the
        // queue is not used again.
        requestQueue.stop();
    }

    //Comprobar request en curso segundos
    private void CONTROL_REQUEST() {
        // The Handler is bound to the calling thread, the UI thread here. Each TimerTask tick runs
        // on the Timer's own thread and posts its work back to the thread where the dialog and
        // Toast may be touched.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Trace: the first tick at 0 ms raises the counter to 2, and the tick
                            // near 8 s reaches 10 and shows the slow-connection toast, then again
                            // at 20, 30 and so on. After a cancel the counter is 1, so the last
                            // tick before the timer stops shows no toast.
                            if (_REQUEST_ACTIVA)
                                _REQUEST_SEG++;
                            else
                                timer.cancel();
                            // Progress step on whichever progress dialog is current, since each
                            // request replaces dialogProgress.
                            dialogProgress.incrementProgress(1);
                            if ((_REQUEST_SEG % 10) == 0) {
                                Toast.makeText(activity, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e("CONTROL_REQUEST", "" + e.getMessage());
                        }
                    }
                });
            }
        }, 0, 1000); //1 Segundo
    }

    //Cancelar peticion
    private void CONTROL_REQUEST_CANCEL() {
        // Shared by both requests. Clearing the flag stops the running timer on its next tick, and
        // cancelAll on the "REQUEST" tag drops whichever request this screen has in flight.
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        requestQueue.cancelAll("REQUEST");
    }

    private void modificarPago() {
        TAG = getClass().getSimpleName() + "->" + new Object() {
        }.getClass().getEnclosingMethod().getName();

        // Same setup as in cargarBuscarClientes, so the Cancel button and the timer act on this
        // request in the same way.
        dialogProgress = new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.registrando_pago_diario)
                .progress(true, 0).cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL(); // CANCELAR PETICION EN CURSO
                    }
                })
                .build();
        dialogProgress.show();

        VolleyRequest stringRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosPagosDiarios(), getParams_mPD(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing())
                    dialogProgress.dismiss();
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // Only the first element is read. Its "response" field is "-1" when the
                        // server rejects the change, and the reason in "data_message" is logged.
                        JSONObject json = jsonArray.getJSONObject(0);
                        if (json.getString("response").equals("-1")) {
                            Log.e(TAG, "" + json.getString("data_message"));
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, "ERROR: al cambiar el estado del pago, intentelo nuevamente.");
                        } else {
                            Log.i(TAG, "Estado cambiado OK........TRUE");
                            // The new amount is not written into listaItem_Clientes here; the
                            // screen shows it only after the server reload that postModificar
                            // leads to.
                            postModificar();
                        }
                    } else {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                        Log.i(TAG, "DATA:NULL");
                    }
                } catch (JSONException e) {
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                        Index.fx.alert();
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                    Log.e(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing())
                    dialogProgress.dismiss();
                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                    Index.fx.alert();
                VolleyLog.e("onErrorResponse", volleyError.getMessage());
                try {
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                } catch (Exception e) {
                    Log.e("Exception TRY", "" + e.getMessage());
                }
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setTag("REQUEST");
        // On this activity's queue, so the cancel button and onDestroy (CONTROL_REQUEST_CANCEL) reach it.
        requestQueue.add(stringRequest);

        //-- CONTROL DE CONEXIONES LENTAS Y REQUEST ACTIVA
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParams_mPD() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("TAG_CASE", "TAG_ModificarPagoDiario");
        map.put("id_usuario", Variable.usuarioId);
        // Needs dato and nuevoMonto already set by the click handler and confirmarModificacion;
        // the id sent is the row's tv_id value, not the client identification.
        map.put("idPagoDiario", dato.getId());
        map.put("nuevoMonto", nuevoMonto);
        return map;
    }

    /**
     * Plays the success sound when that setting is on, then shows a dialog whose Accept calls
     * recargar to fetch the list again; dismissing it any other way keeps the old rows.
     */
    private void postModificar() {
        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
            Index.fx.ok();
        new MaterialDialog.Builder(this)
                .iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                .content("El valor del pago fue actualizado correctamente en el sistema.")
                //Un boton (positivo)
                .positiveText(R.string.aceptar)
                //Ejecutar el boton positivo
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        recargar();
                    }
                }).show();
    }
}
