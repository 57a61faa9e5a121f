// Stand-in for the POS server's paywatcher endpoint (BuildConfig.API_URL), which can't be had
// here: HTTPS on 127.0.0.1:443 over one business's data, which it reads and updates in place.
package pos;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PosServer {
    private final HttpsServer server;

    public PosServer(JSONObject negocio) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // Its key is stubs/pos.p12, surefire's javax.net.ssl.keyStore.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/public/api/paywatcher.php", exchange -> {
            try {
                JSONObject answer = new JSONObject();
                int status = answer(negocio, new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), "UTF-8")
                ), "" + exchange.getRequestHeaders().getFirst("Authorization"), answer);
                byte[] bytes = answer.put("success", status == 200).toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            } catch (Exception error) {
                throw new IOException(error);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static int answer(JSONObject negocio, JSONObject request, String bearer,
        JSONObject answer) throws Exception {
        String action = request.optString("accion");
        JSONArray tokens = negocio.getJSONArray("tokens");
        String today = LocalDate.now(ZoneId.of("America/Lima")).toString();
        String ending = negocio.getString("fecha_fin");
        if (action.equals("vincular")) {
            if (!request.optString("codigo").equals(negocio.getString("codigo"))) {
                answer.put("error", "Código de vinculación no válido.");
                return 401;
            }
            tokens.put(UUID.randomUUID().toString());
            answer.put("token_dispositivo", tokens.get(tokens.length() - 1))
                .put("empresa_id", negocio.get("empresa_id"));
            return 200;
        }
        if (!bearer.startsWith("Bearer ") || !has(tokens, bearer.substring(7))) {
            answer.put("error", "Dispositivo no vinculado.");
            return 401;
        }
        if (action.equals("avisos")) {
            JSONArray notices = request.getJSONArray("avisos");
            for (int index = 0; index < notices.length(); index++) {
                negocio.getJSONArray("avisos").put(notices.get(index));
            }
            return 200;
        }
        if (!action.equals("estado")) {
            answer.put("error", "Acción desconocida.");
            return 400;
        }
        if (!ending.isEmpty() && ending.compareTo(today) < 0) {
            // ISO dates compare as strings.
            answer.put("error", "Suscripción vencida.");
            return 403;
        }
        JSONArray closures = negocio.getJSONArray("cierres");
        JSONArray left = new JSONArray();
        for (int index = 0; index < closures.length(); index++) {
            if (!has(request.getJSONArray("cierres_confirmados"),
                closures.getJSONObject(index).getString("id"))) {
                left.put(closures.get(index));
            }
        }
        JSONArray sales = negocio.getJSONArray("ventas");
        long count = 0;
        long centimos = 0;
        for (int index = 0; index < sales.length(); index++) {
            if (sales.getJSONObject(index).getString("fecha").equals(today)) {
                count++;
                centimos += sales.getJSONObject(index).getLong("centimos");
            }
        }
        JSONArray products = negocio.getJSONArray("productos");
        JSONArray low = new JSONArray();
        int lows = 0;
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.getJSONObject(index);
            if (product.getLong("stock") <= product.getLong("minimo") && ++lows <= 100) {
                low.put(new JSONObject(product, new String[] {"producto", "sucursal", "stock"}));
            }
        }
        answer.put("negocio", negocio.put("cierres", left).get("negocio"))
            .put("suscripcion", new JSONObject().put("fecha_fin", ending))
            .put("resumen", new JSONObject().put("fecha", today).put("ventas_cantidad", count)
                .put("ventas_centimos", centimos).put("stock_bajo", low)
                .put("stock_mas_de_100", lows > 100))
            .put("cierres", left);
        return 200;
    }

    private static boolean has(JSONArray array, String value) {
        for (int index = 0; index < array.length(); index++) {
            if (array.optString(index).equals(value)) return true;
        }
        return false;
    }
}
