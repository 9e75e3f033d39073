/*
 * Mutable, non-serializable row holder for a list entry: name, id, account, active state, a loan
 * id and instalment type with its id, plus a position and a moving flag. Strings start as
 * "Desconocido" rather than empty or null, so an unset field shows that word.
 */
package co.com.nordalia.inversiones.objets;

public class ListaRuta {
    /**
     * Starts at 0; nothing here ties it to the entry's real index, so callers keep it in step.
     */
    private int posicion = 0;
    private String itemNombre = "Desconocido";
    private String itemId = "Desconocido";
    private String itemCuenta = "Desconocido";
    private String itemActivo = "Desconocido";

    private String itemIdPrestamo = "Desconocido";
    private String itemCuotasTipo = "Desconocido";
    private String itemCuotasTipoId = "Desconocido";

    /**
     * Plain flag with no side effects; only callers give it meaning.
     */
    private boolean moviendo = false;

    public String getItemActivo() {
        return itemActivo;
    }

    public void setItemActivo(String itemActivo) {
        this.itemActivo = itemActivo;
    }
    public int getPosicion() {
        return posicion;
    }

    public void setPosicion(int posicion) {
        this.posicion = posicion;
    }

    public boolean isMoviendo() {
        return moviendo;
    }

    public void setMoviendo(boolean moviendo) {
        this.moviendo = moviendo;
    }

    public String getItemNombre() {
        return itemNombre;
    }

    public void setItemNombre(String itemNombre) {
        this.itemNombre = itemNombre;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemCuenta() {
        return itemCuenta;
    }

    public void setItemCuenta(String itemCuenta) {
        this.itemCuenta = itemCuenta;
    }

    public String getItemIdPrestamo() {
        return itemIdPrestamo;
    }

    public void setItemIdPrestamo(String itemIdPrestamo) {
        this.itemIdPrestamo = itemIdPrestamo;
    }

    public String getItemCuotasTipo() {
        return itemCuotasTipo;
    }

    public void setItemCuotasTipo(String itemCuotasTipo) {
        this.itemCuotasTipo = itemCuotasTipo;
    }

    public String getItemCuotasTipoId() {
        return itemCuotasTipoId;
    }

    public void setItemCuotasTipoId(String itemCuotasTipoId) {
        this.itemCuotasTipoId = itemCuotasTipoId;
    }
}
