/*
 * Lists the logged-in user's expenses between a start and an end date, together with their count
 * and total. Dates come from a DatePickerDialog opened from two layout rows, or from the "today"
 * menu item, and are kept as text in tv_id_fechainicial and tv_id_fechafinal, where getParams
 * reads them. cargarGastosFecha clears the list, shows a progress dialog, posts the request on
 * Index.requestQueue and starts the one-second ticker. Its response callback fills listaItem,
 * which backs the SimpleAdapter, and writes the count and sum labels. The _REQUEST_ACTIVA flag and
 * _REQUEST_SEG counter are shared between the ticker and CONTROL_REQUEST_CANCEL, which is called
 * by the callbacks and the dialog's cancel button.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.ListaRuta;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.Rutas;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Gastos_Ver  extends Fragment {
    // Variable
    private String TAG = getClass().getSimpleName();

    private Activity    ACTIVITY;
    private Context     CONTEXT;

    //Spinner
    private ArrayAdapter<CharSequence> adapterCobro;

    //Lista OBJ
    private ListView lv_lista_gastos;
    private SimpleAdapter itemadapter;
    private HashMap<String,String> map = new HashMap<String,String>();
    private HashMap<String,String> mapTemp = new HashMap<String,String>();
    /**
     * Backing list of the adapter. It is cleared and added to in place, never replaced, because
     * the adapter keeps this reference, and each change shows only after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String,String>> listaItem;
    private ListaRuta itemRuta = new ListaRuta();

    //OBJ
    private Rutas rutas = new Rutas();


    //handle CONTROL
    private Handler handle = new Handler();

    //resultado proceso WEBSERVICE
    private MaterialDialog dialogProgress;

    //Control Message
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Ticks since the request started, counted from 1. The toast fires when the value is a
     * multiple of 10, first on the tick at about 8 s, because the tick at k seconds leaves it at k
     * + 2.
     */
    private int _REQUEST_SEG = 1;

    //gastos
    private TextView tv_id_fechainicial;
    private TextView tv_id_fechafinal;
    private TextView tv_fechaHoy;
    /**
     * Count and total labels. They are reset to "0" and "$0" before each load started from a date
     * choice and are filled only by a successful load.
     */
    private TextView tv_gastos_no;
    private TextView tv_gastos_valor;

    /**
     * Chooses where the next picker result goes: 1 means the start date, and any other value, such
     * as the 2 set by the end row, means the end date.
     */
    private int BUSCANDO_FECHA = 1;
    /**
     * Set true when a picker opens and read in onfechaOk to decide whether to load.
     * cargarGastosFecha sets it false, so a load started while a picker is open stops that
     * picker's result from loading again.
     */
    boolean SW_BUSCANDO = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View vista = inflater.inflate(R.layout.fragment_gastos_ver, container, false);
        ACTIVITY = getActivity();
        CONTEXT = getActivity().getBaseContext();

        iniCreateView(vista);
        return vista;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Para habilitar menu
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_gastos_ver, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Resets both dates and the shown date to today, zeroes the labels and loads at once.
            case R.id.action_hoy:
                tv_fechaHoy.setText(Funciones.fechaCorta());
                tv_id_fechainicial.setText(Funciones.fechaCorta());
                tv_id_fechafinal.setText(Funciones.fechaCorta());
                tv_gastos_no.setText("0");
                tv_gastos_valor.setText("$0");
                cargarGastosFecha();
                break;
        }
        // The handled item still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }
    private void iniCreateView(View view) {

        adapterCobro = ArrayAdapter.createFromResource(ACTIVITY, R.array.tipoCobro, R.layout.view_item_spinner);

        lv_lista_gastos = view.findViewById(R.id.lv_lista_gastos);

        // Created before the adapter, which keeps this list from then on.
        listaItem = new ArrayList<HashMap<String, String>>();
        // Binds each row map's "txt_id", "txt_fecha", "txt_monto" and "txt_concepto" values to the
        // view ids of the same names. These keys must match the ones put in cargarGastosFecha.
        itemadapter = new SimpleAdapter(ACTIVITY, listaItem, R.layout.view_vista_gastos_ver,
                new String[]{"txt_id","txt_fecha","txt_monto","txt_concepto"},
                new int[]{R.id.txt_id,R.id.txt_fecha, R.id.txt_monto,R.id.txt_concepto});

        tv_id_fechainicial = view.findViewById(R.id.tv_id_fechainicial);
        tv_id_fechafinal = view.findViewById(R.id.tv_id_fechafinal);
        tv_fechaHoy = view.findViewById(R.id.tv_id_fechahoy);
        tv_gastos_no = view.findViewById(R.id.tv_gastos_no);
        tv_gastos_valor = view.findViewById(R.id.tv_gastos_valor);

        // All three dates start as today, so a load made before any pick covers only today.
        tv_fechaHoy.setText(Funciones.fechaCorta());
        tv_id_fechainicial.setText(Funciones.fechaCorta());
        tv_id_fechafinal.setText(Funciones.fechaCorta());

        tv_gastos_no.setText("0");
        tv_gastos_valor.setText("$0");

        lv_lista_gastos.setAdapter(itemadapter);
        itemadapter.notifyDataSetChanged();

        lv_lista_gastos.setOnItemClickListener((parent, view1, position, id) -> {

        });

        // Start-date row: the flag is cleared here and set again by showDatePickerDialog, and the
        // result goes to tv_id_fechainicial.
        view.findViewById(R.id.ll_seleccionar_fecha_inicial).setOnClickListener(v -> {
            SW_BUSCANDO = false;
            BUSCANDO_FECHA = 1;
            showDatePickerDialog();
        });

        view.findViewById(R.id.ll_seleccionar_fecha_final).setOnClickListener(v -> {
            SW_BUSCANDO = false;
            BUSCANDO_FECHA = 2;
            showDatePickerDialog();
        });

    }

    /**
     * The picker always opens on the current date, not on the date shown in the row.
     */
    private void showDatePickerDialog() {
        SW_BUSCANDO = true;
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        // onfechaOk serves as the OnDateSetListener, which runs only when the user confirms a
        // date.
        android.app.DatePickerDialog dialogoFecha = new android.app.DatePickerDialog(ACTIVITY, this::onfechaOk, mYear,mMonth,mDay);
        dialogoFecha.show();
    }

    //Procesar la informacion devuelta por el DatePickerDialog
    public void onfechaOk(DatePicker view, int anio, int mes , int dia){
        // DatePicker months are zero-based, hence the +1.
        String ano = String.valueOf(anio);
        String mMes = String.valueOf(mes + 1);
        String mDia = String.valueOf(dia);


        // Builds year-month-day with a two-digit month and day; for example, month index 2 and day
        // 5 give "03" and "05".
        String date = String.format("%s-%s-%s", ano,
                (mes +1) < 10 ? "0" + mMes : mMes, dia < 10 ? "0" + mDia
                        : mDia);

        if(BUSCANDO_FECHA==1){
            tv_id_fechainicial.setText(date.trim());
        }else{
            tv_id_fechafinal.setText(date.trim());
        }

        // The shown date follows the last pick, and both labels are zeroed before the reload.
        tv_fechaHoy.setText(date.trim());
        tv_gastos_no.setText("0");
        tv_gastos_valor.setText("$0");

        // Reloads only if no other load has started since this picker opened.
        if(SW_BUSCANDO)
            cargarGastosFecha();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Asks each time the view is created whether to load. At that point both dates are
        // today's, so accepting loads today only.
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content("Cargar gastos del día de hoy?")
                .positiveText(R.string.aceptar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cerrar)
                .onPositive((dialog, which) -> cargarGastosFecha())
                .onNegative((dialog, which) -> {

                })
                .show();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //GASTOS POR FECHA
        private void cargarGastosFecha() {

            // Cleared so that a date picker still open does not start a second load when
            // confirmed.
            SW_BUSCANDO = false;
            //Abrir Dialog progreso
            dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(R.string.app_name)
                    .positiveText(R.string.cancelar)
                    .content(R.string.porFavorEspereCargando)
                    .progress(true, 0)
                    .cancelable(false)
                    .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                    .build();
            dialogProgress.show();

            // The old rows are cleared before the request, so they disappear even if this load
            // fails.
            listaItem.clear();
            itemadapter.notifyDataSetChanged();

            VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST,
                    Index.variable.getServiciosGastos(),
                    getParams(),
                    response -> {
                        // Stops the ticker and cancels tagged requests before the data is handled.
                        CONTROL_REQUEST_CANCEL();
                        if (dialogProgress.isShowing())
                            dialogProgress.dismiss();
                        try {
                            //Manos los datos en el JSONArray
                            final JSONArray dat = response.getJSONArray("data");
                            //Si la respuesta es Hay datos
                            if ((dat != null) && (dat.length() > 0)) {
                                JSONObject respuesta = dat.getJSONObject(0);
                                //Si todo ha sido OKAY
                                if (!respuesta.getString("id_usuario").equals("-1")) {
                                    // Long sum of each row's "monto". For example, rows of 1500
                                    // and 2500 give a count of 2 and a total of 4000, which is
                                    // then formatted by Variable.formatoDinero.
                                    long sumMontos = 0;
                                    for (int i = 0; i < dat.length(); i++) {
                                        final JSONObject jsonObject = dat.getJSONObject(i);
                                        // A new map for each row; it hides the field with the same
                                        // name.
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("txt_id", jsonObject.getString("id_usuario"));
                                        // toUpperCase uses the default locale.
                                        map.put("txt_concepto", jsonObject.getString("concepto").toUpperCase());
                                        map.put("txt_fecha", jsonObject.getString("fecha"));
                                        // A "monto" that cannot be read as a long throws
                                        // JSONException. The load then goes to the catch, and the
                                        // rows already added stay in listaItem and are shown.
                                        map.put("txt_monto", Variable.formatoDinero.format(jsonObject.getLong("monto")));

                                        sumMontos += jsonObject.getLong("monto");

                                        listaItem.add(map);
                                    }

                                    // The count is the array length, which equals the number of
                                    // rows added whenever the loop ends normally.
                                    tv_gastos_no.setText(String.valueOf(dat.length()));
                                    tv_gastos_valor.setText(Variable.formatoDinero.format(sumMontos));
                                    itemadapter.notifyDataSetChanged();
                                } else {
                                    Log.e("cargarGastosFecha", "........FALSE");
                                    String dataMessage = respuesta.getString("data_message");
                                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                        Index.fx.alert();
                                    Mensaje.snackBar(Index.contenedor, dataMessage);
                                }
                            } else {
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                    Index.fx.alert();
                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                                Log.i("cargarGastosFecha", "DATA:NULL");
                            }
                        } catch (JSONException e) {
                            // The count and total labels are not written on this path, so they
                            // keep their earlier text beside the partial rows.
                            itemadapter.notifyDataSetChanged();
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                            Log.e("cargarGastosFecha", e.getMessage());
                        }
                    },
                    error -> {
                        // Network or timeout failure: the ticker stops, the dialog closes and a
                        // generic error message is shown.
                        CONTROL_REQUEST_CANCEL();
                        if (dialogProgress.isShowing())
                            dialogProgress.dismiss();
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();
                        VolleyLog.e("onErrorResponse", error.getMessage());
                        try {
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                        } catch (Exception e) {
                            Log.e("Exception TRY", "" + e.getMessage());
                        }
                    });
            // Sin reintentos
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500,
                    0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            //Establecer un TAG para CANCELAR
            volleyRequest.setTag("REQUEST");
            // The retry policy above sets a timeout of Variable.REQUEST_TIEMPO_ESPERA × 2500 ms
            // with no retries. The "REQUEST" tag is what CONTROL_REQUEST_CANCEL cancels by.
            Index.requestQueue.add(volleyRequest);

            //CONTROLTIME
            _REQUEST_ACTIVA = true;
            // The flag must be true when the ticks run, or the first tick cancels the timer; each
            // load starts its own Timer.
            CONTROL_REQUEST();
        }

        /**
         * Both dates are sent as the label text, either yyyy-MM-dd from the picker or whatever
         * Funciones.fechaCorta returns; their order is not checked here.
         */
        private Map<String, String> getParams() {
            // Posting parameters
            Map<String, String> params = new HashMap<>();
            params.put("TAG_CASE", "TAG_GastosFecha");
            params.put("id_usuario", Variable.usuarioId);
            params.put("fecha_inicial", tv_id_fechainicial.getText().toString());
            params.put("fecha_final", tv_id_fechafinal.getText().toString());
            return params;
        }

    //AL CERRAR
    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Resets the flag and the counter, and cancels every request tagged "REQUEST" in the shared
     * queue. The progress dialog is dismissed by the callers.
     */
    private void CONTROL_REQUEST_CANCEL(){
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        Index.requestQueue.cancelAll("REQUEST");
    }

    private void CONTROL_REQUEST(){
        // The Handler is bound to the main thread here, because the TimerTask runs on the Timer's
        // own thread and the dialog and toast must be touched on the main thread.
        final Handler handle = new Handler();
        final Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (_REQUEST_ACTIVA) {
                                _REQUEST_SEG++;
                            } else {
                                // After the flag clears, this tick cancels the timer, yet it still
                                // advances the progress and may show the toast.
                                timer.cancel();
                            }

                            // Any exception in the tick is caught and logged rather than thrown on
                            // the main thread.
                            dialogProgress.incrementProgress(1);

                            if(_REQUEST_SEG%10 == 0){
                                Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e("CONTROL_REQUEST", "" + e.getMessage());
                        }
                    }
                });
            }
        };
        // The first tick runs at once, then one every 1000 ms until it is cancelled.
        timer.schedule(tt, 0, 1000L);
    }

}
