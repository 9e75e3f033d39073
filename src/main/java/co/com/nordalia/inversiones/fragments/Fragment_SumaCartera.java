/*
 * Shows a loan-portfolio summary table for the signed-in user, fetched from a server endpoint.
 * When the view is created, Variable.permisoPresupuesto decides between hiding the controls and
 * offering a load. cargarFecha posts the request, shows a progress dialog and starts a one-second
 * timer, and the two share the _REQUEST_ACTIVA and _REQUEST_SEG fields. A successful response
 * rebuilds the table in a fixed order: header, one row per loan, a divider and a totals row. Three
 * checkboxes, saved in shared preferences, choose which money columns those builders add. A
 * dynamic-key dialog can reveal the controls for this fragment instance.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also registered as a DatePickerDialog.OnDateSetListener, but the picker it builds reports to
 * onfechaOk instead of onDateSet.
 */
public class Fragment_SumaCartera extends Fragment implements DatePickerDialog.OnDateSetListener {

    private BuscarDato dato;
    private TableLayout tablaInforme;
    private LinearLayout ll_info;
    private TextView tv_fechaHoy;
    private DatePickerDialog dpd;
    private MaterialDialog dialogProgress;
    /**
     * Host activity cached in onCreateView; every dialog, TextView and TableRow in this fragment
     * is created with it as context.
     */
    private Activity ACTIVITY;

    /**
     * Column switches: abono (paid), prestado (final amount) and resta (remaining). They are read
     * only when rows are built, so toggling one changes the next load, not the table on screen.
     */
    private CheckBox cb_abono, cb_prestado, cb_resta;

    /**
     * True while the report request is in flight; the timer tick reads it to decide whether to
     * keep counting or stop.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter for the current request, reset to 1 by CONTROL_REQUEST_CANCEL; every
     * multiple of 10 triggers a slow-connection toast.
     */
    private int _REQUEST_SEG = 1;
    private LinearLayout llControles;
    private LinearLayout llSinPermiso;

