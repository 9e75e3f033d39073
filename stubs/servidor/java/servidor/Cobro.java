// Part of the stand-in for the app's PHP web service (stubs/servidor): daily payments
// (ServiciosPagosDiarios.php, E22-E24), users and cash box (ServiciosUsuarios.php, E25-E29),
// budget (ServiciosPresupuestos.php, E30-E31) and expenses (ServiciosGastos.php, E32-E33).
package servidor;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

final class Cobro {
    static void registrar(Map<String, Caso> casos) {
        casos.put("TAG_GuardarPagoDiario", Cobro::guardarPago);
        casos.put("TAG_CargarPagosDiarioHoy", Cobro::pagosHoy);
        casos.put("TAG_ModificarPagoDiario", Cobro::modificarPago);
        casos.put("TAG_CargarCierreCaja", Cobro::cierreCaja);
        casos.put("TAG_CerrarCajaDiario", Cobro::cerrarCaja);
        casos.put("TAG_DesbloquearUsuarios", Cobro::desbloquear);
        casos.put("TAG_solicitudDesbloqueo", Cobro::solicitudDesbloqueo);
        casos.put("TAG_ActualizarUsuario", Cobro::actualizarUsuario);
        casos.put("TAG_CargarPresupuesto", Cobro::presupuesto);
        casos.put("TAG_RegistrarPresupuesto", Cobro::registrarPresupuesto);
        casos.put("TAG_RegistrarGastos", Cobro::registrarGasto);
        casos.put("TAG_GastosFecha", Cobro::gastosFecha);
    }

    // ---- E22-E24 pagos diarios ----

    /** E22: one payment, or a skip (monto 0); the loan's route entry becomes Pago ("0"). */
    static List<Map<String, Object>> guardarPago(Peticion p) throws Exception {
        int id = Prestamos.entero(p.texto("id_prestamo"));
        Map<String, Object> pr = id > 0 ? p.fila("SELECT id, id_cliente, cuenta, activo FROM prestamos WHERE id = ?", id) : null;
        if (pr == null) {
            Integer activo = Prestamos.activo(p, p.texto("id_cliente"), p.texto("cuenta"));
            if (activo == null) return Peticion.marca("response", "Préstamo no encontrado");
            id = activo;
            pr = p.fila("SELECT id, id_cliente, cuenta, activo FROM prestamos WHERE id = ?", id);
        }
        if (((Number) pr.get("activo")).intValue() != 1) return Peticion.marca("response", "El préstamo ya está cerrado");
        Long monto = monto(p, "monto_pagar");
        if (monto == null || monto < 0) return Peticion.marca("response", "Monto inválido");
        String fecha = p.fecha("fecha_hoy");
        long saldoAntes = Prestamos.saldo(p, id);
        long idPago = p.insertar("INSERT INTO pagos (id_prestamo, id_usuario, id_cliente, cuenta, fecha, monto) VALUES (?, ?, ?, ?, ?, ?)",
                id, p.usuario(), pr.get("id_cliente"), pr.get("cuenta"), fecha, monto);
        if (monto > 0) {
            Prestamos.movimiento(p, p.usuario(), fecha, "Abono préstamo " + id, monto, 0, "PAGO", id, (int) idPago, null);
        }
        p.ejecutar("UPDATE ruta SET estado = '0' WHERE id_prestamo = ?", id);
        // The discount action sends the reduced balance as the amount and nuevo_saldo <= 0.
        Long nuevoSaldo = monto(p, "nuevo_saldo");
        if (monto >= saldoAntes) {
            cerrar(p, id, "pagado", 0, fecha);
        } else if (monto > 0 && nuevoSaldo != null && nuevoSaldo <= 0) {
            cerrar(p, id, "descuento", saldoAntes - monto, fecha);
        }
        return Peticion.ok(monto == 0 ? "Pago saltado (nulo) registrado" : "Pago registrado");
    }

    /** E23: the user's payments dated today (server date) on loans still open, nulos included. */
    static List<Map<String, Object>> pagosHoy(Peticion p) throws Exception {
        List<Map<String, Object>> filas = p.filas("SELECT pg.id, pg.id_cliente, COALESCE(c.nombre, '') AS nombre, pg.cuenta, pg.monto,"
                + " FORMATDATETIME(pg.log_fecha, 'yyyy-MM-dd HH:mm:ss') AS log_fecha"
                + " FROM pagos pg JOIN prestamos pr ON pr.id = pg.id_prestamo LEFT JOIN clientes c ON c.id_cliente = pg.id_cliente"
                + " WHERE pg.id_usuario = ? AND pg.fecha = ? AND pr.activo = 1 ORDER BY pg.id", p.usuario(), Peticion.hoy());
        return filas.isEmpty() ? Peticion.marca("id_cliente", "No hay pagos registrados hoy") : filas;
    }

