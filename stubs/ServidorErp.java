/*
 * Stand-in of the ERP server, which can't be had here: a plain Java program (the JDK's
 * com.sun.net.httpserver, no dependency) that answers the app's requests on a local port.
 * Each request is a POST whose body is the text of a general.FormData:
 *   "obj=clientes;"      -> the file data/clientes.json, {"clientes":[{...},...]}
 *   "doc=factura;id=7;"  -> the bytes of data/factura_7.pdf
 * What the data folder lacks is answered with 404 and a message.
 * Start: java stubs/ServidorErp.java [port, 0 for a free one] [data folder]
 * It prints its address (http://127.0.0.1:PORT/erp), the value for general.urlCnx.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ServidorErp {
    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path datos = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        srv.createContext("/", ex -> atender(ex, datos));
        srv.start();
        System.out.println("http://127.0.0.1:" + srv.getAddress().getPort() + "/erp");
    }

    static void atender(HttpExchange ex, Path datos) throws IOException {
        Map<String, String> pedido = new HashMap<>();
        for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split(";")) {
            int igual = par.indexOf('=');
            if (igual > 0) pedido.put(par.substring(0, igual).trim(), par.substring(igual + 1));
        }
        String nombre = pedido.containsKey("obj") ? pedido.get("obj") + ".json"
                : pedido.containsKey("doc") ? pedido.get("doc") + "_" + pedido.get("id") + ".pdf" : null;
        Path archivo = nombre == null ? null : datos.resolve(nombre);
        int estado = 200;
        byte[] respuesta;
        if (archivo != null && Files.isRegularFile(archivo)) {
            respuesta = Files.readAllBytes(archivo);
            ex.getResponseHeaders().set("Content-Type", nombre.endsWith(".pdf") ? "application/pdf" : "application/json; charset=utf-8");
        } else {
            estado = nombre == null ? 400 : 404;
            respuesta = (nombre == null ? "Petición sin obj ni doc" : "No existe " + nombre).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        ex.sendResponseHeaders(estado, respuesta.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(respuesta);
        }
    }
}
