// Stand-in for the band, not Xiaomi's code: one band with the quick app 环间图库 (page
// /pages/push) on it. The quick app takes a file by NodeHelper's protocol ("start", "d" + 8-digit
// index + chunk, "end", "error"), turns the joined hex text back into bytes and writes them under
// storage(), the folder that the system property band.dir names (default target/band).
package com.xiaomi.xms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Band {
    public static final String ID = "band-0001";
    public static final String NAME = "Xiaomi Smart Band 8";
    public static final String PAGE = "/pages/push";

    // switches for tests and tries
    public static boolean connected = true;
    public static boolean installed = true;
    public static boolean refusePermission = false;

    public static final Set<Permission> granted = ConcurrentHashMap.newKeySet();
    public static final Map<String, OnMessageReceivedListener> listeners = new ConcurrentHashMap<>();

    // the transfer that runs: target folder, file name and chunks by index
    private static String folder;
    private static String fileName;
    private static String[] chunks;

    public static void reset() {
        connected = true;
        installed = true;
        refusePermission = false;
        granted.clear();
        listeners.clear();
        chunks = null;
    }

    public static File storage() {
        return new File(System.getProperty("band.dir", "target/band"));
    }

    /** The quick app reads one message and answers it. */
    public static synchronized void receive(byte[] data) {
        String msg = new String(data, StandardCharsets.UTF_8);
        if (msg.startsWith("d")) {
            int n = Integer.parseInt(msg.substring(1, 9));
            if (chunks != null && n < chunks.length) {
                chunks[n] = msg.substring(9);
                answer("{\"c\":\"d\",\"n\":" + n + "}");
            }
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            String c = json.optString("c");
            if ("start".equals(c)) {
                folder = json.getString("d").replace("internal://", "");
                fileName = json.getString("f");
                chunks = new String[json.getInt("n")];
                answer("{\"c\":\"ready\"}");
            } else if ("end".equals(c) && chunks != null) {
                write();
                chunks = null;
            } else if ("error".equals(c)) {
                chunks = null;
            }
        } catch (JSONException | IOException e) {
            chunks = null;
        }
    }

    private static void write() throws IOException {
        StringBuilder hex = new StringBuilder();
        for (String chunk : chunks) {
            if (chunk == null) {
                throw new IOException("missing chunk");
            }
            hex.append(chunk);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        File file = new File(new File(storage(), folder), fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    // a device's answer arrives on the main looper, for the listener of the band's node
    private static void answer(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnMessageReceivedListener listener = listeners.get(ID);
                if (listener != null) {
                    listener.onMessageReceived(ID, text.getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }
}
