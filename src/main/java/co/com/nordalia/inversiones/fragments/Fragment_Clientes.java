/*
 * Android fragment that holds a client form: five text fields, a dial button, an id-generating
 * button and three arc gauges. Its options menu drives three flows. Search opens BuscarClientes
 * and fills the form from the returned record. Save checks the required fields, confirms, then
 * POSTs a registration. Delete confirms, then POSTs a deletion. Both POSTs share one progress
 * dialog field, the _REQUEST_ACTIVA flag and the _REQUEST_SEG counter: CONTROL_REQUEST starts a
 * one-second timer that reads them, and CONTROL_REQUEST_CANCEL stops it on response, error, the
 * dialog button or onStop. After a save, the user can move on to Fragment_Prestamo with
 * Index.CLIENTE_TO_PRESTAMO set.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.BuscarClientes;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.BuscarDato;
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
import com.github.lzyzsd.circleprogress.ArcProgress;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Clientes extends Fragment {

    /**
     * Host activity, captured in onCreateView and used as the context for dialogs, intents,
     * strings and the device id; it is null before that call.
     */
    private Activity ACTIVITY;

    /**
     * True from the moment a POST is queued until CONTROL_REQUEST_CANCEL runs; each timer tick
     * reads it to decide whether to count on or stop the timer.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter for the active request. It starts at 1 and CONTROL_REQUEST_CANCEL resets it
     * to 1; its multiples of 10 trigger the slow-connection toast.
     */
    private int _REQUEST_SEG = 1;

    /**
     * Progress dialog of the most recent save or delete; each call replaces it, and the timer
     * ticks increment this same instance.
     */
    private MaterialDialog dialogProgress;

    private TextView txtRegistroNombre, txtRegistroIdentificacion, txtRegistroTelefono, txtRegistroDireccion, txtRegistroClienteNota;
    private ImageView ivLlamar, ivGenerarId;
    /**
     * Gauges for the loaded client's punctuality, payment and null totals; they are reset to 0
     * whenever the view is built or a search result arrives.
     */
    ArcProgress arc_progress1, arc_progress2, arc_progress3;

    /**
     * Log tag: the class's simple name at first, then rewritten by eliminarCliente to include that
     * method's name, and never restored.
     */
    private String TAG = getClass().getSimpleName();

    public Fragment_Clientes()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_clientes, container, false);

        ACTIVITY =  getActivity();

        // Binds every widget field; the menu handlers and result callbacks all read these fields,
        // so this has to run before any of them.
        iniCreateView(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the system never calls onCreateOptionsMenu, and the search, delete and save
        // items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_clientes, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case R.id.action_clientes_buscar:
                itemBuscar();
                break;

            case R.id.action_clientes_eliminar:
                itemEliminar();
                break;

            case R.id.action_clientes_guardar:
                // validarRequeridos returns the sentinel "positivo" when all four required fields
                // are filled; any other value is the message to show, with an alert sound when the
                // cb_conf_sonido preference is on.
                String r = validarRequeridos();
                if(!r.equals("positivo")){
                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }
                    Mensaje.snackBar(Index.contenedor, r);
                }
                else
                    preAgregarCliente();
                break;
        }

        // The superclass result is returned even for the three handled items.
        return super.onOptionsItemSelected(item);
    }

    private void iniCreateView(View view){

        txtRegistroNombre = view.findViewById(R.id.txtRegistroClienteNombre);
        txtRegistroIdentificacion = view.findViewById(R.id.txtRegistroClienteIdentificacion);
        txtRegistroTelefono = view.findViewById(R.id.txtRegistroClienteTelefono);
        txtRegistroDireccion = view.findViewById(R.id.txtRegistroClienteDireccion);
        txtRegistroClienteNota = view.findViewById(R.id.txtRegistroClienteNota);

        ivLlamar = view.findViewById(R.id.ivLlamar);
        ivLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text must be non-blank and the raw text at least 10 characters long.
                // For example, "3001234567" dials, while "12345" shows errorNoTelefonico.
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                if(!txtRegistroTelefono.getText().toString().trim().equals("")
                        && txtRegistroTelefono.getText().length() >= 10) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:" + txtRegistroTelefono.getText().toString()));
                    startActivity(i);
                }else{
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorNoTelefonico));
                }
            }
        });

        ivGenerarId = view.findViewById(R.id.ivGenerarId);
        ivGenerarId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is disabled after generation so the new id cannot be edited; only
                // limpiarCampos enables it again.
                txtRegistroIdentificacion.setText(Funciones.generarIdentificacion());
                txtRegistroIdentificacion.setEnabled(false);
            }
        });

        arc_progress1= view.findViewById(R.id.arc_progress1);
        arc_progress1.setProgress(0);

        arc_progress2=view.findViewById(R.id.arc_progress2);
        arc_progress2.setProgress(0);

        arc_progress3=view.findViewById(R.id.arc_progress3);
        arc_progress3.setProgress(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void itemBuscar()
    {
        // Request code 100 is the only code onActivityResult acts on.
        startActivityForResult(new Intent(ACTIVITY, BuscarClientes.class), 100);
    }

    private void itemEliminar()
    {
        String identificacion = txtRegistroIdentificacion.getText().toString().trim();
        // A blank identification means no client is loaded or typed, so an information dialog is
        // shown instead of the delete confirmation.
        if(identificacion.equals(""))
            new MaterialDialog.Builder(ACTIVITY)
                .title(R.string.app_name)
                .content(R.string.str_seleccionar_cliente)
                .positiveText(R.string.aceptar)
                .show();
        else {
            Spanned resultado;
            // On API 24 and above, fromHtml takes a mode flag; older releases only offer the
            // one-argument form. The identification fills the placeholder in the
            // confirme_cliente_eliminar resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                resultado = Html.fromHtml(String.format(ACTIVITY.getString(R.string.confirme_cliente_eliminar), identificacion),Html.FROM_HTML_MODE_LEGACY);
            } else {
                resultado = Html.fromHtml(String.format(ACTIVITY.getString(R.string.confirme_cliente_eliminar), identificacion));
            }

            new MaterialDialog.Builder(ACTIVITY)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(R.string.app_name)
                    .content(resultado)
                    .positiveText(R.string.eliminar)
                    .positiveColorRes(R.color.Red)
                    .negativeText(R.string.cancelar)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Only the positive button sends the deletion; the negative callback
                            // is empty, so cancelling does nothing beyond closing the dialog.
                            eliminarCliente();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                        }
                    })
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled search or any other request code leaves the form untouched.
        if ((requestCode == 100) && (resultCode == Activity.RESULT_OK)) {
                Bundle bundle = data.getExtras();
                try
                {
                    // The "Dato" key has to match the extra that BuscarClientes puts in its
                    // result. If the extra is absent, dato is null, the text fields are set to
                    // null, and the gauge parsing below falls into the catch.
                    BuscarDato dato = (BuscarDato) bundle.getSerializable("Dato");

                    txtRegistroNombre.setText(dato != null ? dato.getNombreCliente() : null);
                    txtRegistroIdentificacion.setText(dato != null ? dato.getIdCliente() : null);
                    txtRegistroTelefono.setText(dato != null ? dato.getTelefono() : null);
                    txtRegistroDireccion.setText(dato != null ? dato.getDireccion() : null);
                    txtRegistroClienteNota.setText(dato != null ? dato.getDetalles() : null);

                    // A record that came from a search already has an id, so id generation and
                    // editing stay locked until limpiarCampos runs.
                    ivGenerarId.setEnabled(false);
                    txtRegistroIdentificacion.setEnabled(false);

                    // Integer.parseInt throws on a null or non-numeric total. The arcs start from
                    // 0, so the catch below leaves none of them with the previous client's value.
                    arc_progress1.setProgress(0);
                    arc_progress2.setProgress(0);
                    arc_progress3.setProgress(0);
                    arc_progress1.setProgress(Integer.parseInt(dato != null ? dato.getTotalPuntualidad() : null));
                    arc_progress2.setProgress(Integer.parseInt(dato != null ? dato.getTotalPagos() : null));
                    arc_progress3.setProgress(Integer.parseInt(dato != null ? dato.getTotalNulos() : null));
                }
                catch (Exception e)
                {
                    // The failure is only printed; any fields and gauges set before it keep their
                    // new values.
                    e.printStackTrace();
                }
        }
    }

    /**
     * Each check overwrites the result of the earlier ones, so the message returned names the last
     * missing field in the order name, identification, phone, address. For example, with both name
     * and address blank it returns "Requerido: Dirección". The note field is never checked.
     */
    private String validarRequeridos(){
        String error;
        error = (txtRegistroNombre.getText().toString().trim().equals("")) ? "Requerido: Nombre de cliente" : "positivo";
        error = (txtRegistroIdentificacion.getText().toString().trim().equals("")) ? "Requerido: Identificaci\u00f3n" : error;
        error = (txtRegistroTelefono.getText().toString().trim().equals("")) ? "Requerido: Telefono" : error;
        error = (txtRegistroDireccion.getText().toString().trim().equals("")) ? "Requerido: Direcci\u00f3n" : error;

        return error;
    }

    /**
     * Copies four form fields into Index.DATO_GLOBAL, sets Index.CLIENTE_TO_PRESTAMO and swaps
     * Fragment_Prestamo into content_frame. Unlike the posAgregarCliente path, it does not update
     * Variable.fragmentActual or the drawer's checked item.
     */
    private void lanzarPrestamo(){

            Index.DATO_GLOBAL.setNombreCliente(txtRegistroNombre.getText().toString());
            Index.DATO_GLOBAL.setIdCliente(txtRegistroIdentificacion.getText().toString());
            Index.DATO_GLOBAL.setDireccion(txtRegistroDireccion.getText().toString());
            Index.DATO_GLOBAL.setTelefono(txtRegistroTelefono.getText().toString());

            Index.CLIENTE_TO_PRESTAMO = true;

            Fragment_Prestamo fragment = new Fragment_Prestamo();
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * The form is copied into Index.DATO_GLOBAL before the user confirms, so it holds these values
     * even if the save is cancelled; the note is not copied.
     */
    private void preAgregarCliente(){

        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
            Index.fx.alert();
        }

        Index.DATO_GLOBAL.setNombreCliente(txtRegistroNombre.getText().toString());
        Index.DATO_GLOBAL.setIdCliente(txtRegistroIdentificacion.getText().toString());
        Index.DATO_GLOBAL.setDireccion(txtRegistroDireccion.getText().toString());
        Index.DATO_GLOBAL.setTelefono(txtRegistroTelefono.getText().toString());

        Spanned resultado;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resultado = Html.fromHtml(ACTIVITY.getString(R.string.str_preagregarcliente),Html.FROM_HTML_MODE_LEGACY);
        } else {
            resultado = Html.fromHtml(ACTIVITY.getString(R.string.str_preagregarcliente));
        }

        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(resultado)
                .positiveText(R.string.agregar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only confirming starts the POST; cancelling leaves the form as it is.
                        guardarCliente();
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
     * Shown after both a failed ("-1") and a successful registration. The server's data_message is
     * appended to the str_postagregarcliente resource and parsed as HTML, so any markup in it is
     * rendered.
     */
    private void posAgregarCliente(String respuesta){

        Spanned resultado;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resultado = Html.fromHtml(ACTIVITY.getString(R.string.str_postagregarcliente) + respuesta,Html.FROM_HTML_MODE_LEGACY);
        } else {
            resultado = Html.fromHtml(ACTIVITY.getString(R.string.str_postagregarcliente) + respuesta);
        }

        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(resultado)
                .positiveText(R.string.str_btn_postagregarcliente)
                .positiveColorRes(R.color.Red)
                .negativeText(R.string.cerrar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The flag and the fragment swap move to the loan screen, and the two
                        // lines after them keep Variable.fragmentActual and the drawer selection
                        // in step with that screen.
                        Index.CLIENTE_TO_PRESTAMO = true;

                        Fragment_Prestamo fragment = new Fragment_Prestamo();
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

                        Variable.fragmentActual = fragment.getClass().getSimpleName();
                        Index.navigationView.getMenu().findItem(R.id.action_drawer_prestamos).setChecked(true);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .show();
    }

    private void guardarCliente()
    {
        // The dialog is not cancelable, so its single button is the only way to abandon the wait;
        // that button calls CONTROL_REQUEST_CANCEL, which drops the queued request.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.registrando_cliente)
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

        VolleyRequest jsObjRequest = new VolleyRequest(
                Request.Method.POST,
                Index.variable.getServiciosClientes(),
                getParams_gC(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cancelling first clears the flag, so the timer stops on its next tick
                        // and the counter goes back to 1 before the result is handled.
                        CONTROL_REQUEST_CANCEL();

                        if(dialogProgress.isShowing()) {dialogProgress.dismiss();}

                        try {
                            // The expected body is {"data":[{"response":...,
                            // "data_message":...}]}, and only the first element is read. A
                            // response of "-1" means failure; any other value counts as success
                            // and clears the form. A missing key makes org.json throw, which lands
                            // in the catch below.
                            JSONArray data_ = response.getJSONArray("data");
                            if(data_ != null) {
                                if(data_.length() > 0) {
                                    JSONObject object = data_.getJSONObject(0);
                                    if (object.getString("response").equals("-1")) {
                                        Log.e("Guardar Cliente", "ERROR........FALSE");
                                        Log.e("data_message", "" + object.getString("data_message"));
                                        posAgregarCliente(object.getString("data_message"));
                                    } else {
                                        limpiarCampos();
                                        Log.i("guardarCliente ", "OK........TRUE:");
                                        Log.i("data_message", "" + object.getString("data_message"));
                                        posAgregarCliente(object.getString("data_message"));
                                    }
                                }else {
                                    // An empty array is only logged; the progress dialog is
                                    // already gone and the user sees no message.
                                    Log.i("guardarCliente", "DATA:NULL");
                                }
                            }else {
                                Log.i("guardarCliente", "DATA:NULL");
                            }
                        } catch (JSONException e) {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                            Log.e("guardarCliente", e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Also reached on timeout, which the retry policy below sets.
                        CONTROL_REQUEST_CANCEL();

                        if(dialogProgress.isShowing()) {dialogProgress.dismiss();}

                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }
                        VolleyLog.e("onErrorResponse",  error.getMessage());
                        // getString needs the fragment to be attached to its activity, so the
                        // snackbar is guarded in case the error arrives after it is detached.
                        try {
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                        }
                        catch (Exception e) {
                            Log.e("Exception TRY", "" + e.getMessage());
                        }
                    }
                });

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above waits REQUEST_TIEMPO_ESPERA × 2500 ms with zero retries; for
        // example, a value of 4 gives 10000 ms before onErrorResponse runs. The "REQUEST" tag is
        // the one CONTROL_REQUEST_CANCEL cancels by.
        jsObjRequest.setTag("REQUEST");
        Index.requestQueue.add(jsObjRequest);

        // The flag is set after queueing, and the timer starts last. Each call creates a new
        // Timer, which stops itself only once it sees the flag false.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParams_gC()
    {
        Map<String, String> params = new HashMap<String, String>();
        // TAG_CASE selects the server-side operation. The values below are the raw, untrimmed
        // field text, and the optional note is included.
        params.put("TAG_CASE", "TAG_RegistrarCliente");

        params.put("nombre", txtRegistroNombre.getText().toString());
        params.put("identificacion", txtRegistroIdentificacion.getText().toString());
        params.put("direccion", txtRegistroDireccion.getText().toString());
        params.put("telefono", txtRegistroTelefono.getText().toString());
        params.put("nota", txtRegistroClienteNota.getText().toString());

        return params;
    }

    /**
     * Follows the same sequence as guardarCliente, with its own parameters. Failure shows
     * error_al_eliminar. Success clears the form and shows cliente_eliminado; no follow-up dialog
     * appears.
     */
    private void eliminarCliente()
    {
        // The anonymous class's enclosing method is this one, so the tag becomes, for example,
        // "Fragment_Clientes->eliminarCliente" and stays that way for later logs.
        TAG = getClass().getSimpleName() + "->" + new Object(){}.getClass().getEnclosingMethod().getName();

        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.eliminando_cliente)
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

        VolleyRequest jsObjRequest = new VolleyRequest(
                Request.Method.POST,
                Index.variable.getServiciosClientes(),
                getParams_eC(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CONTROL_REQUEST_CANCEL();

                        if(dialogProgress.isShowing()) {dialogProgress.dismiss();}

                        try {
                            JSONArray data_ = response.getJSONArray("data");
                            if(data_ != null) {
                                if(data_.length() > 0) {
                                    JSONObject object = data_.getJSONObject(0);
                                    if (object.getString("response").equals("-1")) {
                                        Log.e(TAG, "ERROR........FALSE");
                                        Log.e("data_message", "" + object.getString("data_message"));
                                        Mensaje.snackBar(Index.contenedor, getString(R.string.error_al_eliminar));
                                    } else {
                                        limpiarCampos();
                                        Log.i(TAG, "OK........TRUE:");
                                        Log.i("data_message", "" + object.getString("data_message"));
                                        Mensaje.snackBar(Index.contenedor, getString(R.string.cliente_eliminado));
                                    }
                                }else {
                                    Log.i(TAG, "DATA:NULL");
                                }
                            }else {
                                Log.i(TAG, "DATA:NULL");
                            }
                        } catch (JSONException e) {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                            Log.e(TAG, e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CONTROL_REQUEST_CANCEL();

                        if(dialogProgress.isShowing()) {dialogProgress.dismiss();}

                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }
                        VolleyLog.e("onErrorResponse",  error.getMessage());
                        try {
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                        }
                        catch (Exception e) {
                            Log.e("Exception TRY", "" + e.getMessage());
                        }
                    }
                });

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setTag("REQUEST");
        Index.requestQueue.add(jsObjRequest);

        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParams_eC()
    {
        Map<String, String> params = new HashMap<String, String>();
        // The client is identified only by the identification field's current text, together with
        // the user id in Variable.usuarioId and the device id from Funciones.getImei.
        params.put("TAG_CASE", "TAG_EliminarCliente");

        params.put("id_usuario", Variable.usuarioId);
        params.put("id_cliente", txtRegistroIdentificacion.getText().toString());
        params.put("dispositivo", Funciones.getImei(ACTIVITY));
        return params;
    }

    /**
     * Empties all five text fields and unlocks id entry and generation; the arc gauges keep their
     * last values.
     */
    private void limpiarCampos()
    {
        txtRegistroNombre.setText("");
        txtRegistroIdentificacion.setText("");
        txtRegistroTelefono.setText("");
        txtRegistroDireccion.setText("");
        txtRegistroClienteNota.setText("");
        txtRegistroIdentificacion.setEnabled(true);
        ivGenerarId.setEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the timer and cancels every request tagged "REQUEST" in the shared
        // Index.requestQueue when the fragment stops; the progress dialog is not dismissed here.
        CONTROL_REQUEST_CANCEL();
    }

    // Ticks every second while a request is active, advancing the progress dialog
    // and warning about a slow connection every 10 seconds.
    private void CONTROL_REQUEST(){

        // The Handler is bound to the calling thread's looper, so each tick is posted back to that
        // thread; the dialog and toasts are touched only there, not on the Timer's background
        // thread.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {

                            // Once the flag is false the timer is cancelled, but this last tick
                            // still increments the dialog; the counter was reset to 1, so it shows
                            // no toast.
                            if(_REQUEST_ACTIVA){
                                _REQUEST_SEG++;
                            }else{
                                timer.cancel();
                            }

                            dialogProgress.incrementProgress(1);

                            // The first tick runs at once and moves the counter from 1 to 2, so
                            // the value reaches 10 on the ninth tick, about 8 s in. The toast then
                            // repeats about every 10 s while the request is pending.
                            if(_REQUEST_SEG%10 == 0) {
                                Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            Log.e("CONTROL_REQUEST", "" + e.getMessage());
                        }
                    }
                });
            }
        };
        // A delay of 0 and a period of 1000 ms give one tick per second, starting immediately.
        timer.schedule(doAsynchronousTask, 0L, 1000L);
    }

    /**
     * Called on response, on error, from the progress dialog's button and from onStop; it does not
     * close the dialog, which the response handlers do themselves.
     */
    private void CONTROL_REQUEST_CANCEL(){
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        Index.requestQueue.cancelAll("REQUEST");
    }

}
