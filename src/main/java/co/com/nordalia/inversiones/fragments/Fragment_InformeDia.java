/*
 * Shows a per-user daily collection report (budget, collected, lent, expenses, client counts,
 * refinancing and discounts) for a date shown in tv_fechaHoy. Loading starts from a confirmation
 * dialog, the options menu, a date picker or a correct dynamic key; every path ends in
 * cargarInformeDia. That method posts the user id and the displayed date, fills the TextViews from
 * the first element of the response's data array, and reports failures by snackbar. While the
 * request runs, CONTROL_REQUEST ticks once a second on the UI thread and shares _REQUEST_ACTIVA
 * and _REQUEST_SEG with CONTROL_REQUEST_CANCEL, which stops the ticking and cancels every request
 * tagged "REQUEST".
 */
package co.com.nordalia.inversiones.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class Fragment_InformeDia extends Fragment {

    /**
     * Holds the report date and is the only source of the fecha_hoy parameter, so whatever text it
     * shows is what the server is asked for.
     */
    private TextView tv_fechaHoy;

    /**
     * Rebuilt on every load; the response, error and timer callbacks all read this field, so they
     * act on the most recently built dialog.
     */
    private MaterialDialog dialogProgress;
    private TextView tv_presupuesto, tv_totalRecaudado, tv_totalPrestado, tv_totalGastos, tv_nuevosPrestamos, tv_habilitados, tv_Pagaron, tv_abonaronnulo, tv_sinPagar;
    private TextView tv_totalDescuentos, tv_nuevoDescuentos, tv_totalRefinanciacion, tv_nuevaRefinanciacion;

    private Activity ACTIVITY;
    /**
     * Replaced with "class->method" on each load and used as the log tag by the request callbacks.
     */
    private String TAG = this.getClass().getSimpleName();

    /**
     * True from queueing the request until a response, error, cancel button or onStop; while
     * false, the next timer tick stops the timer.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter that starts at 1; with the modulo-10 check it first hits 10 after nine
     * ticks, and is reset to 1 on every cancel.
     */
    private int _REQUEST_SEG = 1;

    private LinearLayout llSinPermiso, llControles;
    /**
     * Set by showDatePickerDialog so that only a date chosen from the picker triggers a load in
     * onfechaOk; cargarInformeDia clears it again.
     */
    boolean SW_BUSCANDO = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_informedia, container, false);
        ACTIVITY = getActivity();
        iniCreateView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Nothing loads automatically; the report is fetched only if the user accepts this prompt,
        // and the negative button just closes it.
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content("Cargar informe del día de hoy?")
                .positiveText(R.string.aceptar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cerrar)
                .onPositive((dialog, which) -> cargarInformeDia())
                .onNegative((dialog, which) -> {
                })
                .show();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_informedia, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu item is handled here and the call still falls through to super, whose result is
        // returned.
        switch (item.getItemId()) {
            case R.id.action_informedia_fecha:
                // Cleared only to be set again at once by showDatePickerDialog, so choosing a date
                // always reloads.
                SW_BUSCANDO = false;
                showDatePickerDialog();

                break;
            case R.id.action_informedia_hoy:
                tv_fechaHoy.setText(Funciones.fechaCorta());
                cargarInformeDia();
                break;

            // Behaves the same as the "today" item: resets the date to today and reloads.
            case R.id.action_informedia_actualizarvista:
                tv_fechaHoy.setText(Funciones.fechaCorta());
                cargarInformeDia();

                break;

            case R.id.action_informedia_clavedinamica:
                validarClaveDinamica();

                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void validarClaveDinamica() {


        // The input is limited to 4–6 characters from a phone-style keypad and may not be empty.
        new MaterialDialog.Builder(ACTIVITY)
                .title("Clave dinámica")
                .content("Ingrese la clave dinámica, si no la conoce, consulte con un administrador.")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .inputRange(4, 6)
                .positiveText(R.string.agregar)
                .input("Clave dinámica", null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // An exact string match against Variable.claveDinamica reveals the
                        // controls for this view only; the permission value itself is not changed.
                        if (input.toString().equals(Variable.claveDinamica)) {

                            mostrarControles();
                        } else {
                            Mensaje.snackBar(Index.contenedor, "Nada, esta no es... :(");
                        }
                    }
                })
                .show();
    }


    /**
     * Binds every report TextView; all of them must exist in the layout, because the success path
     * writes to each one without null checks.
     */
    private void iniCreateView(View view) {

        tv_presupuesto = view.findViewById(R.id.tv_presupuesto);
        tv_totalRecaudado = view.findViewById(R.id.tv_id_totalrecaudado);
        tv_totalPrestado = view.findViewById(R.id.tv_id_totalprestado);
        tv_totalGastos = view.findViewById(R.id.tv_id_totalgastos);
        tv_nuevosPrestamos = view.findViewById(R.id.tv_id_nuevosprestamos);
        tv_habilitados = view.findViewById(R.id.tv_id_clienteshabilitados);
        tv_Pagaron = view.findViewById(R.id.tv_id_abonaron);
        tv_abonaronnulo = view.findViewById(R.id.tv_abonaronnulo);
        tv_sinPagar = view.findViewById(R.id.tv_id_sinabonar);
        tv_fechaHoy = view.findViewById(R.id.tv_id_fechahoy);
        final TextView tvNombreUsuario = view.findViewById(R.id.tv_gcc_nombre_usuario);
        tv_nuevaRefinanciacion = view.findViewById(R.id.txt_id_nuevasrefinanciaciones);
        tv_totalRefinanciacion = view.findViewById(R.id.txt_id_totalrefinanciacion);
        tv_nuevoDescuentos = view.findViewById(R.id.txt_id_nuevosdescuentos);
        tv_totalDescuentos = view.findViewById(R.id.txt_id_totaldescuentos);


        // Starts with today's date so the first load, from the prompt, queries today.
        tv_fechaHoy.setText(Funciones.fechaCorta());
        tvNombreUsuario.setText(Variable.usuarioNombre);

        //Controles layout
        llControles = view.findViewById(R.id.llControles);
        llSinPermiso = view.findViewById(R.id.llSinPermiso);

        //validamos el parametro permiso si lo tiene o no

        if (Variable.permisoPresupuesto.equals("0")) {

            // A permisoPresupuesto of "0" hides the report; it stays hidden until a correct
            // dynamic key calls mostrarControles.
            ocultarControles();
        }
    }

    private void ocultarControles() {
        llControles.setVisibility(View.GONE);
        llSinPermiso.setVisibility(View.VISIBLE);
    }

    /**
     * Besides showing the report, it resets the date to today and loads immediately.
     */
    private void mostrarControles() {
        llSinPermiso.setVisibility(View.GONE);
        llControles.setVisibility(View.VISIBLE);
        tv_fechaHoy.setText(Funciones.fechaCorta());
        cargarInformeDia();
    }

    private void showDatePickerDialog() {
        SW_BUSCANDO = true;
        Calendar cal = Calendar.getInstance(); // creates calendar

        // Opens on the current date; the chosen date goes to onfechaOk.
        DatePickerDialog dialog = new DatePickerDialog(
                ACTIVITY,
                this::onfechaOk,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    @SuppressLint("DefaultLocale")
    public void onfechaOk(DatePicker view, int year, int month, int day) {

        // DatePicker months are zero-based, so one is added before padding; month index 0 becomes
        // "01" and day 9 becomes "09".
        final String mesDos = (month + 1 < 10) ? "0" + (month + 1) : String.valueOf(month + 1);
        final String diaDos = (day < 10) ? "0" + (day) : String.valueOf(day);


        // Produces year-month-day with two-digit month and day, the text later sent as fecha_hoy.
        String fecha = String.format("%s-%s-%s", year, mesDos, diaDos);

        tv_fechaHoy.setText(fecha.trim());

        // Loads only when the selection came from the menu's date picker.
        if (SW_BUSCANDO) {
            cargarInformeDia();
        }
    }

    /**
     * Non-static inner dialog that writes straight into the outer fragment's tv_fechaHoy; its
     * onDateSet only updates the text.
     */
    public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the current date
            Calendar calendario = Calendar.getInstance();

            int year = calendario.get(Calendar.YEAR);
            int month = calendario.get(Calendar.MONTH);
            int day = calendario.get(Calendar.DAY_OF_MONTH);
            // Cria a instancia do DatePickerDialog
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            final String mesDos = (month + 1 < 10) ? "0" + (month + 1) : String.valueOf(month + 1);
            final String diaDos = (day < 10) ? "0" + (day) : String.valueOf(day);

            String fecha = String.format("%s-%s-%s", year, mesDos, diaDos);

            Log.i("Fecha Seleccionada","Piker:"+fecha);
            tv_fechaHoy.setText(fecha.trim());
        }

        /**
         * Loads the report whenever this dialog's view is destroyed, so it runs whether or not a
         * date was set.
         */
        @Override
        public void onDestroyView() {
            cargarInformeDia();
            super.onDestroyView();
        }
    }


    private void cargarInformeDia() {
        // The anonymous class's enclosing method yields the name "cargarInformeDia", giving the
        // tag "Fragment_InformeDia->cargarInformeDia".
        TAG = this.getClass().getSimpleName() + "->" + new Object() {
        }.getClass().getEnclosingMethod().getName();

        SW_BUSCANDO = false;
        // Not cancelable by back or outside touch; its only exit besides the callbacks is the
        // cancel button, which cancels the tagged requests and resets the counters.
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

        // The parameters are captured now, so a date changed after this call does not affect the
        // request in flight.
        VolleyRequest informe = new VolleyRequest(com.android.volley.Request.Method.POST, Index.variable.getInformeDia(), getParamsCID(), response -> {
            // Marks the request inactive first so the timer stops on its next tick; cancelling the
            // tag here also cancels any other request that carries the "REQUEST" tag.
            CONTROL_REQUEST_CANCEL();

            if (dialogProgress.isShowing())
                dialogProgress.dismiss();

            try {
                JSONArray jsonArray = response.getJSONArray("data");

                // An empty or missing data array is reported as a server error rather than a parse
                // error.
                if (jsonArray != null && jsonArray.length() > 0) {


                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // The string "-1" in the first element's response field means the server
                    // rejected the query; its data_message is shown to the user as is.
                    if (jsonObject.getString("response").equals("-1")) {
                        Log.e(TAG, "........FALSE");

                        String data_message = jsonObject.getString("data_message");

                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();

                        Mensaje.snackBar(Index.contenedor, data_message);

                        Log.e("ERROR SQL", "" + jsonObject.getString("data_message"));

                    } else {

                        // Amounts come back as strings; a non-numeric value raises
                        // NumberFormatException, which is caught below together with
                        // JSONException, so the views may be left partly updated.
                        double totalRecaudado = Double.valueOf(jsonObject.getString("total_recaudado"));
                        double totalPresupuesto = Double.valueOf(jsonObject.getString("total_presupuesto"));
                        double totalPrestado = Double.valueOf(jsonObject.getString("total_prestado"));
                        double totalGastos = Double.valueOf(jsonObject.getString("total_gasto"));

                        double total_Refinanciacion = Double.valueOf(jsonObject.getString("totalRefinanciacion"));
                        double totalDescuento = Double.valueOf(jsonObject.getString("totalDescuento"));

                        // The paid count excludes zero payments, for example total_pagaron 12 and
                        // total_pagaronnulo 3 display as 9, while the 3 appear separately in
                        // tv_abonaronnulo.
                        int totalPagaron = Integer.valueOf(jsonObject.getString("total_pagaron")) - Integer.valueOf(jsonObject.getString("total_pagaronnulo"));


                        tv_presupuesto.setText(Variable.formatoDinero.format(totalPresupuesto));
                        tv_totalRecaudado.setText(Variable.formatoDinero.format(totalRecaudado));
                        tv_totalPrestado.setText(Variable.formatoDinero.format(totalPrestado));
                        tv_totalGastos.setText(Variable.formatoDinero.format(totalGastos));
                        tv_nuevosPrestamos.setText(jsonObject.getString("total_cantidadprestado"));
                        tv_habilitados.setText(jsonObject.getString("total_habilitados"));
                        tv_Pagaron.setText(String.valueOf(totalPagaron));
                        tv_sinPagar.setText(jsonObject.getString("total_deben"));
                        tv_abonaronnulo.setText(jsonObject.getString("total_pagaronnulo"));

                        tv_nuevaRefinanciacion.setText(jsonObject.getString("cantidadRefinanciacion"));
                        tv_totalRefinanciacion.setText(Variable.formatoDinero.format(total_Refinanciacion));

                        tv_nuevoDescuentos.setText(jsonObject.getString("cantidadDescuento"));
                        tv_totalDescuentos.setText(Variable.formatoDinero.format(totalDescuento));

                        Mensaje.snackBar(Index.contenedor, "Informe cargado..");
                    }

                } else {
                    Log.i(TAG, "DATA:NULL");
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                        Index.fx.alert();

                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                }
            } catch (JSONException | NumberFormatException ex) {
                // The alert sound plays only when the cb_conf_sonido preference is on; the same
                // check guards every failure path.
                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                    Index.fx.alert();

                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e(TAG, ex.getMessage());
            }
        }, error -> {
            // Any Volley error, including a timeout, ends the request state the same way as a
            // successful response before anything is shown.
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing())
                dialogProgress.dismiss();

            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                Index.fx.alert();

            VolleyLog.e(TAG, error.getMessage());
            // Catches whatever getString or the snackbar throws, for instance when the fragment is
            // no longer attached by the time the error arrives.
            try {

                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception ex) {
                Log.e("Exception TRY", "" + ex.getMessage());
            }
        });
        // The timeout is REQUEST_TIEMPO_ESPERA × 2500 ms, with zero retries, so a timeout goes
        // straight to the error listener.
        informe.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // This shared tag is the key that CONTROL_REQUEST_CANCEL uses to cancel the request.
        informe.setTag("REQUEST");
        Index.requestQueue.add(informe);
        // Set after queueing and before the timer starts, so the first tick already counts.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }


    private Map<String, String> getParamsCID() {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("id_usuario", Variable.usuarioId);
        // Sends the displayed text unchanged, whether it came from Funciones.fechaCorta or from
        // the picker's year-month-day format.
        parameters.put("fecha_hoy", tv_fechaHoy.getText().toString());

        Log.i("Parametros", parameters.toString());
        return parameters;
    }

    // Truncates toward zero to the given number of decimal places
    private double Truncar(final double valor, final int cifras) {
        double truncado, potencia;
        // Rounds toward zero: 3.789 with 2 places gives floor(378.9)=378, so 3.78; -3.789 gives
        // ceil(-378.9)=-378, so -3.78.
        if (valor > 0.0) {
            truncado = Math.floor(valor * Math.pow(10, cifras));
            potencia = Math.pow(10, cifras);
        } else {
            truncado = Math.ceil(valor * Math.pow(10, cifras));
            potencia = Math.pow(10, cifras);
        }
        return truncado / potencia;
    }


    /**
     * Leaving the screen cancels the tagged requests and stops the timer at its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();
        CONTROL_REQUEST_CANCEL();
    }

    private void CONTROL_REQUEST() {

        // Created on the calling thread, which is the UI thread here, so every tick's work runs
        // where it may touch the dialog and show toasts.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @SuppressLint("HandlerLeak")
                    public void run() {
                        try {
                            // On the first tick after the request ends, the timer is cancelled,
                            // yet the rest of this tick still runs once.
                            if (_REQUEST_ACTIVA) {
                                _REQUEST_SEG++;
                            } else {
                                timer.cancel();
                            }

                            // Called on each tick, including the tick that stops the timer; any
                            // exception from the dialog is caught and logged.
                            dialogProgress.incrementProgress(1);

                            // With the counter starting at 1, the slow-connection toast appears
                            // after about nine seconds and again every ten; a reset counter of 1
                            // never triggers it.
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
        // Runs at once and then every 1000 ms; each load starts its own Timer.
        timer.schedule(tt, 0, 1000);
    }

    /**
     * Shared by the cancel button, both request callbacks and onStop, so request state is cleared
     * the same way on every exit.
     */
    private void CONTROL_REQUEST_CANCEL() {
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        // Cancels every request in the shared queue tagged "REQUEST", not only this fragment's.
        Index.requestQueue.cancelAll("REQUEST");
    }


}
