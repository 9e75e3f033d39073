/*
 * Builds, checks and registers a loan for one client in an Android fragment. The client's id and
 * name come from a search activity result or from a handoff through the static fields of Index.
 * The amount, term, interest and collection type are typed in by the user. The validate action
 * checks the inputs locally and then POSTs a check to the loans service. From the reply's list of
 * used account numbers and its budget, estabilizarVistaPrestamo fills a summary and sets
 * PRESTAMO_VALIDO. The save action needs that flag and a confirmation, then POSTs the summary
 * values. Both requests share the "REQUEST" tag, the _REQUEST_ACTIVA and _REQUEST_SEG pair, and a
 * one-second timer that drives the progress dialog.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.BuscarClientesPestamos;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.activitys.ListarPrestamos;
import co.com.nordalia.inversiones.activitys.ListarPrestamosFecha;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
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
import org.json.JSONObject;

public class Fragment_Prestamo extends Fragment {
    private Activity ACTIVITY;
    private Spinner sp_cobro;
    private ArrayAdapter<CharSequence> adapterCobro;

    private EditText txtIdentificacion;
    private EditText txtReferencia;
    private EditText txtMonto;
    private EditText txtDiasPlazo;
    private EditText txtInteres;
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
    private TextView tv_Intereses;
    private TextView tv_porcentaje;
    private TextView tv_activo;

    private TextView tv_prestamo_tipocuotasdiarias, tv_prestamo_cuotastotales;

    private MaterialDialog dialogProgress;
    /**
     * True from the moment a request is queued until CONTROL_REQUEST_CANCEL runs; the timer stops
     * itself on the first tick that finds it false.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Counts timer ticks while a request is active, starting from 1; every multiple of 10 shows
     * the slow-connection toast, and a cancel resets it to 1.
     */
    private int _REQUEST_SEG = 1;
    /**
     * Static, so shared by every instance of this fragment; written only from the check reply and
     * passed straight to estabilizarVistaPrestamo.
     */
    private static Double TOTAL_PRESUPUESTO;
    /**
     * These three amounts are set by estabilizarVistaPrestamo, read by getParams_gP when saving
     * and reset to 0 by limpiarCampos; being static, they outlive any single fragment instance.
     */
    private static Float MontoPrestado;
    private static Float MontoRecuperar;
    private static Float CuotasDiarias;
    /**
     * Starts false, is set true only when a check passes within budget, and is cleared by any edit
     * to a watched field or by declining a dialog.
     */
    private boolean PRESTAMO_VALIDO;


    /*    inicio de componentes en la vista    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_prestamo, container, false);
        // The activity is stored before iniCreateView because the spinner adapter created there
        // needs it as a context.
        ACTIVITY = Fragment_Prestamo.this.getActivity();
        iniCreateView(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Another screen can hand a client over through Index globals; the views exist by now
        // because this runs after onCreateView, and the flag is reset so the handoff fills the
        // form only once.
        if (Index.CLIENTE_TO_PRESTAMO) {
            txtIdentificacion.setText(Index.DATO_GLOBAL.getIdCliente());
            tv_Identificacion.setText(Index.DATO_GLOBAL.getIdCliente());
            tv_Nombre.setText(Index.DATO_GLOBAL.getNombreCliente());
            Index.CLIENTE_TO_PRESTAMO = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the handoff here as well keeps a pending client from filling a later, unrelated
        // view.
        Index.CLIENTE_TO_PRESTAMO = false;
    }

    /*    inicio de componentes en el menu    */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_prestamo, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String msg;
        // Each action is handled here, and the call to super is returned for every item, whether
        // or not it was handled.
        switch (item.getItemId()) {
            case R.id.action_prestamo_buscar:
                itemBuscar();
                break;

            case R.id.action_prestamo_listarprestamos_fecha:
                itemListarFecha();
                break;

            case R.id.action_prestamo_listarprestamos:
                itemListar();
                break;

            case R.id.action_prestamo_validar:
                // On this path a failed check only shows the message; when it passes, itemValidar
                // runs the checks again before contacting the server.
                msg = validarCampos();
                if (!msg.equals("ok")) {
                    Mensaje.snackBar(Index.contenedor, msg);
                } else {
                    itemValidar();
                }
                break;

            case R.id.action_prestamo_guardar:
                msg = validarCampos();
                if (msg.equals("ok")) {
                    // Saving needs a successful validation of the current inputs; editing the
                    // client, amount, term or interest clears the flag (see iniCreateView).
                    if (PRESTAMO_VALIDO) {
                        preRegistrarPrestamo();
                    } else {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }
                        Mensaje.snackBar(Index.contenedor, "Requerido: debe validar el prestamo.");
                    }
                } else {
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }
                    Mensaje.snackBar(Index.contenedor, msg);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void iniCreateView(View v) {
        txtIdentificacion = v.findViewById(R.id.txt_gp_identificacion);

        // The order of entries in the tipoCobro array matters, because the selected position is
        // mapped to days per installment in estabilizarVistaPrestamo and is sent as tipocuotas
        // when saving.
        adapterCobro = ArrayAdapter.createFromResource(ACTIVITY, R.array.tipoCobro, R.layout.view_item_spinner);
        adapterCobro.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_cobro = v.findViewById(R.id.sp_cobro);
        sp_cobro.setAdapter(adapterCobro);

        txtMonto = v.findViewById(R.id.txt_gp_montoprestado);
        txtDiasPlazo = v.findViewById(R.id.txt_gp_diasplazo);
        txtInteres = v.findViewById(R.id.txt_gp_interes);
        txtReferencia = v.findViewById(R.id.txt_gp_referencia);
        // Only the id, amount, term and interest fields get this watcher; the reference field and
        // the collection spinner do not reset validation. Text set from code also fires it, as in
        // onViewCreated and onActivityResult.
        TextWatcher invalidar = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The summary no longer matches the inputs: validate again before saving.
                PRESTAMO_VALIDO = false;
            }
        };
        txtIdentificacion.addTextChangedListener(invalidar);
        txtMonto.addTextChangedListener(invalidar);
        txtDiasPlazo.addTextChangedListener(invalidar);
        txtInteres.addTextChangedListener(invalidar);

        tv_Nombre = v.findViewById(R.id.tv_prestamo_nombre);
        tv_Identificacion = v.findViewById(R.id.tv_prestamo_identificacion);
        tv_Cuenta = v.findViewById(R.id.tv_prestamo_cuenta);
        tv_DiasPlazo = v.findViewById(R.id.tv_prestamo_diasplazo);
        tv_FechaInicial = v.findViewById(R.id.tv_prestamo_fechainicial);
        tv_FechaFinal = v.findViewById(R.id.tv_prestamo_fechafinal);
        tv_DiasExcedente = v.findViewById(R.id.tv_prestamo_diasexcedente);
        tv_MontoPrestado = v.findViewById(R.id.tv_prestamo_montoprestado);
        tv_MontoRecuperar = v.findViewById(R.id.tv_prestamo_montorecuperar);
        tv_CuotasDiarias = v.findViewById(R.id.tv_prestamo_cuotasdiarias);

        tv_prestamo_tipocuotasdiarias = v.findViewById(R.id.tv_prestamo_tipocuotasdiarias);
        tv_prestamo_cuotastotales = v.findViewById(R.id.tv_prestamo_cuotastotales);

        tv_Intereses = v.findViewById(R.id.tv_prestamo_intereses);
        tv_porcentaje = v.findViewById(R.id.tv_prestamo_porcentaje);
        tv_activo = v.findViewById(R.id.tv_prestamo_activo);
    }

    /**
     * Puts every field back to its placeholder and zeroes the static amounts. The setText calls on
     * watched fields also fire the watcher, so PRESTAMO_VALIDO ends up false.
     */
    private void limpiarCampos() {
        txtIdentificacion.setText("");
        txtMonto.setText("");
        txtDiasPlazo.setText("");
        txtInteres.setText("");
        txtReferencia.setText("");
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

        MontoPrestado = 0f;
        MontoRecuperar = 0f;
        CuotasDiarias = 0f;
    }

    /**
     * Lanzar actividades
     */
    private void itemBuscar() {
        // Request code 100 is the value onActivityResult checks to recognise the client search
        // reply.
        startActivityForResult(new Intent(ACTIVITY, BuscarClientesPestamos.class), 100);
    }

    private void itemListar() {
        startActivity(new Intent(ACTIVITY, ListarPrestamos.class));
    }

    private void itemListarFecha() {
        startActivity(new Intent(ACTIVITY, ListarPrestamosFecha.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The chosen client comes back as a Serializable BuscarDato under "Dato"; any
            // exception while reading it is printed and the form is left as it was.
            Bundle extras = data.getExtras();
            try {
                BuscarDato dato = (BuscarDato) extras.getSerializable("Dato");
                tv_Nombre.setText(dato != null ? dato.getNombreCliente() : null);
                txtIdentificacion.setText(dato != null ? dato.getIdCliente() : null);
                tv_Identificacion.setText(dato != null ? dato.getIdCliente() : null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void itemValidar() {
        String msg = validarCampos();
        // The "ok" sentinel from validarCampos is compared after trimming; any other string is a
        // user-facing error message.
        if (msg.trim().equals("ok")) {
            verificarPrestamo();
        } else {
            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                Index.fx.alert();
            }
            Mensaje.snackBar(Index.contenedor, msg);
            PRESTAMO_VALIDO = false;
        }
    }

    /**
     * Returns "ok" or the message of the last failing check. Each check overwrites the previous
     * one, so the priority runs from last to first: days, interest, amount, id. Amount and days
     * must be greater than zero, while an interest of 0 is accepted. Interest and days are whole
     * numbers: surrounding spaces are trimmed, and other text, such as a decimal interest like
     * "2.5", is reported as invalid.
     */
    private String validarCampos() {
        // validando informacion
        String flag = "ok";
        if (txtIdentificacion.getText().toString().trim().equals("")) {
            flag = getString(R.string.requerido_el_id_del_cliente_);
        }
        if (txtMonto.getText().toString().trim().equals("")) {
            flag = getString(R.string.requerido_el_monto_);
        }
        // The amount is parsed as a Double, so decimal amounts pass this check, unlike interest
        // and days below.
        if (!txtMonto.getText().toString().trim().equals("") && Double.valueOf(txtMonto.getText().toString()) <= 0) {
            flag = getString(R.string.invalido_montoprestar);
        }
        if (txtInteres.getText().toString().trim().equals("")) {
            flag = getString(R.string.requerido_los_intereses_);
        }
        try {
            if (!txtInteres.getText().toString().trim().equals("") && Integer.valueOf(txtInteres.getText().toString().trim()) < 0) {
                flag = getString(R.string.interes_invalido);
            }
        } catch (NumberFormatException e) {
            flag = getString(R.string.interes_invalido);
        }
        if (txtDiasPlazo.getText().toString().trim().equals("")) {
            flag = getString(R.string.requerido_los_dias_de_plazo_);
        }
        try {
            if (!txtDiasPlazo.getText().toString().trim().equals("") && Integer.valueOf(txtDiasPlazo.getText().toString().trim()) <= 0) {
                flag = getString(R.string.invalido_diasplazo);
            }
        } catch (NumberFormatException e) {
            flag = getString(R.string.invalido_diasplazo);
        }
        Log.i("Bandera", flag + "");
        return flag;
    }

    private void verificarPrestamo() {
        // A progress dialog that cannot be cancelled by touch; its only button, labelled cancel,
        // calls CONTROL_REQUEST_CANCEL, which cancels every queued request tagged "REQUEST".
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.verificando_prestamo)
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

        VolleyRequest jsonObjectRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosPrestamos(), getParams_vP(),
                response -> {
                    // The first thing each callback does is stop the tick counter and close the
                    // progress dialog, so neither outlives the request.
                    CONTROL_REQUEST_CANCEL();
                    if(dialogProgress.isShowing()){dialogProgress.dismiss(); }
                        try {
                        JSONArray json = response.getJSONArray("data");
                        if (json != null && json.length() > 0) {
                            JSONObject jsonRespuesta = json.getJSONObject(0);
                            // A "response" of "-1" means the server rejected the check, and its
                            // reason is shown from "data_message". Any other value must carry
                            // "totalpresupuesto" and the comma-separated "cuentalibre" list.
                            if (jsonRespuesta.getString("response").equals("-1")) {
                                Log.e("verifica Prestamo", "ERROR........FALSE");
                                String msg = jsonRespuesta.getString("data_message");
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, msg);
                                Log.e("data_message", jsonRespuesta.getString("data_message") + "");
                            } else {
                                TOTAL_PRESUPUESTO = Double.valueOf(jsonRespuesta.getString("totalpresupuesto"));
                                estabilizarVistaPrestamo(jsonRespuesta.getString("cuentalibre"), TOTAL_PRESUPUESTO);
                            }
                        } else {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                            Log.i("verificarPrestamo", "DATA:NULL");
                        }
                    } catch (JSONException e) {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e("verificarPrestamo", e.getMessage());
                    }
                },
                error -> {
                    CONTROL_REQUEST_CANCEL();
                    if(dialogProgress.isShowing()){dialogProgress.dismiss(); }

                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }
                    VolleyLog.e("onErrorResponse", error.getMessage());
                    try{
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                    }catch (Exception e){
                        Log.e("Exception TRY",""+e.getMessage());
                    }
                });
        // The timeout is REQUEST_TIEMPO_ESPERA times 2500 milliseconds. With 0 retries, a timeout
        // goes straight to the error callback and the POST is not sent again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // This tag is what CONTROL_REQUEST_CANCEL uses with cancelAll, so it reaches every request
        // with the same tag in the shared Index queue, not only this one.
        jsonObjectRequest.setTag("REQUEST");
        Index.requestQueue.add(jsonObjectRequest);

        // The active flag is set after the request is queued and before the timer starts, so the
        // first tick already counts.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParams_vP() {
        Map<String, String> params = new HashMap<>();
        // TAG_CASE selects the server operation; this call sends only the client id, as typed, and
        // the logged-in user id.
        params.put("TAG_CASE", "TAG_PrestamosDuplicado");
        params.put("id_cliente", txtIdentificacion.getText().toString());
        params.put("id_usuario", Variable.usuarioId);
        return params;
    }

    /**
     * Fills the summary from the inputs and the server reply. Example: amount 100000, interest 20,
     * term 30 and weekly collection (position 1, 7 days) give 120000 to recover, ceil(30/7) = 5
     * installments and ceil(120000/5) = 24000 per installment.
     */
    private void estabilizarVistaPrestamo(String cuentas, Double totalPresupuesto) {
        // The free account number is the first index whose element differs from its own position,
        // so "0,1,3,4" yields "2". Elements are compared as exact strings, so one written as " 1"
        // counts as a mismatch.
        String[] cuentaLibreArray = cuentas.split(",");

        Integer diasporcuota;
        // Spinner positions 0 to 3 mean 1, 7, 15 and 30 days per installment, and any other
        // position falls back to 1 day.
        switch (sp_cobro.getSelectedItemPosition()) {
            case 0:
                diasporcuota = 1;
                break;
            case 1:
                diasporcuota = 7;
                break;
            case 2:
                diasporcuota = 15;
                break;
            case 3:
                diasporcuota = 30;
                break;
            default:
                diasporcuota = 1;
                break;
        }

        // primera posicion cuyo numero no coincide con la cuenta registrada
        String cuenta_libre_encontrada = "0";
        int c;
        for (c = 0; c < cuentaLibreArray.length; c++) {
            if (!String.valueOf(c).equals(cuentaLibreArray[c])) {
                cuenta_libre_encontrada = "" + c;
                Log.v("Cuenta libre encontrada", " -> " + cuenta_libre_encontrada);
                break;
            }
        }
        // With no gap the next number is the array length, so "0,1,2" yields "3". The server's
        // list always starts with the placeholder "0", so index 0 never mismatches.
        if (cuenta_libre_encontrada.equals("0") && cuentaLibreArray.length > 0) {
            cuenta_libre_encontrada = "" + c;
            Log.v("Cuenta libre", "MAXIMA " + cuenta_libre_encontrada);
        }
        // Reached only when the split produced no elements, or the list lacks its leading "0".
        if (cuenta_libre_encontrada.equals("0")) {
            cuenta_libre_encontrada = "1";
            Log.v("Cuenta libre", "DEFAULT " + cuenta_libre_encontrada);
        }

        // These parses assume validarCampos already passed; the term is trimmed, as it was there.
        Float totalprestado = Float.valueOf(txtMonto.getText().toString());
        Integer diasplazo = Integer.valueOf(txtDiasPlazo.getText().toString().trim());
        // The interest is a whole-number percentage, so "20" becomes a rate of 0.2.
        Float tasaInteres = Float.valueOf(txtInteres.getText().toString()) / 100f;

        // The end date is today's short date, as produced by Funciones, plus the term in days.
        Date fechaFinal = Funciones.sumarFechasDias(Funciones.deStringToDate(Funciones.fechaCorta()), diasplazo);

        Float totalrecuperar = totalprestado + (totalprestado * tasaInteres);
        // Rounding the installment count up covers a last, partial period: 30 days at 15 days per
        // installment gives 2, but 31 days gives 3.
        double cuotastotales = Math.ceil((double) diasplazo / diasporcuota);

        // Each installment is rounded up to a whole unit, so the installments can add up to
        // slightly more than the amount to recover; 100 at 3 installments gives 34 each, or 102 in
        // all.
        double cuotasdiarias = (Math.ceil(totalrecuperar / cuotastotales));
        tv_Cuenta.setText(cuenta_libre_encontrada);
        tv_DiasPlazo.setText(txtDiasPlazo.getText().toString());
        tv_FechaInicial.setText(String.valueOf(Funciones.fechaCorta()));
        tv_FechaFinal.setText(String.valueOf(fechaFinal));
        // The summary always starts with zero excess days, and that value is sent as diasexcedente
        // on save.
        tv_DiasExcedente.setText("0");
        tv_MontoPrestado.setText(Variable.formatoDinero.format(totalprestado));
        tv_MontoRecuperar.setText(Variable.formatoDinero.format(totalrecuperar));
        tv_CuotasDiarias.setText(Variable.formatoDinero.format(cuotasdiarias));
        tv_Intereses.setText(txtInteres.getText().toString().trim());
        tv_porcentaje.setText("%");
        tv_activo.setText(getString(R.string.ok));
        // These exact values, not the formatted text shown on screen, are what getParams_gP sends
        // when saving.
        MontoPrestado = totalprestado;
        MontoRecuperar = totalrecuperar;
        CuotasDiarias = (float) cuotasdiarias;

        // Over budget, the loan is not valid, whether or not the note dialog is acknowledged.
        if (totalPresupuesto < totalprestado) {
            PRESTAMO_VALIDO = false;
            posValidarNota();
        } else {
            Mensaje.snackBar(Index.contenedor, "Prestamo valido completamente.");
            PRESTAMO_VALIDO = true;
        }

        // The count is shown as a double, for example "5.0", and getParams_gP sends that same text
        // as cuotastotales.
        tv_prestamo_tipocuotasdiarias.setText(String.valueOf(adapterCobro.getItem(sp_cobro.getSelectedItemPosition())));
        tv_prestamo_cuotastotales.setText(String.valueOf(cuotastotales));

    }

    /**
     * Shows an informational note for an over-budget loan. Html.fromHtml takes a mode flag from
     * API 24 (N) onward, and older devices use the single-argument form.
     */
    private void posValidarNota() {
        Spanned msg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg = Html.fromHtml(ACTIVITY.getString(R.string.str_validarnota), Html.FROM_HTML_MODE_LEGACY);
        } else {
            msg = Html.fromHtml(ACTIVITY.getString(R.string.str_validarnota));
        }
        new MaterialDialog.Builder(ACTIVITY).iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(msg)
                .positiveText(R.string.aceptar)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {
                    dialog.cancel();
                    PRESTAMO_VALIDO = false;
                })
                .show();

    }

    /**
     * Asks for confirmation before saving. Accepting starts guardarPrestamo, while cancelling
     * clears PRESTAMO_VALIDO, so the loan must be validated again before another save.
     */
    private void preRegistrarPrestamo() {
        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
            Index.fx.alert();
        }
        Spanned msg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg = Html.fromHtml(ACTIVITY.getString(R.string.str_preregistrarprestamo), Html.FROM_HTML_MODE_LEGACY);
        } else {
            msg = Html.fromHtml(ACTIVITY.getString(R.string.str_preregistrarprestamo));
        }
        new MaterialDialog.Builder(ACTIVITY).iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(msg)
                .positiveText(R.string.str_btn_preregistrarprestamo).positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {
                    guardarPrestamo();
                })
                .onNegative((MaterialDialog dialog, DialogAction which) -> {
                    dialog.cancel();
                    PRESTAMO_VALIDO = false;
                })
                .show();
    }

    /**
     * Follows the same request pattern as verificarPrestamo, with the registration parameters;
     * only a non "-1" reply leads to the success dialog.
     */
    private void guardarPrestamo() {
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher).title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.registrando_prestamo)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {
                    CONTROL_REQUEST_CANCEL();
                })
                .build();
        dialogProgress.show();

        VolleyRequest jsonObjectRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosPrestamos(), getParams_gP(),
                response -> {
                    CONTROL_REQUEST_CANCEL();
                    if(dialogProgress.isShowing()){dialogProgress.dismiss(); }
                        try {
                        JSONArray json = response.getJSONArray("data");
                        if (json != null && json.length() > 0) {
                            Log.i("DATA => ", "[" + json + "]");
                            JSONObject jsonRespuesta = json.getJSONObject(0);
                            // A rejection shows a fixed message, without the server's
                            // "data_message", and keeps the form and PRESTAMO_VALIDO as they are.
                            if (jsonRespuesta.getString("response").equals("-1")) {
                                Log.e("Guardar  Prestamo", "ERROR........FALSE");
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, "ERROR: al registrar prestamo.");
                            } else {
                                posRegistrarPrestamoOK();
                            }
                        } else {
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
                    CONTROL_REQUEST_CANCEL();
                    if(dialogProgress.isShowing()){dialogProgress.dismiss(); }
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }
                    VolleyLog.e("onErrorResponse", error.getMessage());
                    try{
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                    }catch (Exception e){
                        Log.e("Exception TRY",""+e.getMessage());
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag("REQUEST");
        Index.requestQueue.add(jsonObjectRequest);

        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    /**
     * Most values come from the summary views filled by estabilizarVistaPrestamo. They still match
     * the inputs because saving needs PRESTAMO_VALIDO, and any edit to a watched field clears it.
     * The reference is read at save time.
     */
    private Map<String, String> getParams_gP() {
        Map<String, String> params = new HashMap<>();
        params.put("TAG_CASE", "TAG_RegistrarPrestamos");
        params.put("id_cliente", txtIdentificacion.getText().toString());
        params.put("nombre", tv_Nombre.getText().toString());
        params.put("cuenta", tv_Cuenta.getText().toString());
        params.put("fechainicial", tv_FechaInicial.getText().toString());
        params.put("fechafinal", tv_FechaFinal.getText().toString());
        params.put("diasplazo", tv_DiasPlazo.getText().toString());
        params.put("diasexcedente", tv_DiasExcedente.getText().toString());
        // The amounts are sent in Float string form, for example "120000.0", not in the money
        // format used on screen.
        params.put("montoinicial", String.valueOf(MontoPrestado));
        params.put("montofinal", String.valueOf(MontoRecuperar));
        params.put("cuotadiaria", String.valueOf(CuotasDiarias));
        params.put("interes", txtInteres.getText().toString());
        params.put("referencia", txtReferencia.getText().toString());
        // Every loan registered from here is sent as active with the value "1".
        params.put("activo", "1");
        params.put("id_usuario", Variable.usuarioId);

        // The spinner position, not its label, is sent as the collection type.
        params.put("tipocuotas", String.valueOf(sp_cobro.getSelectedItemPosition()));
        params.put("cuotastotales", tv_prestamo_cuotastotales.getText().toString());

        return params;
    }

    /**
     * The form is cleared only when the success dialog is acknowledged; until then the summary and
     * amounts stay on screen.
     */
    private void posRegistrarPrestamoOK() {
        Spanned msg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg = Html.fromHtml(ACTIVITY.getString(R.string.str_postregistrarprestamo), Html.FROM_HTML_MODE_LEGACY);
        } else {
            msg = Html.fromHtml(ACTIVITY.getString(R.string.str_postregistrarprestamo));
        }
        new MaterialDialog.Builder(ACTIVITY).iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(msg)
                .positiveText(R.string.aceptar)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {
                    limpiarCampos();
                    dialog.cancel();
                    PRESTAMO_VALIDO = false;
                })
                .show();
    }

    /*Cancelar envios al detener la app*/
    @Override
    public void onStop() {
        super.onStop();
        // Stopping the fragment cancels the tagged requests and resets the counter, so the timer
        // ends on its next tick.
        CONTROL_REQUEST_CANCEL();
    }

    /**
     * Control de tiempo de espera por request
     */
    private void CONTROL_REQUEST() {
        // The Handler is bound to the thread that calls this method, so each tick posted from the
        // Timer's background thread runs there along with its dialog and toast calls. The first
        // tick is immediate and the rest come every 1000 ms. The tick that finds the flag false
        // cancels the timer but still bumps the progress once; each call starts a new Timer that
        // shares the same counter.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {
                        if (_REQUEST_ACTIVA) {
                            _REQUEST_SEG++;
                        } else {
                            timer.cancel();
                        }
                        dialogProgress.incrementProgress(1);
                        // Starting at 1, the counter first reaches 10 on the ninth tick, about 8
                        // seconds in, and then every 10 seconds after that.
                        if (_REQUEST_SEG % 10 == 0) {
                            Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("CONTROL_REQUEST", "" + e.getMessage());
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0, 1000);
    }

    /**
     * Cancelar solicitudes
     */
    private void CONTROL_REQUEST_CANCEL() {
        // Clearing the flag is what ends the timer, and the counter is reset so the next request
        // counts from 1. This runs from both request callbacks, the dialog button and onStop.
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        Index.requestQueue.cancelAll("REQUEST");
    }

}
