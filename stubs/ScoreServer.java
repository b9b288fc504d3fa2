// A local stand-in for the game's score server, so that the score upload and the ranking can be
// run and tested on this machine. It answers the three requests that ScoreService sends (TYPE=1
// captcha, TYPE=2 score upload, TYPE=3 the best scores) in the form ScoreService parses, and
// keeps the scores in memory until it stops. Start it with: java stubs/ScoreServer.java [port]
// (port 8089 by default); it listens on 127.0.0.1 and answers on any path.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ScoreServer {
    /** MSISDN -> {KEY, the captcha digits} of the captcha last handed to that number. */
    static final Map<String, String[]> captchas = new HashMap<>();

    /** MSISDN -> its best score. */
    static final Map<String, Integer> scores = new HashMap<>();

    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // without an executor every request runs on the server's one thread, one at a time.
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server stand-in at http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String reply;
        try {
            switch (query.getOrDefault("TYPE", "")) {
                case "1":
                    reply = captcha(query, exchange);
                    break;
                case "2":
                    reply = upload(query);
                    break;
                case "3":
                    reply = top(query);
                    break;
                default:
                    reply = refuse(1000, "请求类型错误");
            }
        } catch (RuntimeException e) {
            reply = refuse(1000, "请求参数错误");
        }

        // refusals are answered with 200 too: their STATUS and MESSAGE are in the body.
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GAMESCORE>" + reply + "</GAMESCORE>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** TYPE=1: a new captcha for MSISDN, its KEY, where to send the upload, and the PNG. */
    static String captcha(Map<String, String> query, HttpExchange exchange) throws IOException {
        String msisdn = query.get("MSISDN");
        if (msisdn == null || !msisdn.matches("[0-9]+")) {
            return refuse(1001, "手机号码错误");
        }

        String digits = String.format("%04d", random.nextInt(10000));
        String key = Long.toHexString(random.nextLong());
        captchas.put(msisdn, new String[] {key, digits});
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        return "<STATUS>0</STATUS><KEY>" + key + "</KEY><URL>" + url + "</URL><CAPTCHA>"
                + Base64.getEncoder().encodeToString(png(digits)) + "</CAPTCHA>";
    }

    /**
     * TYPE=2: the captcha handed to MSISDN is used up by this try. USERCAPTCHA must match it, and
     * MD5 must be md5(MSISDN + SERVICEID + SCORE + USERCAPTCHA + KEY) as ScoreService computes it.
     */
    static String upload(Map<String, String> query) {
        String msisdn = query.get("MSISDN");
        String[] issued = captchas.remove(msisdn);
        if (issued == null) {
            return refuse(1002, "请先获取验证码");
        }

        String userCaptcha = query.get("USERCAPTCHA");
        if (!issued[1].equals(userCaptcha)) {
            return refuse(1003, "验证码错误");
        }

        String sum = md5(msisdn + query.get("SERVICEID") + query.get("SCORE") + userCaptcha + issued[0]);
        if (!sum.equalsIgnoreCase(query.get("MD5"))) {
            return refuse(1004, "校验码错误");
        }

        scores.merge(msisdn, Integer.parseInt(query.get("SCORE")), Math::max);
        return "<STATUS>0</STATUS>";
    }

    /** TYPE=3: the TOP (10 by default) best scores kept, ORDER 1 the best. */
    static String top(Map<String, String> query) {
        int count = Integer.parseInt(query.getOrDefault("TOP", "10"));
        List<Map.Entry<String, Integer>> list = new ArrayList<>(scores.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder reply = new StringBuilder("<STATUS>0</STATUS>");
        for (int i = 0; i < count && i < list.size(); i++) {
            reply.append("<PLAYER ORDER=\"").append(i + 1)
                    .append("\" MOBILETELE=\"").append(list.get(i).getKey())
                    .append("\" SCORE=\"").append(list.get(i).getValue()).append("\"/>");
        }
        return reply.toString();
    }

    static String refuse(int status, String message) {
        return "<STATUS>" + status + "</STATUS><MESSAGE>"
                + Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8)) + "</MESSAGE>";
    }

    static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** the digits in dark grey on white, 64x24. */
    static byte[] png(String digits) throws IOException {
        BufferedImage image = new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 24);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
        g.drawString(digits, 8, 18);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
