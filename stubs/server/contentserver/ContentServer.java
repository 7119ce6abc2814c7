// Stand-in for the app's content server: serves a folder by path (/pack/, /audio/, /image/) and
// stores POST /upload multipart files under <folder>/uploads/. Loopback only.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
    private final File root;
    private final int port;
    private HttpServer server;

    public ContentServer(File root, int port) {
        this.root = root;
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().equals("/upload")) {
                        upload(ex);
                    } else {
                        File f = new File(root, ex.getRequestURI().getPath());
                        if (!f.isFile()) {
                            ex.sendResponseHeaders(404, -1);
                            return;
                        }
                        ex.sendResponseHeaders(200, f.length());
                        OutputStream out = ex.getResponseBody();
                        Files.copy(f.toPath(), out);
                        out.close();
                    }
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write("\r\n".getBytes());
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        // body with a leading CRLF, so every delimiter is CRLF--boundary
        byte[] b = bos.toByteArray();
        byte[] delim = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(b, delim, start);
            if (next < 0) {
                break;
            }
            int body = indexOf(b, "\r\n\r\n".getBytes(), start);
            String headers = new String(b, start, body - start, "UTF-8");
            int i = headers.indexOf("filename=\"");
            if (i >= 0) {
                String name = headers.substring(i + 10, headers.indexOf('"', i + 10));
                File dir = new File(root, "uploads");
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(new File(dir, new File(name).getName()));
                out.write(b, body + 4, next - body - 4);
                out.close();
            }
            pos = next;
        }
        ex.sendResponseHeaders(200, -1);
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (b[i + j] != p[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) {
        ContentServer s = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        try {
            s.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("Serving " + args[0] + " on loopback port " + s.port);
    }
}
