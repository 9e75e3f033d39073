/*
 * Shows the user's cash budget and lets them add to it or replace it through a remote service. The
 * base is entries minus withdrawals, shown beside the money on the street and the sum of both. The
 * permission flag in Variable decides whether the user is asked to load on view creation and
 * whether the menu hides the controls; a correct dynamic key reveals them again. cargarPresupuesto
 * and guardarPresupuesto each POST to the same service under a different TAG_CASE, show a progress
 * dialog and start a one-second ticker. Their listeners call CONTROL_REQUEST_CANCEL, which stops
 * the ticker and cancels requests tagged "REQUEST". Saving runs preAgregarPresupuesto, then
 * guardarPresupuesto, then posAgregarPresupuesto, which reloads through cargarPresupuesto.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

public class  Fragment_Presupuesto extends Fragment {

    //Controles
    private Activity ACTIVITY;
    /**
     * Amount typed by the user. It is parsed for the confirmation preview and sent as text in the
     * "entra" parameter. It is cleared only after a save succeeds and the success dialog is
     * accepted.
     */
    private EditText txtEfectivoCaja;
    /**
     * These views are filled only by a successful load. After a failed load or a server error they
     * keep whatever they showed before.
     */
    private TextView tv_presupuestobase, tv_gpp_presupuestocalle, tv_gpp_presupuesto_total, tv_usuario;
    /**
     * When checked, the save replaces the existing budget (truncar "1"). When unchecked, the
     * amount is added to it (truncar "0").
     */
    private RadioButton rbtn_nuevoPresupuesto;
    /**
     * These two layouts are always toggled in opposite directions, so exactly one of them is
     * visible after either toggle method runs.
     */
    private LinearLayout llControles, llSinPermiso;
    /**
     * Each load or save builds a new dialog and stores it here. The ticker and the listeners act
     * on whichever dialog is stored at the time they run, not on the one built by their own call.
     */
    private MaterialDialog dialogProgress;
    /**
     * Overwritten by cargarPresupuesto and guardarPresupuesto, so log lines that use it carry the
     * name of the last request started.
     */
    private String TAG = getClass().getSimpleName();

        //Control de REQUEST
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter for the active request. It starts at 1 and CONTROL_REQUEST_CANCEL resets it
     * to 1; the ticker raises it once per second while _REQUEST_ACTIVA is true.
     */
    private int _REQUEST_SEG = 1;

        //Variables Globales
    MenuItem itemGuardar;
    /**
     * Cash on hand from the last successful load. It stays 0 until a load succeeds, so a preview
     * made before any load sums the input with 0.
     */
    private double presupuestobase = 0;

    /**
     * ACTIVITY is captured here and every dialog, Toast and string lookup later relies on it, so
     * any method that uses it must run after the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate es el encargado de crear (instanciar) los elementos de un archivo XML a objetos de la clase View
        View v = inflater.inflate(R.layout.fragment_presupuesto, container, false);

        // activity:
        ACTIVITY = getActivity();

        //Referenciar Controles
        iniCreateView(v);

        //RETORNAMOS EL VIEW al inflate.
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the system would never call onCreateOptionsMenu, so itemGuardar would
        // stay null and the permission check there would never run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the value "1" triggers the load prompt. With "0" the menu hides the controls
        // instead. Any other value shows the controls but neither prompts nor hides them.
        if(Variable.permisoPresupuesto.equals("1")) {
            //Consultar cargar presupuesto
            new MaterialDialog.Builder(ACTIVITY)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(R.string.app_name)
                    .content("Cargar el pressupuesto disponible?")
                    .positiveText(R.string.aceptar)
                    .positiveColorRes(R.color.Green)
                    .negativeText(R.string.cerrar)
                    .onPositive((dialog, which) -> cargarPresupuesto())
                    .onNegative((dialog, which) -> {})
                    .show();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        //Cargar Menu.
        inflater.inflate(R.menu.menu_presupuesto, menu);

        //Estableser referencia del item del menu.
        itemGuardar = menu.findItem(R.id.action_presupuesto_guardar);
        // This check runs when the menu is built. Controls hidden here come back only through a
        // matching dynamic key in validarClaveDinamica.
        if (Variable.permisoPresupuesto.equals("0")) {
            ocultarControles();
            itemGuardar.setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every handled case falls through to the super call, so the method returns the superclass
        // result even for items it has handled.
        switch (item.getItemId()) {

            case R.id.action_presupuesto_clavedinamica:
                validarClaveDinamica();
                break;
            case R.id.action_presupuesto_guardar:
                // This only rejects blank input. Text that is not a number, such as ".", passes
                // here and is caught by the NumberFormatException handler in
                // preAgregarPresupuesto.
                if (!txtEfectivoCaja.getText().toString().trim().equals(""))
                    preAgregarPresupuesto();
                else {
                    /*Avisar:*/
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                        Index.fx.alert();
                    Mensaje.snackBar(Index.contenedor, "DATOS NULOS: monto invalido o vacio");
                }
                break;
            case R.id.action_presupuesto_actualizarvista:
                cargarPresupuesto();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a numeric key of 4 to 6 characters. On a match it shows the save item and the
     * controls, then reloads the budget; otherwise it only shows a notice.
     */
    private void validarClaveDinamica() {
        new MaterialDialog.Builder(ACTIVITY)
                .title("Clave dinámica")
                .content("Ingrese la clave dinámica, si no la conoce, consulte con un administrador.")
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRange(4, 6)
                .positiveText(R.string.agregar)
                .input("Clave dinámica", null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                        // The comparison is between strings, not numbers, so leading zeros matter:
                        // "0123" does not match a stored "123".
                        if (input.toString().equals(Variable.claveDinamica)) {
                            itemGuardar.setVisible(true);

                            mostrarControles();
                            cargarPresupuesto();
                        }else{
                            Mensaje.snackBar(Index.contenedor, "Nada, esta no es... :(");
                        }

                    }
                }).show();
    }

    /**
     * Binds the fields used by every other method. It must run before any of them, which
     * onCreateView ensures by calling it before returning the view.
     */
    private void iniCreateView(View v) {

        //=============================== Pestaña: Presupuesto de Sistema -- INICIO
            rbtn_nuevoPresupuesto = v.findViewById(R.id.rbtn_nuevo_presupuesto);
            txtEfectivoCaja = v.findViewById(R.id.txt_gesPresu_efectivoCaja);
            tv_presupuestobase = v.findViewById(R.id.tv_gpp_presupuestobase);
            tv_gpp_presupuestocalle = v.findViewById(R.id.tv_gpp_presupuestocalle);
            tv_gpp_presupuesto_total = v.findViewById(R.id.tv_gpp_presupuesto_total);
            tv_usuario = v.findViewById(R.id.tv_gpp_usuario);
            llControles = v.findViewById(R.id.llControles);
            llSinPermiso = v.findViewById(R.id.llSinPermiso);
        //=============================== Pestaña: Presupuesto de Sistema -- FIN
    }

    private void ocultarControles() {
        llControles.setVisibility(View.GONE);
        llSinPermiso.setVisibility(View.VISIBLE);
    }
    private void mostrarControles() {
        llControles.setVisibility(View.VISIBLE);
        llSinPermiso.setVisibility(View.GONE);
    }
    /*METODOS PROPIOS*/

    private void cargarPresupuesto() {
        // The anonymous class's enclosing method is cargarPresupuesto, so TAG becomes
        // "cargarPresupuesto" without the class prefix that guardarPresupuesto adds.
        TAG = new Object() {}.getClass().getEnclosingMethod().getName(); //<-- NAME_THIS_METHOD

        // -> -> -> -> Inicia DIALOGO DE ESPERA y CONTROL DE REQUEST
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.cargando_presupuesto)
                .progress(true, 80, false)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();
        // The dialog cannot be dismissed by back or by an outside tap. Its only way out is the
        // Cancel button, which cancels the queued request through CONTROL_REQUEST_CANCEL so that
        // Volley delivers neither listener.
        dialogProgress.show();
        //------------------------------------------------------------------------------------

        //======================================= VolleyRequest -> INICIO -> =====================================
        VolleyRequest request = new VolleyRequest(
                Request.Method.POST,
                Index.variable.getServiciosPresupuestos(),
                getParams_cP(),
                response -> {
                    //------------------------------------------------------------------------------------
                    // <- <- <- <- Finaliza DIALOGO DE ESPERA y CONTROL DE REQUEST
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();
                    // This stops the ticker and cancels every request in the shared queue that is
                    // tagged "REQUEST", not just this one.
                    CONTROL_REQUEST_CANCEL();
                    //------------------------------------------------------------------------------------

                    try {

                        // A response without a "data" key throws here and ends in the
                        // JSONException handler rather than the empty-data branch.
                        JSONArray ja_data = response.getJSONArray("data");

                        // An empty array is reported as a server error, and the displayed totals
                        // are left unchanged.
                        if(ja_data!=null && ja_data.length()>0) {
                            Log.i("DATA => ", "["+ja_data+"]");

                            JSONObject jo_respuestaServer = ja_data.getJSONObject(0);

                            // The server marks a failure with "-1" in "response" and puts the
                            // reason in "data_message". Any other value is treated as success.
                            if (jo_respuestaServer.getString("response").equals("-1")) {

                                Log.e("cargar Presupuesto","........FALSE");
                                /*Avisar*/
                                String errorMessage = jo_respuestaServer.getString("data_message");
                                if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                    Index.fx.alert();
                                Mensaje.snackBar(Index.contenedor, errorMessage);

                            } else {

                                // response OK
                                double TOTAL_ENTRADAS = jo_respuestaServer.getDouble("total_entra");
                                double TOTAL_SALIDAS = jo_respuestaServer.getDouble("total_sale");
                                double TOTAL_CALLE = jo_respuestaServer.getDouble("total_calle");

                                // Cash on hand is entries minus withdrawals, and the grand total
                                // adds the money out on the street. Example: total_entra 500000,
                                // total_sale 120000 gives 380000; with total_calle 200000 the
                                // total is 580000.
                                double TOTAL_CAJA = TOTAL_ENTRADAS - TOTAL_SALIDAS;

                                // Stored so that preAgregarPresupuesto can preview the sum before
                                // a save.
                                presupuestobase = TOTAL_CAJA;
                                tv_presupuestobase.setText(Variable.formatoDinero.format(presupuestobase));
                                tv_gpp_presupuestocalle.setText(Variable.formatoDinero.format(TOTAL_CALLE));
                                // Example: with a cash value of 380000 and a street value of
                                // 200000, the grand total shown is 580000.
                                tv_gpp_presupuesto_total.setText(Variable.formatoDinero.format(TOTAL_CAJA + TOTAL_CALLE));

                                tv_usuario.setText(Variable.usuarioNombre);

                            }

                        } else {
                            /*Avisar*/
                            if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));

                            Log.i("cargarPresupuesto", "DATA:NULL");
                        }


                    } catch (JSONException e) {

                        /*Avisar*/
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));

                        Log.e("cargarPresupuesto", e.getMessage());
                    }
                },

                // cuando ocurre algún error en internet
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //------------------------------------------------------------------------------------
                        // <- <- <- <- Finaliza DIALOGO DE ESPERA y CONTROL DE REQUEST
                        CONTROL_REQUEST_CANCEL();
                        // Here the ticker is stopped before the dialog is dismissed, the reverse
                        // of the success path. Both steps run before the user is alerted.
                        if (dialogProgress.isShowing())
                            dialogProgress.dismiss();
                        //------------------------------------------------------------------------------------
                        /*Avisar*/
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();
                        VolleyLog.e("onErrorResponse", error.getMessage());
                        // getString needs the fragment attached to its activity. The catch keeps
                        // an error that arrives after the fragment has been detached from crashing
                        // the app.
                        try {
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                        } catch (Exception e) {
                            Log.e("Exception TRY", "" + e.getMessage());
                        }

                    }
                });
        //======================================= VolleyRequest -> FIN -> =====================================

        // Tiempo de espera para el Request.
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // request sera nombrado con un TAG para luego acceder a el
        request.setTag("REQUEST");

        // añadimos el request a la cola
        Index.requestQueue.add(request);

        //------------------------------------------------------------------------------------
        // -> -> -> -> Inicia DIALOGO DE ESPERA y CONTROL DE REQUEST
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
        //------------------------------------------------------------------------------------
    }

    /**
     * The load sends only the case tag and the user id, and the server returns the totals for that
     * user.
     */
    private Map<String, String> getParams_cP() {
        Map<String, String> parametros = new HashMap<String, String>();

        parametros.put("TAG_CASE", "TAG_CargarPresupuesto");
        parametros.put("id_usuario", Variable.usuarioId);

        return parametros;
    }

    private void guardarPresupuesto() {
        // Unlike cargarPresupuesto, this prefixes the class name, giving
        // "Fragment_Presupuesto->guardarPresupuesto".
        TAG = getClass().getSimpleName() + "->" +new Object() {}.getClass().getEnclosingMethod().getName(); //<-- NAME_THIS_METHOD

        // -> -> -> -> Inicia DIALOGO DE ESPERA y CONTROL DE REQUEST
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.guardando_presupuesto)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();
        // Indeterminate progress with a maximum of 0. The ticker still calls incrementProgress on
        // it once per second.
        dialogProgress.show();
        //------------------------------------------------------------------------------------

        //======================================= VolleyRequest -> INICIO -> =====================================
        VolleyRequest request = new VolleyRequest(Request.Method.POST,
                Index.variable.getServiciosPresupuestos(),
                getParams_gP(),
                response -> {
                    //------------------------------------------------------------------------------------
                    // <- <- <- <- Finaliza DIALOGO DE ESPERA y CONTROL DE REQUEST
                    CONTROL_REQUEST_CANCEL();
                    //------------------------------------------------------------------------------------

                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    try {

                        // A missing "data" key throws and goes to the JSONException handler, as in
                        // the load.
                        JSONArray ja_data = response.getJSONArray("data");

                        if(ja_data!=null && ja_data.length()>0) {

                            JSONObject jo_respuestaServer = ja_data.getJSONObject(0);

                            // Same failure convention as the load: "-1" with a reason in
                            // "data_message".
                            if (jo_respuestaServer.getString("response").equals("-1")) {

                                Log.e(TAG,"........FALSE");
                                /*Avisar*/
                                String errorMessage = jo_respuestaServer.getString("data_message");
                                if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                    Index.fx.alert();
                                Mensaje.snackBar(Index.contenedor, errorMessage);

                            } else {

                                // response OK
                                String operacion = jo_respuestaServer.getString("operacion");
                                // The returned "operacion" value is only logged. Success is
                                // decided solely by "response" not being "-1".
                                Log.i(TAG,"OK........TRUE:"+operacion);
                                // Shows the success dialog, whose accept button clears the amount
                                // and reloads the totals.
                                posAgregarPresupuesto();

                            }

                        } else {
                            /*Avisar*/
                            if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));

                            Log.e(TAG,"........DATA:NULL");
                        }


                    } catch (JSONException e) {

                        /*Avisar*/
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));

                        Log.e(TAG, e.getMessage());
                    }
                },

                // cuando ocurre algún error en internet
                error -> {
                    //------------------------------------------------------------------------------------
                    // <- <- <- <- Finaliza DIALOGO DE ESPERA y CONTROL DE REQUEST
                    CONTROL_REQUEST_CANCEL();
                    // If the fragment is gone, getString in the snackbar call below throws and the
                    // catch logs the error message.
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();
                    //------------------------------------------------------------------------------------
                    /*Avisar*/
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                        Index.fx.alert();
                    VolleyLog.e(TAG, error.getMessage());
                    try {
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                    } catch (Exception e) {
                        Log.e(TAG, error.getMessage());
                    }

                });
        //======================================= VolleyRequest -> FIN -> =====================================

        // Tiempo de espera para el Request.
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // request sera nombrado con un TAG para luego acceder a el
        request.setTag("REQUEST");

        // añadimos el request a la cola
        Index.requestQueue.add(request);

        //------------------------------------------------------------------------------------
        // -> -> -> -> Inicia DIALOGO DE ESPERA y CONTROL DE REQUEST
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
        //------------------------------------------------------------------------------------

    }
    /**
     * Builds the save request. Only "truncar" and "concepto" depend on the radio button, while
     * "extra" is "PRESUPUESTO" in both modes and "sale" is always "0".
     */
    private Map<String, String> getParams_gP() {
        Map<String, String> parametros = new HashMap<String, String>();

        parametros.put("TAG_CASE", "TAG_RegistrarPresupuesto");

        // Example: replace mode with an input of 50000 sends truncar "1", concepto "Nuevo
        // Presupuesto" and entra "50000".
        if (rbtn_nuevoPresupuesto.isChecked()) {
            parametros.put("truncar", "1");
            parametros.put("concepto", "Nuevo Presupuesto");
            parametros.put("extra", "PRESUPUESTO");
        } else {
            parametros.put("truncar", "0");
            parametros.put("concepto", "Agregar Presupuesto");
            parametros.put("extra", "PRESUPUESTO");
        }

        parametros.put("id_usuario", Variable.usuarioId);
        // The trimmed text itself is sent, not the number parsed in preAgregarPresupuesto, so the
        // server receives the digits exactly as typed.
        parametros.put("entra", txtEfectivoCaja.getText().toString().trim());
        parametros.put("sale", "0");
        parametros.put("fecha_hoy", String.valueOf(Funciones.fechaCorta()));

        return parametros;
    }

    /**
     * Validates the amount, builds a confirmation message for the chosen mode and saves only if
     * the user accepts. The alert sound plays on every call when sound is enabled, not only on
     * error.
     */
    private void preAgregarPresupuesto() {

        /*Avisar*/
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
            Index.fx.alert();

        Log.i("presupuestobase", String.valueOf(presupuestobase));

        String etv_nuevoPreS = txtEfectivoCaja.getText().toString();

        // This is the total shown in "add" mode. Example: base 380000 plus an input of 50000 gives
        // 430000. Double.valueOf ignores surrounding spaces; text that is not a number (such as
        // only ".") gets the same notice as a blank amount.
        Double newPresu;
        try {
            newPresu = (presupuestobase + Double.valueOf(etv_nuevoPreS));
        } catch (NumberFormatException e) {
            Mensaje.snackBar(Index.contenedor, "DATOS NULOS: monto invalido o vacio");
            return;
        }

        String nuevoPresupuesto2;
        String content_2;

        // Replace mode shows the old base and the new amount on its own. Add mode also shows the
        // computed sum in newPresu.
        if (rbtn_nuevoPresupuesto.isChecked()) {

            content_2 = "Se Eliminará el Presupuesto existente que es de: "
                    + Variable.formatoDinero.format(presupuestobase)
                    + ", y se registrana el nuevo que sera de: "
                    + Variable.formatoDinero.format(Double.valueOf(etv_nuevoPreS)) +".";
            nuevoPresupuesto2 = "Esta intentando agregar un Nuevo Presupuesto";

        } else {
            content_2 = "Se sumará al Presupuesto existente que es de: "+Variable.formatoDinero.format(presupuestobase)+", el nuevo valor: " + Variable.formatoDinero.format(Double.valueOf(etv_nuevoPreS)) + ", su nuevo uedará entonces en: " + Variable.formatoDinero.format(newPresu);
            nuevoPresupuesto2 = "Esta intentando agregar Presupuesto al existente";
        }

        // From Android N the flag-taking overload is used; older versions use the single-argument
        // form. Both treat the assembled text as HTML.
        Spanned mensaje = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ? Html.fromHtml(ACTIVITY.getString(R.string.str_preagregarpresupuesto_1)+nuevoPresupuesto2+ACTIVITY.getString(R.string.str_preagregarpresupuesto_2)+content_2, Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(ACTIVITY.getString(R.string.str_preagregarpresupuesto_1)+nuevoPresupuesto2+ACTIVITY.getString(R.string.str_preagregarpresupuesto_2)+content_2);

        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(mensaje)
                .positiveText(R.string.guardar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> guardarPresupuesto())
                .onNegative((dialog, which) -> {})
                .show();

    }
    /**
     * Confirms a successful save. Accepting it clears the amount and reloads, so the displayed
     * totals refresh from the server rather than from local arithmetic.
     */
    private void posAgregarPresupuesto() {

        Spanned mensaje = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? Html.fromHtml(ACTIVITY.getString(R.string.str_postagregarpresupuesto), Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(ACTIVITY.getString(R.string.str_postagregarpresupuesto));

        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(mensaje)
                .positiveText(R.string.aceptar)
                .onPositive((dialog, which) -> {
                    // Cleared before reloading so a second tap on save is rejected as blank until
                    // a new amount is typed.
                    txtEfectivoCaja.setText("");
                    cargarPresupuesto();
                })
                .show();
    }

    /*METODOS ESPECIALES*/
    private double Truncar(double x, int position) {
        double s = x;
        double aux = x;
        double pot;

        // Truncates toward zero: floor for positive values, ceil otherwise. Example: 3.14159 with
        // position 2 gives floor(314.159)/100 = 3.14, and -3.14159 gives ceil(-314.159)/100 =
        // -3.14; zero goes to the else branch and stays 0.
        if (aux > 0) {
            pot = Math.pow(10, position);
            s = Math.floor(s * pot) / pot;
        } else {
            pot = Math.pow(10, position);
            s = Math.ceil(s * pot) / pot;
        }

        return s;
    }

    @Override
    public void onStop(){
        //Cancelar request cuando se detiene el fragment
        super.onStop();
        // Cancelling here stops the ticker on its next tick and drops any pending load or save, so
        // their listeners do not run after the fragment stops.
        CONTROL_REQUEST_CANCEL();
    }
    /**
     * Each call starts its own Timer. The Timer thread posts every tick to the Handler, which was
     * created on the calling thread, so the dialog and Toast work runs there.
     */
    private void CONTROL_REQUEST(){

        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {
                        // The tick that first sees the flag cleared cancels the timer, but it
                        // still increments the progress and may show the Toast once more before
                        // the timer stops.
                        if (_REQUEST_ACTIVA){
                            _REQUEST_SEG++;
                        } else {
                            timer.cancel();
                        }

                        // This acts on the dialog currently stored in the field, which may already
                        // be dismissed or may belong to a newer request.
                        dialogProgress.incrementProgress(1);

                        //Segundos del rquest
                        if (_REQUEST_SEG %10 == 0)
                            Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        // Catches failures such as a Toast or dialog call made after the fragment
                        // has lost its activity, so the ticker does not crash the app.
                        Log.e("CONTROL_REQUEST", ""+ e.getMessage());
                    }
                });
            }
        };
        // A delay of 0 means the first tick runs immediately and then once every 1000 ms.
        timer.schedule(task, 0, 1000);
    }
    /**
     * Clears the active flag so the running timer cancels itself on its next tick, and resets the
     * counter for the next request. cancelAll acts on the shared queue, so it also cancels
     * requests tagged "REQUEST" that other screens put there.
     */
    private void CONTROL_REQUEST_CANCEL(){
        //Detiene el control del request y cancela los request pendientes
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        Index.requestQueue.cancelAll("REQUEST");
    }
}
