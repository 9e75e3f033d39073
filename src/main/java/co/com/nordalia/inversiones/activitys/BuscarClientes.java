/*
 * Lets the user pick a client from a list downloaded from the server and hands that client back to
 * the calling screen as a result. Once the screen is created, the load posts a request, shows a
 * modal progress dialog and starts a once-a-second timer that counts waiting seconds while a
 * shared flag stays set. The response, the error, the dialog button and destruction all go through
 * one cancel method that clears that flag and drops the queued request. Each server row becomes a
 * string map whose keys feed the list rows, with a punctuality percentage and rating worked out
 * from its payment and void counts. Typing filters the list, and tapping a row packs its shown
 * texts and payment count into a BuscarDato returned with RESULT_OK.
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
import android.view.MenuItem;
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
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the list rows, the adapter over them and the request state that the timer, the callbacks
 * and the cancel method share, all touched on the main thread.
 */
public class BuscarClientes extends AppCompatActivity {

    /* TAG
    * ---*/
    private String TAG = getClass().getSimpleName();

    /* ACTIVITY
    * --------*/
    private Activity activity;

    /* DIALOG
    * ------*/
    private MaterialDialog dialogProgress;

    /* REQUEST
    * -------*/
    private RequestQueue requestQueue;

    /* VARIABLE
    * --------*/
    // Mostrar result en el LISTVIEW
    private ArrayList<HashMap<String, String>> listaItem_Clientes;
    /**
     * Replaced on each successful load; the text watcher reads this field on every keystroke, so
     * typing always filters the adapter that is currently on the list.
     */
    private SimpleAdapter itemadapter;

    /* Control cuando se acaba el request del Server */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Waiting-second counter; it starts at 1 and goes back to 1 on cancel, so the slow-connection
     * check sees 10 only after nine ticks.
     */
    private int _REQUEST_SEG = 1;

