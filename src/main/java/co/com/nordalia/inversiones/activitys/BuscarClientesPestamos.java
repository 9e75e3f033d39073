/*
 * Shows every client the server returns and hands the tapped client back to the calling screen as
 * a result. onCreate builds the list with its click and filter listeners. onPostCreate then starts
 * cargarBuscarClientes, which opens a modal progress dialog, queues a tagged Volley POST and
 * starts a one-second ticker. The response or error callback first calls CONTROL_REQUEST_CANCEL to
 * clear _REQUEST_ACTIVA, so the ticker stops at its next tick. It then appends the rows to
 * listaItem_Clientes or shows a snackbar. The same adapter instance serves the screen for its
 * whole life.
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

public class BuscarClientesPestamos extends AppCompatActivity {

    private Activity activity;
    private MaterialDialog dialogProgress;
    private RequestQueue requestQueue;
    /**
     * Rows of the list, one map per client keyed by the txt_* names bound in the adapter. Rows are
     * only ever appended, never cleared.
     */
    private ArrayList<HashMap<String, String>> listaItem_Clientes;
    private SimpleAdapter itemadapter;
    /**
     * Only ever touched on the main thread, because Volley callbacks, onDestroy and the timer's
     * posted runnable all run there.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter for the ticker. It starts at 1, grows once per tick while a request is
     * active, and resets to 1 on cancel or reply.
     */
    private int _REQUEST_SEG = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscarclientes);
        activity = this;
        // One queue per screen, cancelled and stopped in onDestroy.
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
        //Items
        itemadapter = new SimpleAdapter(getBaseContext(), listaItem_Clientes,
                R.layout.item_buscarcliente, new String[]{"txt_nombre", "txt_telefono", "txt_id", "txt_direccion"},
                new int[]{R.id.txt_vistaCliente_nombre, R.id.txt_vistaCliente_telefono, R.id.txt_vistaCliente_id, R.id.txt_vistaCliente_direccion});
        // Each key of the from array is bound to the view at the same position in the to array, so
        // "txt_id" shows in txt_vistaCliente_id. The response must put exactly these keys.
        lv_lista.setAdapter(itemadapter);
        itemadapter.notifyDataSetChanged();
        //Items Click
        lv_lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Values come from the tapped row's views, not from listaItem_Clientes by
                // position. A filtered list numbers positions only among the matching rows.
                TextView txt_id = view.findViewById(R.id.txt_vistaCliente_id);
                TextView txt_nombre = view.findViewById(R.id.txt_vistaCliente_nombre);
                TextView txt_direccion = view.findViewById(R.id.txt_vistaCliente_direccion);
                TextView txt_telefono = view.findViewById(R.id.txt_vistaCliente_telefono);
                BuscarDato dato = new BuscarDato();
                dato.setIdCliente(txt_id.getText().toString());
                dato.setNombreCliente(txt_nombre.getText().toString());
                dato.setDireccion(txt_direccion.getText().toString());
                dato.setTelefono(txt_telefono.getText().toString());
                dato.setBuscando(true);
                Intent intent = new Intent();
                intent.putExtra("Dato", dato);
                // The caller gets RESULT_OK with the BuscarDato under "Dato". Leaving by Home or
                // back sets no result, so the caller sees RESULT_CANCELED.
                setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        //Filtro
        EditText txt_filtro = findViewById(R.id.txt_filtro_buscarclientes);
        // Each keystroke reruns SimpleAdapter's filter with the whole text. The filter runs in the
        // background and redraws the list when it publishes.
        txt_filtro.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Se ejecuta cuando digitan caracteres
                itemadapter.getFilter().filter(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loading starts after onCreate has set up the views and the adapter, once for each
        // creation of the screen. No menu item reloads here.
        cargarBuscarClientes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The same menu resource as the daily-payment search is inflated, but
        // onOptionsItemSelected acts only on Home.
        menuInflater.inflate(R.menu.menu_buscar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Other items, and Home after finishing, are passed to the superclass, and its return
        // value is passed back.
        return super.onOptionsItemSelected(item);
    }

    private void cargarBuscarClientes() {
        // Back and outside taps cannot dismiss the dialog. Its Cancel button calls
        // CONTROL_REQUEST_CANCEL, which drops the tagged request and stops the ticker, so neither
        // callback then runs.
        dialogProgress = new MaterialDialog.Builder(activity).iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                .content(R.string.descargardo_listado_clientes).progress(true, 0).cancelable(false)
                .positiveText(R.string.cancelar).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                }).build();
        dialogProgress.show();
        //--------------- Volley Requerimiento ----------------
        VolleyRequest req = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosClientes(), getParams_cBC(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stops the ticker before anything else, so no progress step or
                        // slow-connection toast follows the answer.
                        CONTROL_REQUEST_CANCEL();
                        if (dialogProgress.isShowing()) {
                            dialogProgress.dismiss();
                        }
                        try {
                            // Obtencion de objeto data del servidor
                            JSONArray myresponse = response.getJSONArray("data");
                            // A missing or non-array data key throws JSONException into the catch.
                            // An empty array goes to the server-error branch.
                            if (myresponse != null && myresponse.length() > 0) {
                                // id_cliente -1 indica que no hay registros
                                if (myresponse.getJSONObject(0).getString("id_cliente").equals("-1")) {
                                    // When the first row has id_cliente "-1", the list stays as it
                                    // is and only the optional alert, a snackbar and a log follow.
                                    // The alert plays only if cb_conf_sonido is true.
                                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                        Index.fx.alert();
                                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
                                    Log.e("cargar BuscarClientes", "FALSE");
                                } else {
                                    // Rows are appended to whatever the list already holds. With a
                                    // single load per screen, the list ends up holding exactly the
                                    // returned clients.
                                    for (int i = 0; i < myresponse.length(); i++) {
                                        JSONObject item_data = myresponse.getJSONObject(i);
                                        HashMap<String, String> itemlista = new HashMap<>();
                                        itemlista.put("txt_id", item_data.getString("id_cliente"));
                                        itemlista.put("txt_nombre", item_data.getString("nombre"));
                                        itemlista.put("txt_telefono", item_data.getString("telefono"));
                                        itemlista.put("txt_direccion", item_data.getString("direccion"));
                                        listaItem_Clientes.add(itemlista);
                                    }
                                    // The count covers every loaded row; for example, 12 rows give
                                    // "Total 12 clientes.".
                                    Mensaje.snackBar(Index.contenedor, "Total " + listaItem_Clientes.size() + " clientes.");
                                    // The adapter already wraps listaItem_Clientes, so notifying
                                    // it redraws the new rows without replacing the adapter.
                                    itemadapter.notifyDataSetChanged();
                                }
                            } else {
                                // Reached when the data array is empty.
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                    Index.fx.alert();
                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                                Log.w("cargarBuscarClientes", "DATA:NULL");
                            }
                        } catch (JSONException e) {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                            Log.e("cargarBuscarClientes", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs on network failures and also when the timeout below expires, since retries
                // are 0. It ends the ticker and closes the dialog just as a response does.
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing()) {
                    dialogProgress.dismiss();
                }
                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                    Index.fx.alert();
                VolleyLog.e("onErrorResponse", error.getMessage());
                try {
                    // The snackbar has its own guard, so any failure inside it is only logged.
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                } catch (Exception e) {
                    Log.e("Exception TRY", "" + e.getMessage());
                }
            }
        });
        //Tiempo de espera de la conexion, sin reintentos
        req.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The timeout above is Variable.REQUEST_TIEMPO_ESPERA times 2500 ms, so a value of 4 waits
        // 10,000 ms. The tag set here is the one CONTROL_REQUEST_CANCEL passes to cancelAll.
        req.setTag("REQUEST");
        requestQueue.add(req);
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParams_cBC() {
        Map<String, String> params = new HashMap<>();
        //parametros del servidor
        params.put("TAG_CASE", "TAG_CargarClientes");
        return params;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no response, so no callback runs once the screen is
        // gone. A screen that only stops keeps its request, and the answer shows on its return.
        CONTROL_REQUEST_CANCEL();
        // stop() halts the queue's dispatch threads once the tagged request has been cancelled.
        requestQueue.stop();
    }

    private void CONTROL_REQUEST() {
        // Cuenta los segundos de la peticion y avisa si la conexion es lenta
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        // Fires at once and then every 1000 ms. Starting from 1, the counter reaches 10 on the
        // ninth tick, about 8 s in, and a toast shows then and at every tenth value after that.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // A tick that finds the flag cleared cancels the Timer but still steps
                            // the progress once. The counter was already reset to 1, so that tick
                            // shows no toast.
                            if (_REQUEST_ACTIVA)
                                _REQUEST_SEG++;
                            else
                                timer.cancel();
                            dialogProgress.incrementProgress(1);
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

    private void CONTROL_REQUEST_CANCEL() {
        // Used by the Cancel button, both callbacks and onDestroy. Resetting the counter keeps the
        // next load from starting mid-count. cancelAll removes any "REQUEST"-tagged request, so
        // its callbacks do not run.
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        //***************************** Cancelar cola REQUEST
        requestQueue.cancelAll("REQUEST");
    }
}