    /**
     * Kept so validarClaveDinamica can make the refresh action visible again after the menu has
     * hidden it.
     */
    MenuItem itemActualizar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sumacartera, container, false);
        // Must be set before iniCreateView and before onViewCreated, since both paths build
        // dialogs and views with it.
        ACTIVITY = getActivity();
        iniCreateView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never gets onCreateOptionsMenu, and the refresh and
        // dynamic-key actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A value of "0" shows the no-permission panel and skips the load prompt;
        // onCreateOptionsMenu applies the same test to the refresh action.
        if(Variable.permisoPresupuesto.equals("0")) {
            ocultarControles();
        } else {
            preActualizar();
        }
    }

    /**
     * Asks for confirmation before loading; only the positive button calls cargarFecha, and the
     * negative one does nothing.
     */
    private void preActualizar() {

        new MaterialDialog.Builder(ACTIVITY)
            .iconRes(R.mipmap.ic_launcher)
            .title(R.string.app_name)
            .content("Cargar suma de cartera actual?")
            .positiveText(R.string.aceptar)
            .positiveColorRes(R.color.Green)
            .negativeText(R.string.cerrar)
            .onPositive((dialog, which) -> cargarFecha())
            .onNegative((dialog, which) -> {})
            .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the checkbox fields already exist when their saved state is
        // restored.
        getAjustes();
    }

    /**
     * Defaults when no preference is stored: abono on, prestado off, resta on. Each setChecked
     * fires the listener set in iniCreateView, which writes the same value back.
     */
    private void getAjustes() {
        cb_abono.setChecked(Index.sharedPreferences.getBoolean("cb_abono_sumacartera", true));
        cb_prestado.setChecked(Index.sharedPreferences.getBoolean("cb_prestado_sumacartera", false));
        cb_resta.setChecked(Index.sharedPreferences.getBoolean("cb_resta_sumacartera", true));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sumacartera, menu);
        // Looked up here because the item exists only once the menu is inflated.
        itemActualizar = menu.findItem(R.id.action_sumacartera_actualizarvista);

        if(Variable.permisoPresupuesto.equals("0")) {
            itemActualizar.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sumacartera_actualizarvista:
                preActualizar();
                break;

            case R.id.action_sumacartera_clavedinamica:
                validarClaveDinamica();
                break;
        }
        // Both handled actions still fall through to the superclass, whose result is returned to
        // the framework.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds views and wires each checkbox to save its state under its own preference key on every
     * change, using apply so the write happens asynchronously.
     */
    private void iniCreateView(View view) {

        tv_fechaHoy = view.findViewById(R.id.tv_id_fechahoy);
        // Placeholder until a date is picked; the report request does not send this value.
        tv_fechaHoy.setText("??-??-????");

        //cargar datos de usuario
        ((TextView) view.findViewById(R.id.tv_gcc_nombre_usuario)).setText(Variable.usuarioNombre);

        tablaInforme = view.findViewById(R.id.tl_informeCliente);
        ll_info = view.findViewById(R.id.ll_info);

        cb_abono = view.findViewById(R.id.cb_abono);
        cb_abono.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor edit = Index.sharedPreferences.edit();
            edit.putBoolean("cb_abono_sumacartera", isChecked);
            edit.apply();
        });

        cb_prestado = view.findViewById(R.id.cb_prestado);
        cb_prestado.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor edit = Index.sharedPreferences.edit();
            edit.putBoolean("cb_prestado_sumacartera", isChecked);
            edit.apply();
        });

        cb_resta = view.findViewById(R.id.cb_resta);
        cb_resta.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor edit = Index.sharedPreferences.edit();
            edit.putBoolean("cb_resta_sumacartera", isChecked);
            edit.apply();
        });


        // llControles and llSinPermiso are shown one at a time by ocultarControles and
        // mostrarControles.
        llControles = view.findViewById(R.id.llControles);
        llSinPermiso = view.findViewById(R.id.llSinPermiso);

    }

    private void ocultarControles() {
        llControles.setVisibility(View.GONE);
        llSinPermiso.setVisibility(View.VISIBLE);
    }

    private void mostrarControles() {
        llControles.setVisibility(View.VISIBLE);
        llSinPermiso.setVisibility(View.GONE);
    }

    /**
     * Opens a picker set to today; the chosen date goes to onfechaOk, which also starts a load.
     */
    private void showDatePickerDialog() {
        final Calendar c = Calendar.getInstance();

        DatePickerDialog dpd = new DatePickerDialog(ACTIVITY, this::onfechaOk,
                c.get(Calendar.YEAR), // Inicializar DatePickerDialog con la fecha de hoy
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        dpd.show();

    }

    /**
     * Builds a year-month-day string with a zero-padded month and day, then reloads the report.
     */
    public void onfechaOk(DatePicker view, int year, int month, int day) {

        String nyear = String.valueOf(year);
        String nmonth = String.valueOf(month + 1);
        String nday = String.valueOf(day);

        // DatePicker months are zero-based, so a month value of 8 becomes "9" after adding one and
        // is padded to "09"; a day of 7 becomes "07".
        nmonth = ((month + 1) < 10) ? "0" + nmonth : nmonth;
        nday = (day < 10) ? "0" + nday : nday;

        String fecha = String.format("%s-%s-%s", nyear, nmonth, nday);
        tv_fechaHoy.setText(fecha.trim());
        cargarFecha();
    }

    /**
     * Only logs the chosen date; it does not update the label or reload.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Log.v("Fecha", "You picked the following date: " + dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
    }

    /**
     * Inner, non-static dialog fragment that writes the chosen date into the outer tv_fechaHoy and
     * reloads through the outer cargarFecha.
     */
    public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            String nyear = String.valueOf(year);
            int mes = month + 1;
            String nmonth = String.valueOf(mes);
            String nday = String.valueOf(day);

            // Same padding rule as onfechaOk: values below 10 get a leading zero.
            nmonth = (mes < 10) ? "0" + nmonth : nmonth;
            nday = (day < 10) ? "0" + nday : nday;

            String fecha = String.format("%s-%s-%s", nyear, nmonth, nday);
            tv_fechaHoy.setText(fecha.trim());
        }

        @Override
        public void onDestroyView() {
            // The reload runs whenever this dialog's view is destroyed, which also happens when it
            // is dismissed without a date being chosen.
            cargarFecha();
            super.onDestroyView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Hides the table, shows the info panel, posts the request and starts the timer. The table
     * becomes visible again only when the response holds loan rows.
     */
    private void cargarFecha() {
        Index.PAGODIADIO_ARRANQUE = false;

        tablaInforme.setVisibility(View.GONE);
        ll_info.setVisibility(View.VISIBLE);

        // The dialog cannot be dismissed by back or an outside tap; its only button cancels the
        // request through CONTROL_REQUEST_CANCEL.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
            .iconRes(R.mipmap.ic_launcher)
            .title(R.string.app_name)
            .positiveText(R.string.cancelar)
            .content(R.string.porFavorEspereCargando)
            .progress(true, 0).cancelable(false)
            .onPositive( (dialog, which) -> CONTROL_REQUEST_CANCEL())
            .build();

        dialogProgress.show();

        // Volley delivers both callbacks on the main thread, so they can touch the table and
        // dialog directly.
        VolleyRequest volleyRequest = new VolleyRequest(
            Request.Method.POST,
            Index.variable.getSumaCarteraFecha(),
            getParams_Fecha(),
            response -> {

                // Clears the active flag so the next timer tick cancels the timer, and resets the
                // seconds counter.
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing())
                    dialogProgress.dismiss();

                try {
                    // A missing "data" key throws here and lands in the JSONException branch. An
                    // empty array goes to the errorServidor branch instead.
                    JSONArray jsonArray = response.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject object = jsonArray.getJSONObject(0);

                        // A first element with id "-1" is a server message rather than data; its
                        // data_message is shown, and the alert sound plays only if cb_conf_sonido
                        // is on.
                        if (object.getString("id").equals("-1")) {
                            String DATA_MESSAGE = object.getString("data_message");

                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();

                            Mensaje.snackBar(Index.contenedor, DATA_MESSAGE);
                            Log.e("ERROR: data_message", "" + object.getString("data_message"));
                        } else {

                            tablaInforme.setVisibility(View.VISIBLE);
                            ll_info.setVisibility(View.GONE);

                            // Must come before the loop, because cargarMarco clears the table and
                            // the loan rows are appended after the header.
                            cargarMarco();

                            // The totals are fields that persist between loads; without this reset
                            // a second load would add onto the previous sums.
                            T_PRESTAMOS = 0;
                            T_MONTO_FINAL = 0;
                            T_MONTO_PAGADO = 0;
                            T_MONTO_RESTANTE = 0;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                object = jsonArray.getJSONObject(i);

                                // A missing or non-numeric field throws JSONException mid-loop.
                                // The rows already added stay on screen without the divider and
                                // totals rows.
                                int cta = object.getInt("cuenta");
                                String nombre = object.getString("nombre");
                                double mf = object.getDouble("monto_final");
                                double mp = object.getDouble("monto_pagado");
                                double mr = object.getDouble("monto_restante");
                                // Arguments arrive in the order monto_final, monto_pagado,
                                // monto_restante, matching the parameters prestado, abono,
                                // restante.
                                cargarTablaCuerpo(cta, nombre, mf, mp, mr);
                            }

                            // The divider and totals rows are added after every loan row, so they
                            // always sit at the bottom.
                            cargarMarcoDivision();
                            cargarMarcoTotales();
                            Mensaje.snackBar(Index.contenedor, "Informe cargado");
                        }
                    } else {
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();

                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                        Log.e("cargarClienteBuscado", "DATA:NULL");
                    }
                } catch (JSONException e) {

                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                        Index.fx.alert();

                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                    Log.e("cargarClienteBuscado", e.getMessage());
                }
            },
            error -> {

                // On network error or timeout the table stays hidden and the info panel stays
                // shown, as cargarFecha left them.
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing())
                    dialogProgress.dismiss();

                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                    Index.fx.alert();

                VolleyLog.e("onErrorResponse", error.getMessage());
                // getString can throw once the fragment is no longer attached, so the snackbar is
                // guarded and any failure is only logged.
                try {
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                } catch (Exception e) {
                    Log.e("Exception TRY", "" + e.getMessage());
                }
            }
        );

        // Timeout in milliseconds is REQUEST_TIEMPO_ESPERA times 2500, so a value of 4 gives 10000
        // ms; zero retries means one attempt only.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // CONTROL_REQUEST_CANCEL cancels by this tag on the shared queue, which stops every queued
        // request carrying it, not just this one.
        volleyRequest.setTag("REQUEST");
        Index.requestQueue.add(volleyRequest);
        // Set after the request is queued. Callbacks run on this same main thread, so none can
        // clear the flag before this line.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    /**
     * The only parameter sent is the user id; the endpoint returns the whole portfolio for that
     * user.
     */
    private Map<String, String> getParams_Fecha() {

        Map<String, String> parametros = new HashMap<>();
        parametros.put("id_usuario", Variable.usuarioId);

        return parametros;
    }

    /**
     * Thin separator row: 4-pixel cells, white under the account and name columns and red under
     * each enabled money column.
     */
    private void cargarMarcoDivision() {

        TextView t1 = new TextView(ACTIVITY);
        TextView t2 = new TextView(ACTIVITY);
        TextView t3 = new TextView(ACTIVITY);
        TextView t4 = new TextView(ACTIVITY);
        TextView t5 = new TextView(ACTIVITY);

        t1.setText(" ");
        t1.setTextColor(Color.BLACK);
        t1.setBackgroundColor(Color.WHITE);
        t1.setTypeface(null, Typeface.BOLD);
        t1.setHeight(4);

        t2.setText(" ");
        t2.setTextColor(Color.BLACK);
        t2.setBackgroundColor(Color.WHITE);
        t2.setTypeface(null, Typeface.BOLD);
        t2.setHeight(4);

        t3.setText(" ");
        t3.setTextColor(Color.BLACK);
        t3.setBackgroundColor(Color.RED);
        t3.setTypeface(null, Typeface.BOLD);
        t3.setHeight(4);

        t4.setText(" ");
        t4.setTextColor(Color.BLACK);
        t4.setBackgroundColor(Color.RED);
        t4.setTypeface(null, Typeface.BOLD);
        t4.setHeight(4);

        t5.setText(" ");
        t5.setTextColor(Color.BLACK);
        t5.setBackgroundColor(Color.RED);
        t5.setTypeface(null, Typeface.BOLD);
        t5.setHeight(4);

        TableRow tableRow = new TableRow(ACTIVITY);
        tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow.setPadding(0, 1, 0, 10);
        tableRow.addView(t1);
        tableRow.addView(t2);
        // Adds one cell per enabled money column, keeping this row's cell count equal to the
        // header's. All three cells are red, so their order makes no visible difference.
        if(cb_abono.isChecked()) tableRow.addView(t3);
        if(cb_prestado.isChecked()) tableRow.addView(t4);
        if(cb_resta.isChecked()) tableRow.addView(t5);

        tablaInforme.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Running sums: cargarFecha resets them, cargarTablaCuerpo adds to them and cargarMarcoTotales
     * reads them. T_PRESTAMOS counts rows and also sets the stripe parity.
     */
    private double T_PRESTAMOS = 0, T_MONTO_FINAL = 0, T_MONTO_PAGADO = 0, T_MONTO_RESTANTE = 0;

    /**
     * Footer row with the loan count and the three money sums, formatted by
     * Variable.formatoDinero.
     */
    private void cargarMarcoTotales() {

        TextView t1 = new TextView(ACTIVITY);
        TextView t2 = new TextView(ACTIVITY);
        TextView t3 = new TextView(ACTIVITY);
        TextView t4 = new TextView(ACTIVITY);
        TextView t5 = new TextView(ACTIVITY);

        t1.setText(" ");
        t1.setTextColor(Color.BLACK);
        t1.setBackgroundColor(Color.WHITE);
        t1.setTypeface(null, Typeface.BOLD);

        // The row count is cast to int for display, so three rows read "3 Cobros".
        t2.setText((int) T_PRESTAMOS + " Cobros");
        t2.setTextColor(Color.RED);
        t2.setBackgroundColor(Color.WHITE);
        t2.setTypeface(null, Typeface.BOLD);

        t3.setText(Variable.formatoDinero.format(T_MONTO_PAGADO));
        t3.setTextColor(Color.RED);
        t3.setBackgroundColor(Color.WHITE);
        t3.setTypeface(null, Typeface.BOLD);

        t4.setText(Variable.formatoDinero.format(T_MONTO_FINAL));
        t4.setTextColor(Color.RED);
        t4.setBackgroundColor(Color.WHITE);
        t4.setTypeface(null, Typeface.BOLD);

        t5.setText(Variable.formatoDinero.format(T_MONTO_RESTANTE));
        t5.setTextColor(Color.RED);
        t5.setBackgroundColor(Color.WHITE);
        t5.setTypeface(null, Typeface.BOLD);

        TableRow tableRow = new TableRow(ACTIVITY);
        tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow.setPadding(0, 1, 0, 10);
        tableRow.addView(t1);
        tableRow.addView(t2);

        // Same column order as the header and body rows: prestado, then abono, then resta.
        // Changing the order in only one builder would put values under the wrong headings.
        if(cb_prestado.isChecked()) tableRow.addView(t4);
        if(cb_abono.isChecked()) tableRow.addView(t3);
        if(cb_resta.isChecked()) tableRow.addView(t5);

        tablaInforme.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Starts a fresh table: every existing row is removed before the header is added, so each load
     * replaces the previous report.
     */
    private void cargarMarco() {
        tablaInforme.removeAllViews();

        TextView t1 = new TextView(ACTIVITY);
        TextView t2 = new TextView(ACTIVITY);
        TextView t3 = new TextView(ACTIVITY);
        TextView t4 = new TextView(ACTIVITY);
        TextView t5 = new TextView(ACTIVITY);

        t1.setText("CTA");
        t1.setTextColor(Color.BLACK);
        t1.setBackgroundColor(Color.LTGRAY);
        t1.setTypeface(null, Typeface.BOLD);

        t2.setText(getString(R.string.nombre_del_cliente).toUpperCase());
        t2.setTextColor(Color.BLACK);
        t2.setBackgroundColor(Color.LTGRAY);
        t2.setTypeface(null, Typeface.BOLD);

        t3.setText(getString(R.string.tab_abono));
        t3.setTextColor(Color.BLACK);
        t3.setBackgroundColor(Color.LTGRAY);
        t3.setTypeface(null, Typeface.BOLD);

        t4.setText(getString(R.string.tab_prestado));
        t4.setTextColor(Color.BLACK);
        t4.setBackgroundColor(Color.LTGRAY);
        t4.setTypeface(null, Typeface.BOLD);

        t5.setText(getString(R.string.tab_resta));
        t5.setTextColor(Color.BLACK);
        t5.setBackgroundColor(Color.LTGRAY);
        t5.setTypeface(null, Typeface.BOLD);

        TableRow tableRow = new TableRow(ACTIVITY);
        tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow.setPadding(0, 5, 0, 5);
        tableRow.addView(t1);
        tableRow.addView(t2);
        // Header order: prestado, then abono, then resta, each only when its checkbox is on.
        // cargarTablaCuerpo and cargarMarcoTotales follow the same order.
        if(cb_prestado.isChecked()) tableRow.addView(t4);
        if(cb_abono.isChecked()) tableRow.addView(t3);
        if(cb_resta.isChecked()) tableRow.addView(t5);

        tablaInforme.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds one loan row and updates the totals. The t4 cell (under tab_prestado) shows the value
     * passed as prestado. The t5 cell shows the value passed as restante.
     */
    private void cargarTablaCuerpo(int cuenta, String nombre, double prestado, double abono, double restante) {

        // Sums are updated before the checkbox test, so the totals include amounts from hidden
        // columns as well.
        T_MONTO_FINAL = T_MONTO_FINAL + prestado;
        T_MONTO_PAGADO = T_MONTO_PAGADO + abono;
        T_MONTO_RESTANTE = T_MONTO_RESTANTE + restante;
        T_PRESTAMOS = T_PRESTAMOS + 1;

        // filas alternas: gris muy claro en pares, blanco en impares
        int color = (T_PRESTAMOS % 2 == 0) ? 0xFFF7F7F7 : Color.WHITE;
        // With three rows, T_PRESTAMOS is 1, 2 and 3 at this point, so the rows come out white,
        // light gray and white.
        TableRow tableRow = new TableRow(ACTIVITY);
        tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow.setBackgroundColor(color);
        tableRow.setPadding(0, 2, 0, 2);

        TextView t1 = new TextView(ACTIVITY);
        t1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

        TextView t2 = new TextView(ACTIVITY);
        t2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

        TextView t3 = new TextView(ACTIVITY);
        t3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

        TextView t4 = new TextView(ACTIVITY);
        t4.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

        TextView t5 = new TextView(ACTIVITY);
        t5.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

        t1.setTextColor(Color.BLACK);
        t2.setTextColor(Color.BLACK);
        // Blue sets the paid amount apart from the black cells in the row.
        t3.setTextColor(Color.BLUE);
        t4.setTextColor(Color.BLACK);
        t5.setTextColor(Color.BLACK);

        t1.setText(String.valueOf(cuenta));
        t2.setText(nombre);
        t3.setText(Variable.formatoDinero.format(abono));
        t4.setText(Variable.formatoDinero.format(prestado));
        t5.setText(Variable.formatoDinero.format(restante));

        tableRow.addView(t1);
        tableRow.addView(t2);
        // Cells are created for every column but only the enabled ones are attached, so the body
        // lines up with the header built under the same checkbox state.
        if(cb_prestado.isChecked()) tableRow.addView(t4);
        if(cb_abono.isChecked()) tableRow.addView(t3);
        if(cb_resta.isChecked()) tableRow.addView(t5);

        tablaInforme.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }


    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen cancels the request and stops the counter, so no response callback
        // arrives after the fragment stops.
        CONTROL_REQUEST_CANCEL();
    }

    /**
     * Counts seconds for the progress dialog. A Timer thread fires every 1000 ms, starting at
     * once, and posts each tick to the Handler so the dialog and toast are touched on the main
     * thread.
     */
    private void CONTROL_REQUEST() {

        // Bound to the thread that calls CONTROL_REQUEST, which is the main thread here, so ticks
        // posted to it run there.
        final Handler handler = new Handler();
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(() -> {
                    try {

                        // Once the flag is cleared the timer is cancelled, but this final tick
                        // still runs the steps below.
                        if (_REQUEST_ACTIVA) _REQUEST_SEG++;
                        else timer.cancel();

                        // The dialog is indeterminate (progress(true, 0)), so this call changes
                        // nothing visible.
                        dialogProgress.incrementProgress(1);

                        // _REQUEST_SEG starts at 1 and gains one per tick, so it reaches 10 on the
                        // ninth tick, about eight seconds in, and again every ten ticks. After a
                        // cancel it is 1, so no toast appears.
                        if (_REQUEST_SEG % 10 == 0) {
                            Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        Log.e("CONTROL_REQUEST", "" + e.getMessage());
                    }
                });

            }
        }, 0, 1000);

    }

    /**
     * Shared by the success and error callbacks, the dialog's cancel button and onStop, so it has
     * to be safe to call more than once.
     */
    private void CONTROL_REQUEST_CANCEL() {
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;

        Index.requestQueue.cancelAll("REQUEST");
    }

    /**
     * Input dialog with a phone keypad that accepts 4 to 6 characters and refuses empty input. A
     * match against Variable.claveDinamica unlocks the report for this fragment.
     */
    private void validarClaveDinamica() {
        new MaterialDialog.Builder(ACTIVITY)
                .title("Clave dinámica")
                .content("Ingrese la clave dinámica, si no la conoce, consulte con un administrador.")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .inputRange(4, 6)
                .positiveText(R.string.agregar)
                .input("Clave dinámica", null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String cd = input.toString();
                        // Compared as exact text. Variable.permisoPresupuesto is not changed, so a
                        // recreated fragment or menu hides the controls again.
                        if(cd.equals(Variable.claveDinamica)) {
                            mostrarControles();
                            // Reveals the refresh action that onCreateOptionsMenu hid, then offers
                            // a load straight away.
                            itemActualizar.setVisible(true);
                            preActualizar();
                        } else {
                            Mensaje.snackBar(Index.contenedor, "Nada, esta no es... :(");
                        }
                    }
                })
                .show();
    }
}
