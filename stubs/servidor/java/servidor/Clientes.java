// Part of the stand-in for the app's PHP web service (stubs/servidor): clients (ServiciosClientes.php,
// E1-E4) and the user's route list E2, which the app posts to both ServiciosClientes and ServiciosRutas.
package servidor;

import java.util.List;
import java.util.Map;

final class Clientes {
    static void registrar(Map<String, Caso> casos) {
        casos.put("TAG_CargarClientes", Clientes::cargar);
        casos.put("TAG_CargarRutasTodosXUsuario", Clientes::rutasUsuario);
        casos.put("TAG_RegistrarCliente", Clientes::registrarCliente);
        casos.put("TAG_EliminarCliente", Clientes::eliminar);
    }

    /** E1: every client, with its count of payments and of nulos (monto 0). */
    static List<Map<String, Object>> cargar(Peticion p) throws Exception {
        List<Map<String, Object>> f = p.filas("SELECT c.id_cliente, c.nombre, c.telefono, c.direccion, c.nota,"
                + " (SELECT COUNT(*) FROM pagos pg WHERE pg.id_cliente = c.id_cliente) AS pagos,"
                + " (SELECT COUNT(*) FROM pagos pg WHERE pg.id_cliente = c.id_cliente AND pg.monto = 0) AS nulos"
                + " FROM clientes c ORDER BY c.nombre, c.id_cliente");
        return f.isEmpty() ? Peticion.marca("id_cliente", "No hay clientes registrados.") : f;
    }

    /** E2: the user's route entries in order, with loan and client; activo = the route estado. */
    static List<Map<String, Object>> rutasUsuario(Peticion p) throws Exception {
        List<Map<String, Object>> f = p.filas("SELECT pr.id_cliente, COALESCE(c.nombre, '') AS nombre, COALESCE(c.direccion, '') AS direccion,"
                + " pr.cuenta, pr.referencia AS nota_prestamo, pr.id AS id_prestamo, pr.tipocuotas, r.estado AS activo"
                + " FROM ruta r JOIN prestamos pr ON pr.id = r.id_prestamo LEFT JOIN clientes c ON c.id_cliente = pr.id_cliente"
                + " WHERE r.id_usuario = ? AND pr.activo = 1 ORDER BY r.posicion, pr.id", p.usuario());
        return f.isEmpty() ? Peticion.marca("id_cliente", "La ruta de cobro está vacía.") : f;
    }

    /** E3: inserts the client, or updates it when the identification is already registered. */
    static List<Map<String, Object>> registrarCliente(Peticion p) throws Exception {
        String id = p.texto("identificacion"), nombre = p.texto("nombre");
        if (id.isEmpty() || nombre.isEmpty() || p.texto("direccion").isEmpty() || p.texto("telefono").isEmpty()) {
            return Peticion.marca("response", "Faltan datos: identificación, nombre, dirección y teléfono son obligatorios.");
        }
        if (p.fila("SELECT id_cliente FROM clientes WHERE id_cliente = ?", id) != null) {
            p.ejecutar("UPDATE clientes SET nombre = ?, direccion = ?, telefono = ?, nota = ? WHERE id_cliente = ?",
                    nombre, p.texto("direccion"), p.texto("telefono"), p.texto("nota"), id);
            return Peticion.ok("Cliente " + nombre + " (" + id + ") actualizado.");
        }
        p.ejecutar("INSERT INTO clientes (id_cliente, nombre, direccion, telefono, nota) VALUES (?, ?, ?, ?, ?)",
                id, nombre, p.texto("direccion"), p.texto("telefono"), p.texto("nota"));
        return Peticion.ok("Cliente " + nombre + " (" + id + ") registrado.");
    }

    /** E4: deletes the client unless it has an active loan. */
    static List<Map<String, Object>> eliminar(Peticion p) throws Exception {
        String id = p.texto("id_cliente");
        if (p.fila("SELECT id_cliente FROM clientes WHERE id_cliente = ?", id) == null) {
            return Peticion.marca("response", "El cliente " + id + " no existe.");
        }
        if (p.numero("SELECT COUNT(*) FROM prestamos WHERE id_cliente = ? AND activo = 1", id) > 0) {
            return Peticion.marca("response", "El cliente " + id + " tiene préstamos activos y no se puede eliminar.");
        }
        p.ejecutar("DELETE FROM clientes WHERE id_cliente = ?", id);
        return Peticion.ok("Cliente " + id + " eliminado.");
    }
}