    /** E24: a new amount for one of today's payments; its cash movement follows, and the loan may close. */
    static List<Map<String, Object>> modificarPago(Peticion p) throws Exception {
        Long monto = monto(p, "nuevoMonto");
        if (monto == null || monto < 0) return Peticion.marca("response", "Monto inválido");
        Map<String, Object> pg = p.fila("SELECT pg.id, pg.id_prestamo, pg.fecha, pr.activo, pr.montofinal FROM pagos pg"
                + " JOIN prestamos pr ON pr.id = pg.id_prestamo WHERE pg.id = ? AND pg.id_usuario = ?",
                Prestamos.entero(p.texto("idPagoDiario")), p.usuario());
        if (pg == null) return Peticion.marca("response", "Pago no encontrado");
        if (!pg.get("fecha").toString().equals(Peticion.hoy())) return Peticion.marca("response", "Solo se modifican pagos de hoy");
        if (((Number) pg.get("activo")).intValue() != 1) return Peticion.marca("response", "El préstamo ya está cerrado");
        int idPago = ((Number) pg.get("id")).intValue();
        int id = ((Number) pg.get("id_prestamo")).intValue();
        p.ejecutar("UPDATE pagos SET monto = ?, log_fecha = CURRENT_TIMESTAMP WHERE id = ?", monto, idPago);
        p.ejecutar("DELETE FROM movimientos WHERE id_pago = ?", idPago);
        if (monto > 0) {
            Prestamos.movimiento(p, p.usuario(), pg.get("fecha").toString(), "Abono préstamo " + id + " (modificado)", monto, 0, "PAGO", id, idPago, null);
        }
        if (Prestamos.saldo(p, id) <= 0) cerrar(p, id, "pagado", 0, Peticion.hoy());
        return Peticion.ok("Pago modificado");
    }

    /** Closes a loan (pagado / descuento) and takes it out of the route. */
    private static void cerrar(Peticion p, int id, String cierre, long descuento, String fecha) throws Exception {
        p.ejecutar("UPDATE prestamos SET activo = 0, cierre = ?, descuento = ?, fecha_cierre = ? WHERE id = ?", cierre, descuento, fecha, id);
        p.ejecutar("DELETE FROM ruta WHERE id_prestamo = ?", id);
    }

    // ---- E25-E29 usuarios y caja ----

    /** E25: the close of (user, date), or id_usuario "-1" when the box is not closed yet. */
    static List<Map<String, Object>> cierreCaja(Peticion p) throws Exception {
        Map<String, Object> f = p.fila("SELECT id_usuario, fecha_cierre, nombre_usuario, 'Caja cerrada' AS data_message FROM cierres_caja"
                + " WHERE id_usuario = ? AND fecha_cierre = ? AND activo = 1", p.usuario(), p.fecha("fecha_hoy"));
        return f == null ? Peticion.marca("id_usuario", "La caja de hoy no está cerrada") : List.of(f);
    }

    /** E26: records the close (one per user and date) and prepares the route for that date. */
    static List<Map<String, Object>> cerrarCaja(Peticion p) throws Exception {
        String fecha = p.fecha("fecha_cierre");
        p.ejecutar("MERGE INTO cierres_caja (id_usuario, fecha_cierre, nombre_usuario, app_version, id_imei, activo, creado)"
                + " KEY (id_usuario, fecha_cierre) VALUES (?, ?, ?, ?, ?, 1, CURRENT_TIMESTAMP)",
                p.usuario(), fecha, p.texto("nombre_usuario"), p.texto("app_version"), p.texto("id_imei"));
        Prestamos.prepararRuta(p, p.usuario(), fecha);
        return Peticion.ok("Caja cerrada y preparada");
    }

    /** E27: unblocks every user and device; "-1" (the app's "no records") when none was blocked. */
    static List<Map<String, Object>> desbloquear(Peticion p) throws Exception {
        int n = p.ejecutar("UPDATE usuarios SET bloqueado = 0 WHERE bloqueado <> 0")
                + p.ejecutar("UPDATE dispositivos SET bloqueado = 0 WHERE bloqueado <> 0");
        return n == 0 ? Peticion.marca("response", "No había usuarios ni teléfonos bloqueados") : Peticion.ok("Desbloqueados: " + n);
    }

    /** E28: a device asks to be let in; pending ("-1") until E27 unblocks it. */
    static List<Map<String, Object>> solicitudDesbloqueo(Peticion p) throws Exception {
        String imei = p.texto("imei");
        if (imei.isEmpty()) return Peticion.marca("response", "Falta el identificador del dispositivo");
        Map<String, Object> d = p.fila("SELECT bloqueado FROM dispositivos WHERE imei = ?", imei);
        if (d == null) {
            p.ejecutar("INSERT INTO dispositivos (imei, bloqueado, solicitado_en) VALUES (?, 1, CURRENT_TIMESTAMP)", imei);
            return Peticion.marca("response", "Solicitud registrada; el administrador no ha autorizado aún");
        }
        if (((Number) d.get("bloqueado")).intValue() != 0) return Peticion.marca("response", "El administrador no ha autorizado aún");
        return Peticion.ok("Dispositivo autorizado");
    }

