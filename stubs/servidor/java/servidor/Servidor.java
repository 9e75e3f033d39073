// Stand-in for the app's PHP web service (<servidorAcual>/mobile/<Script>.php), which this
// repository does not have: a small HTTP server on 127.0.0.1 that answers the app's form-encoded
// POSTs with {"data":[...]} computed from an embedded H2 database (schema: stubs/servidor/esquema.sql).
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance opens its own numbered in-memory H2 database, runs the schema script statement by
 * statement, seeds one user row from the settings and lets the registering classes fill the table
 * of cases before the loopback server starts. A request's case is picked by its TAG_CASE form
 * field, or else by the script name with ".php" removed, and runs while holding the connection's
 * lock, so no two cases run at once. An unknown case or any exception still answers 200 with a
 * "response" row. Every value reaches the client as a JSON string, with BigDecimal numbers in
 * plain notation.
 */
public final class Servidor {
    private static final AtomicInteger BASES = new AtomicInteger();
    private final Map<String, Caso> casos = new HashMap<>();
    private final Connection con;
    private final HttpServer http;

    private Servidor(int puerto, Properties ajustes) throws Exception {
        con = DriverManager.getConnection("jdbc:h2:mem:servidor" + BASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        try (Statement st = con.createStatement()) {
            for (String sql : new String(Files.readAllBytes(Paths.get("stubs/servidor/esquema.sql")), StandardCharsets.UTF_8).split(";")) {
                if (!sql.replaceAll("--.*", "").trim().isEmpty()) st.execute(sql);
            }
        }
        new Peticion(null, con).ejecutar("INSERT INTO usuarios (id_usuario, nombre_usuario, nombre_pila, rol, email) VALUES (?, ?, ?, ?, ?)",
                ajustes.getProperty("idUsuario", "0"), ajustes.getProperty("nombreUsuario", ""),
                ajustes.getProperty("nombreAdministrador", ""), ajustes.getProperty("rolUsuario", "1"), ajustes.getProperty("email", ""));
        Clientes.registrar(casos);
        Prestamos.registrar(casos);
        Rutas.registrar(casos);
        Cobro.registrar(casos);
        Informes.registrar(casos);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext("/mobile/", this::atender);
        http.start();
    }

    /** Starts a server with a fresh database; port 0 takes a free one. */
    public static Servidor iniciar(int puerto, Properties ajustes) throws Exception {
        return new Servidor(puerto, ajustes);
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    /** The database, for a test to check what was stored. */
    public Connection conexion() {
        return con;
    }

    public void detener() {
        http.stop(0);
        try {
            con.close();
        } catch (SQLException ignored) {
        }
    }

    /** Reads the settings file named (the device's settings, with the server's "puerto") and serves until killed. */
    public static void main(String[] args) throws Exception {
        Properties ajustes = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/dispositivo.properties")) {
            ajustes.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Servidor s = iniciar(Integer.parseInt(ajustes.getProperty("puerto")), ajustes);
        System.out.println("servidor: http://127.0.0.1:" + s.puerto() + "/mobile/ (pid " + ProcessHandle.current().pid() + ")");
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        String script = ruta.substring(ruta.lastIndexOf('/') + 1).replace(".php", "");
        Map<String, String> campos = new LinkedHashMap<>();
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            campos.put(URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        String tag = campos.getOrDefault("TAG_CASE", script);
        List<Map<String, Object>> filas;
        synchronized (con) {
            Caso caso = casos.get(tag);
            try {
                filas = caso == null ? Peticion.marca("response", "Caso desconocido: " + tag) : caso.atender(new Peticion(campos, con));
            } catch (Exception e) {
                e.printStackTrace();
                filas = Peticion.marca("response", "Error del servidor: " + e.getMessage());
            }
        }
        byte[] json = json(filas).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, json.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(json);
        }
    }

    /** {"data":[...]} with every value as a JSON string (null as ""). */
    private static String json(List<Map<String, Object>> filas) {
        StringBuilder sb = new StringBuilder("{\"data\":[");
        for (int i = 0; i < filas.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('{');
            int j = 0;
            for (Map.Entry<String, Object> e : filas.get(i).entrySet()) {
                if (j++ > 0) sb.append(',');
                texto(sb, e.getKey());
                sb.append(':');
                Object v = e.getValue();
                texto(sb, v == null ? "" : v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v.toString());
            }
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    private static void texto(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
