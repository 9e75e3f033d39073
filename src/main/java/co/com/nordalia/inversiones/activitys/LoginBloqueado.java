/*
 * Screen shown while the device is blocked. The unlock button POSTs the device IMEI to the users
 * service. If the first returned row's "response" is anything other than "-1", it stores
 * loginEstado = 1 in the shared preferences and closes. While the request runs, a modal progress
 * dialog is shown and CONTROL_REQUEST ticks once a second on the main thread, advancing the dialog
 * and warning of a slow connection at every tenth count. CONTROL_REQUEST_CANCEL stops the ticker,
 * resets the counter and cancels queued requests tagged "REQUEST"; both the response paths and the
 * dialog's Cancel button call it.
 */
package co.com.nordalia.inversiones.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.objets.FX;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginBloqueado extends AppCompatActivity {

	private FX fx;
	private Context context;
	private LinearLayout contenedor;
	private RequestQueue requestQueue;
	private Variable variable;
	private SharedPreferences sharedPreferences;
	private String TAG = getClass().getSimpleName();
	private MaterialDialog dialogProgress;
	private Activity activity;
	private Boolean _REQUEST_ACTIVA = false;
	private int _REQUEST_SEG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginbloqueado);
		activity=this;
		context=this;
		fx = new FX(this);
		variable = new Variable(this);
		// "Login" matches no fragment class name, so Index's same-screen check cannot skip
		// building its first fragment.
		Variable.fragmentActual = "Login";
		Variable.pagodiadioArranque = true;
		sharedPreferences = this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		contenedor =	findViewById(R.id.contenedor);
		// A queue of its own, separate from Index's, which onDestroy stops.
		requestQueue = Volley.newRequestQueue(this);

		findViewById(R.id.btnDesbloquear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				solicitarDesbloqueo();
			}
		});
	}

	/** ********************************************************************************************
	 *	CONSULTA LA API REST
	 ******************************************************************************************** */
	private void solicitarDesbloqueo(){
		// The anonymous class's enclosing method gives the current method's name, so TAG becomes
		// "LoginBloqueado->solicitarDesbloqueo" for the log lines below.
		TAG = getClass().getSimpleName()+"->"+new Object() { }.getClass().getEnclosingMethod().getName();
		// An indeterminate, non-cancelable dialog: back and outside taps do nothing, so its Cancel
		// button is the only way to stop the request from the screen.
		dialogProgress = new MaterialDialog.Builder(activity)
				.iconRes(R.mipmap.ic_launcher)
				.title(R.string.porFavorEspere)
				.positiveText(R.string.cancelar)
				.content(R.string.porFavorEspereConectando)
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

		Map<String, String> postParam = new HashMap<String, String>();
		postParam.put("TAG_CASE","TAG_solicitudDesbloqueo");
		// The server identifies the blocked device by the IMEI that Funciones.getImei returns.
		postParam.put("imei", Funciones.getImei(context));

		VolleyRequest myReq = new VolleyRequest(Request.Method.POST,variable.getServicioUsuarios(), postParam,
				new Response.Listener< JSONObject >() {
					@Override
					public void onResponse(JSONObject data) { // Efectuar acciones con la respuesta obtenida
						if(dialogProgress.isShowing()){
							dialogProgress.dismiss();
						}
						// Stops the ticker and resets the counter; the tag cancel has nothing left
						// to drop because this request was already delivered.
						CONTROL_REQUEST_CANCEL();
						/** ****************************************************************
						 *	PROCESANDO EL RESULTADO
						 **************************************************************** */
						try{
							JSONArray jsonResponse = data.getJSONArray("data");
							if(jsonResponse !=null && jsonResponse.length() > 0) {
								JSONObject row = jsonResponse.getJSONObject(0);
								// "-1" means the admin has not authorized yet; any other value
								// unlocks. A row without "response" throws and ends in the catch
								// below.
								if (row.getString("response").equals("-1")) {
									Log.e(TAG,"........FALSE");
									fx.alert();
									Mensaje.snackBar(contenedor,"ERROR: ADMIN no ha autorizado aún");
								} else {
									Log.i(TAG,"DATA:OK");
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putInt("loginEstado", 1);
									editor.apply();
									finish();
								}
							}else{
								Log.e(TAG,"DATA:NULL");
								fx.alert();
								Mensaje.snackBar(contenedor,"ERROR: DATA = NULL");
							}
						}catch (JSONException e){
							// Reached when "data" is missing or a row cannot be read, and reported
							// as a connection problem.
							fx.alert();
							Mensaje.snackBar(contenedor,"ERROR: Problemas de Conexión al Servidor.");
							Log.e(TAG,e.getMessage());
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Covers timeouts, network failures and HTTP error statuses; the ticker stops
				// before the message is shown.
				CONTROL_REQUEST_CANCEL();
				if(dialogProgress.isShowing()){
					dialogProgress.dismiss();
				}
				VolleyLog.e(TAG, error.getMessage());
				fx.alert();
				try {
					Mensaje.snackBar(contenedor, LoginBloqueado.this.getString(R.string.errorOnErrorResponse));
				}catch (Exception e){
					Log.e(TAG, ""+e.getMessage());
				}
			}
		});

		// The timeout in ms is REQUEST_TIEMPO_ESPERA times 2500 with zero retries, so a single
		// timeout goes straight to onErrorResponse.
		myReq.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		myReq.setTag("REQUEST");
		requestQueue.add(myReq);
		// The flag is set before the ticker starts, so its first tick already counts.
		_REQUEST_ACTIVA = true;
		CONTROL_REQUEST();
	}

	/** ********************************************************************************************
	 *	CONDICIONES DE TIEMPO DE REQUEST EN CASO DE ERROR O DEMORA
	 ******************************************************************************************** */
	private void CONTROL_REQUEST() {
		// The Handler binds to the calling thread, which is the main thread when reached from the
		// button click. The Timer thread therefore only posts, and the dialog and toast are
		// touched on the UI thread.
		final Handler handler = new Handler();
		final Timer timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							// The counter starts at 1 and the first tick runs at once, giving 2;
							// the ninth tick, about 8 s in, reaches 10 and shows the toast, then
							// 20 and so on. Once the flag is false the timer is cancelled, but
							// that last tick still runs to the end.
							if(_REQUEST_ACTIVA){
								_REQUEST_SEG++;
							}else{
								timer.cancel();
							}
							if (dialogProgress != null) {
								dialogProgress.incrementProgress(1);
							}
							if(_REQUEST_SEG % 10 == 0){
								Toast.makeText(activity, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
							}
						}catch (Exception e){
							Log.e(TAG +" - CONTROL_REQUEST",""+e.getMessage());
						}
					}
				});
			}
		};
		timer.schedule(doAsynchronousTask, 0, 1000);
	}

	/**
	 * Resetting the counter to 1 makes a later request count from the start again.
	 */
	private void CONTROL_REQUEST_CANCEL(){
		_REQUEST_ACTIVA = false;
		_REQUEST_SEG = 1;
		requestQueue.cancelAll("REQUEST");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue on destroy keeps its dispatchers from delivering responses to a
		// finished activity.
		requestQueue.stop();
	}
}
