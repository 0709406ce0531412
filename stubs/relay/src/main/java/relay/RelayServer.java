// Stand-in for the pat relay server: on 127.0.0.1, it puts each authenticated connection in a room and hands a pat
// to every other connection in that room, marked with the sender's player UUID.
package relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RelayServer extends WebSocketServer {

    /** What an authenticated connection carries: its room and, when it gave one, its player's UUID. */
    private record Member(String room, String uuid) {
    }

    public RelayServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
    }

    @Override
    public void onStart() {
        System.out.println("[Relay] Listening on " + getAddress());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("[Relay] Connection from " + conn.getRemoteSocketAddress());
        conn.send(message("auth_required").toString());
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject json;
        String type;
        try {
            json = JsonParser.parseString(text).getAsJsonObject();
            type = json.get("type").getAsString();
        } catch (RuntimeException e) {
            conn.send(error("malformed message"));
            return;
        }
        Member sender = conn.getAttachment();
        if (type.equals("auth") && json.has("server_ip")) {
            sender = new Member(json.get("server_ip").getAsString(), json.has("player_uuid") ? json.get("player_uuid").getAsString() : null);
            conn.setAttachment(sender);
            int size = roomSize(sender.room());
            System.out.println("[Relay] " + sender.uuid() + " joined room " + sender.room() + " (" + size + " in room)");
            JsonObject reply = message("auth_success");
            reply.addProperty("room_size", size);
            conn.send(reply.toString());
        } else if (type.equals("pat") && json.has("target_entity_id")) {
            if (sender == null) {
                conn.send(error("not authenticated"));
                return;
            }
            JsonObject pat = message("pat");
            pat.add("target_entity_id", json.get("target_entity_id"));
            if (sender.uuid() != null) pat.addProperty("from", sender.uuid());
            for (WebSocket other : getConnections()) {
                Member member = other.getAttachment();
                if (other != conn && member != null && member.room().equals(sender.room())) other.send(pat.toString());
            }
            System.out.println("[Relay] Pat on entity " + json.get("target_entity_id") + " from " + sender.uuid() + " in room " + sender.room());
        } else {
            conn.send(error("unknown or incomplete message: " + type));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member member = conn.getAttachment();
        System.out.println("[Relay] Connection closed" + (member == null ? "" : ", " + member.uuid() + " left room " + member.room()));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[Relay] Error: " + ex);
    }

    private int roomSize(String room) {
        int size = 0;
        for (WebSocket conn : getConnections()) {
            Member member = conn.getAttachment();
            if (member != null && member.room().equals(room)) size++;
        }
        return size;
    }

    private static JsonObject message(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        return json;
    }

    private static String error(String why) {
        JsonObject json = message("error");
        json.addProperty("error", why);
        return json.toString();
    }
}
