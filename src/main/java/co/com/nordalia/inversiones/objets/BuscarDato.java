/*
 * Serializable holder for one searched record: client name, id, address and phone, an account and
 * user id, plus a charge's id, type, instalments, state, amount, date, details and three running
 * totals, all kept as strings. Both constructors set every string field to "" so getters return
 * non-null text until a setter stores null; the second constructor only fills name and client id
 * up front. The buscando flag is never set by a constructor and starts false.
 */
package co.com.nordalia.inversiones.objets;

import java.io.Serializable;

public class BuscarDato implements Serializable {

    /**
     * Fixed so serialized instances stay readable; changing it makes older serialized data fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -6101822869434823148L;
    /**
     * Plain flag read by isBuscando; no other method of this class consults it.
     */
    private boolean buscando;
    private String NombreCliente;
    private String IdCliente;
    private String Direccion;
    private String Telefono;

    private String Cuenta;
    private String idUsuario;

    /**
     * Separate from IdCliente: getId/setId only touch this field, so a record can carry both a
     * client id and its own id.
     */
    private String Id;
    private String TipoCobro;
    private String TipoCobroId;
    private String CuotasTotales;
    private String Estado;
    private String Monto;
    private String Fecha;
    private String Detalles;
    /**
     * The three totals are text; a caller needing a number, such as Funciones.getRating which
     * takes an int, must parse it first.
     */
    private String totalPuntualidad;
    private String totalPagos;
    private String totalNulos;

    /**
     * Every string becomes "" rather than null so callers can concatenate or compare getter
     * results without null checks.
     */
    public BuscarDato() {
        NombreCliente = "";
        IdCliente = "";
        Direccion = "";
        Telefono = "";
        Cuenta = "";
        idUsuario = "";
        Id = "";
        TipoCobro = "";
        TipoCobroId = "";
        CuotasTotales = "";
        Estado = "";
        Monto = "";
        Fecha = "";
        Detalles = "";
        totalPuntualidad = "";
        totalPagos = "";
        totalNulos = "";

    }

    /**
     * The two arguments are stored as given, null included; every other string still defaults to
     * "".
     */
    public BuscarDato(String nombreCliente, String idCliente) {
        NombreCliente = nombreCliente;
        IdCliente = idCliente;
        Direccion = "";
        Telefono = "";
        Cuenta = "";
        idUsuario = "";
        Id = "";
        TipoCobro = "";
        TipoCobroId = "";
        CuotasTotales = "";
        Estado = "";
        Monto = "";
        Fecha = "";
        Detalles = "";
        totalPuntualidad = "";
        totalPagos = "";
        totalNulos = "";

    }

    public String getNombreCliente() {
        return NombreCliente;
    }

    public void setNombreCliente(String nombreCliente) {
        this.NombreCliente = nombreCliente;
    }

    public String getIdCliente() {
        return IdCliente;
    }

    public String getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(String idUsuario) {
        this.idUsuario = idUsuario;
    }

    public String getCuenta() {
        return Cuenta;
    }

    public void setCuenta(String cuenta) {
        this.Cuenta = cuenta;
    }

    public void setIdCliente(String idCliente) {
        this.IdCliente = idCliente;
    }

    public boolean isBuscando() {
        return buscando;
    }

    public void setBuscando(boolean buscando) {
        this.buscando = buscando;
    }

    public String getDireccion() {
        return Direccion;
    }

    public void setDireccion(String direccion) {
        this.Direccion = direccion;
    }

    public String getTelefono() {
        return Telefono;
    }

    public void setTelefono(String telefono) {
        Telefono = telefono;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getTipoCobro() {
        return TipoCobro;
    }

    public void setTipoCobro(String tipoCobro) {
        TipoCobro = tipoCobro;
    }

    public String getTipoCobroId() {
        return TipoCobroId;
    }

    public void setTipoCobroId(String tipoCobroId) {
        TipoCobroId = tipoCobroId;
    }

    public String getCuotasTotales() {
        return CuotasTotales;
    }

    public void setCuotasTotales(String cuotasTotales) {
        CuotasTotales = cuotasTotales;
    }

    public String getEstado() {
        return Estado;
    }

    public void setEstado(String estado) {
        Estado = estado;
    }

    public String getMonto() {
        return Monto;
    }

    public void setMonto(String monto) {
        Monto = monto;
    }

    public String getTotalPagos() {
        return totalPagos;
    }

    public void setTotalPagos(String totalPagos) {
        this.totalPagos = totalPagos;
    }

    public String getTotalNulos() {
        return totalNulos;
    }

    public void setTotalNulos(String totalNulos) {
        this.totalNulos = totalNulos;
    }

    public String getTotalPuntualidad() {
        return totalPuntualidad;
    }

    public void setTotalPuntualidad(String totalPuntualidad) {
        this.totalPuntualidad = totalPuntualidad;
    }

    public String getFecha() {
        return Fecha;
    }

    public void setFecha(String fecha) {
        Fecha = fecha;
    }

    public String getDetalles() {
        return Detalles;
    }

    public void setDetalles(String detalles) {
        Detalles = detalles;
    }
}
