/*
 * Holds app-wide state in static fields (session user, permission flags, server settings) and
 * builds the service endpoint URLs. Constructing an instance reads the saved server base from
 * private SharedPreferences and stores it in the static urlDominio, so all instances share the
 * value from the most recent construction. Each getter joins urlDominio with a fixed path at call
 * time, so a new base takes effect on the next call. Before any instance has been built,
 * urlDominio is empty and the getters return only the path.
 */
package co.com.nordalia.inversiones.util;

import android.app.Activity;
import android.content.SharedPreferences;

import java.text.NumberFormat;

public class Variable {
    public static int REQUEST_TIEMPO_ESPERA = 24;
    /**
     * Mutable, unlike fragmentIndex, so other code can record which screen is current.
     */
    public static String fragmentActual = "Fragment_Launcher";
    public static final String fragmentIndex = "Fragment_PagoDiario";
    public static NumberFormat formatoDinero;
    /**
     * Session values default to a guest identity with id "0" until something overwrites them.
     */
    public static String usuarioId = "0";
    public static String usuarioPila = "Invitado";
    public static String usuarioNombre = "Invitado";
    public static String server_id = "";
    public static String server_db_host = "";
    public static String server_db_user = "";
    public static String server_db_pass = "";
    public static String server_db_name = "";
    public static String server_web_name = "";
    public static String server_dominio = "";
    public static String usuarioEmail = "email";
    public static String usuarioRol = "1";
    public static String versionApp = "DESCONOCIDAD";
    public static String versionPublicidad = "0";
    public static String server_inversiones = "http://api.example";
    private static String servidorDefault = "http://apps.example";
    private static String servidorUpdateApk = "http://apps.example/apk/app-debug";
    public static boolean RUTA_ARRANQUE = true;
    public static boolean pagodiadioArranque = false;

    public static boolean CLIENTE_TO_PRESTAMO = false;

    /**
     * Permission flags are kept as strings defaulting to "0" or "1", so checks must compare
     * strings, not booleans.
     */
    public static String cambiarPermisos = "0";
    public static String cambiarRol = "0";
    public static String claveDinamica = "0";
    public static String prestamoEliminar = "0";
    public static String prestamoRecuperar = "0";
    public static String prestamoEditar = "0";
    public static String clienteEliminar = "0";
    public static String verGlobal = "0";
    public static String desbloquearUsuarios = "0";
    public static String sumaCarteraVerTotal = "1";
    public static String sumaCarteraVerPrestado = "1";
    public static String sumaCarteraVerAbono = "1";
    public static String sumaCarteraVerResta = "1";
    public static String pagoDiarioModificar = "1";
    public static String pagoDiarioRefinanciar = "1";
    public static String pagoDiarioDescuento = "1";
    public static String renovacionActiva = "0";
    public static String renovacionFechacierre = "";
    public static String libroCuentaVerTotal = "1";
    public static String libroCuentaVerPrestado = "1";
    public static String libroCuentaVerAbono = "1";
    public static String libroCuentaVerResta = "1";
    public static String libroCuentaVerCancelado = "1";
    public static String permisoPresupuesto = "1";

    /**
     * Static, so the value from the latest constructor call is shared by every instance and by all
     * getters.
     */
    private static String urlDominio = "";

    private static String ServicioUsuarios = urlDominio + "/mobile/ServiciosUsuarios.php";
    private static String ServiciosPrestamos = urlDominio + "/mobile/ServiciosPrestamos.php";
    private static String ServiciosPresupuestos = urlDominio + "/mobile/ServiciosPresupuestos.php";
    private static String ServiciosRutas = urlDominio + "/mobile/ServiciosRutas.php";
    private static String ServiciosGastos = urlDominio + "/mobile/ServiciosGastos.php";
    private static String ServiciosClientes = urlDominio + "/mobile/ServiciosClientes.php";
    private static String ServiciosInformes = urlDominio + "/mobile/ServiciosInformes.php";
    private static String InformeCierreCaja = urlDominio + "/mobile/InformeCierreCaja.php";
    private static String InformeDia = urlDominio + "/mobile/InformeDia.php";
    private static String InformeCliente = urlDominio + "/mobile/InformeCliente.php";
    private static String ServiciosPagosDiarios = urlDominio + "/mobile/ServiciosPagosDiarios.php";

    /**
     * Only used inside the constructor to read the saved server.
     */
    private SharedPreferences sharedPreferences;


    public Variable(Activity activity) {
        sharedPreferences = activity.getSharedPreferences("sharedPreferences", activity.MODE_PRIVATE);
        // The key is read spelled "servidorAcual", so a writer must use exactly that spelling. If
        // the key is absent, servidorDefault is used.
        urlDominio = sharedPreferences.getString("servidorAcual", servidorDefault);
    }

    /**
     * Built fresh on each call. For example, a saved base "B" gives
     * "B/mobile/ServiciosUsuarios.php".
     */
    public String getServicioUsuarios() {
        return urlDominio + "/mobile/ServiciosUsuarios.php";
    }

    public String getServiciosPrestamos() {
        return urlDominio + "/mobile/ServiciosPrestamos.php";
    }

    public String getServiciosPresupuestos() {
        return urlDominio + "/mobile/ServiciosPresupuestos.php";
    }

    public String getServiciosRutas() {
        return urlDominio + "/mobile/ServiciosRutas.php";
    }

    public String getServiciosGastos() {
        return urlDominio + "/mobile/ServiciosGastos.php";
    }

    public String getServiciosClientes() {
        return urlDominio + "/mobile/ServiciosClientes.php";
    }

    public String getServiciosInformes() {
        return urlDominio + "/mobile/ServiciosInformes.php";
    }

    public String getInformeCierreCaja() {
        return urlDominio + "/mobile/InformeCierreCaja.php";
    }

    public String getInformeDia() {
        return urlDominio + "/mobile/InformeDia.php";
    }

    public String getInformeGlobal() { return urlDominio + "/mobile/InformeGlobal.php"; }

    public String getInformePersonalizado() { return urlDominio + "/mobile/InformePersonalizado.php"; }

    public String getInformeCliente() {
        return urlDominio + "/mobile/InformeCliente.php";
    }

    public String getInformeLibroFecha() {
        return urlDominio + "/mobile/InformeLibroFecha.php";
    }

    /**
     * The method name does not match its path, which ends in SumaCartera.php.
     */
    public String getSumaCarteraFecha() {
        return urlDominio + "/mobile/SumaCartera.php";
    }

    public String getServiciosPagosDiarios() {
        return urlDominio + "/mobile/ServiciosPagosDiarios.php";
    }

    /**
     * Returns a fixed address that does not depend on the saved server.
     */
    public String getServicioUdateApp() {
        return "https://docs.google.com/uc?export=download&id=FILE_ID_PLACEHOLDER";
    }

    /**
     * Both this and getServidorDefault return the constant "X", not servidorDefault or urlDominio.
     */
    public String getServidorAuxiliar() {
        return "X";
    }

    public String getServidorDefault() {
        return "X";
    }

    /**
     * Despite the set prefix, it changes no state and returns a fixed address that ignores
     * urlDominio.
     */
    public String setValidarInstalacion()
    {
        return "http://api.example/mobile/Servidor.php";
    }
}
