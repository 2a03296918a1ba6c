// Replacement for the update server that com.miviza.NativeInterface.checkForUpdates asks, over a
// content folder: java stubs/updateserver/UpdateServer.java <folder> <port>
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves files under a folder on the given loopback port, answering 404 for any path that is not a
 * file, and answers /check.php with the group's files whose subfolder name ends in a number above
 * the revision query parameter.
 */
public class UpdateServer {
    private static final Pattern TRAILING_NUMBER = Pattern.compile("\\d+$");

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            File file = new File(root, uri.getPath());
            byte[] body;
            if (uri.getPath().equals("/check.php"))
                body = check(root, uri.getQuery()).getBytes(StandardCharsets.UTF_8);
            else if (file.isFile())
                body = Files.readAllBytes(file.toPath());
            else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Lists, one per line, each file at root/group/sub/file whose folder name sub ends in a number
     * greater than the given revision.
     */
    private static String check(File root, String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        String group = params.get("group");
        long revision = Long.parseLong(params.get("revision"));
        StringBuilder answer = new StringBuilder();
        File[] subs = new File(root, group).listFiles(File::isDirectory);
        if (subs == null)
            return "";
        Arrays.sort(subs);
        for (File sub : subs) {
            Matcher number = TRAILING_NUMBER.matcher(sub.getName());
            if (!number.find() || Long.parseLong(number.group()) <= revision)
                continue;
            File[] files = sub.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files)
                answer.append(group).append('/').append(sub.getName()).append('/').append(file.getName()).append('\n');
        }
        return answer.toString();
    }
}
