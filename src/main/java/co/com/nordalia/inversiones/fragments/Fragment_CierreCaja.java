/*
 * Shows a collector's end-of-day cash summary and lets them close the day's cash box through two
 * POST requests. Once the view exists, a dialog offers to load the report; the load posts the user
 * id and today's date, reads four totals from the first element of the "data" array and writes
 * them, money-formatted, into the bound text views. Closing goes through a confirmation dialog,
 * posts a close request, and on success stores the close date and collector name before showing a
 * follow-up dialog. Both requests share one progress dialog, the _REQUEST_ACTIVA and _REQUEST_SEG
 * fields and the "REQUEST" queue tag, with CONTROL_REQUEST ticking once per second until
 * CONTROL_REQUEST_CANCEL clears the flag.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_CierreCaja extends Fragment {

    /**
     * The four total views are bound in iniCreateView and only written by the success branch of
     * cargarInformeCierreCaja.
     */
    private TextView tv_totalGastos, tv_totalBaseDia, tv_totalRecaudado, tv_totalPrestado;
    private Activity ACTIVITY;
    /**
     * Starts as the class's simple name but is replaced by the method name inside
     * cargarInformeCierreCaja, so later logs that use TAG carry that name.
     */
    private String TAG=getClass().getSimpleName();
    private SharedPreferences sharedPreferences;
    private MaterialDialog dialogProgress;
    /**
     * _REQUEST_ACTIVA is true from queueing a request until a response, an error, the cancel
     * button or onStop; _REQUEST_SEG counts timer ticks and is reset to 1 on every cancel.
     */
    private Boolean _REQUEST_ACTIVA=false; private int _REQUEST_SEG=1;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cierrecaja, container, false);
        ACTIVITY = getActivity();
        // This private "sharedPreferences" file is the one the close result is written to; the
        // sound setting is read from Index.sharedPreferences instead.
        sharedPreferences = getActivity().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

        // Views are bound here so they exist before onViewCreated can trigger a load whose
        // callback writes into them.
        iniCreateView(rootView);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public  void  onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        confirmarCargarInformeCierreCaja();
    }
    private void confirmarCargarInformeCierreCaja(){
        // Only the positive button loads the report; the negative one does nothing, leaving the
        // totals as the layout defines them.
        new MaterialDialog.Builder(ACTIVITY).iconRes(R.mipmap.ic_launcher).title(R.string.app_name).content("Cargar el informe antes de cerrar caja hoy?")
                .positiveText(R.string.aceptar).positiveColorRes(R.color.Green)
                .negativeText(R.string.cerrar)
                .onPositive((dialog, which) -> cargarInformeCierreCaja()).onNegative((dialog, which) -> {
        }).show();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cierrecaja, menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
        // Refresh reloads the report without asking, while closing always goes through the
        // confirmation dialog; super's result is returned even for handled items.
        switch (item.getItemId()) {
            case R.id.action_cierrecaja_actualizarvista:
                cargarInformeCierreCaja();
                break;
            case R.id.action_cierrecaja_cerrar:
                confirmacionCerrarCaja();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    private void iniCreateView(View rootView) {
        // The date shown is taken once at view creation, whereas both requests call
        // Funciones.fechaCorta() again when they are sent.
        String FECHAHOY = Funciones.fechaCorta();

        tv_totalBaseDia = rootView.findViewById(R.id.tv_gcc_basedia);
        tv_totalRecaudado = rootView.findViewById(R.id.tv_gcc_totalrecaudado);
        tv_totalPrestado = rootView.findViewById(R.id.tv_gcc_totalprestado);
        tv_totalGastos = rootView.findViewById(R.id.tv_gcc_totalgastos);
        TextView tv_nombre_usuario = rootView.findViewById(R.id.tv_gcc_nombre_usuario);
        TextView tv_fecha = rootView.findViewById(R.id.tv_gcc_fechahoy);

        tv_fecha.setText(FECHAHOY);
        tv_nombre_usuario.setText(Variable.usuarioNombre);
    }
    private  void cargarInformeCierreCaja(){
        // The anonymous class's enclosing method yields "cargarInformeCierreCaja", which stays in
        // TAG for the rest of the fragment's life.
        TAG = new Object(){}.getClass().getEnclosingMethod().getName();

        /** PROGRESS DIALOG */
        dialogProgress =  new MaterialDialog.Builder(ACTIVITY).iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                .positiveText(R.string.cancelar).content(R.string.porFavorEspereCargando)
                .progress(true, 0).cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL()).build();
        // The dialog cannot be dismissed by back or outside taps, so its cancel button, which
        // calls CONTROL_REQUEST_CANCEL, is the only user abort.
        dialogProgress.show();

        VolleyRequest volleyRequest =  new VolleyRequest(com.android.volley.Request.Method.POST, Index.variable.getInformeCierreCaja(), getParams_cICC(), jsonObject -> {
            // Stopping the flag first lets the running timer cancel itself on its next tick,
            // whatever the parsing below does.
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) dialogProgress.dismiss();
                try {
                    JSONArray data = jsonObject.getJSONArray("data");
                    // An empty array is treated as a server error; a missing "data" key throws
                    // JSONException and ends in the catch below.
                    if (data != null && data.length() > 0){
                        Log.i("DATA => ", "["+data+"]");
                        JSONObject respuesta = data.getJSONObject(0);

                        // A "-1" response means there are no records for the day; the server's
                        // data_message is only logged.
                        if (respuesta.getString("response").equals("-1")){
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
                            Log.e("ERROR SQL", ""+ respuesta.getString("data_message"));
                        }else{
                            // The four totals come back as strings and are parsed to double before
                            // money formatting.
                            final double total_recaudado = Double.valueOf(respuesta.getString("total_recaudado"));
                            // All four values are parsed before any view is written, so one
                            // non-numeric string raises NumberFormatException, leaves every total
                            // unchanged and shows the JSON error message.
                            final double total_prestado = Double.valueOf(respuesta.getString("total_prestado"));
                            final double total_gastos = Double.valueOf(respuesta.getString("total_gasto"));
                            final double total_base_dia  = Double.valueOf(respuesta.getString("total_presupuesto"));

                            tv_totalBaseDia.setText(Variable.formatoDinero.format(total_base_dia));
                            tv_totalRecaudado.setText(Variable.formatoDinero.format(total_recaudado));
                            tv_totalPrestado.setText(Variable.formatoDinero.format(total_prestado));
                            tv_totalGastos.setText(Variable.formatoDinero.format(total_gastos));
                        }

                    } else {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                    }

                } catch (JSONException | NumberFormatException e) {
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                    Log.e(TAG, e.getMessage());
                }

            }, error -> {
            // The error path does the same cleanup as the success path: stop the timer, cancel
            // tagged requests and close the progress dialog.
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) dialogProgress.dismiss();
            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
                VolleyLog.e("onErrorResponse", error.getMessage() );
                // getString needs the fragment to be attached to its activity, so any exception
                // here is only logged.
                try{
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse) );
            } catch (Exception e){
                Log.e( "Exception TRY", ""+e.getMessage());
            }
        });
        /** SETTIMEOUT */
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                (Variable.REQUEST_TIEMPO_ESPERA * 2500),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The timeout is REQUEST_TIEMPO_ESPERA times 2500 ms with no retries, for example 4 gives
        // 10000 ms; the "REQUEST" tag is what CONTROL_REQUEST_CANCEL cancels by.
        volleyRequest.setTag("REQUEST");

        /** REQUEST */
        Index.requestQueue.add(volleyRequest);
        // The flag is raised before the timer starts, and each call starts a new Timer.
        _REQUEST_ACTIVA=true;
        CONTROL_REQUEST();
    }
    private Map<String, String> getParams_cICC() {
        Map<String, String> params = new HashMap<>();
        // The report is keyed by user id and today's date as produced by Funciones.fechaCorta().
        params.put("id_usuario", Variable.usuarioId);
        params.put("fecha_hoy", String.valueOf(Funciones.fechaCorta()));
        return params;
    }
    /**
     * Same request, timer and cleanup pattern as the report load, but aimed at the users service,
     * which selects the operation from TAG_CASE.
     */
    private void cerrarCajaDiario(){
        dialogProgress =  new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.cierre_de_caja_msg)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL()).build();
        dialogProgress.show();

        /**
         * REQUEST WS & TIMER
         */
        VolleyRequest volleyRequest =  new VolleyRequest(com.android.volley.Request.Method.POST, Index.variable.getServicioUsuarios(), getParams_cCD(), jsonObject -> {

            CONTROL_REQUEST_CANCEL();

            if (dialogProgress.isShowing()) dialogProgress.dismiss();

            try {
                JSONArray data = jsonObject.getJSONArray("data");
                if (data != null && data.length() > 0){
                    JSONObject respuesta = data.getJSONObject(0);

                    // "-1" means the server refused the close, so nothing is stored and the
                    // confirmation dialog is not shown.
                    if (respuesta.getString("response").equals("-1")){
                        Log.e("Caja Cerrada ", "........FALSE");
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
                        Mensaje.snackBar(Index.contenedor, "ERROR: al cerrar caja." );

                    }else{
                        Mensaje.snackBar(Index.contenedor, "Caja cerrada.");
                        // An Editor is opened only on this success path, so a refused or failed
                        // close never overwrites the previous close date or collector.
                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The close date and collector are stored only after the server confirms.
                        // They go to the fragment's private "sharedPreferences" file, which is not
                        // Index.sharedPreferences.
                        editor.putString("ultimaFechaCierre", String.valueOf(Funciones.fechaCorta()));
                        editor.putString("ultimoCobradorCerrado", Variable.usuarioNombre);
                        // apply writes the two values asynchronously, so the follow-up dialog does
                        // not wait for disk.
                        editor.apply();
                        Log.d(" Caja Cerrada ", "........TRUE");

                        // The follow-up dialog appears only after the close date and collector
                        // have been stored.
                        postCerrarCaja();
                    }

                } else {
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));

                }

            } catch (JSONException e) {
                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e("ERROR [3]", e.getMessage());
            }

        }, error -> {

            CONTROL_REQUEST_CANCEL();

            if (dialogProgress.isShowing()) dialogProgress.dismiss();

            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
            VolleyLog.e("onErrorResponse", error.getMessage() );
            try{
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse) );
            } catch (Exception e){
                Log.e( "Exception TRY", ""+ e.getMessage());
            }

        });

        /** SETTIMEOUT */
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                (Variable.REQUEST_TIEMPO_ESPERA * 2500),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequest.setTag("REQUEST");

        /** REQUEST */
        Index.requestQueue.add(volleyRequest);

        _REQUEST_ACTIVA=true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParams_cCD() {
        Map<String, String> params = new HashMap<>();
        // TAG_CASE names the operation for the shared users endpoint; activo is always sent as
        // "1".
        params.put("TAG_CASE", "TAG_CerrarCajaDiario");
        params.put("activo", "1");
        params.put("id_usuario", Variable.usuarioId);
        params.put("nombre_usuario", Variable.usuarioNombre);
        params.put("app_version", Variable.versionApp);
        params.put("fecha_cierre", Funciones.fechaCorta());
        // String.valueOf turns a null IMEI into the text "null" rather than omitting the
        // parameter.
        params.put("id_imei", String.valueOf(Funciones.getImei(getActivity())));

        return params;
    }
    private void confirmacionCerrarCaja()
    {
        // The alert sound plays before the dialog, and only when the cb_conf_sonido setting is on.
        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();

        Spanned texto;
        // API 24 and later take the flags overload of Html.fromHtml; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            texto = Html.fromHtml(ACTIVITY.getString(R.string.str_cerrarcajadiario), Html.FROM_HTML_MODE_LEGACY);
        } else {
            texto = Html.fromHtml(ACTIVITY.getString(R.string.str_cerrarcajadiario));;
        }

        new MaterialDialog.Builder(ACTIVITY).iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(texto)
                .positiveText(R.string.str_btn_cerrarcajadiario).positiveColorRes(R.color.Red)
                .negativeText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The close request runs only from this red positive button; cancel does
                        // nothing.
                        cerrarCajaDiario();
                    }
                })
                .onNegative((d, e) -> {})
                .show();

    }

    /**
     * Shows an acknowledgement-only dialog whose single button just closes it.
     */
    private void postCerrarCaja()
    {
        Spanned texto;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            texto = Html.fromHtml(ACTIVITY.getString(R.string.str_postcerrarcaja), Html.FROM_HTML_MODE_LEGACY);
        } else {
            texto = Html.fromHtml(ACTIVITY.getString(R.string.str_postcerrarcaja));;
        }

        new MaterialDialog.Builder(ACTIVITY).iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(texto)
                .positiveText(R.string.aceptar)
                .onPositive((d, e) -> {})
                .show();

    }

    /**
     * Truncates toward zero at truncarA decimals: 3.14159 with 2 gives floor(314.159)/100 = 3.14,
     * and -3.14159 gives ceil(-314.159)/100 = -3.14.
     */
    private double Truncar(double valor, int truncarA) {
        return valor > 0 ? Math.floor(valor * Math.pow(10, truncarA)) / Math.pow(10, truncarA) :
                Math.ceil(valor * Math.pow(10, truncarA)) / Math.pow(10, truncarA);
    }
    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels any pending tagged request so its callbacks cannot reach views after
        // the fragment stops; the timer ends on its next tick.
        CONTROL_REQUEST_CANCEL();
    }
    /**
     * The Handler is created on the calling thread, so each Timer tick, which fires every 1000 ms
     * starting at once, has its UI work run on that thread.
     */
    private void  CONTROL_REQUEST(){
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // The counter only advances while a request is active; once the flag
                            // is false this tick cancels the timer, though its own progress and
                            // toast check still run.
                            if (_REQUEST_ACTIVA) {
                                _REQUEST_SEG++;
                            } else {
                                timer.cancel();
                            }
                            // With the counter starting at 1, it reaches 10 on the ninth tick,
                            // about 8 seconds in, so the slow-connection toast appears then and
                            // every 10 ticks after; a reset counter of 1 never triggers it.
                            dialogProgress.incrementProgress(1);
                            if (_REQUEST_SEG % 10 == 0) {
                                Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e("CONTROL_REQUEST", "" + e.getMessage());
                        }
                    }
                });
            }
        };
        timer.schedule(doAsyncTask, 0, 1000);
    }
    private void CONTROL_REQUEST_CANCEL(){
        _REQUEST_ACTIVA=false;
        _REQUEST_SEG=1;
        // cancelAll removes every request in the shared Index queue tagged "REQUEST", not only
        // this fragment's.
        Index.requestQueue.cancelAll("REQUEST");
    }
}
