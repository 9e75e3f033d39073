/*
 * Shows the loan held in Index.dataPrestamo as an interest-payment form and, after the toolbar
 * save action, validation and a confirmation dialog, posts the payment to the loans service
 * through Volley. onViewCreated fills the fields from the loan JSON. validarCampos returns "ok" or
 * the message to show. guardarPagoInteres sends the request built by getParamsPagoInteres while a
 * progress dialog and a one-second timer run. Both Volley callbacks and the dialog's cancel button
 * go through CONTROL_REQUEST_CANCEL, which clears the active flag the timer checks and cancels
 * every queued request tagged "REQUEST". On success, a dialog's accept button clears the form.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyLog;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class Fragment_PagoInteres extends Fragment {

    //VARIABLES
    private Activity ACTIVITY;
    /**
     * Built anew for each save; the timer ticks and both Volley callbacks reach it through this
     * field, so it must exist before CONTROL_REQUEST starts.
     */
    private MaterialDialog dialogProgress;
    /**
     * Static, so the value is shared by every instance of this fragment; both dialog exits here
     * set it to false.
     */
    private static boolean PRESTAMO_VALIDO;
    /**
     * Static like the two fields below; limpiarCampos resets all three to zero after a successful
     * save.
     */
    private static Float MontoPrestado;
    private static Float MontoRecuperar;
    private static Float CuotasDiarias;

    //CONTROL REQUEST
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Tick counter for the running request: starts at 1, gains one per second while
     * _REQUEST_ACTIVA is true, and goes back to 1 on cancel.
     */
    private int _REQUEST_SEG = 1;

    //EDITTEXT
    private EditText txtIdentificacion;
    private EditText txtInteresPagado;
    private EditText txtMonto;
    private EditText txtDiasPlazo;

    private EditText txtInteres;
    private EditText txtReferencia;

    //TEXTVIEW
    private TextView tv_Nombre;
    private TextView tv_Identificacion;
    private TextView tv_Cuenta;
    private TextView tv_DiasPlazo;

    private TextView tv_FechaInicial;
    private TextView tv_FechaFinal;
    private TextView tv_DiasExcedente;
    private TextView tv_MontoPrestado;

    private TextView tv_MontoRecuperar;
    private TextView tv_CuotasDiarias;
    private TextView tv_prestamo_tipocuotasdiarias;
    private TextView tv_prestamo_cuotastotales;

    private TextView tv_Intereses;
    private TextView tv_porcentaje;

    private TextView tv_activo;


    //CICLO DE VIDA ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The third argument is false because the fragment manager attaches the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_pagointeres, container, false);

        //ACTIVITY
        ACTIVITY = getActivity();

        //INICIALIZAR VISTAS
        iniCreateView(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    //Añadir las opciones personalizadas al toolbar
        // Without this, onCreateOptionsMenu is never called and the save action that starts the
        // whole flow never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Throws JSONException when the loan has no id_cliente, which jumps to the catch and
            // leaves every field below unfilled.
            Index.dataPrestamo.getString("id_cliente");

            txtIdentificacion.setText(Index.dataPrestamo.getString("id_cliente"));
            tv_Identificacion.setText(Index.dataPrestamo.getString("id_cliente"));
            tv_Nombre.setText(Index.dataPrestamo.getString("nombre"));

            // Interest already earned is the final amount minus the principal, e.g. 120000 -
            // 100000 = 20000.
            int _interesPagado = Integer.parseInt(Index.dataPrestamo.getString("montofinal")) - Integer.parseInt(Index.dataPrestamo.getString("montoinicial"));

            int _interesTotalPagar = Index.dataPrestamo.getInt("interes");

            int _totalCancelado = Index.dataPrestamo.getInt("totalcancelado");

            // Still pending is the final amount minus what has been paid, e.g. 120000 - 50000 =
            // 70000; this goes into the amount field that validation requires to be above zero.
            int _montoPendiente = Index.dataPrestamo.getInt("montofinal") - _totalCancelado;

            txtInteresPagado.setText(String.valueOf(_interesPagado));
            txtMonto.setText(String.valueOf(_montoPendiente));
            txtDiasPlazo.setText(Index.dataPrestamo.getString("diasplazo"));
            txtInteres.setText(String.valueOf(_interesTotalPagar));

            tv_Cuenta.setText(Index.dataPrestamo.getString("cuenta"));
            tv_DiasPlazo.setText(Index.dataPrestamo.getString("diasplazo"));

            tv_FechaInicial.setText(Index.dataPrestamo.getString("fechainicial"));
            tv_FechaFinal.setText(Index.dataPrestamo.getString("fechafinal"));
            tv_DiasExcedente.setText(Index.dataPrestamo.getString("diasexcedente"));
            tv_MontoPrestado.setText(Index.dataPrestamo.getString("montoinicial"));

            tv_MontoRecuperar.setText(Index.dataPrestamo.getString("montofinal"));
            tv_CuotasDiarias.setText(Index.dataPrestamo.getString("cuotadiaria"));
            tv_Intereses.setText(Index.dataPrestamo.getString("interes"));
            tv_porcentaje.setText("%");

            // The status label is always set to the "ok" string here; limpiarCampos sets it back
            // to "...".
            tv_activo.setText(getString(R.string.ok));
            tv_prestamo_tipocuotasdiarias.setText(Index.dataPrestamo.getString("tipocuotas"));
            tv_prestamo_cuotastotales.setText(Index.dataPrestamo.getString("cuotastotales"));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_pagointeres, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the save item is handled; any other item falls through to the default handling.
        if(item.getItemId() == R.id.action_pagointeres_guardar){

            //VALIDAR CAMPOS
            String bandera = validarCampos();

            // Any value other than "ok" is the text of the last failing check from validarCampos.
            if(!bandera.equals("ok")){ //ERROR

                // Each error path plays the alert sound only when the user has turned on the
                // cb_conf_sonido preference.
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)){
                    Index.fx.alert();
                }

                //SNACKBAR -> MENSAJE FLOTANTE ABAJO
                Mensaje.snackBar(Index.contenedor, bandera);

            }else { //ESTAMOS LISTOS PARA REGISTRAR !!!
                // Nothing is sent yet; the request only starts if the user accepts the
                // confirmation dialog.
                preRegistrarPagoInteres();
            }
        }

        // The default result is returned even after the save item is handled.
        return super.onOptionsItemSelected(item);
    }

    //INICIALIZAR ELEMENTOS DE LA INTERFAZ
    private void iniCreateView(View view) {

        //INICIALIZAR EDITTEXT
        txtIdentificacion = view.findViewById(R.id.txt_gp_identificacion);

        //SPINNER
        ArrayAdapter<CharSequence> adapterEntrada = ArrayAdapter.createFromResource(ACTIVITY, R.array.tipoCobro, R.layout.view_item_spinner);
        // The adapter is set up but not attached to any view in this method.
        adapterEntrada.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //INICIALIZAR EDITTEXT
        txtInteresPagado = view.findViewById(R.id.txt_gp_interespagado);
        txtMonto = view.findViewById(R.id.txt_gp_montoprestado);
        txtDiasPlazo = view.findViewById(R.id.txt_gp_diasplazo);
        txtInteres = view.findViewById(R.id.txt_gp_interes);
        txtReferencia = view.findViewById(R.id.txt_gp_referencia);

        //INICIALIZAR TEXTVIEW
        tv_Nombre = view.findViewById(R.id.tv_prestamo_nombre);
        tv_Identificacion = view.findViewById(R.id.tv_prestamo_identificacion);
        tv_Cuenta = view.findViewById(R.id.tv_prestamo_cuenta);
        tv_DiasPlazo = view.findViewById(R.id.tv_prestamo_diasplazo);

        tv_FechaInicial = view.findViewById(R.id.tv_prestamo_fechainicial);
        tv_FechaFinal = view.findViewById(R.id.tv_prestamo_fechafinal);
        tv_DiasExcedente = view.findViewById(R.id.tv_prestamo_diasexcedente);
        tv_MontoPrestado = view.findViewById(R.id.tv_prestamo_montoprestado);

        tv_MontoRecuperar = view.findViewById(R.id.tv_prestamo_montorecuperar);
        tv_CuotasDiarias = view.findViewById(R.id.tv_prestamo_cuotasdiarias);
        tv_prestamo_tipocuotasdiarias = view.findViewById(R.id.tv_prestamo_tipocuotasdiarias);
        tv_prestamo_cuotastotales = view.findViewById(R.id.tv_prestamo_cuotastotales);

        tv_Intereses = view.findViewById(R.id.tv_prestamo_intereses);
        tv_porcentaje = view.findViewById(R.id.tv_prestamo_porcentaje);

        tv_activo = view.findViewById(R.id.tv_prestamo_activo);
    }

    //LIMPIAR CAMPOS
    private void limpiarCampos() {
        // Runs only from the success dialog, so after a saved payment the form is left empty and
        // the labels show "..." until new loan data is loaded.
        txtIdentificacion.setText("");
        txtInteresPagado.setText("");
        txtMonto.setText("");

        txtDiasPlazo.setText("");
        txtInteres.setText("");
        txtReferencia.setText("");

        //INICIALIZAR TEXTVIEW
        tv_Nombre.setText("...");
        tv_Identificacion.setText("...");
        tv_Cuenta.setText("...");
        tv_DiasPlazo.setText("...");

        tv_FechaInicial.setText("...");
        tv_FechaFinal.setText("...");
        tv_DiasExcedente.setText("...");
        tv_MontoPrestado.setText("...");

        tv_MontoRecuperar.setText("...");
        tv_CuotasDiarias.setText("...");
        tv_prestamo_tipocuotasdiarias.setText("...");
        tv_prestamo_cuotastotales.setText("...");

        tv_Intereses.setText("...");
        tv_porcentaje.setText("");

        tv_activo.setText("...");

        MontoPrestado = (float) 0;
        MontoRecuperar = (float) 0;
        CuotasDiarias = (float) 0;
    }

    //RESULTADO DE LA BUSQUEDA DE CLIENTE EXISTENTE
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code for the client search.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {

            // Reached only for request code 100 with RESULT_OK; the chosen client comes back as a
            // serialized BuscarDato under the key "Dato".
            Bundle extras = data.getExtras();
            try {
                //RECIBIR DATOS DE PRESTAMO (SELECCIONADO REALIZANDO BUSQUEDA)
                BuscarDato dato = (BuscarDato) extras.getSerializable("Dato");

                // A null BuscarDato sets null text, which shows the three views empty rather than
                // throwing.
                tv_Nombre.setText(dato != null ? dato.getNombreCliente() : null);
                txtIdentificacion.setText(dato != null ? dato.getIdCliente() : null);
                tv_Identificacion.setText(dato != null ? dato.getIdCliente() : null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //VALIDAR CAMPOS ///////////////////////////////////////////////////////////////////////////////////////////////////
    private String validarCampos() {

        // The checks do not stop at the first failure: each one overwrites this value, so with
        // several bad fields the message shown is from the last one, in the order ID, amount,
        // interest paid, interest, days.
        String _mensaje = "ok"; //mensaje de error por campo incorrecto

        //ID
        if (txtIdentificacion.getText().toString().trim().equals("")) {
            _mensaje = getString(R.string.requerido_el_id_del_cliente_);
        }

        //MONTO A PRESTAR
        if (txtMonto.getText().toString().trim().equals("")) {
            _mensaje = getString(R.string.requerido_el_monto_);
        }

        if (!txtMonto.getText().toString().trim().equals("")){
            // The amount must be strictly positive, so "0" is rejected while an interest paid of
            // "0" below is accepted.
            if(Double.parseDouble(txtMonto.getText().toString())<=0){
                _mensaje = getString(R.string.invalido_montoprestar);
            }
        }

        //INTERES PAGADO
        if(txtInteresPagado.getText().toString().trim().equals("")){
            _mensaje = getString(R.string.requerido_el_interespagado_);
        }

        if (!txtInteresPagado.getText().toString().trim().equals("")){
            if(Double.parseDouble(txtInteresPagado.getText().toString())<0){
                _mensaje = getString(R.string.requerido_el_interespagado_);
            }
        }

        //INTERES
        if (txtInteres.getText().toString().trim().equals("")) {
            _mensaje = getString(R.string.requerido_los_intereses_);
        }

        if (!txtInteres.getText().toString().trim().equals("")){
            // Interest is parsed as an integer here, although getParamsPagoInteres later reads the
            // same field as a float.
            if(Integer.parseInt(txtInteres.getText().toString())<0){
                _mensaje = getString(R.string.interes_invalido);
            }
        }

        //DIAS PLAZO
        if (txtDiasPlazo.getText().toString().trim().equals("")) {
            _mensaje = getString(R.string.requerido_los_dias_de_plazo_);
        }

        if (!txtDiasPlazo.getText().toString().trim().equals("")){
            // The term must be at least one day, since getParamsPagoInteres divides it into
            // instalments.
            if(Integer.parseInt(txtDiasPlazo.getText().toString()) <= 0){
                _mensaje = getString(R.string.invalido_diasplazo);
            }
        }

        Log.i("Bandera",""+_mensaje);

        return _mensaje;
    }

    //ANTES DE REGISTRAR! //////////////////////////////////////////////////////////////////////////////////////////////
    private void preRegistrarPagoInteres() {

        if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)){
            Index.fx.alert();
        }

        Spanned text;
        // From Android N on, Html.fromHtml needs an explicit mode flag; older versions only have
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            text = Html.fromHtml(ACTIVITY.getString(R.string.str_preregistrarpagointeres), Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(ACTIVITY.getString(R.string.str_preregistrarpagointeres));
        }

        // Accepting goes straight to guardarPagoInteres; cancelling sends nothing.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(text)
                .positiveText(R.string.str_btn_preregistrarprestamo)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> guardarPagoInteres())
                .onNegative((dialog, which) -> {
                    dialog.cancel();
                    PRESTAMO_VALIDO=false;
                });
        builder.show();
    }

    //GUARDAR PAGO INTERES /////////////////////////////////////////////////////////////////////////////////////////////
    private void guardarPagoInteres(){

        // cancelable(false) blocks back-press and outside-tap dismissal, so the positive "cancel"
        // button is the only way the user can stop the request.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.registrando_pagointeres)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    CONTROL_REQUEST_CANCEL();
                }).build();

        dialogProgress.show();

        // The body comes from getParamsPagoInteres at this moment, so the field values are read
        // when the request is built, not when it is sent.
        VolleyRequest request = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosPrestamos(), getParamsPagoInteres(),
                response -> {
                    CONTROL_REQUEST_CANCEL();
                    if(dialogProgress.isShowing()){dialogProgress.dismiss(); }
                    try {
                        // getJSONArray throws when "data" is missing, which leads to the JSON
                        // error message in the catch.
                        JSONArray json = response.getJSONArray("data");
                        if (json != null && json.length() > 0) {
                            // Only the first element is checked: a "response" of "-1" means the
                            // server rejected the payment, and any other value counts as success.
                            if (json.getJSONObject(0).getString("response").equals("-1")) {
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, "ERROR: al registrar pago de intereses.");
                            } else {
                                posRegistrarPrestamoOK();
                            }
                        } else {
                            // An empty "data" array is treated as a server error, not as a
                            // success.
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                        }
                    } catch (JSONException e) {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                    }
                },
                error -> {
                    // Clears the active flag so the timer stops on its next tick, then hides the
                    // progress dialog before the error message is shown.
                    CONTROL_REQUEST_CANCEL();
                    if(dialogProgress.isShowing()){dialogProgress.dismiss(); }
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }
                    VolleyLog.e("onErrorResponse", error.getMessage());
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                });
        // The timeout is REQUEST_TIEMPO_ESPERA times 2500 milliseconds, and retries are 0, so a
        // timeout goes straight to the error callback.
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared tag is what lets CONTROL_REQUEST_CANCEL and onStop cancel this request, and
        // it cancels any other queued request with the same tag as well.
        request.setTag("REQUEST");
        Index.requestQueue.add(request);

        // Must be true before CONTROL_REQUEST starts, or the first tick would see no active
        // request and cancel the timer at once.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    //PARAMETROS PAGO INTERES
    private Map<String, String> getParamsPagoInteres() {

        // The map is filled only after every value below is computed, so a JSONException returns
        // it empty or, if thrown at the "cuenta" lookup, with only the entries put before it.
        Map<String, String> params = new HashMap<>();

        Date fechaFinal = null;

        try {
            float montoPrestado = Float.parseFloat(txtMonto.getText().toString());
            int diasPlazo = Integer.parseInt(txtDiasPlazo.getText().toString());
            float interes = Float.parseFloat(txtInteres.getText().toString());
            // The interest field holds a percentage, e.g. 20 becomes 0.2.
            float interes_por = interes / 100;

            int tipoC = Index.dataPrestamo.getInt("tipocuotas");

            Log.i("montoPrestado",String.valueOf(montoPrestado));
            Log.i("tipocobro",String.valueOf(tipoC));
            // Starts at one day and keeps that value when the loan's tipocuotas is not 0 to 3.
            int diasPorCuota=1;

            switch (tipoC){
                case 0:diasPorCuota=1;break; //DIARIO
                case 1:diasPorCuota=7;break; //SEMANAL
                case 2:diasPorCuota=15;break; //QUINCENAL
                case 3:diasPorCuota=30;break; //MENSUAL
            }

            // The new schedule starts from today's date as given by Funciones.fechaCorta.
            String _fechaInicial = Funciones.fechaCorta();

            java.util.Date fechaInicio = Funciones.deStringToDate(_fechaInicial);

            // When the start date cannot be parsed, fechaFinal stays null and the string "null" is
            // sent as fechafinal.
            if(fechaInicio!=null)
                fechaFinal = Funciones.sumarFechasDias(fechaInicio, diasPlazo);


            // Principal plus interest, e.g. 100000 at 20 percent gives 100000 + 0.2 * 100000 =
            // 120000.
            float _montoRecuperar = montoPrestado + (interes_por * montoPrestado);
            // Rounded up so a partial period still counts as a payment, e.g. 30 days weekly gives
            // ceil(30 / 7.0) = ceil(4.29) = 5 instalments.
            double _cuotasTotales = Math.ceil((double) diasPlazo / diasPorCuota); //Aproximación

            // Also rounded up, so the instalments together cover at least the total, e.g.
            // ceil(120000 / 5) = 24000.
            double _cuotaDiaria = Math.ceil(_montoRecuperar / _cuotasTotales);

            //PARAMETROS GENERALES
            params.put("TAG_CASE", "TAG_RegistrarPagoInteres");

            //CLIENTE
            params.put("id_cliente", txtIdentificacion.getText().toString());

            // id_prestamo and cuenta carry the loan's "cuenta" value, the first read from the JSON
            // and the second from the label filled from that same key.
            params.put("id_prestamo", Index.dataPrestamo.getString("cuenta"));
            params.put("cuenta", tv_Cuenta.getText().toString());
            params.put("intereses_pagar", txtInteresPagado.getText().toString());

            // Monetary amounts and the interest are sent as whole numbers rounded to the nearest
            // unit, while intereses_pagar and referencia are sent exactly as typed.
            params.put("montoinicial", String.valueOf(Math.round(montoPrestado)));
            params.put("montofinal", String.valueOf(Math.round(_montoRecuperar)));
            params.put("diasplazo", String.valueOf(diasPlazo));
            params.put("interes", String.valueOf(Math.round(interes)));

            params.put("tipocobro", String.valueOf(tipoC));

            params.put("fechainicial", String.valueOf(_fechaInicial));

            // The toString form of java.sql.Date sends the end date as yyyy-mm-dd.
            params.put("fechafinal", String.valueOf(fechaFinal));
            params.put("cuotadiaria", String.valueOf(Math.round(_cuotaDiaria)));
            params.put("cuotastotales", String.valueOf(Math.round(_cuotasTotales)));

            params.put("referencia", txtReferencia.getText().toString());

            //USUARIO RESPONSABLE
            params.put("id_usuario", Variable.usuarioId);

            Log.i("Parametros",String.valueOf(params));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    //DESPUES DE REGISTRAR /////////////////////////////////////////////////////////////////////////////////////////////
    private void posRegistrarPrestamoOK() {

        Spanned text;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            text = Html.fromHtml(ACTIVITY.getString(R.string.str_postregistrarprestamo), Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(ACTIVITY.getString(R.string.str_postregistrarprestamo));
        }

        // Shown only when the server answers with something other than "-1".
        MaterialDialog.Builder builder = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(text)
                .positiveText(R.string.aceptar)
                .onPositive((dialog, which) -> {
                    // Clearing happens only when the user accepts this dialog, so the saved values
                    // stay visible until then.
                    limpiarCampos();
                    dialog.cancel();
                    PRESTAMO_VALIDO =false;
                });
        builder.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling the tagged request when the fragment stops means Volley does not deliver its
        // response or error to these callbacks, and the timer stops on its next tick.
        CONTROL_REQUEST_CANCEL();
    }

    //CONTROL DEL TIEMPO LIMITE DE ESPERA A TERMINAR DE REALIZAR EL REQUEST
    private void CONTROL_REQUEST() {
        // The Handler is built on the thread that calls this method, the UI thread from the dialog
        // callback, so each tick is posted back there to touch the dialog and show toasts.
        final Handler handler = new Handler();
        final Timer timer = new Timer();

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {
                        // Once the request has ended, the next tick cancels the timer; it still
                        // updates the dialog once in that run.
                        if(_REQUEST_ACTIVA) {
                            _REQUEST_SEG++;
                        }else{
                            timer.cancel();
                        }
                        dialogProgress.incrementProgress(1);
                        // With the counter starting at 1 and the first tick at once, it reaches 10
                        // on the ninth tick, about 8 seconds in, and the slow-connection toast
                        // repeats every 10 seconds after that.
                        if ((_REQUEST_SEG % 10) == 0) {
                            Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("CONTROL_REQUEST", "" + e.getMessage());
                    }
                });
            }
        };

        // No delay, then one tick per second until the tick that sees _REQUEST_ACTIVA false
        // cancels the timer.
        timer.schedule(doAsynchronousTask, 0, 1000);
    }

    //CANCELAR COMUNICACION CON SERVER
    private void CONTROL_REQUEST_CANCEL(){
        _REQUEST_ACTIVA = false;
        // Resetting to 1 keeps the tick that stops the timer from hitting a multiple of 10 and
        // showing the slow-connection toast.
        _REQUEST_SEG=1;
        // Cancels every queued request tagged "REQUEST", not just the one started by this
        // fragment.
        Index.requestQueue.cancelAll("REQUEST");
    }
}
