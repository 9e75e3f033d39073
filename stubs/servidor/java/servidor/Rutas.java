// Part of the stand-in for the app's PHP web service (stubs/servidor): the collection route
// (ServiciosRutas.php, E15-E21). TAG_CargarRutasTodosXUsuario (E2) lives in Clientes.
package servidor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rutas {
    /** Tail of one record of registros_ruta: estado, tipo_cobro, id_prestamo (names may hold ',' or '-'). */
    private static final Pattern REGISTRO = Pattern.compile(",(Debe|Pago|Aplazado|[012]),([0-9]+),([0-9]+)(?=-|$)");

    static void registrar(Map<String, Caso> casos) {
        casos.put("TAG_EnRutarPrestamo", Rutas::enrutar);
        casos.put("TAG_RutaCambiarEstado", Rutas::cambiarEstado);
        casos.put("TAG_CargarPrimeroRutas", Rutas::primero);
        casos.put("TAG_RutasOrigen", Rutas::origen);
        casos.put("TAG_GuardarRutas", Rutas::guardar);
        casos.put("TAG_RepararRuta", Rutas::reparar);
        casos.put("TAG_QuitarClienteRuta", Rutas::quitar);
    }

    /** A route estado as a code: Debe 1, Pago 0, Aplazado 2; null when unknown. */
    static String estado(String v) {
        switch (v.trim()) {
            case "1": case "Debe": return "1";
            case "0": case "Pago": return "0";
            case "2": case "Aplazado": return "2";
            default: return null;
        }
    }

    /** E15: appends the user's active loan to the end of the route, estado Debe. */
    static List<Map<String, Object>> enrutar(Peticion p) throws Exception {
        String usuario = p.usuario();
        Map<String, Object> pr = p.fila("SELECT id, id_cliente, cuenta FROM prestamos WHERE id = ? AND id_usuario = ? AND activo = 1",
                Prestamos.entero(p.texto("id_prestamo")), usuario);
        if (pr == null) return Peticion.marca("response", "El préstamo no existe, no está activo o no es del usuario.");
        if (p.numero("SELECT COUNT(*) FROM ruta WHERE id_prestamo = ?", pr.get("id")) > 0) {
            return Peticion.marca("response", "El préstamo ya está en la ruta.");
        }
        p.ejecutar("INSERT INTO ruta (id_usuario, id_prestamo, id_cliente, cuenta, posicion, estado, fecha_enrutado)"
                        + " VALUES (?, ?, ?, ?, (SELECT COALESCE(MAX(posicion), 0) + 1 FROM ruta WHERE id_usuario = ?), '1', ?)",
                usuario, pr.get("id"), pr.get("id_cliente"), pr.get("cuenta"), usuario, p.fecha("fecha_hoy"));
        return Peticion.ok("Préstamo agregado a la ruta.");
    }

    /** E16: sets the estado of one route entry of the user. */
    static List<Map<String, Object>> cambiarEstado(Peticion p) throws Exception {
        String estado = estado(p.texto("estado"));
        if (estado == null) return Peticion.marca("response", "Estado inválido: " + p.texto("estado"));
        int n = p.ejecutar("UPDATE ruta SET estado = ? WHERE id_prestamo = ? AND id_usuario = ?",
                estado, Prestamos.entero(p.texto("id_prestamo")), p.usuario());
        return n == 0 ? Peticion.marca("response", "El préstamo no está en la ruta del usuario.") : Peticion.ok("Estado cambiado.");
    }

    /** E17: loan row L of the next client: lowest posicion with estado Debe and an active loan. */
    static List<Map<String, Object>> primero(Peticion p) throws Exception {
        Map<String, Object> r = p.fila("SELECT r.id_prestamo FROM ruta r JOIN prestamos pr ON pr.id = r.id_prestamo"
                + " WHERE r.id_usuario = ? AND r.estado = '1' AND pr.activo = 1 ORDER BY r.posicion, r.id_prestamo", p.usuario());
        Map<String, Object> f = r == null ? null : Prestamos.filaPrestamo(p, ((Number) r.get("id_prestamo")).intValue());
        return f == null ? Peticion.marca("response", "Ruta de cobro completa o vacía.") : Collections.singletonList(f);
    }

    /** E18: all the user's active loans: routed ones by posicion (with their estado), then the rest by start date (Debe). */
    static List<Map<String, Object>> origen(Peticion p) throws Exception {
        List<Map<String, Object>> f = p.filas("SELECT pr.id_cliente, COALESCE(c.nombre, '') AS nombre, pr.cuenta, COALESCE(r.estado, '1') AS activo,"
                + " pr.tipocuotas, pr.id FROM prestamos pr LEFT JOIN ruta r ON r.id_prestamo = pr.id LEFT JOIN clientes c ON c.id_cliente = pr.id_cliente"
                + " WHERE pr.id_usuario = ? AND pr.activo = 1"
                + " ORDER BY CASE WHEN r.posicion IS NULL THEN 1 ELSE 0 END, r.posicion, pr.fechainicial, pr.id", p.usuario());
        return f.isEmpty() ? Peticion.marca("id_cliente", "No hay préstamos activos para armar la ruta.") : f;
    }

    /** E19: replaces the user's route with the records sent, in their order (first occurrence of each active own loan). */
    static List<Map<String, Object>> guardar(Peticion p) throws Exception {
        String usuario = p.usuario();
        Map<Integer, String> estados = new HashMap<>();
        Set<Integer> orden = new LinkedHashSet<>();
        Matcher m = REGISTRO.matcher(p.texto("registros_ruta"));
        while (m.find()) {
            int id = Integer.parseInt(m.group(3));
            if (orden.add(id)) estados.put(id, estado(m.group(1)));
        }
        List<Map<String, Object>> prestamos = new ArrayList<>();
        for (int id : orden) {
            Map<String, Object> pr = p.fila("SELECT id, id_cliente, cuenta FROM prestamos WHERE id = ? AND id_usuario = ? AND activo = 1", id, usuario);
            if (pr != null) prestamos.add(pr);
        }
        if (prestamos.isEmpty()) return Peticion.marca("response", "La ruta enviada no tiene préstamos activos del usuario.");
        Map<Object, Object> enrutado = new HashMap<>();
        for (Map<String, Object> r : p.filas("SELECT id_prestamo, fecha_enrutado FROM ruta WHERE id_usuario = ?", usuario)) {
            enrutado.put(r.get("id_prestamo"), r.get("fecha_enrutado"));
        }
        p.ejecutar("DELETE FROM ruta WHERE id_usuario = ?", usuario);
        int posicion = 0;
        for (Map<String, Object> pr : prestamos) {
            Object fecha = enrutado.get(pr.get("id"));
            p.ejecutar("INSERT INTO ruta (id_usuario, id_prestamo, id_cliente, cuenta, posicion, estado, fecha_enrutado) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    usuario, pr.get("id"), pr.get("id_cliente"), pr.get("cuenta"), ++posicion,
                    estados.get(((Number) pr.get("id")).intValue()), fecha != null ? fecha : Peticion.hoy());
        }
        return Peticion.ok("Ruta guardada con " + posicion + " préstamos.");
    }

    /** E20: prepares the route for fecha_hoy (§2.0). */
    static List<Map<String, Object>> reparar(Peticion p) throws Exception {
        Prestamos.prepararRuta(p, p.usuario(), p.fecha("fecha_hoy"));
        return Peticion.ok("Ruta reparada.");
    }

    /** E21: removes the loan's entry from the user's route; the loan stays active. */
    static List<Map<String, Object>> quitar(Peticion p) throws Exception {
        Integer id = Prestamos.entero(p.texto("id_prestamo"));
        if (id == 0) id = Prestamos.activo(p, p.texto("id_cliente"), p.texto("cuenta"));
        int n = id == null ? 0 : p.ejecutar("DELETE FROM ruta WHERE id_prestamo = ? AND id_usuario = ?", id, p.usuario());
        return n == 0 ? Peticion.marca("response", "El cliente no está en la ruta.") : Peticion.ok("Cliente quitado de la ruta.");
    }
}
