package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.Rutas;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragmento Configuracion
 */

public class Fragment_Configuracion extends Fragment {

    private String TAG = this.getClass().getSimpleName();
    private Activity ACTIVITY;
    private MaterialDialog dialogProgress;//Dialog Progress Request

    private Boolean _REQUEST_ACTIVA = false;//Bandera que controla mostrar el Dialog de progreso
    private int _REQUEST_SEG = 1;//Contador de segundos del Dialog Progress Request
    ProgressBar pbar_clavedinamica;//Codigo dinamica
    TextView tv_clavedinamica;
    Button btn_conf_desbloqueo;
    private CheckBox cb_conf_sonido;//Switch sonido
    private CheckBox cb_sesion_activa;//Switch recordar sesion activa al ingresar

    private RadioButton rb_conf_nunca;//RadioButton nunca
    private RadioButton rb_conf_semanal;//RadioButton semanal
    private RadioButton rb_conf_mensual;//RadioButton mensual
    private RadioButton rb_conf_anual;//RadioButton anual
    Timer timer;//Timer actualizar codigo dinamico cada 3 segundos


    public Fragment_Configuracion() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_configuracion, container, false);
        ACTIVITY = getActivity();
        iniCreateView(v);//Inicializar componentes

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so getAjustes can use the views that iniCreateView has
        // already found.
        getAjustes();//Cargar ajustes desde preferences
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Stops the key refresh. A recreated view schedules it again on a new Timer.
        timer.cancel();
        super.onDestroyView();
    }

    /**
     * Returns the seconds left until the next five-minute mark of the hour, in the range 1 to 300.
     * For example, at 07:20 it gives (10-7)*60-20 = 160, and at 05:10 it gives 300-10 = 290.
     */
    public static int getTimeToChange(){
        SimpleDateFormat sdf = new SimpleDateFormat("mm-ss", Locale.getDefault());
        String currentDateAndTime = sdf.format(new Date());

        // The "mm-ss" pattern always yields a minute from 0 to 59 and a second from 0 to 59.
        int minutos = Integer.parseInt(currentDateAndTime.split("-")[0]);
        int segundos = Integer.parseInt(currentDateAndTime.split("-")[1]);


        int nextMinutes=0;

        if(minutos>=0 && minutos<=5){
            nextMinutes = 5-minutos;
        }else if(minutos>=6 && minutos<=10){
            nextMinutes = 10-minutos;
        }else if(minutos>=11 && minutos<=15){
            nextMinutes = 15-minutos;
        }else if(minutos>=16 && minutos<=20){
            nextMinutes = 20-minutos;
        }else if(minutos>=21 && minutos<=25){
            nextMinutes = 25-minutos;
        }else if(minutos>=26 && minutos<=30){
            nextMinutes = 30-minutos;
        }else if(minutos>=31 && minutos<=35){
            nextMinutes = 35-minutos;
        }else if(minutos>=36 && minutos<=40){
            nextMinutes = 40-minutos;
        }else if(minutos>=41 && minutos<=45){
            nextMinutes = 45-minutos;
        }else if(minutos>=46 && minutos<=50){
            nextMinutes = 50-minutos;
        }else if(minutos>=51 && minutos<=55){
            nextMinutes = 55-minutos;
        }else if(minutos>=56 && minutos<=60){
            nextMinutes = 60-minutos;
        }else{
            nextMinutes = 300;
        }

        int _progress= 0;
        // A minute that is itself a multiple of five gives nextMinutes 0, so the whole five-minute
        // window minus the elapsed seconds is used instead.
        if(nextMinutes>0){
            _progress= (nextMinutes*60)-segundos;
        }else{
            _progress= 300-segundos;
        }


        Log.i("claveDinamica => "+ Variable.claveDinamica, "minuto => "+minutos
                +" segundo => "+segundos+" toChange => "+_progress);

        return _progress;
    }

