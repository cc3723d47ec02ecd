// Stand-in for the IM server: answers the library's three GETs from the users, groups and members added to it.
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImServerStub
{
  private final Gson gson = new Gson();
  private final Map<Long, Object> users = new ConcurrentHashMap<>();
  private final Map<Long, Object> groups = new ConcurrentHashMap<>();
  private final Map<Long, List<Object>> members = new ConcurrentHashMap<>();
  private HttpServer server;

  public void addUser(long uid, String username)
  {
    this.users.put(uid, Map.of("uid", uid, "username", username));
  }

  public void addGroup(long gid, String name, String desc)
  {
    this.groups.put(gid, Map.of("gid", gid, "name", name, "desc", desc));
    this.members.put(gid, new ArrayList<>());
  }

  public void addMember(long gid, long uid, int type)
  {
    this.members.get(gid).add(Map.of("uid", uid, "type", type));
  }

  public String start()
    throws IOException
  {
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.createContext("/", this::answer);
    this.server.start();
    return "http://127.0.0.1:" + this.server.getAddress().getPort();
  }

  public void stop()
  {
    this.server.stop(0);
  }

  private void answer(HttpExchange exchange)
    throws IOException
  {
    String[] path = exchange.getRequestURI().getPath().split("/");
    long id = Long.parseLong(path[2]);
    Object body = path[1].equals("users") ? this.users.get(id) : path.length > 3 ? this.members.get(id) : this.groups.get(id);
    byte[] bytes = this.gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
