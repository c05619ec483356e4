// Stand-in (stubs/) per il gateway dell'organizzazione, che qui non si può avere: una piccola
// sostituzione funzionante su 127.0.0.1, per provare l'app. Avvio: java stubs/Gateway.java [porta]
// Arruolamento con codice monouso (token e chiave dell'organizzazione), endpoint push, backlog con
// ETag e versione, avvisi cifrati in blob v1 (formato in BlobV1.kt), risposte TAKE/READ, manifest
// delle versioni. L'operatore aggiunge avvisi e versioni con curl (vedi README).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Gateway {
    static final SecureRandom caso = new SecureRandom();
    static final byte[] chiave = new byte[32];
    static final String kid = "k-" + esa(casuali(3));
    static final String codice = esa(casuali(6));
    static boolean codiceUsato;
    static final Map<String, String> credenziali = new HashMap<>();   // token -> credId
    static final Map<String, String> endpoint = new HashMap<>();      // credId -> endpoint push
    static final List<Map<String, String>> avvisi = new ArrayList<>();
    static long versione = 1;
    static String manifest = "{\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"\"}";

    public static void main(String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        caso.nextBytes(chiave);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/", Gateway::gestisci);
        server.start();
        String base = "http://127.0.0.1:" + porta;
        System.out.println("{\"enroll\":\"" + base + "/enroll\",\"code\":\"" + codice + "\",\"gateway\":\"" + base
            + "\",\"fp\":\"" + esa(MessageDigest.getInstance("SHA-256").digest(chiave)) + "\"}");
    }

    static synchronized void gestisci(HttpExchange x) {
        try {
            Map<String, String> p = modulo(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = Objects.toString(x.getRequestHeaders().getFirst("Authorization"), "");
            String credId = credenziali.get(auth.replaceFirst("^Bearer ", ""));
            String via = x.getRequestURI().getPath();
            if (via.startsWith("/api/") && credId == null) { rispondi(x, 401, "token sconosciuto"); return; }
            switch (via) {
                case "/enroll" -> {
                    if (codiceUsato || !codice.equals(p.get("code"))) { rispondi(x, 403, "codice non valido"); return; }
                    codiceUsato = true;
                    String token = esa(casuali(16)), nuovo = "cred-" + (credenziali.size() + 1);
                    credenziali.put(token, nuovo);
                    rispondi(x, 200, "{\"credId\":\"" + nuovo + "\",\"kid\":\"" + kid + "\",\"token\":\"" + token
                        + "\",\"key\":\"" + Base64.getEncoder().encodeToString(chiave) + "\"}");
                }
                case "/api/endpoint" -> { endpoint.put(credId, p.get("endpoint")); rispondi(x, 200, "{}"); }
                case "/api/backlog" -> {
                    String etag = "\"v" + versione + "\"";
                    x.getResponseHeaders().set("ETag", etag);
                    if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) { rispondi(x, 304, null); return; }
                    StringJoiner lista = new StringJoiner(",");
                    for (Map<String, String> a : avvisi) lista.add(json(a));
                    rispondi(x, 200, "{\"version\":" + versione + ",\"messages\":[" + lista + "]}");
                }
                case "/api/ack" -> {
                    Map<String, String> a = avvisi.stream().filter(v -> v.get("ackId").equals(p.get("ackId")) && !v.get("ackId").isEmpty())
                        .findFirst().orElse(null);
                    String pre = "TAKE".equals(p.get("choice")) ? "acked" : "READ".equals(p.get("choice")) ? "read" : null;
                    if (a == null || pre == null) { rispondi(x, 404, "avviso o scelta sconosciuti"); return; }
                    a.put(pre + "At", "" + System.currentTimeMillis() / 1000);
                    a.put(pre + "By", credId);
                    versione++;
                    rispondi(x, 200, "{}");
                }
                case "/operatore/avviso" -> {
                    Map<String, String> a = new LinkedHashMap<>();
                    a.put("msgId", "m" + (avvisi.size() + 1));
                    a.put("time", "" + System.currentTimeMillis() / 1000);
                    a.put("ackId", p.getOrDefault("ackId", ""));
                    a.put("ackStyle", p.getOrDefault("ackStyle", ""));
                    Map<String, String> corpo = new LinkedHashMap<>();
                    for (String k : List.of("title", "message", "channel", "priority")) corpo.put(k, p.getOrDefault(k, k.equals("priority") ? "3" : ""));
                    if ("1".equals(p.get("encrypted"))) {
                        a.put("bodyEncryption", "v1");
                        a.put("blob", blob(json(corpo)));
                    } else a.putAll(corpo);
                    avvisi.add(a);
                    versione++;
                    rispondi(x, 200, a.get("msgId"));
                }
                case "/operatore/versione" -> {
                    manifest = "{\"versionCode\":" + Integer.parseInt(p.get("versionCode")) + ",\"versionName\":\""
                        + p.get("versionName") + "\",\"url\":\"" + p.get("url") + "\"}";
                    rispondi(x, 200, manifest);
                }
                case "/android/version.json" -> rispondi(x, 200, manifest);
                default -> rispondi(x, 404, "sconosciuto");
            }
        } catch (Exception e) {
            try { rispondi(x, 400, String.valueOf(e)); } catch (Exception ignorata) { }
        }
    }

    /** Blob v1: 0x01, lunghezza del kid, kid, nonce da 12 byte, cifrato AES-GCM con tag. */
    static String blob(String corpo) throws Exception {
        byte[] nonce = casuali(12), k = kid.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chiave, "AES"), new GCMParameterSpec(128, nonce));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1); b.write(k.length); b.write(k); b.write(nonce); b.write(c.doFinal(corpo.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(b.toByteArray());
    }

    /** Numeri (time, priority, *At) come numeri, il resto come testo. */
    static String json(Map<String, String> m) {
        StringJoiner o = new StringJoiner(",", "{", "}");
        m.forEach((k, v) -> o.add("\"" + k + "\":" + (k.equals("time") || k.equals("priority") || k.endsWith("At")
            ? Long.parseLong(v.trim()) : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"")));
        return o.toString();
    }

    static Map<String, String> modulo(String testo) {
        Map<String, String> p = new HashMap<>();
        for (String coppia : testo.split("&")) {
            String[] kv = coppia.split("=", 2);
            if (kv.length == 2) p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return p;
    }

    static void rispondi(HttpExchange x, int codice, String corpo) throws Exception {
        byte[] b = corpo == null ? new byte[0] : corpo.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(codice, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    static byte[] casuali(int n) { byte[] b = new byte[n]; caso.nextBytes(b); return b; }

    static String esa(byte[] b) { StringBuilder s = new StringBuilder(); for (byte v : b) s.append(String.format("%02x", v)); return s.toString(); }
}
