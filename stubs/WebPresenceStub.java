// Stand-in for the online-presence web server named by Controller.baseUrl, which can't be reached
// from here. Start it with: java stubs/WebPresenceStub.java PORT [ONLINE_NUMBER...]
// and run the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so its requests come
// here. Each reply has one ';'-ended piece per number sent, in the order sent: "number=1" for the
// online numbers given at start and "number=0" for any other.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class WebPresenceStub {
    public static void main(String[] args) throws Exception {
        List<String> online = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/getonline", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            StringBuilder reply = new StringBuilder();
            for (String number : query.substring(query.indexOf('&') + 1).split(":")) {
                reply.append(number).append('=').append(online.contains(number) ? 1 : 0).append(';');
            }
            System.out.println("answered " + query);
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }
}