/**
 * -------------------------------------------------------------------------------------------
 * Metodos propios y funciones
 * -------------------------------------------------------------------------------------------
 */

    /**
     * Metodo que inicializa los componentes graficos de este Fragment
     */
    private void iniCreateView(View view) {

        pbar_clavedinamica=view.findViewById(R.id.pbar_clavedinamica);

        tv_clavedinamica=view.findViewById(R.id.tv_clavedinamica);

        // usuarioRol is compared as a string here but parsed with Integer.valueOf below, so it
        // must hold an integer or the cleanup and backup buttons throw NumberFormatException.
        if(Variable.usuarioRol.equals("1")) {
            tv_clavedinamica.setVisibility(View.GONE);
        }

        Variable.claveDinamica= Funciones.getClaveDinamica();
        tv_clavedinamica.setText(Variable.claveDinamica);

        // Each run updates the countdown bar and the displayed key. Variable.claveDinamica is only
        // set once, in the line above, and not here. The Handler is bound to the main looper, so
        // the views are touched there and not on the Timer's thread.
        final Handler handler = new Handler();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int _progress= getTimeToChange();

                        pbar_clavedinamica.setProgress(_progress);

                        tv_clavedinamica.setText(Funciones.getClaveDinamica());
                    }
                });
            }
        };

        // A cancelled java.util.Timer accepts no further tasks, so each view gets a new one. The
        // first run is after 3 s, then every 3 s. At a fixed rate, late runs are executed back
        // to back to catch up.
        timer = new Timer();
        timer.scheduleAtFixedRate(task,3000,3000);

        btn_conf_desbloqueo=view.findViewById(R.id.btn_conf_desbloqueo);
        btn_conf_desbloqueo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(ACTIVITY)
                        .iconRes(R.mipmap.ic_launcher)
                        .title(R.string.app_name)
                        .content("Seguro que desea desbloquear usuarios y t\u00e9lefonos bloqueados?")
                        .positiveText(R.string.aceptar)
                        .positiveColorRes(R.color.Green)
                        .negativeText(R.string.cancelar)
                        .onPositive((dialog, which) -> desblouearUsuarios())
                        .onNegative((dialog, which) -> {

                        })
                        .show();
            }
        });

        cb_conf_sonido = view.findViewById(R.id.cb_conf_sonido);
        cb_conf_sonido.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = Index.sharedPreferences.edit();
                editor.putBoolean("cb_conf_sonido", isChecked);
                editor.apply();
            }
        });

        cb_sesion_activa = view.findViewById(R.id.cb_sesion_activa);
        cb_sesion_activa.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = Index.sharedPreferences.edit();
            editor.putBoolean("cb_sesion_activa", isChecked);

            // Turning the option off blanks the stored id and name in the same edit as the flag.
            if(!isChecked){
                editor.putString("idUsuario","");
                editor.putString("nombreUsuario","");
            }

            editor.apply();
        });
        // The listener is already attached, so restoring a value that differs from the box's
        // current state fires it. Restoring false onto a checked box would also clear the stored
        // user id and name.
        cb_sesion_activa.setChecked(Index.sharedPreferences.getBoolean("cb_sesion_activa",false));

        if(Variable.desbloquearUsuarios.equals("1")){
            btn_conf_desbloqueo.setVisibility(View.VISIBLE);
        }

        //RadioButton de tipo mantenimiento
        rb_conf_nunca = view.findViewById(R.id.rb_conf_nunca);
        rb_conf_nunca.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 36525 is 100 × 365.25 days.
                mantenimientoRapido(isChecked,"36525");
            }
        });
        rb_conf_semanal = view.findViewById(R.id.rb_conf_semanal);
        rb_conf_semanal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mantenimientoRapido(isChecked,"7");
            }
        });
        rb_conf_mensual = view.findViewById(R.id.rb_conf_mensual);
        rb_conf_mensual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mantenimientoRapido(isChecked,"30");
            }
        });
        rb_conf_anual = view.findViewById(R.id.rb_conf_anual);
        rb_conf_anual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mantenimientoRapido(isChecked,"365");
            }
        });

        view.findViewById(R.id.btn_conf_limpieza).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Roles below 2 only see the denial dialog.
                if(Integer.valueOf(Variable.usuarioRol)<2){
                    permisoDenegado();
                }else{
                    preLimpieza();
                }
            }
        });
        view.findViewById(R.id.btn_conf_copiaseguridad).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                if(Integer.valueOf(Variable.usuarioRol)<2){
                    permisoDenegado();
                }else{
                    preCopia();
                }
            }
        });
    }

    /**
     * Inicia el navegador para descargar la aplicacion mas actualizada desde el servidor
     */
    private void actualizarApp() {
        Log.i("actualizarApp", Index.variable.getServicioUdateApp());

        // An ActivityNotFoundException is thrown when no installed app can open the URI, and it is
        // turned into a Toast.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Index.variable.getServicioUdateApp())));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ACTIVITY, "Por favor, instale un navegador web", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Metodo que guarda la intervalo de tiempo estipulado para los mantenimientos automaticos
     */
    private void mantenimientoRapido(boolean isChecked, String dias) {

        // In a radio group, checking one button also reports the previous one as unchecked. Only
        // the checked call writes, so that second call cannot overwrite the choice. Restoring the
        // stored interval in getAjustes also reports it as checked; it is the same interval, so
        // the stored dates are kept.
        if (isChecked && !dias.equals(Index.sharedPreferences.getString("conf_mantenimientoRapido", ""))) {
            SharedPreferences.Editor editor = Index.sharedPreferences.edit();
            editor.putString("conf_mantenimientoRapido", dias);
            editor.putString("conf_mantenimientoFecha", Funciones.fechaCorta());

            // The next date is counted from today's date, which is written in the same edit as the
            // chosen interval.
            java.sql.Date dias_siguientes_mantemiento = Funciones.sumarFechasDias(Funciones.deStringToDate(Funciones.fechaCorta()), Integer.valueOf(dias));

            editor.putString("conf_mantenimientoProximo", String.valueOf(dias_siguientes_mantemiento));

            editor.apply();
        }
    }

    /**
     * Metodo que carga los ajustes guardados en preferences para esta seccion
     */
    private void getAjustes() {
        cb_conf_sonido.setChecked(Index.sharedPreferences.getBoolean("cb_conf_sonido", true));

        String dia = Index.sharedPreferences.getString("conf_mantenimientoRapido", "7");

        Log.i("mantenimientoRapido",""+dia);

        // When nothing is stored, the default "7" selects weekly, and any unknown value falls
        // through to "never". The radio listeners are already attached, so checking one here runs
        // mantenimientoRapido, which keeps the stored dates when the interval is the stored one.
        if (dia.equalsIgnoreCase("365")) {
            rb_conf_anual.setChecked(true);

        } else if (dia.equalsIgnoreCase("7")) {
            rb_conf_semanal.setChecked(true);

        } else if (dia.equalsIgnoreCase("30")) {
            rb_conf_mensual.setChecked(true);

        } else {
            rb_conf_nunca.setChecked(true);

        }
    }

    /**
     * Mensaje de aviso de privilegios denegados
     */
    private void permisoDenegado() {

        // The sound flag is read with a default of false here, while getAjustes shows the box with
        // a default of true.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
            Index.fx.alert();
        }

        Spanned mensaje;
        //Validacion de version de android para formatear mensaje
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The two-argument Html.fromHtml exists only from API 24 (N), so older devices use the
            // single-argument form.
            mensaje = Html.fromHtml(ACTIVITY.getString(R.string.str_rolBajo), Html.FROM_HTML_MODE_LEGACY);
        } else {
            mensaje = Html.fromHtml(ACTIVITY.getString(R.string.str_rolBajo));
        }
        //Dialog de aviso de rol insuficiente
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(mensaje)
                .positiveText(R.string.aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .show();
    }
    /**
     * Pre-limpieza de base de datos
     */
    private void preLimpieza() {

        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
            Index.fx.alert();
        }

        Spanned mensaje;
        //Validacion de version de android para formatear mensaje
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mensaje = Html.fromHtml(ACTIVITY.getString(R.string.str_prelimpieza), Html.FROM_HTML_MODE_LEGACY);
        } else {
            mensaje = Html.fromHtml(ACTIVITY.getString(R.string.str_prelimpieza));
        }

        //Dialog de comprobacion para limpiar registros viejos de la base de datos
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(mensaje)
                .positiveText(R.string.continuar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        new Rutas().dbLimpiarRuta(ACTIVITY);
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
     * Precopia de base de datos
     */
    private void preCopia() {
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
            Index.fx.alert();
        }

        Spanned mensaje;
        //Validacion de version de android para formatear mensaje
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mensaje = Html.fromHtml(ACTIVITY.getString(R.string.str_precopia), Html.FROM_HTML_MODE_LEGACY);
        } else {
            mensaje = Html.fromHtml(ACTIVITY.getString(R.string.str_precopia));
        }

        //Dialog de comprobacion para hacer una copia de seguridad de la base de datos
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(mensaje)
                .positiveText(R.string.continuar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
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
 * -------------------------------------------------------------------------------------------
 * Conexion a servidor web. REQUEST Metodos para solicitar peticiones
 * -------------------------------------------------------------------------------------------
 */

    /**
     * Solicita al servidor desbloquear usuarios y telefonos bloqueados
     */
    private void desblouearUsuarios() {
        // The anonymous class's enclosing method gives TAG the name "desblouearUsuarios".
        TAG = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // Because the dialog is not cancelable, its button is the only way out, and that button
        // also cancels the tagged requests.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.porFavorEspereCargando)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    CONTROL_REQUEST_CANCEL();
                })
                .build();
        dialogProgress.show();

        VolleyRequest jsonRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServicioUsuarios(), getParams(), response -> {
            // This clears the flag so the progress ticker stops on its next tick, and it resets
            // the counter before the result is shown.
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) dialogProgress.dismiss();
            try {
                //Raiz
                JSONArray jsonArray = response.getJSONArray("data");

                // An empty "data" array is reported as a server error. A missing "data" key throws
                // and lands in the JSONException branch.
                if (jsonArray != null && jsonArray.length() > 0) {
                    Log.i("DATA => ", "[" + jsonArray + "]");

                    JSONObject datos = jsonArray.getJSONObject(0);

                    // A "response" of "-1" marks a server-side failure, and its "data_message" is
                    // only logged. Any other value counts as success.
                    if (datos.getString("response").equals("-1")) {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
                        Log.e("ERROR SQL", "" + datos.getString("data_message"));
                    } else {
                        Mensaje.snackBar(Index.contenedor, getString(R.string.usuariosDesbloqueados));
                    }
                }else{
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                        Index.fx.alert();
                    }
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                }
            } catch (JSONException e) {
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                    Index.fx.alert();
                }
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e("cargarInformeCierreCaja", e.getMessage());
            }
        }, error -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) dialogProgress.dismiss();
            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                Index.fx.alert();
            }
            VolleyLog.e("onErrorResponse", error.getMessage());
            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e("Exception TRY", "" + e.getMessage());
            }
        });
        //Tiempo de espera de la peticion, sin reintentos
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // CONTROL_REQUEST_CANCEL cancels everything carrying this tag, so any other request queued
        // with "REQUEST" is cancelled along with this one.
        jsonRequest.setTag("REQUEST");
        Index.requestQueue.add(jsonRequest);
        // The flag is set before the tick timer starts, so the first tick already counts as
        // active.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    /**
     * Funcion que construye una peticion POST
     */
    private Map<String, String> getParams() {
        Map<String, String> parametros = new HashMap<>();
        parametros.put("TAG_CASE", "TAG_DesbloquearUsuarios");

        parametros.put("id_usuario", Variable.usuarioId);
        parametros.put("fecha_hoy", String.valueOf(Funciones.fechaCorta()));

        return parametros;
    }

    /**
     * Funcion que controla las peticiones enviadas y recibidas para mostrar findicador de carga
     */
    private void CONTROL_REQUEST() {
        // The Handler is bound to the calling thread's looper, so each tick's dialog and Toast
        // work runs there and not on the Timer's thread.
        Handler handler = new Handler();
        // This local Timer shadows the field, so onDestroyView's timer.cancel() does not stop it.
        // Only a tick that sees _REQUEST_ACTIVA false cancels it.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (_REQUEST_ACTIVA) {
                                // _REQUEST_SEG starts at 1 and the first tick fires at once, so
                                // the slow-connection Toast first appears about 8 s after sending
                                // and then every 10 s.
                                _REQUEST_SEG++;
                            } else {
                                // After the flag is cleared this last tick still runs the lines
                                // below, but the counter is back at 1, so no Toast is shown.
                                timer.cancel();
                            }
                            dialogProgress.incrementProgress(1);

                            if (_REQUEST_SEG % 10 == 0) {//Mostrar mensaje cada x tiempo
                                Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            Log.e("CONTROL_REQUEST", "" + e.getMessage());
                        }
                    }
                });
            }
        };
        timer.schedule(task, 0, 1000);
    }

    //Cancelar Peticiones
    private void CONTROL_REQUEST_CANCEL() {
        //Cancelar peticiones
        _REQUEST_ACTIVA = false;
        // The counter goes back to 1, so the next request's Toast timing starts from scratch.
        _REQUEST_SEG = 1;
        // Volley does not deliver responses for cancelled requests, so neither listener runs after
        // this for those requests.
        Index.requestQueue.cancelAll("REQUEST");
    }
}
