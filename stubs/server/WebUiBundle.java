// Stand-in for the game server's web UI download: GET /ui/manifest answers {"version", "url", "md5"}
// for the zip at GET /ui/garbevan_ui.zip, which is built at request time from the bundled copy in
// src/main/assets/garbevan_ui (the version is the zip's md5). The game's manifest_url points here.
package server;

import com.garbevan.util.MiscUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebUiBundle implements HttpHandler {

    private final String mBase;
    /** When set, the manifest names this md5 instead of the zip's (a download that fails its check). */
    public volatile String md5;

    WebUiBundle(String base) {
        mBase = base;
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = zip();
        if (exchange.getRequestURI().getPath().equals("/ui/manifest")) {
            String sum;
            try {
                sum = MiscUtil.convertByteArrayToHexString(MessageDigest.getInstance("MD5").digest(body));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            body = GameServer.obj("version", sum, "url", mBase + "/ui/garbevan_ui.zip", "md5", md5 != null ? md5 : sum)
                    .toString().getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        add(out, new File("src/main/assets/garbevan_ui"), "");
        out.close();
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                add(out, file, prefix + file.getName() + "/");
                continue;
            }
            // the file's own time, so the manifest's md5 and a later download agree
            ZipEntry entry = new ZipEntry(prefix + file.getName());
            entry.setTime(file.lastModified());
            out.putNextEntry(entry);
            out.write(Files.readAllBytes(file.toPath()));
        }
    }
}
