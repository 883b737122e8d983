/*
 * STAND-IN for the ESP device, which these machines lack. It is not the device: it answers the
 * admin messages ESP-View sends on TCP port 4100 (see shared/ESP-PROTOCOL.md) from a per-port state
 * held in memory, so that the Datascope, Loopback and Status tabs can run here.
 *
 * Start: java stubs/EspDevice.java PASSWORD   (listens on 127.0.0.1 port 4100)
 * Standard input, one command a line:
 *   PORT rx TEXT | PORT tx TEXT | PORT signals N | PORT interface N
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class EspDevice {

  /** The state of one serial port, shared by all connections. */
  static class Port {
    int signals = 0x166, iface = 1;
    int speed = 9600, data = 8, parity = 1, flow = 1, seconds;
    ByteArrayOutputStream rx = new ByteArrayOutputStream(), tx = new ByteArrayOutputStream();
    long totalRx, totalTx, loopStart, loopCount;
    int state = 2; // loopback: 2 terminated or never started, 3 running, 5 successful

    int charsPerSecond() {
      return speed / (data + 2 + (parity != 1 ? 1 : 0));
    }

    // Brings a running loopback up to now: its count, the byte totals, and its end
    void update(long now) {
      if (state != 3) return;
      long ms = now - loopStart;
      boolean done = seconds > 0 && ms >= seconds * 1000L;
      if (done) ms = seconds * 1000L;
      long count = charsPerSecond() * ms / 1000;
      totalRx += count - loopCount;
      totalTx += count - loopCount;
      loopCount = count;
      if (done) state = 5;
    }
  }

  static final Map<Integer, Port> ports = new HashMap<>();
  static String password;

  static synchronized Port port(int n) {
    return ports.computeIfAbsent(n, k -> new Port());
  }

  public static void main(String[] args) throws IOException {
    password = args[0];
    ServerSocket server = new ServerSocket(4100, 50, InetAddress.getByName("127.0.0.1"));
    Thread console = new Thread(EspDevice::readCommands);
    console.setDaemon(true);
    console.start();
    System.out.println("ESP stand-in listening on 127.0.0.1:4100");
    while (true) {
      Socket sock = server.accept();
      new Thread(() -> serve(sock)).start();
    }
  }

  static void readCommands() {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    try {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        String[] f = line.trim().split(" ", 3);
        if (f.length < 3) continue;
        try {
          Port p = port(Integer.parseInt(f[0]));
          synchronized (EspDevice.class) {
            byte[] text = f[2].getBytes(StandardCharsets.ISO_8859_1);
            switch (f[1]) {
              case "rx": p.rx.write(text); p.totalRx += text.length; break;
              case "tx": p.tx.write(text); p.totalTx += text.length; break;
              case "signals": p.signals = Integer.decode(f[2]); break;
              case "interface": p.iface = Integer.decode(f[2]); break;
              default: System.out.println("unknown command: " + line);
            }
          }
        } catch (NumberFormatException ex) {
          System.out.println("bad command: " + line);
        }
      }
    } catch (IOException ex) {
      // standard input closed: the device keeps serving
    }
  }

  static void serve(Socket sock) {
    boolean loggedIn = false;
    int client = 0;
    for (byte b : sock.getInetAddress().getAddress()) client = (client << 8) | (b & 0xFF);
    try (sock) {
      DataInputStream in = new DataInputStream(sock.getInputStream());
      DataOutputStream out = new DataOutputStream(sock.getOutputStream());
      while (true) {
        int length = in.readInt();
        int group = in.readUnsignedShort(), number = in.readUnsignedShort();
        in.readFully(new byte[8]);
        int portNumber = in.readInt();
        byte[] payload = new byte[Math.max(0, length - 20)];
        in.readFully(payload);
        DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(payload));

        if (group == 1 && number == 1) // login: int 30, then the password
          loggedIn = password.equals(new String(payload, 4, payload.length - 4, StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(answer);
        int replyNumber = number + 1023;
        long now = System.currentTimeMillis();
        int status = loggedIn ? 0 : 1;
        synchronized (EspDevice.class) {
          Port p = port(portNumber);
          p.update(now);
          if (group == 4 && number == 5) {
            a.writeInt(p.iface);
          } else if (group == 5 && number == 1) {
            replyNumber = 0x400;
            int[] fields = {client, (int) p.totalTx, (int) p.totalRx, p.state == 3 ? 7 : 0,
                            (int) p.totalTx, (int) p.totalRx, p.speed, p.data, p.parity, 1, p.flow};
            for (int v : fields) a.writeInt(v);
          } else if (group == 5 && number == 2) {
            replyNumber = 0x401;
            a.writeInt(0); a.writeInt(0); a.writeInt(0);
          } else if (group == 5 && number == 3) {
            replyNumber = 0x402;
            a.writeInt(p.signals);
          } else if (group == 7 && number == 2 && loggedIn) {
            p.speed = body.readInt(); p.data = body.readInt(); p.parity = body.readInt();
            p.flow = body.readInt(); p.seconds = body.readInt();
          } else if (group == 7 && number == 3 && loggedIn) {
            p.state = 3;
            p.loopStart = now;
            p.loopCount = 0;
          } else if (group == 7 && number == 4 && loggedIn) {
            if (p.state == 3) p.state = 2; else status = 12;
          } else if (group == 7 && number == 5) {
            long elapsed = (now - p.loopStart) / 1000;
            int remaining = p.state == 3 && p.seconds > 0 ? (int) Math.max(0, p.seconds - elapsed) : 0;
            int rate = p.state == 2 ? 0 : p.charsPerSecond();
            int[] fields = {p.state, remaining, (int) p.loopCount, (int) p.loopCount, rate, 0, 0};
            for (int v : fields) a.writeInt(v);
          } else if (group == 6 && number == 1) {
            byte[] rx = loggedIn ? take(p.rx) : new byte[0], tx = loggedIn ? take(p.tx) : new byte[0];
            a.writeInt(p.signals); a.writeInt(rx.length); a.writeInt(tx.length);
            a.write(rx); a.write(tx);
          } else if (group != 1 || number != 1) {
            status = 1; // a message this stand-in does not know
          }
        }
        if (!loggedIn) {
          // every reply keeps its full length, with zeros in place of the data
          int size = answer.size();
          answer.reset();
          a.write(new byte[size]);
        }
        out.writeInt(20 + answer.size());
        out.writeShort(group);
        out.writeShort(replyNumber);
        out.writeBytes("espadmin");
        out.writeShort(status);
        out.writeShort(0);
        answer.writeTo(out);
        out.flush();
      }
    } catch (IOException ex) {
      // the client closed the connection
    }
  }

  // Takes at most 1024 bytes of the port's pending data
  static byte[] take(ByteArrayOutputStream pending) {
    byte[] all = pending.toByteArray();
    int n = Math.min(all.length, 1024);
    pending.reset();
    pending.write(all, n, all.length - n);
    return java.util.Arrays.copyOf(all, n);
  }
}
