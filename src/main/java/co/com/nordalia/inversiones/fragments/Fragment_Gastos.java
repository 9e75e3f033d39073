/*
 * Records one expense for the logged-in user by posting the typed amount and concept, the date
 * shown on screen and Variable.usuarioId to the expenses web service. The save menu item goes
 * through preGuardarGasto, which asks for confirmation, and then guardarGasto, which shows a
 * progress dialog, queues a Volley request on Index.requestQueue and starts the one-second ticker
 * in CONTROL_REQUEST. The response and error callbacks, the dialog's cancel button and onStop all
 * call CONTROL_REQUEST_CANCEL. That method clears the _REQUEST_ACTIVA flag the ticker reads and
 * cancels every queued request tagged "REQUEST". A successful save ends in posGuardarGasto, which
 * clears the form once the user accepts.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.widget.EditText;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Gastos  extends Fragment {

    // Variable
    private Activity    ACTIVITY;

    //resultado proceso WEBSERVICE
    private MaterialDialog dialogProgress;

    //Control Message
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter for the running request. It starts at 1, goes up by one on each tick while
     * _REQUEST_ACTIVA is true, and is put back to 1 by CONTROL_REQUEST_CANCEL. Ticks run at 0 s, 1
     * s, 2 s and so on, so it reaches 10 on the tick at about 8 s, when the slow-connection toast
     * first shows, and again every 10 ticks after that.
     */
    private int _REQUEST_SEG = 1;

    //obj
    private EditText txtMonto;
    /**
     * A TextView the user does not type into; it holds the date set when the view is built, and
     * that date is sent as "fecha".
     */
    private TextView txtFechaGasto;
    private EditText txtConceptos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View vista = inflater.inflate(R.layout.fragment_gastos, container, false);
        // Kept for the dialogs and toasts built later in callbacks, which need an Activity
        // context.
        ACTIVITY = getActivity();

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
        inflater.inflate(R.menu.menu_gasto, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_gasto_guardar:
                preGuardarGasto();
                break;
            case R.id.action_gasto_ver:
                FragmentManager fm = getFragmentManager();
                Fragment frag = new Fragment_Gastos_Ver();
                // Variable.fragmentActual holds the simple class name of the fragment on screen.
                // The replace is skipped when the list screen is already showing, and the name is
                // updated after the commit so later menu choices compare against it.
                if(!Variable.fragmentActual.equals(frag.getClass().getSimpleName())){
                    fm.beginTransaction().replace(R.id.content_frame, frag).commit();
                    Variable.fragmentActual = frag.getClass().getSimpleName();
                }
                break;
        }
        // Both handled items still fall through to the superclass result instead of returning
        // true.
        return super.onOptionsItemSelected(item);
    }
    private void iniCreateView(View view) {
        txtMonto = view.findViewById(R.id.txt_id_monto);
        txtFechaGasto = view.findViewById(R.id.tv_gastos_fecha);
        txtConceptos = view.findViewById(R.id.txt_id_concepto);
        TextView txtNombreUsuario = view.findViewById(R.id.tv_gastos_usuario);

        // The date is read once here and is not refreshed before a save.
        txtFechaGasto.setText(Funciones.fechaCorta());
        txtNombreUsuario.setText(Variable.usuarioNombre);
    }
    //GUARDAR GASTO
    private void guardarGasto(){
        //Abrir Dialog progreso
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.registrando_gasto)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Cancel button: stops the ticker and cancels the tagged request, and
                        // Volley delivers no callback for a cancelled request.
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST,
                Index.variable.getServiciosGastos(),
                getParams_gG(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared first, so the ticker stops on its next tick whatever the outcome
                        // below.
                        CONTROL_REQUEST_CANCEL();
                        if(dialogProgress.isShowing())
                            dialogProgress.dismiss();
                        try {
                            //Manos los datos en el JSONArray
                            final JSONArray dat = response.getJSONArray("data");
                            //Si la respuesta es Hay datos
                            if ((dat != null) && (dat.length() > 0)) {
                                JSONObject respuesta = dat.getJSONObject(0);
                                //Si todo ha sido OKAY
                                if(!respuesta.getString("response").equals("-1")){
                                    Log.i("guardarGasto ","OK........TRUE:" );
                                    //Abrir dialog
                                    posGuardarGasto();
                                }
                                //Hay un error
                                else{
                                    Log.e("Guardar Gasto","ERROR........FALSE");
                                    String dataMessage = respuesta.getString("data_message");
                                    // The alert sound plays only when the "cb_conf_sonido"
                                    // preference is set, and that preference defaults to false.
                                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                        Index.fx.alert();
                                    }
                                    Mensaje.snackBar(Index.contenedor, dataMessage);
                                }
                            } else {
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                    Index.fx.alert();
                                // An empty "data" array is reported as a server error.
                                Mensaje.snackBar(Index.contenedor,getString(R.string.errorServidor));
                                Log.i("guardarGasto","DATA:NULL");
                            }
                        } catch (JSONException e) {
                            // Reached when "data" or one of the fields read above is missing or
                            // has the wrong type.
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor,getString(R.string.errorJSONException));
                            Log.e("guardarGasto",e.getMessage());

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CONTROL_REQUEST_CANCEL();
                        if(dialogProgress.isShowing())
                            dialogProgress.dismiss();
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();
                        VolleyLog.e("onErrorResponse", error.getMessage());
                        try {
                            // Wrapped so that a failure while building or showing the message is
                            // only logged; an example is getString on a fragment that is no longer
                            // attached.
                            Mensaje.snackBar(Index.contenedor,getString(R.string.errorOnErrorResponse));
                        } catch (Exception e) {
                            Log.e("Exception TRY", "" + e.getMessage());
                        }
                    }
                });
        // Sin reintentos
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Establecer un TAG para CANCELAR
        volleyRequest.setTag("REQUEST");
        // The retry policy above sets a timeout of Variable.REQUEST_TIEMPO_ESPERA × 2500 ms with
        // zero retries, so a value of 4 waits 10000 ms once and then calls the error listener. The
        // tag is what CONTROL_REQUEST_CANCEL uses to find the request.
        Index.requestQueue.add(volleyRequest);

        //CONTROLTIME
        _REQUEST_ACTIVA = true;
        // The flag must be true when the ticks run, otherwise the first tick would cancel the
        // timer. Each call starts a new Timer.
        CONTROL_REQUEST();
    }
    private Map<String, String> getParams_gG() {
        // Posting parameters
        Map<String, String> params = new HashMap<>();
        // Selects the registration operation on the expenses endpoint.
        params.put("TAG_CASE", "TAG_RegistrarGastos");
        params.put("id_usuario", Variable.usuarioId);
        // Only the amount is trimmed, and the fields are sent as typed, so an empty amount goes as
        // an empty string.
        params.put("monto", txtMonto.getText().toString().trim());
        params.put("fecha",txtFechaGasto.getText().toString());
        params.put("concepto", txtConceptos.getText().toString());
        return params;
    }
    /**
     * Shows the confirmation dialog, and guardarGasto runs only from its positive button. The
     * typed amount is appended to the string resource and parsed as HTML, so any markup in it is
     * interpreted.
     */
    private void preGuardarGasto() {
        String monto = txtMonto.getText().toString();

        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
            Index.fx.alert();

        Spanned html;
        // From API 24 the overload with flags is used; the one-argument fromHtml is deprecated
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            html = Html.fromHtml(ACTIVITY.getString(R.string.str_preguardargasto) + monto, Html.FROM_HTML_MODE_LEGACY);
        } else {
            html = Html.fromHtml(ACTIVITY.getString(R.string.str_preguardargasto) + monto);
        }

        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(html)
                .positiveText(R.string.str_btn_preguardargasto)
                .positiveColorRes(R.color.Red)
                .negativeText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        guardarGasto();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .show();
    }
    /**
     * Reads the amount from the field at response time and shows it between the two string
     * resources.
     */
    private void posGuardarGasto() {
        String monto = txtMonto.getText().toString();
        Spanned html;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            html = Html.fromHtml(ACTIVITY.getString(R.string.str_postregistrargasto_1)
                    + monto
                    + ACTIVITY.getString(R.string.str_postregistrargasto_2)
                    , Html.FROM_HTML_MODE_LEGACY);
        } else {
            html = Html.fromHtml(ACTIVITY.getString(R.string.str_postregistrargasto_1)
                    + monto
                    + ACTIVITY.getString(R.string.str_postregistrargasto_2));
        }

        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(html)
                .positiveText(R.string.aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Clears amount and concept for the next entry; the date is kept.
                        txtMonto.setText("");
                        txtConceptos.setText("");
                        dialog.cancel();
                    }
                })
                .show();
    }
    //AL CERRAR
    @Override
    public void onStop(){
        super.onStop();
        // Leaving the screen cancels the pending tagged request, and the ticker then stops on its
        // next tick.
        CONTROL_REQUEST_CANCEL();
    }
    //CONTROL REQUEST WEBSERVICE

    private void CONTROL_REQUEST(){
        // The Handler is bound to the calling main thread's looper. The TimerTask runs on the
        // Timer's own thread, so the dialog and toast work is posted back to the main thread.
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
                                // Once the flag is cleared the timer is cancelled, but this last
                                // tick still advances the progress and may show the toast.
                                timer.cancel();
                            }

                            // Any exception in this tick is caught and logged, so the posted
                            // runnable does not throw on the main thread.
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
        // The first tick runs immediately, then one every 1000 ms.
        timer.schedule(tt, 0, 1000L);
    }

    /**
     * Resets the flag and the counter, and cancels every request tagged "REQUEST" in
     * Index.requestQueue, including any added elsewhere with the same tag. The progress dialog is
     * left to the caller.
     */
    private void CONTROL_REQUEST_CANCEL(){
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        Index.requestQueue.cancelAll("REQUEST");
    }

}
