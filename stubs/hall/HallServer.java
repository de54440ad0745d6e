/*
 * A plain stand-in for the hall server, which cannot be had here. It is not the real server: it
 * answers the installer's JCE commands 11 (start) and 22 (download info) from each request, with
 * the project's own codec, and serves the package files of one folder, Range requests included.
 *
 * Run alone (after mvn compile):
 *   java -cp target/classes stubs/hall/HallServer.java PORT DIR [--min V] [--max V] [--mismatch ID,ID]
 * DIR holds installer.apk (the installer update), hall.apk (id 0) and game.apk (id 1002).
 * --min and --max give the hall versions of the start reply (default 10001, no update);
 * --mismatch lists the ids whose package does not match the screen.
 */
package hall;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qqgame.core.common.jceCommonHttp.TPackageResp;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyDownInfoResp;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyStartResp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HallServer {
    /** Results the installer's MsgHandle names: HALL_RET_ERR and HALL_RET_PACKERR. */
    static final int RESULT_ERROR = 1;
    static final int RESULT_PACKAGE_ERROR = 2;

    private final File dir;
    private final int minVersion;
    private final int maxVersion;
    private final List<Integer> mismatchIds;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public HallServer(int port, File dir, int minVersion, int maxVersion, List<Integer> mismatchIds)
            throws IOException {
        this.dir = dir;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.mismatchIds = mismatchIds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] reply = answer(exchange.getRequestBody().readAllBytes(), baseUrl(exchange));
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } else {
                serveFile(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    /** This server's own URL as the client reached it, whatever host the request names. */
    private static String baseUrl(HttpExchange exchange) {
        InetSocketAddress local = exchange.getLocalAddress();
        return "http://" + local.getAddress().getHostAddress() + ":" + local.getPort() + "/";
    }

    /** Decodes a TPackageReq and answers a TPackageResp with one body per command. */
    byte[] answer(byte[] request, String base) {
        short[] cmds;
        int[] results;
        byte[][] bodies;
        int packageResult = 0;
        try {
            JceInputStream in = new JceInputStream(request);
            in.readShort(0, true);
            in.readInt(1, true);
            in.skipToTag(9);
            in.readHead(new int[2]);
            int count = in.readInt(0, true);
            cmds = new short[count];
            results = new int[count];
            bodies = new byte[count][];
            for (int i = 0; i < count; i++) {
                in.readHead(new int[2]);
                cmds[i] = in.readShort(0, true);
                byte[] body = in.readByteArray(1, true);
                in.skipToStructEnd();
                JceOutputStream out = new JceOutputStream();
                if (cmds[i] == 11) {
                    writeStart(out, body, base);
                } else if (cmds[i] == 22) {
                    writeDownInfo(out, new JceInputStream(body).readIntArray(0, true), base);
                } else {
                    results[i] = RESULT_ERROR;
                }
                bodies[i] = out.getFlushBytes();
            }
        } catch (RuntimeException e) {
            cmds = null;
            results = null;
            bodies = null;
            packageResult = RESULT_PACKAGE_ERROR;
        }
        JceOutputStream out = new JceOutputStream();
        TPackageResp.writeTPackageResp(out, (short) 1, 10001, packageResult, cmds, results, bodies);
        return out.getFlushBytes();
    }

    /** TBodyStartResp: the versions, installer.apk to update from, one stamp per asked command. */
    private void writeStart(JceOutputStream out, byte[] body, String base) {
        JceInputStream in = new JceInputStream(body);
        in.skipToTag(0);
        in.readHead(new int[2]);
        int count = in.readInt(0, true);
        short[] cmds = new short[count];
        int[] stamps = new int[count];
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < count; i++) {
            in.readHead(new int[2]);
            cmds[i] = in.readShort(0, true);
            stamps[i] = Math.max(now, in.readInt(1, true) + 1);
            in.skipToStructEnd();
        }
        File installer = new File(dir, "installer.apk");
        TBodyStartResp.writeTBodyStartResp(out, minVersion, maxVersion, base + installer.getName(),
                base, base, "", "", "", "", (int) installer.length(), cmds, stamps,
                null, null, null, null, null, null, null, null, null, null, null,
                0, UUID.randomUUID().toString());
    }

    /** TBodyDownInfoResp: for each asked id whose package is in the folder, its URL and size. */
    private void writeDownInfo(JceOutputStream out, int[] ids, String base) {
        List<Integer> found = new ArrayList<>();
        for (int id : ids) {
            if (packageOf(id).isFile()) {
                found.add(id);
            }
        }
        int[] gameIds = new int[found.size()];
        String[] urls = new String[gameIds.length];
        int[] sizes = new int[gameIds.length];
        boolean[] matches = new boolean[gameIds.length];
        for (int i = 0; i < gameIds.length; i++) {
            gameIds[i] = found.get(i);
            File file = packageOf(gameIds[i]);
            urls[i] = base + file.getName();
            sizes[i] = (int) file.length();
            matches[i] = !mismatchIds.contains(gameIds[i]);
        }
        TBodyDownInfoResp.writeTBodyDownInfoResp(out, gameIds, urls, sizes, matches);
    }

    private File packageOf(int id) {
        return new File(dir, id == 0 ? "hall.apk" : id == 1002 ? "game.apk" : "");
    }

    /** GET /NAME: DIR/NAME, or bytes a- or a-b of it with 206 when a Range asks for them. */
    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            OutputStream out = exchange.getResponseBody();
            in.seek(start);
            byte[] buf = new byte[8192];
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int min = 10001;
        int max = 10001;
        List<Integer> mismatch = new ArrayList<>();
        for (int i = 2; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--min": min = Integer.parseInt(args[i + 1]); break;
                case "--max": max = Integer.parseInt(args[i + 1]); break;
                case "--mismatch":
                    Arrays.stream(args[i + 1].split(",")).forEach(id -> mismatch.add(Integer.valueOf(id)));
                    break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        HallServer hall = new HallServer(Integer.parseInt(args[0]), new File(args[1]), min, max, mismatch);
        System.out.println("hall server on 127.0.0.1:" + hall.getPort() + " serving " + args[1]);
    }
}