    /** The text the collector form pre-fills key, question and answer with (strings.xml admin_web). */
    static final String MARCADOR_FORMULARIO = "Administre estos datos desde la web";

    /** E29: updates the user's names and email; key, question and answer each only when typed over the placeholder. */
    static List<Map<String, Object>> actualizarUsuario(Peticion p) throws Exception {
        String id = p.texto("et_cobrador_id").isEmpty() ? "0" : p.texto("et_cobrador_id");
        if (p.fila("SELECT id_usuario FROM usuarios WHERE id_usuario = ?", id) == null) return Peticion.marca("response", "Usuario no encontrado");
        String pila = p.texto("et_cobrador_nombrepila"), nombre = p.texto("et_cobrador_nombre"), email = p.texto("et_cobrador_email");
        if (pila.isEmpty() || nombre.isEmpty() || email.isEmpty()) return Peticion.marca("response", "Faltan datos requeridos");
        p.ejecutar("UPDATE usuarios SET nombre_pila = ?, nombre_usuario = ?, email = ? WHERE id_usuario = ?", pila, nombre, email, id);
        // A field left at the form's placeholder (or empty) keeps the stored value.
        for (String campo : new String[]{"clave", "pregunta", "respuesta"}) {
            String v = p.texto("et_cobrador_" + campo);
            if (!v.isEmpty() && !v.equals(MARCADOR_FORMULARIO)) p.ejecutar("UPDATE usuarios SET " + campo + " = ? WHERE id_usuario = ?", v, id);
        }
        return Peticion.ok("Datos actualizados");
    }

    // ---- E30-E31 presupuesto ----

    /** E30: Σ entra, Σ sale over all of the user's movements, and calle. */
    static List<Map<String, Object>> presupuesto(Peticion p) throws Exception {
        String u = p.usuario();
        return List.of(Peticion.valores("response", "1",
                "total_entra", p.numero("SELECT COALESCE(SUM(entra), 0) FROM movimientos WHERE id_usuario = ?", u),
                "total_sale", p.numero("SELECT COALESCE(SUM(sale), 0) FROM movimientos WHERE id_usuario = ?", u),
                "total_calle", Prestamos.calle(p, u),
                "data_message", "Presupuesto cargado"));
    }

    /** E31: adds to the budget (truncar 0) or replaces it (truncar 1) with an adjusting movement. */
    static List<Map<String, Object>> registrarPresupuesto(Peticion p) throws Exception {
        Long entra = monto(p, "entra");
        if (entra == null || entra < 0) return Peticion.marca("response", "Monto inválido");
        String u = p.usuario(), fecha = p.fecha("fecha_hoy");
        boolean nuevo = p.texto("truncar").equals("1");
        if (nuevo) {
            long caja = Prestamos.caja(p, u);
            if (caja != 0) Prestamos.movimiento(p, u, fecha, "Reemplazo del presupuesto anterior", Math.max(-caja, 0), Math.max(caja, 0), "AJUSTE", null, null, null);
        }
        String concepto = p.texto("concepto").isEmpty() ? (nuevo ? "Nuevo Presupuesto" : "Agregar Presupuesto") : p.texto("concepto");
        Prestamos.movimiento(p, u, fecha, concepto, entra, 0, "PRESUPUESTO", null, null, null);
        return List.of(Peticion.valores("response", "1", "operacion", concepto, "data_message", "Presupuesto registrado"));
    }

    // ---- E32-E33 gastos ----

    /** E32: an expense and its cash movement (sale). */
    static List<Map<String, Object>> registrarGasto(Peticion p) throws Exception {
        Long monto = monto(p, "monto");
        if (monto == null || monto <= 0) return Peticion.marca("response", "Monto inválido");
        String fecha = p.fecha("fecha");
        long idGasto = p.insertar("INSERT INTO gastos (id_usuario, fecha, monto, concepto) VALUES (?, ?, ?, ?)",
                p.usuario(), fecha, monto, p.texto("concepto"));
        Prestamos.movimiento(p, p.usuario(), fecha, "Gasto: " + p.texto("concepto"), 0, monto, "GASTO", null, null, (int) idGasto);
        return Peticion.ok("Gasto registrado");
    }

    /** E33: the user's expenses between the two dates, both included. */
    static List<Map<String, Object>> gastosFecha(Peticion p) throws Exception {
        String desde = p.fecha("fecha_inicial"), hasta = p.fecha("fecha_final");
        List<Map<String, Object>> filas = p.filas("SELECT id_usuario, concepto, fecha, monto FROM gastos"
                + " WHERE id_usuario = ? AND fecha BETWEEN ? AND ? ORDER BY fecha, id", p.usuario(), desde, hasta);
        return filas.isEmpty() ? Peticion.marca("id_usuario", "No hay gastos entre " + desde + " y " + hasta) : filas;
    }

    /** An amount field in whole pesos, or null when it is empty or not a number. */
    static Long monto(Peticion p, String campo) {
        try {
            return p.texto(campo).isEmpty() ? null : p.pesos(campo);
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }
}
