/*
 * Stand-in for the Wi-Fi data-logger device (the device is not rebuilt here). It listens on
 * 127.0.0.1, TCP port 13577, answers the app's requests as the app reads them, keeps what they
 * set, stores the files they write and prints one line per request.
 *
 * Run:  java stubs/device/devicestub/DeviceStandIn.java [--temp C] [--humidity %] [--lux lx] [FILE.dlb ...]
 * Each .dlb file (a 64K log block as the app saves it) fills the next block of segment 0.
 * Tests start it in-process with start() and stop it with close().
 */
package devicestub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn implements Closeable {
    public static final int PORT = 13577;
    static final byte[] HEADER = {0x33, 0x35, 0x37, 0x37};
    static final int BLOCK = 0x10000, SEGMENT = 0x100000;

    // Readings returned by the status request; they may be changed while it runs
    public volatile double tempC = 25.0, humidity = 50.0, lux = 0;
    // What reached the device: each request's bytes, each printed line, the files written
    public final List<byte[]> requests = new CopyOnWriteArrayList<byte[]>();
    public final List<String> log = new CopyOnWriteArrayList<String>();
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    final byte[] memory = new byte[8 * SEGMENT];
    final byte[] fram = new byte[1024];
    int blocksLoaded;
    public volatile byte logEnable;
    byte lcdFlags, lcdInterval;
    // Set by a request whose data follows on the next connection
    int readAddr = -1, readLen;
    String fileName;
    long fileLen, fileSum;
    private ServerSocket server;

    public DeviceStandIn() {
        Arrays.fill(memory, (byte) 0xFF);
    }

    /** Puts a 64K log block in the next block of segment 0 and its first record's time in the index. */
    public void loadLog(byte[] block) {
        int n = blocksLoaded++;
        System.arraycopy(block, 0, memory, n * BLOCK, BLOCK);
        int e = n * 8;
        fram[e] = (byte) ((block[0] & 0xff) >> 1);
        fram[e + 1] = (byte) (((block[0] & 1) << 3) | ((block[1] >> 5) & 7));
        fram[e + 2] = (byte) (block[1] & 0x1f);
        System.arraycopy(block, 2, fram, e + 3, 3);
    }

    public DeviceStandIn start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        s.setSoTimeout(3000);
                        serve(s.getInputStream(), s.getOutputStream());
                    } catch (IOException | RuntimeException e) {
                        if (!server.isClosed()) {
                            say("connection error: " + e);
                        }
                    }
                }
            }
        }, "device stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    void say(String line) {
        log.add(line);
        System.out.println("device: " + line);
    }

    void serve(InputStream in, OutputStream out) throws IOException {
        if (readAddr >= 0) {                        // second connection of a 0x58 read
            out.write(memory, readAddr, readLen);
            say(String.format("sent %d bytes from 0x%06X", readLen, readAddr));
            readAddr = -1;
            return;
        }
        if (fileName != null) {                     // second connection of a '_' file write
            byte[] data = readUpTo(in, (int) fileLen);
            long sum = 0;
            for (byte b : data) {
                sum += b & 0xff;
            }
            files.put(fileName, data);
            say(String.format("file %s, %d bytes, sum %s", fileName, data.length,
                    data.length == fileLen && sum == fileSum ? "ok" : "BAD"));
            fileName = null;
            return;
        }
        byte[] head = readUpTo(in, 5);
        if (head.length < 5 || !Arrays.equals(Arrays.copyOf(head, 4), HEADER)) {
            say("bad header: " + Arrays.toString(head));
            return;
        }
        int cmd = head[4] & 0xff;
        int length = cmd == 0xD7 ? 23 : cmd == 0xD6 ? 25 : cmd == 0x33 ? 8 : cmd == 0x58 ? 32 : cmd == 0xD8 || cmd == 0x60 ? 5 : -1;
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(head);
        whole.write(readUpTo(in, length < 0 ? Integer.MAX_VALUE : length - 5));   // no reply: the app closes after its request
        byte[] r = whole.toByteArray();
        requests.add(r);
        ByteBuffer reply = ByteBuffer.allocate(cmd == 0x60 ? 1030 : 66);
        reply.put(HEADER).put((byte) cmd).put((byte) 0x06);
        switch (cmd) {
            case 0xD8:
                reply.putShort(10, (short) Math.round(tempC * 10)).putShort(12, (short) Math.round((tempC * 1.8 + 32) * 10))
                        .putShort(14, (short) Math.round(humidity * 10)).put(22, lcdFlags).put(23, lcdInterval)
                        .putInt(24, (int) Math.round(lux * 10)).put(64, logEnable).put(65, logEnable);
                say(String.format("status: %.1f C, %.1f %%, %.1f lx, logging %d", tempC, humidity, lux, logEnable));
                break;
            case 0xD7:
                logEnable = r[5];
                reply.put(logEnable).put(logEnable);
                say(String.format("logger: enable %d, schedule %d, overwrite %d, start %02X%02X%02X %02X%02X%02X, stop %02X%02X%02X %02X%02X%02X, interval %d s",
                        r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15], r[16], r[17], r[18], r[19],
                        ((r[20] & 0xff) << 16) | ((r[21] & 0xff) << 8) | (r[22] & 0xff)));
                break;
            case 0xD6:
                ByteBuffer b = ByteBuffer.wrap(r);
                say(String.format("DO0 source %d, mode %d, %.1f..%.1f; DO1 source %d, mode %d, %.1f..%.1f",
                        r[5], r[6], b.getFloat(7), b.getFloat(11), r[15], r[16], b.getFloat(17), b.getFloat(21)));
                break;
            case 0x33:
                lcdFlags = r[6];
                lcdInterval = r[7];
                reply.put(r[5]);
                say(String.format("LCD: flags 0x%02X, interval %d s", lcdFlags, lcdInterval));
                break;
            case 0x60:
                reply.put(fram);
                say("log index");
                break;
            case 0x58:
                ByteBuffer a = ByteBuffer.wrap(r);
                readAddr = a.getInt(5);
                readLen = a.getInt(9);
                say(String.format("read log memory 0x%06X, %d bytes", readAddr, readLen));
                break;
            case '_':
                ByteBuffer f = ByteBuffer.wrap(r);
                fileLen = f.getInt(5) & 0xffffffffL;
                fileSum = f.getInt(9) & 0xffffffffL;
                fileName = new String(r, 17, r[16], StandardCharsets.ISO_8859_1);
                return;
            case ']':
                String name = new String(r, 17, r[16], StandardCharsets.ISO_8859_1);
                files.remove(name);
                say("delete " + name);
                return;
            case 0x30:
                say("Wi-Fi mode " + r[5]);
                return;
            case 0x32:
                say("web key " + new String(r, 6, r[5], StandardCharsets.ISO_8859_1));
                return;
            case 0x5e:
                say("reset to defaults, reboot " + r[5]);
                return;
            case 0x2d:
                say("reboot");
                return;
            case 0xdc:
                byte[] mb = files.get("/local/mbport.cfg");
                say(mb == null ? "apply Modbus settings" : String.format("apply Modbus settings: port %d, idle timeout %d s",
                        ((mb[0] & 0xff) << 8) | (mb[1] & 0xff), ((mb[2] & 0xff) << 8) | (mb[3] & 0xff)));
                return;
            default:
                say(String.format("unknown command 0x%02X", cmd));
                return;
        }
        out.write(reply.array());
        out.flush();
    }

    static byte[] readUpTo(InputStream in, int max) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while (got.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - got.size()))) > 0) {
            got.write(buf, 0, n);
        }
        return got.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--temp")) {
                device.tempC = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--humidity")) {
                device.humidity = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--lux")) {
                device.lux = Double.parseDouble(args[++i]);
            } else {
                device.loadLog(Files.readAllBytes(Paths.get(args[i])));
                device.say("log file " + args[i] + " in block " + (device.blocksLoaded - 1));
            }
        }
        device.start();
        device.say("listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
