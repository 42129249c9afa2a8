/*
 * Stand-in for the ticketing backend, which cannot be had here: a small working server on this
 * machine (com.sun.net.httpserver, port chosen by the system) that answers the app's API calls
 * with the backend's rules, keeps its state in memory and reads its cinemas, cards and coupons
 * from stubs/data.txt. Payment is a billing stand-in: it declines unless a test's own call sets
 * approvePayments. Sign-in accepts any non-empty e-mail and password. Pages are plain HTML that
 * names the page. Tests and the start command run it in-process.
 */
package com.gardalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubServer {

    /** Set only by a test's own call: until then every payment is declined. */
    public boolean approvePayments = false;

    private final HttpServer http;
    private final Map<String, String> cards = new LinkedHashMap<>();
    private final Map<String, String[]> cinemas = new LinkedHashMap<>();
    private final Map<String, String[]> coupons = new HashMap<>();
    /** cinema|show|seat -> the session that holds the seat. */
    private final Map<String, String> seatLocks = new HashMap<>();
    private final Set<String> sold = new HashSet<>();
    /** CouponId -> the session that holds the coupon. */
    private final Map<String, String> couponHolders = new HashMap<>();
    private final Set<String> usedCoupons = new HashSet<>();
    private final List<Map<String, String>> bookings = new ArrayList<>();
    private int lastOrder = 0;

    public StubServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/data.txt"))) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("card")) cards.put(f[1], f[2]);
            else if (f[0].equals("cinema")) cinemas.put(f[1], f);
            else if (f[0].equals("coupon")) coupons.put(f[1], f);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "application/json";
        String reply;
        if (path.startsWith("page/") || path.startsWith("mobile/")) {
            type = "text/html";
            reply = "<html><body><h1>" + path + "</h1></body></html>";
        } else {
            Map<String, String> fields = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            try {
                reply = new JSONObject().put("ok", true).put("data", JSONObject.wrap(answer(path, fields))).toString();
            } catch (IllegalStateException e) {
                reply = "{\"ok\":false,\"error\":" + JSONObject.quote(e.getMessage()) + "}";
            } catch (Exception e) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /**
     * Answers one API call; a refusal is an IllegalStateException with the message for the user.
     */
    public synchronized Object answer(String path, Map<String, String> f) throws Exception {
        String session = f.get("sSessionId");
        String show = f.get("idcinema") + "|" + f.get("iCodEvento") + "|";
        String couponId = f.get("CouponId");
        switch (path) {
            case "checkFiscalServer":
                if (cinema(f)[6].isEmpty()) throw new IllegalStateException("Server fiscale non raggiungibile");
                return cinema(f)[6];
            case "getCardEnabled":
                List<Map<String, String>> enabled = new ArrayList<>();
                for (String id : cinema(f)[7].split(",")) {
                    if (cards.containsKey(id)) enabled.add(map("IdCarta", id, "Nome", cards.get(id)));
                }
                return enabled;
            case "setBloccoPosti":
                for (String seat : f.get("posti").split(",")) {
                    String holder = seatLocks.get(show + seat);
                    if (sold.contains(show + seat) || (holder != null && !holder.equals(session))) {
                        throw new IllegalStateException("Posto " + seat + " non disponibile");
                    }
                }
                for (String seat : f.get("posti").split(",")) seatLocks.put(show + seat, session);
                return "OK";
            case "setSbloccoPosti":
                seatLocks.entrySet().removeIf(e -> e.getKey().startsWith(show) && e.getValue().equals(session));
                return "OK";
            case "getIdOrdine":
                return String.valueOf(++lastOrder);
            case "executePayment":
                if (!approvePayments) throw new IllegalStateException("Pagamento rifiutato");
                byte[] md5 = MessageDigest.getInstance("MD5").digest(f.get("CC_PAN").getBytes(StandardCharsets.UTF_8));
                return map("IdTrans", "T" + f.get("idOrdine"), "PanMD5", String.format("%032x", new BigInteger(1, md5)));
            case "setAcquistoPostiTkt":
                List<String> seats = new ArrayList<>();
                for (String item : f.get("elencoPosti").split(";")) seats.add(item.substring(0, item.indexOf('[')));
                for (String seat : seats) {
                    if (!session.equals(seatLocks.get(show + seat))) throw new IllegalStateException("Posto " + seat + " non bloccato");
                }
                for (String seat : seats) {
                    seatLocks.remove(show + seat);
                    sold.add(show + seat);
                }
                Map<String, String> booking = map("idOrdine", f.get("idOrdine"), "iCodEvento", f.get("iCodEvento"),
                        "posti", String.join(" - ", seats), "idTrans", f.get("idTrans"), "sCodCC", f.get("sCodCC"));
                booking.put("sEmail", f.get("sEmail"));
                booking.put("idcinema", f.get("idcinema"));
                bookings.add(booking);
                return map("idOrdine", f.get("idOrdine"));
            case "checkOutCartTicketo":
                String[] coupon = coupons.get(f.get("code"));
                if (coupon == null || usedCoupons.contains(coupon[2])) throw new IllegalStateException("Codice non valido");
                List<Map<String, Object>> bagItems = new ArrayList<>();
                for (String seat : f.get("posti").split(",")) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("SeatId", seat);
                    if (bagItems.size() < Integer.parseInt(coupon[5])) item.put("Ticketo", map("NetPrice", coupon[6], "ExtraPrice", coupon[7]));
                    bagItems.add(item);
                }
                Map<String, Object> checkout = new HashMap<>();
                checkout.put("CouponId", coupon[2]);
                checkout.put("Coupon", Map.of("Promotion", map("Description", coupon[3], "Note", coupon[4])));
                checkout.put("BagItems", bagItems);
                return checkout;
            case "lockCouponTicketo":
                if (usedCoupons.contains(couponId)) throw new IllegalStateException("Codice già utilizzato");
                if (couponHolders.containsKey(couponId) && !couponHolders.get(couponId).equals(session)) {
                    throw new IllegalStateException("Il codice è in uso in un'altra sessione");
                }
                couponHolders.put(couponId, session);
                return map("CouponId", couponId);
            case "unlockCouponTicketo":
                couponHolders.remove(couponId, session);
                return map("CouponId", couponId);
            case "confirmCouponTicketo":
                if (!usedCoupons.add(couponId)) throw new IllegalStateException("Codice già utilizzato");
                couponHolders.remove(couponId);
                return map("CouponId", couponId);
            case "login":
                if (f.get("email").isEmpty() || f.get("password").isEmpty()) throw new IllegalStateException("E-mail e password obbligatorie");
                return map("session", UUID.randomUUID().toString());
            case "getCinema":
                List<Map<String, String>> list = new ArrayList<>();
                for (String[] c : cinemas.values()) {
                    list.add(map("id_cinema", c[1], "cinema", c[2], "province", c[3], "position", c[4], "circuito_di_pagamento", c[5]));
                }
                return list;
            case "getPrenotazioni":
                List<Map<String, String>> mine = new ArrayList<>();
                for (Map<String, String> b : bookings) {
                    if (b.get("sEmail").equals(f.get("sEmail")) && b.get("idcinema").equals(f.get("idcinema"))) mine.add(b);
                }
                return mine;
            default:
                throw new IOException("unknown call " + path);
        }
    }

    private String[] cinema(Map<String, String> f) {
        if (!cinemas.containsKey(f.get("idcinema"))) throw new IllegalStateException("Cinema sconosciuto");
        return cinemas.get(f.get("idcinema"));
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
