/*
 * Shows the signed-in user's profile in editable fields filled from values held on Variable, and
 * sends the edited fields to the user service. Choosing the save menu item runs validarRequeridos,
 * then the confirmation dialog in preActualizarDatos, then atualizarDatos. atualizarDatos shows a
 * blocking progress dialog, posts a Volley request built from getParamsADU and starts a
 * once-a-second timer in CONTROL_REQUEST. The response and error callbacks, the dialog's cancel
 * button and onStop all go through CONTROL_REQUEST_CANCEL, which clears the flag and counter that
 * the timer reads. On success posActualizarDatos asks the user to confirm and then finishes the
 * host activity.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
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
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Cobradores extends Fragment {
    /**
     * Host activity, captured in onCreateView and used for dialogs, toasts and finishing; it is
     * null until the view has been created.
     */
    private Activity ACTIVITY;
    //VARIABLE PARA EL DIALOGO DE PROGRESO
    private MaterialDialog dialogProgress;
    /**
     * True from the moment the update request is queued until CONTROL_REQUEST_CANCEL runs; the
     * timer loop stops itself once it reads false.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Tick counter that starts at 1, grows by one per timer tick while a request is active, and
     * goes back to 1 on cancel; each multiple of 10 triggers the slow-connection toast.
     */
    private int _REQUEST_SEG = 1;
    /**
     * Bound in iniCreateView and then read by validarRequeridos and getParamsADU, so both need
     * onCreateView to have run first.
     */
    private EditText et_cobrador_id,
            et_cobrador_rol,
            et_cobrador_nombrepila,
            et_cobrador_nombre,
            et_cobrador_clave,
            et_cobrador_pregunta,
            et_cobrador_respuesta,
            et_cobrador_email;

    public Fragment_Cobradores() {
        // Constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cobradores, container, false);
        // Assigned before iniCreateView because the refresh listener set up there uses ACTIVITY
        // for its toast.
        ACTIVITY = getActivity();
        iniCreateView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		/*
		 * boolean setHasOptionsMenu (boolean hasMenu)
		 * *************DESCRIPTION******************
		 * Dar una indicación fragmento al tiempo que en las opciones de menú o que desea recibir una
		 * opciones selecciones de menú.
		 * *********ARGUMENTS************************
		 * hasMenu (boolean) True fragmento ha opciones del menú que se muestran en el menú; De lo contrario falso.
		 *****************************************
		 */ setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Método para crear definir el menu de la ventana
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The save item handled in onOptionsItemSelected comes from this menu resource.
        inflater.inflate(R.menu.menu_cobrador, menu);
    }





    /**
     * Método para saber cual item de menu es seleccionado
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here, and the super result is returned in every case, so
        // this method never reports the item as consumed itself.
        if (item.getItemId() == R.id.action_cobrador_guardar) {
            String aux = validarRequeridos();
            // Any value other than the sentinel "positivo" is the message naming the missing
            // field, and it is shown as is.
            if(!aux.equals("positivo")){
                // The alert sound plays only when the cb_conf_sonido preference is true; if the
                // preference is absent it defaults to false.
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)){
                    Index.fx.alert();
                }
                Mensaje.snackBar(Index.contenedor, aux);
            }else{
                preActualizarDatos();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void iniCreateView(View view){
        et_cobrador_id = view.findViewById(R.id.et_cobrador_id);
        et_cobrador_rol = view.findViewById(R.id.et_cobrador_rol);
        et_cobrador_nombrepila = view.findViewById(R.id.et_cobrador_nombrepila);
        et_cobrador_nombre = view.findViewById(R.id.et_cobrador_nombre);
        et_cobrador_clave = view.findViewById(R.id.et_cobrador_clave);
        et_cobrador_pregunta = view.findViewById(R.id.et_cobrador_pregunta);
        et_cobrador_respuesta = view.findViewById(R.id.et_cobrador_respuesta);
        et_cobrador_email = view.findViewById(R.id.et_cobrador_email);
        // A one-element array lets the anonymous refresh listener below change the label, because
        // a captured local must be effectively final. It starts as "Usuario X".
        final String[] ROL = {"Usuario X"};
        et_cobrador_id.setText(Variable.usuarioId);
        // Role code "2" is shown as "Cobrador"; any other code keeps the current label.
        if(Variable.usuarioRol.equals("2")){
            ROL[0] = "Cobrador";
        }
        et_cobrador_rol.setText(ROL[0]);
        et_cobrador_nombrepila.setText(Variable.usuarioPila);
        et_cobrador_nombre.setText(Variable.usuarioNombre);
        // The password, question and answer fields start with the admin_web string, not the user's
        // values, so they pass the required check and are sent with that text unless the user
        // edits them.
        et_cobrador_clave.setText(R.string.admin_web);
        et_cobrador_pregunta.setText(R.string.admin_web);
        et_cobrador_respuesta.setText(R.string.admin_web);
        et_cobrador_email.setText(Variable.usuarioEmail);
        //INICIALIZAR Y CONFIGURAR REFRESH FORM
        MaterialRefreshLayout materialRefreshLayout = view.findViewById(R.id.refresh);
        // Translucent black given as ARGB (alpha 0x90), drawn over the content because overlay
        // mode is on.
        materialRefreshLayout.setWaveColor(0x90000000);
        materialRefreshLayout.setIsOverLay(true);
        materialRefreshLayout.setWaveShow(true);
        materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {
                //actualizar datos usuario/local
                et_cobrador_id.setText(Variable.usuarioId);
                if(Variable.usuarioRol.equals("2")){
                    ROL[0] = "Cobrador";
                }
                et_cobrador_rol.setText(ROL[0]);
                et_cobrador_nombrepila.setText(Variable.usuarioPila);
                et_cobrador_nombre.setText(Variable.usuarioNombre);
                et_cobrador_clave.setText(R.string.admin_web);
                et_cobrador_pregunta.setText(R.string.admin_web);
                et_cobrador_respuesta.setText(R.string.admin_web);
                et_cobrador_email.setText(Variable.usuarioEmail);
                // Ends the refresh animation; without this call the wave indicator keeps showing.
                materialRefreshLayout.finishRefresh();
                Toast.makeText(ACTIVITY, getString(R.string.actualizado), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
            }
        });
    }

    //el último campo vacío de la lista es el que se informa
    private String validarRequeridos(){
        // The sentinel returned when every checked field has text. The id and role fields are not
        // checked.
        String mensaje = "positivo";
        // trim makes a field holding only spaces count as empty, for example "   " becomes "".
        if(et_cobrador_nombrepila.getText().toString().trim().equals("")){
            mensaje = "Requerido: Nombre de Pila";
        }
        if(et_cobrador_nombre.getText().toString().trim().equals("")){
            mensaje = "Requerido: Nombre de Usuario";
        }
        if(et_cobrador_clave.getText().toString().trim().equals("")){
            mensaje = "Requerido: Clave";
        }
        if(et_cobrador_pregunta.getText().toString().trim().equals("")){
            mensaje = "Requerido: Pregunta";
        }
        if(et_cobrador_respuesta.getText().toString().trim().equals("")){
            mensaje = "Requerido: Respuesta";
        }
        if(et_cobrador_email.getText().toString().trim().equals("")){
            mensaje = "Requerido: E-mail";
        }
        return mensaje;
    }

    /**
     * Asks for confirmation first; only the positive button goes on to atualizarDatos, and the
     * negative callback does nothing.
     */
    private void preActualizarDatos(){
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)){
            Index.fx.alert();
        }

        //Spanned
        Spanned spanned;

        // On API 24 (N) and later the version of fromHtml that takes a flag is used; legacy mode
        // keeps the parsing that the older one-argument call gives on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spanned = Html.fromHtml(ACTIVITY.getString(R.string.str_preactualizardatos), Html.FROM_HTML_MODE_LEGACY);
        else
            spanned = Html.fromHtml(ACTIVITY.getString(R.string.str_preactualizardatos));


        //configuración del dialogo
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.actualizar_datos)
                .positiveColorRes(R.color.Red)
                .negativeText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        atualizarDatos();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
    }

    /**
     * Shown only after the server reports success; its single button closes the dialog and
     * finishes the host activity, leaving this screen.
     */
    private void posActualizarDatos(){
        //Spanned
        Spanned spanned;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spanned = Html.fromHtml(ACTIVITY.getString(R.string.str_postactualizardatos), Html.FROM_HTML_MODE_LEGACY);
        else
            spanned = Html.fromHtml(ACTIVITY.getString(R.string.str_postactualizardatos));

        //configuración del dialogo
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.str_btn_postactualizardatos)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                        ACTIVITY.finish();
                    }
                })
                .show();
    }

    /**
     * Blocking progress dialog: progress(true, 0) makes it indeterminate and cancelable(false)
     * stops back or outside touches from closing it, so the user can cancel only with its button.
     */
    private void atualizarDatos(){
        //instancia para la construcción del dialogProgress
        MaterialDialog.Builder builder = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.actualizando_datos_usuario)
                .progress(true, 0)
                .cancelable(false)
                .positiveText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                });
        //construcción del dialogProgress
        dialogProgress = builder.build();
        //mostrar el dialogProgress
        dialogProgress.show();
        //LLAMADO AL SERVIDOR EN SEGUNDO PLANO
        //repuesta exitosa del servidor en activity
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServicioUsuarios(), getParamsADU(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //eliminar esta solicitud de la cola
                CONTROL_REQUEST_CANCEL();
                //ocultar dialog si es visible
                if(dialogProgress.isShowing()){
                    dialogProgress.dismiss();
                }
                try {
                    //OBTENER JSONArray/ARRAY
                    JSONArray objects_array = response.getJSONArray("data");
                    if (objects_array != null && objects_array.length() > 0) {
                        //obtener objetos json
                        JSONObject data_response = objects_array.getJSONObject(0);
                        // Only "-1" counts as failure; any other value counts as success and opens
                        // the confirmation dialog that finishes the activity.
                        if (data_response.getString("response").equals("-1")) {
                            //mostrar alerta
                            Log.e("atualizarDatos", "ERROR........FALSE");
                            Log.e("data_message", ""+data_response.getString("data_message"));
                            if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)){
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, "ERROR: al actualizar, por favor, intentelo nuevamente.");
                        }else{
                            Log.i("atualizarDatos ", "OK........TRUE:");
                            Log.i("data_message", ""+data_response.getString("data_message"));
                            posActualizarDatos();
                        }
                    } else {
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)){
                            Index.fx.alert();
                        }
                        // An empty "data" array is reported as a server error.
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                    }
                } catch (JSONException e) {
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)){
                        Index.fx.alert();
                    }
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                    Log.e("atualizarDatos", e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //eliminar esta solicitud de la cola
                CONTROL_REQUEST_CANCEL();
                //ocultar dialog si es visible
                if(dialogProgress.isShowing()){
                    dialogProgress.dismiss();
                }
                // Network failures, timeouts and error HTTP statuses all end here after the same
                // cleanup as a success.
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)){
                    Index.fx.alert();
                }
                VolleyLog.e("onErrorResponse", error.getMessage());
                // The snackbar is wrapped so that an exception thrown while building it, such as
                // getString on a fragment that is no longer attached, is only logged.
                try {
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                }catch (Exception ex){
                    Log.e("Exception TRY", ""+ex.getMessage());
                }
            }
        });
        // Timeout is REQUEST_TIEMPO_ESPERA × 2500 ms (a value of 4 would give 10000 ms). Zero
        // retries means one attempt, so the backoff multiplier has no effect.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // CONTROL_REQUEST_CANCEL cancels by this tag, so it drops every request in the shared
        // queue that carries "REQUEST", not only this one.
        volleyRequest.setTag("REQUEST");
        Index.requestQueue.add(volleyRequest);
        // Set after queuing and before the timer starts, so the first tick already counts.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    /**
     * TAG_CASE picks the update operation on the server. All eight field texts are sent untrimmed,
     * and the role goes as its display label such as "Cobrador", not the numeric code.
     */
    private Map<String, String> getParamsADU(){
        Map<String, String> parameters = new HashMap<>();
        parameters.put("TAG_CASE", "TAG_ActualizarUsuario");
        parameters.put("et_cobrador_id", et_cobrador_id.getText().toString());
        parameters.put("et_cobrador_rol", et_cobrador_rol.getText().toString());
        parameters.put("et_cobrador_nombrepila", et_cobrador_nombrepila.getText().toString());
        parameters.put("et_cobrador_nombre", et_cobrador_nombre.getText().toString());
        parameters.put("et_cobrador_clave", et_cobrador_clave.getText().toString());
        parameters.put("et_cobrador_pregunta", et_cobrador_pregunta.getText().toString());
        parameters.put("et_cobrador_respuesta", et_cobrador_respuesta.getText().toString());
        parameters.put("et_cobrador_email", et_cobrador_email.getText().toString());

        return parameters;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen cancels the tagged request so its listeners are not called, and lets
        // the timer stop on its next tick.
        CONTROL_REQUEST_CANCEL();
    }

    /**
     * The Timer runs on a background thread. The Handler is created on the calling thread, the
     * main thread when reached through the dialog click, and receives every tick so the dialog and
     * toast calls run there.
     */
    private void CONTROL_REQUEST(){
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Once the flag is false this tick cancels the timer but still runs
                            // the lines below; the counter was reset to 1, so no toast appears.
                            if(_REQUEST_ACTIVA){
                                _REQUEST_SEG++;
                            }else{
                                timer.cancel();
                            }
                            // Trace: the counter starts at 1 and ticks come at 0 s, 1 s, 2 s and
                            // so on, so it reaches 10 on the ninth tick (about 8 s) and 20 at
                            // about 18 s, each time showing the toast.
                            dialogProgress.incrementProgress(1);
                            if(_REQUEST_SEG % 10 == 0){
                                Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // An exception in one tick is only logged; the timer keeps running
                            // until the flag check cancels it.
                            Log.e("CONTROL_REQUEST", ""+e.getMessage());
                        }
                    }
                });
            }
        };
        // The first run is immediate (delay 0) and later runs come every 1000 ms.
        timer.schedule(doAsyncTask, 0, 1000); //execute in every 1000 ms
    }

    /**
     * Does not touch the timer directly; clearing the flag makes the running loop cancel itself on
     * its next tick, and the reset counter means the next request starts from 1.
     */
    private void CONTROL_REQUEST_CANCEL(){
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        Index.requestQueue.cancelAll("REQUEST");
    }
}
