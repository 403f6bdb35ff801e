// Stand-in for the DVR device that WelsaVia logs in to; not the device's own software.
// Run: java stubs/Dvr.java PORT ACCOUNT PASSWORD [ALARM_CHANNEL ...]  (listens on 127.0.0.1:PORT)
// GET /cgi-bin/net_jpeg.cgi?ch=N: a fresh JPEG of channel N (0..19) with the alarm marks in a comment segment.
// GET /cgi-bin/net_time.cgi?time=yyyyMMddHHmmss: sets the DVR's clock. Both take HTTP Basic auth.
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Random;
import javax.imageio.ImageIO;

public class Dvr {
    static final int CHANNELS = 20;
    static final byte[] alarms = new byte[CHANNELS];
    static final Random random = new Random();
    static LocalDateTime clockSet = LocalDateTime.of(2000, 1, 1, 0, 0);
    static long clockSetAt = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        String auth = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes());
        java.util.Arrays.fill(alarms, (byte) '0');
        for (int i = 3; i < args.length; i++) alarms[Integer.parseInt(args[i])] = '1';
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cgi-bin/", exchange -> {
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
            byte[] body = null;
            int status = 200;
            try {
                if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                } else if (path.equals("/cgi-bin/net_jpeg.cgi") && query.startsWith("ch=")) {
                    int channel = Integer.parseInt(query.substring(3));
                    if (channel < 0 || channel >= CHANNELS) status = 404;
                    else body = frame(channel);
                } else if (path.equals("/cgi-bin/net_time.cgi") && query.startsWith("time=")) {
                    clockSet = LocalDateTime.parse(query.substring(5), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                    clockSetAt = System.currentTimeMillis();
                } else {
                    status = 404;
                }
            } catch (RuntimeException e) {
                status = 400;
            }
            System.out.println(exchange.getRequestURI() + " " + status);
            if (body != null) exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("DVR stand-in on 127.0.0.1:" + args[0]);
    }

    // 176x144: camera-like noise, the channel and the DVR's clock; FF D8, then the alarm segment, then the rest.
    static byte[] frame(int channel) throws IOException {
        BufferedImage image = new BufferedImage(176, 144, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 144; y++)
            for (int x = 0; x < 176; x++) {
                int grey = 60 + x / 3 + random.nextInt(60);
                image.setRGB(x, y, grey << 16 | grey << 8 | (grey + 30));
            }
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.drawString("CH " + (channel + 1), 8, 20);
        LocalDateTime clock = clockSet.plusNanos((System.currentTimeMillis() - clockSetAt) * 1_000_000);
        g.drawString(clock.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")), 8, 136);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(plain, 0, 2);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xFE, 0, (byte) (CHANNELS + 2)});
        out.write(alarms);
        out.write(plain, 2, plain.length - 2);
        return out.toByteArray();
    }
}
