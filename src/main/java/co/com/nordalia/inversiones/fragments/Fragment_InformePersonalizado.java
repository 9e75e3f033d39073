/*
 * Shows a user's totals (budget, collected, lent, expenses, refinancing, discounts) for a date
 * range set on two buttons, which start at Funciones.fechaCorta() and are changed through
 * DatePickerFragment. The refresh menu item calls cargarInformePersonalizado. That method opens a
 * non-cancelable progress dialog, posts the user id and both button texts through the shared
 * Index.requestQueue, and starts CONTROL_REQUEST. CONTROL_REQUEST counts seconds in _REQUEST_SEG
 * on the main thread while _REQUEST_ACTIVA is true, and warns of a slow connection every ten
 * counts. CONTROL_REQUEST_CANCEL, run by both response listeners, the dialog's button and onStop,
 * clears the flag and cancels requests tagged "REQUEST"; the success listener then fills the views
 * from the first object of the response's data array.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_InformePersonalizado extends Fragment {

    /**
     * Set in onCreateView; used as the context for dialogs and toasts and for the fragment manager
     * that shows the date pickers.
     */
    private Activity          ACTIVITY;
    /**
     * Rebuilt on every cargarInformePersonalizado call; the timer ticks increment it and the
     * response listeners dismiss it, so it is built before CONTROL_REQUEST starts.
     */
    private MaterialDialog    dialogProgress;
    /**
     * Replaced in cargarInformePersonalizado by the class name plus
     * "->cargarInformePersonalizado", read from an anonymous object's enclosing method, so later
     * log lines carry that tag.
     */
    private String            TAG             =getClass().getSimpleName();

    private Button btnFechaInicial;
    private Button btnFechaFinal;
    private TextView tv_presupuesto;
    private TextView tv_totalRecaudado;
    private TextView tv_totalPrestado;
    private TextView tv_totalprestado_historial;
    private TextView tv_nuevosPrestamos;
    private TextView tv_cantidad_prestamos_historial;
    private TextView tv_totalGastos;
    private TextView tv_rangofechas;
    private TextView tv_nuevaRefinanciacion;
    private TextView tv_totalRefinanciacion;
    private TextView tv_nuevoDescuentos;
    private TextView tv_totalDescuentos;

    /**
     * True from the moment the request is queued until CONTROL_REQUEST_CANCEL runs; the timer
     * keeps counting only while it holds.
     */
    private Boolean _REQUEST_ACTIVA=false;
    /**
     * Seconds counter for the slow-connection warning; it is reset to 1 on cancel, and 1 is not a
     * multiple of 10, so a stopped count never raises the warning.
     */
    private int _REQUEST_SEG       =1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_informepersonalizado, container, false);
        // ACTIVITY must be set before iniCreateView runs and before any date picker or report load
        // uses it.
        ACTIVITY =getActivity();
        iniCreateView(v);

        return  v;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment, and the refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_informepersonalizado, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is acted upon; every selection, that one included, is still passed
        // to super, whose result is returned.
        if (item.getItemId() == R.id.action_informe_actualizar) {
            cargarInformePersonalizado();
        }
        return super.onOptionsItemSelected(item);
    }

    private void iniCreateView(View v)
    {
        btnFechaFinal                 =v.findViewById(R.id.btnFechaFinal);
        btnFechaInicial               =v.findViewById(R.id.btnFechaInicial);
        tv_presupuesto                =v.findViewById(R.id.tv_presupuesto);
        tv_totalRecaudado             =v.findViewById(R.id.tv_id_totalrecaudado);
        tv_totalPrestado              =v.findViewById(R.id.tv_id_totalprestado);
        tv_totalprestado_historial    =v.findViewById(R.id.tv_totalprestado_historial);
        tv_nuevosPrestamos            =v.findViewById(R.id.tv_id_nuevosprestamos);
        tv_cantidad_prestamos_historial =v.findViewById(R.id.tv_cantidad_prestamos_historial);
        tv_totalGastos                =v.findViewById(R.id.tv_id_totalgastos);
        // tv_rangofechas is not set here, so it keeps the layout's text until the first date is
        // picked.
        tv_rangofechas                =v.findViewById(R.id.tv_rangofechas);
        TextView tv_gcc_nombre_usuario=v.findViewById(R.id.tv_gcc_nombre_usuario);
        tv_nuevaRefinanciacion=v.findViewById(R.id.txt_id_nuevasrefinanciaciones);
        tv_totalRefinanciacion=v.findViewById(R.id.txt_id_totalrefinanciacion);
        tv_nuevoDescuentos=v.findViewById(R.id.txt_id_nuevosdescuentos);
        tv_totalDescuentos=v.findViewById(R.id.txt_id_totaldescuentos);

        // Variable.usuarioNombre is read once, at view creation; later changes to it do not reach
        // the label.
        tv_gcc_nombre_usuario.setText(Variable.usuarioNombre);

        // Both buttons open on Funciones.fechaCorta(), and their texts are what getParamsCIP
        // sends, so a report can be loaded without picking any date.
        btnFechaInicial.setText(Funciones.fechaCorta());
        btnFechaInicial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag string is how onDateSet later knows which button to update.
                showDatePickerDialog("FechaInicial");
            }
        });

        btnFechaFinal.setText(Funciones.fechaCorta());
        btnFechaFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog("FechaFinal");
            }
        });


    }

    //RETORNE EL FRAGMENT DATEPICKER Y LE AGREGO EL OnDateSetListener
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * The picker opens on today's date, not on the date the button currently shows.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            //Obtener la fecha actual para inicializar DatePickerDialog
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            //Instanciar y retornar un objeto DatePickerDialog
            return  new DatePickerDialog(getActivity(), this,
                    year, month, day);
        }

        /**
         * DatePickerDialog passes a zero-based month, hence the +1; month index 2 and day 5 become
         * "03" and "05", giving a zero-padded year-month-day string joined by hyphens.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String ANIO,MES,DIA;
            ANIO =String.valueOf(year);
            MES  =String.valueOf(month+1);
            DIA  =String.valueOf(day);
            if ( (month+1)<10 ){ MES="0"+MES; }
            if (day<10) { DIA="0"+DIA; }

            String _fdatepikerdialog="";
            _fdatepikerdialog=String.format("%s-%s-%s",ANIO,MES,DIA);
            _fdatepikerdialog=_fdatepikerdialog.trim();
            Log.i("Fecha Seleccionada","Piker:"+_fdatepikerdialog);

            String capturartag=getTag();
            // The tag is the one passed to show() in showDatePickerDialog. Any other tag changes
            // nothing. The report is the target fragment set there.
            Fragment_InformePersonalizado informe = (Fragment_InformePersonalizado) getTargetFragment();
            // Both cases recompute tv_rangofechas from the two button texts after setting the new
            // one, so the range always reflects the current pair.
            switch (capturartag) {
                case "FechaInicial":
                    informe.btnFechaInicial.setText(_fdatepikerdialog);
                    informe.tv_rangofechas.setText(informe.rangoFechas());
                    break;
                case "FechaFinal":
                    informe.btnFechaFinal.setText(_fdatepikerdialog);
                    informe.tv_rangofechas.setText(informe.rangoFechas());
                    break;
            }

        }

        @Override
        public void onDestroyView() {

            super.onDestroyView();
        }
    }

    // Diferencia entre la fecha inicial y la final mostradas en los botones
    private String rangoFechas() {
        // DatePickerFragment reaches this private method through the target fragment; the result
        // of Funciones.diferenciasDeFechasString is turned into text with String.valueOf.
        return String.valueOf(Funciones.diferenciasDeFechasString(btnFechaInicial.getText().toString(),btnFechaFinal.getText().toString()));
    }


    /**
     * setTargetFragment lets the dialog find this instance again in onDateSet, and the tag passed
     * to show is the one getTag returns there.
     */
    private void showDatePickerDialog(String tag) {
        DialogFragment newFragment = new Fragment_InformePersonalizado.DatePickerFragment();
        newFragment.setTargetFragment(this, 0);
        newFragment.show(ACTIVITY.getFragmentManager(), tag);

    }


    private void cargarInformePersonalizado(){
        TAG=getClass().getSimpleName() + "->"+ new Object(){}.getClass().getEnclosingMethod().getName();

        // cancelable(false) blocks dismissal by back press or outside touch, so the user aborts
        // through the positive button, which runs CONTROL_REQUEST_CANCEL.
        dialogProgress=new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.preparando_informe_personalizado)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        Log.i("URL => ",""+Index.variable.getInformePersonalizado());
        // The params map is built here, so the dates sent are the button texts at the moment
        // refresh is pressed.
        VolleyRequest REQUEST = new VolleyRequest(Request.Method.POST,Index.variable.getInformePersonalizado(), getParamsCIP(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stops the seconds count first; the next timer tick sees the flag false and
                // cancels the timer.
                CONTROL_REQUEST_CANCEL();
                if ( dialogProgress.isShowing() ){ dialogProgress.dismiss(); }
                try
                {
                    // A missing data key throws JSONException and lands in the catch below; an
                    // empty array goes to the server-error branch.
                    JSONArray data = response.getJSONArray("data");
                    Log.i("DATA => ","["+data+"]");
                    if (data!=null && data.length()>0) {

                        JSONObject jsonObject = data.getJSONObject(0);
                        // A "response" value of "-1" marks a server-side failure, whose text comes
                        // in data_message and is shown in a snackbar.
                        if(jsonObject.getString("response").equals("-1"))
                        {
                            Log.e(TAG, "........FALSE");
                            String data_message=jsonObject.getString("data_message");
                            if ( Index.sharedPreferences.getBoolean("cb_conf_sonido", false) ){ Index.fx.alert(); }
                            Mensaje.snackBar(Index.contenedor,data_message);
                            Log.e("ERROR SQL",""+jsonObject.getString("data_message"));

                        }else{

                            Log.i(TAG,"DATA:OK");
                            Log.w("total_prestado: "+jsonObject.getString("total_prestado"),"total_cantidadprestado: "+jsonObject.getString("total_cantidadprestado"));
                            Log.w("total_prestadoHistor: "+jsonObject.getString("total_prestadoHistorial"),"total_cantidadprestadoHistorial: "+jsonObject.getString("total_cantidadprestadoHistorial"));
                            // Each amount arrives as a string; text that Double.valueOf or
                            // Integer.valueOf can't parse throws NumberFormatException, caught
                            // with JSONException, and since all parsing happens before any
                            // setText, no view changes in that case.
                            double total_recaudado=Double.valueOf(jsonObject.getString("total_recaudado"));
                            double total_presupuesto=Double.valueOf(jsonObject.getString("total_presupuesto"));
                            double total_prestado=Double.valueOf(jsonObject.getString("total_prestado"));
                            double total_prestadoHistorial=Double.valueOf(jsonObject.getString("total_prestadoHistorial"));
                            double total_gasto=Double.valueOf(jsonObject.getString("total_gasto"));
                            double totalRefinanciacion=Double.valueOf(jsonObject.getString("totalRefinanciacion"));
                            double totalDescuento=Double.valueOf(jsonObject.getString("totalDescuento"));
                            int total_pagaron=Integer.valueOf(jsonObject.getString("total_pagaron"));
                            int total_pagaronnulo=Integer.valueOf(jsonObject.getString("total_pagaronnulo"));




                            // With nCifras 0 the fraction is dropped, but "%.1f" still prints
                            // ".0", so 1234.9 shows as "1234.0" and 12345678 as "12345678.0".
                            tv_presupuesto.setText(String.format(Locale.US,"%.1f",Truncar(total_presupuesto,0)));
                            tv_totalRecaudado.setText(String.format(Locale.US,"%.1f",Truncar(total_recaudado,0)));
                            tv_totalPrestado.setText(String.format(Locale.US,"%.1f",Truncar(total_prestado,0)));
                            tv_totalprestado_historial.setText(String.format(Locale.US,"%.1f",Truncar(total_prestadoHistorial,0)));

                            // Counts are shown as the raw strings from the response, without
                            // parsing.
                            tv_nuevosPrestamos.setText(jsonObject.getString("total_cantidadprestado"));
                            tv_cantidad_prestamos_historial.setText(jsonObject.getString("total_cantidadprestadoHistorial"));
                            tv_totalGastos.setText(String.format(Locale.US,"%.1f",Truncar(total_gasto,0)));

                            tv_nuevaRefinanciacion.setText(jsonObject.getString("cantidadRefinanciacion"));
                            tv_totalRefinanciacion.setText(String.format(Locale.US,"%.1f",Truncar(totalRefinanciacion,0)));

                            tv_nuevoDescuentos.setText(jsonObject.getString("cantidadDescuento"));
                            tv_totalDescuentos.setText(String.format(Locale.US,"%.1f",Truncar(totalDescuento,0)));

                            Mensaje.snackBar(Index.contenedor,"Informe cargado..");
                        }

                    } else {
                        Log.i(TAG,"DATA:NULL");
                        // The alert plays only when the cb_conf_sonido preference is true; it
                        // defaults to false when absent.
                        if ( Index.sharedPreferences.getBoolean("cb_conf_sonido", false) ){ Index.fx.alert(); }
                        Mensaje.snackBar(Index.contenedor,getString(R.string.errorServidor));

                    }

                }
                catch (JSONException | NumberFormatException e)
                {
                    if ( Index.sharedPreferences.getBoolean("cb_conf_sonido", false) ){ Index.fx.alert(); }
                    Mensaje.snackBar(Index.contenedor,getString(R.string.errorJSONException));
                    Log.e(TAG, e.getMessage());


                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path mirrors success: stop the count, close the dialog, then report.
                CONTROL_REQUEST_CANCEL();
                if ( dialogProgress.isShowing() ){ dialogProgress.dismiss(); }
                if ( Index.sharedPreferences.getBoolean("cb_conf_sonido", false) ){ Index.fx.alert(); }

                VolleyLog.e(TAG, error.getMessage());

                // Fragment.getString needs the fragment attached to an activity; the try keeps a
                // failure there from escaping the listener.
                try
                {
                    Mensaje.snackBar(Index.contenedor,getString(R.string.errorOnErrorResponse));
                }
                catch(Exception e)
                {
                    Log.e("Exception TRY",""+e.getMessage());
                }
            }
        });
        // The timeout is Variable.REQUEST_TIEMPO_ESPERA times 2500 ms with no retries, so a value
        // of 4 waits 10000 ms once; the backoff multiplier only applies on a retry, so it has no
        // effect here.
        REQUEST.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA*2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // CONTROL_REQUEST_CANCEL passes this tag to cancelAll, which cancels every request in
        // Index.requestQueue carrying it, not only this one.
        REQUEST.setTag("REQUEST");
        Index.requestQueue.add(REQUEST);
        // The flag is set after queuing and before the timer starts, so the first tick already
        // counts.
        _REQUEST_ACTIVA=true;
        CONTROL_REQUEST();

    }

    /**
     * fecha_hoy and fecha_inicial both carry the initial button's text, and id_usuario comes from
     * Variable.usuarioId.
     */
    private Map<String, String> getParamsCIP(){
        Map<String, String> params = new HashMap<>();
        Log.i("fecha_inicial: "+btnFechaInicial.getText().toString(),"fecha_final: "+btnFechaFinal.getText().toString());
        params.put("id_usuario",Variable.usuarioId);
        params.put("fecha_hoy",btnFechaInicial.getText().toString());
        params.put("fecha_inicial",btnFechaInicial.getText().toString());
        params.put("fecha_final",btnFechaFinal.getText().toString());
        return params;
    }

    /**
     * Cuts toward zero: floor for positives, ceil otherwise. With nCifras 2, 1234.567 gives
     * floor(123456.7)/100 = 1234.56 and -1234.567 gives ceil(-123456.7)/100 = -1234.56; zero takes
     * the else branch and stays 0.
     */
    private double Truncar(double numero, int nCifras) {
        // Potencia de 10 para conservar nCifras decimales
        double valor = 0;

        if (numero > 0) {//positivo
            valor = Math.floor(numero * Math.pow(10, nCifras)) / Math.pow(10, nCifras);
            return valor;
        } else {//negativo
            valor = Math.ceil(numero * Math.pow(10, nCifras)) / Math.pow(10, nCifras);
            return valor;
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping the fragment cancels any in-flight report request and lets the next timer tick
        // stop the timer.
        CONTROL_REQUEST_CANCEL();
    }

    private void CONTROL_REQUEST() {
        // The Handler binds to the calling thread's looper (the main thread when reached from the
        // menu), so each tick's work runs there even though Timer fires on its own thread.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Once the flag is false the timer is cancelled, but this tick still
                            // runs the lines below it.
                            if (_REQUEST_ACTIVA) {
                                _REQUEST_SEG += 1;
                            } else {
                                timer.cancel();
                            }
                            dialogProgress.incrementProgress(1);

                            // Ticks start at once and repeat every second, so the first tick sets
                            // the count to 2 and the warning shows when it reaches 10, about eight
                            // seconds in, then every ten seconds after that.
                            if (_REQUEST_SEG % 10 == 0) {
                                Toast toast = Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG);
                                toast.show();
                            }

                        }catch(Exception e){
                            Log.e("CONTROL_REQUEST",""+e.getMessage());
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0,1000);//1000 cada segundo
    }

    private void CONTROL_REQUEST_CANCEL(){
        _REQUEST_ACTIVA=false;
        // Resetting to 1 matters because the next request starts counting from this value.
        _REQUEST_SEG   =1;
        Index.requestQueue.cancelAll("REQUEST");
    }

}