    /* EVENTO
    * ------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_buscarclientes);

        activity = this;

        // One queue per screen; onDestroy stops it, so it is not shared with other screens.
        requestQueue = Volley.newRequestQueue(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up arrow is handled in onOptionsItemSelected as android.R.id.home.
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_menu_back);
            actionBar.setTitle("");
        }

        ListView lv_lista_clientes = findViewById(R.id.lv_lista_clientes);
        listaItem_Clientes = new ArrayList<>();
        // The keys and view ids are paired by position, so both arrays must keep the same order
        // and length, here and where the load makes the adapter anew.
        itemadapter = new SimpleAdapter(
                getBaseContext(),
                listaItem_Clientes,
                R.layout.item_buscarcliente_promedio,
                new String[]{
                        "txt_nombre",
                        "txt_telefono",
                        "txt_id",
                        "txt_direccion",
                        "txt_nota",
                        "tvEfectividad",
                        "iv_rating",
                        "tvPuntualidad",
                        "tvTotalNulos"

                },
                new int[]{
                        R.id.txt_vistaCliente_nombre,
                        R.id.txt_vistaCliente_telefono,
                        R.id.txt_vistaCliente_id,
                        R.id.txt_vistaCliente_direccion,
                        R.id.txt_vistaCliente_nota,
                        R.id.tvEfectividad,
                        R.id.iv_rating,
                        R.id.tvPuntualidad,
                        R.id.tvTotalNulos
                }

        );
        lv_lista_clientes.setAdapter(itemadapter);
        // The list is still empty here; rows arrive only after the load started from onPostCreate.
        itemadapter.notifyDataSetChanged();
        lv_lista_clientes.setOnItemClickListener((parent, view, position, id) -> {
            BuscarDato buscarDato;
            // Values are read back from the tapped row's views, so the row layout must keep these
            // ids or findViewById returns null and getText fails.
            TextView mtvId = view.findViewById(R.id.txt_vistaCliente_id);
            TextView mtvNombre = view.findViewById(R.id.txt_vistaCliente_nombre);
            TextView mtvDirecciom = view.findViewById(R.id.txt_vistaCliente_direccion);
            TextView mtvTelefono = view.findViewById(R.id.txt_vistaCliente_telefono);
            TextView mtvNota = view.findViewById(R.id.txt_vistaCliente_nota);
            TextView mtvPuntualidad = view.findViewById(R.id.tvPuntualidad);
            TextView mtvTotalNulos = view.findViewById(R.id.tvTotalNulos);

            (buscarDato = new BuscarDato()).setIdCliente(mtvId.getText().toString());
            buscarDato.setNombreCliente(mtvNombre.getText().toString());
            buscarDato.setDireccion(mtvDirecciom.getText().toString());
            buscarDato.setTelefono(mtvTelefono.getText().toString());
            buscarDato.setDetalles(mtvNota.getText().toString());

            // EFECTIVIDAD
            buscarDato.setTotalPuntualidad(mtvPuntualidad.getText().toString());
            buscarDato.setTotalNulos(mtvTotalNulos.getText().toString());

            // The caller parses these texts back as integers, so tvPuntualidad must hold the bare
            // number. The "%" form goes only to tvEfectividad.
            // The payment count is shown in no view: it is taken from the clicked row's item, which
            // the adapter also gives for a filtered position.
            buscarDato.setTotalPagos(((HashMap<String, String>) parent.getItemAtPosition(position)).get("pagos"));
            // Marks the data as coming from a search so the caller can tell it apart from other
            // results sent under the same extra key.
            buscarDato.setBuscando(true);
            Intent intent = new Intent();
            intent.putExtra("Dato", buscarDato);
            setResult(Activity.RESULT_OK, intent);
            // Finishing right after setResult sends the intent to the screen that started this one
            // for a result.
            activity.finish();

        });

        EditText editText = findViewById(R.id.txt_filtro_buscarclientes);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // SimpleAdapter's filter keeps a row when any mapped value, lower-cased, starts
                // with the typed text or has a space-separated word that does, so digits also
                // match ids, phones and percentages.
                itemadapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Loading here rather than in onCreate means the views and the adapter already exist when
        // the dialog and the request start.
        cargarBuscarClientes();
    }

    /* ACTIONBAR
    * ---------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_buscar_recargar:
                // A reload replaces the rows and keeps the typed filter.
                cargarBuscarClientes();
                break;

        }
        // Returns the superclass result, so handled items still go through the default handling.
        return super.onOptionsItemSelected(item);
    }

    /* REQUEST
     * -------*/
    private void cargarBuscarClientes() {

        // The anonymous class reports the method it sits in, so TAG becomes
        // "BuscarClientes->cargarBuscarClientes" for the logs in the callbacks below.
        TAG = getClass().getSimpleName() + "->" + new Object() { }.getClass().getEnclosingMethod().getName();

        /* DIALOG
         * ------*/
        dialogProgress = new MaterialDialog.Builder(activity)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(R.string.descargardo_listado_clientes)
                .progress(true, 0)
                .cancelable(false)
                .positiveText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancelling clears the flag, which stops the timer on its next tick, and
                        // cancels the request, so neither callback runs; the dialog closes on the
                        // button press.
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        // The service address is passed as the log tag and the operation name as the message.
        Log.w(Index.variable.getServiciosClientes(), "TAG_CargarClientes");
        VolleyRequest stringRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosClientes(), getParams_cBC(), response -> {

            // Called first so the timer stops and the counter is reset before any parsing can
            // fail.
            CONTROL_REQUEST_CANCEL();

            // DIALOG
            if (dialogProgress.isShowing()) {
                dialogProgress.dismiss();
            }

            try {

                // A missing "data" key throws JSONException and ends in the catch below.
                JSONArray jsonArray = response.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {

                    // Valido si hay clientes en la base de datos
                    if (jsonArray.getJSONObject(0).getString("id_cliente").equals("-1")) {

                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }

                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
                        Log.e(TAG, "FALSE");

                    } else {

                        // Clean filas anteriores
                        listaItem_Clientes.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Se ciclan los datos
                            HashMap<String, String> item = new HashMap();

                            // Cargar informacion (TEXT)
                            item.put("txt_id", jsonObject.getString("id_cliente"));
                            item.put("txt_nombre", jsonObject.getString("nombre"));
                            item.put("txt_telefono", jsonObject.getString("telefono"));
                            item.put("txt_direccion", jsonObject.getString("direccion"));
                            item.put("txt_nota", jsonObject.getString("nota"));

                            // Values arrive as strings and are parsed here; a row that is not a
                            // number stops the loop.
                            int total_Pagos = Integer.parseInt(jsonObject.getString("pagos"));
                            int total_Nulos = Integer.parseInt(jsonObject.getString("nulos"));
                            int total_Efectividad;
                            int total_Puntualidad = 0;

                            // Zero payments would divide by zero, so the percentage stays 0 and
                            // voids are shown as 0.
                            if (total_Pagos == 0) {
                                total_Efectividad = 0;
                                total_Nulos = 0;
                            } else {
                                // Example: 10 payments and 3 voids give 7 valid ones and (7 * 100)
                                // / 10 = 70; integer division drops fractions, so 2 of 3 gives 66.
                                total_Efectividad = total_Pagos - total_Nulos;
                                // Porcentaje de pagos no nulos
                                total_Puntualidad = (total_Efectividad * 100) / total_Pagos;
                            }

                            // rating
                            item.put("pagos", String.valueOf(total_Pagos));
                            item.put("tvPuntualidad", String.valueOf(total_Puntualidad));
                            item.put("tvTotalNulos", String.valueOf(total_Nulos));
                            item.put("iv_rating", Funciones.getRating(total_Puntualidad));
                            // The view named for effectiveness shows the punctuality value with a
                            // percent sign, while tvPuntualidad keeps the bare number that the
                            // click handler passes on.
                            item.put("tvEfectividad", String.valueOf(total_Puntualidad) + "%");

                            // Cargar item a la lista del SimpleAdapter
                            listaItem_Clientes.add(item);
                        }

                        // Total registros
                        Mensaje.snackBar(Index.contenedor, "Total " + listaItem_Clientes.size() + " clientes.");

                        // Actualizar ListView: a typed filter leaves the adapter showing its own
                        // copy of the rows, so a new adapter over the list takes the reloaded rows
                        // and the typed filter is applied to them again.
                        itemadapter = new SimpleAdapter(getBaseContext(), listaItem_Clientes, R.layout.item_buscarcliente_promedio,
                                new String[]{"txt_nombre", "txt_telefono", "txt_id", "txt_direccion", "txt_nota", "tvEfectividad", "iv_rating", "tvPuntualidad", "tvTotalNulos"},
                                new int[]{R.id.txt_vistaCliente_nombre, R.id.txt_vistaCliente_telefono, R.id.txt_vistaCliente_id, R.id.txt_vistaCliente_direccion,
                                        R.id.txt_vistaCliente_nota, R.id.tvEfectividad, R.id.iv_rating, R.id.tvPuntualidad, R.id.tvTotalNulos});
                        ((ListView) findViewById(R.id.lv_lista_clientes)).setAdapter(itemadapter);
                        // The Editable is passed as a CharSequence; an empty field shows every
                        // row.
                        itemadapter.getFilter().filter(((EditText) findViewById(R.id.txt_filtro_buscarclientes)).getText());

                    }
                } else {
                    // A null or empty "data" array counts as a server error, not as zero clients.
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }
                    // Informativo
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                    Log.w(TAG, "DATA:NULL");
                }

            } catch (JSONException e) {

                // On a JSON error the list may already be cleared and partly refilled, but the
                // adapter is only rebuilt after a full loop.
                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                    Index.fx.alert();
                }

                // Informativo
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e(TAG, e.getMessage());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // CONTROL REQUEST
                CONTROL_REQUEST_CANCEL();

                // DIALOG
                if (dialogProgress.isShowing()) {
                    dialogProgress.dismiss();
                }

                // AUDIO
                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                    Index.fx.alert();
                }

                VolleyLog.e("onErrorResponse", error.getMessage());

                // Mensaje > Visual
                try {
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                } catch (Exception e) {
                    Log.e("Exception TRY", "" + e.getMessage());
                }
            }
        });

        // Each unit of REQUEST_TIEMPO_ESPERA gives 2.5 seconds of socket timeout.
        int socketTimeout = Variable.REQUEST_TIEMPO_ESPERA * 2500;
        // Zero retries, so a timeout goes straight to the error listener and the backoff
        // multiplier has no effect.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // The tag lets CONTROL_REQUEST_CANCEL drop this request with cancelAll.
        stringRequest.setTag("REQUEST");
        requestQueue.add(stringRequest);

        // The flag is set after the request is queued and before the timer starts, so the first
        // tick already counts.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }
    /**
     * The POST body carries only the TAG_CASE key naming the operation to run.
     */
    private Map<String, String> getParams_cBC() {

        Map<String, String> params = new HashMap();
        params.put("TAG_CASE", "TAG_CargarClientes");
        return params;
    }

    /* COMPLEMENTOS
     * ------------*/
    private int Aleatorio() {
        Random r = new Random();
        return r.nextInt(100) + 1; // Número aleatorio entre 1 y 100
    }

    /* REQUEST
     * -------*/

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no response, so no callback runs once the screen is
        // gone. A screen that only stops keeps its request, and the answer shows on its return.
        CONTROL_REQUEST_CANCEL();
        requestQueue.stop();
    }

    private void CONTROL_REQUEST() {

        // Created on the main thread, so posted runnables run there and may touch the dialog and
        // show toasts, which the timer's own thread must not do.
        final Handler handler = new Handler();
        // Each load starts its own timer; every timer reads the same flag, so one cancel stops
        // them all on their next tick.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Incrementar segundos esperando REQUEST
                            if (_REQUEST_ACTIVA) {
                                _REQUEST_SEG++;
                            } else {
                                // The tick that finds the flag cleared still runs the rest of this
                                // block once; the counter is 1 then, so no toast.
                                timer.cancel();
                            }

                            // Incrementar segundos
                            dialogProgress.incrementProgress(1);

                            // Aviso de conexión lenta cada 10 segundos
                            if (_REQUEST_SEG % 10 == 0) {
                                Toast.makeText(activity, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            Log.e("CONTROL_REQUEST", "" + e.getMessage());
                        }
                    }
                });
            }
        };
        // No initial delay and a period of 1000 ms.
        timer.schedule(timerTask, 0, 1000); //1000 1s

    }
    /**
     * Shared stop path for response, error, the dialog button and onDestroy. It clears the flag,
     * resets the counter and drops every queued request tagged "REQUEST".
     */
    private void CONTROL_REQUEST_CANCEL() {
        // Clearing the flag is what ends the timer; the counter reset keeps the next load's count
        // starting at 1.
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;

        // CANCELAR REQUEST
        requestQueue.cancelAll("REQUEST");
    }

}
