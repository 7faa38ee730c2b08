package ai.nreal.glasses.api;

import ai.nreal.glasses.control.Sdk.IGlassesCommand;
import ai.nreal.glasses.control.Sdk.IGlassesEvent;
import ai.nreal.glasses.control.Sdk.glasses_api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the glasses service, the other app that drives the glasses: it keeps the values
 * set by commands, checks and reads update files, and calls its listeners back.
 */
public class service extends Service {
    private final Map<String, String> values = new HashMap<>();
    /** Listeners by their binder, so that one registered twice is called once. */
    private final Map<IBinder, IGlassesEvent> listeners = new LinkedHashMap<>();

    /** The name of glasses_api's constant for a command, "" for none. */
    private static String nameOf(int command) {
        try {
            for (Field field : glasses_api.class.getFields()) {
                if (field.getName().startsWith("GLASSES_CMD_") && field.getInt(null) == command) {
                    return field.getName();
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return "";
    }

    private final IGlassesCommand.Stub binder = new IGlassesCommand.Stub() {
        @Override
        public String command_exec(int type, String data) {
            // a SET keeps its value; its GET, named alike, reads it back
            String name = nameOf(type);
            String answer;
            if (name.contains("_SET_")) {
                values.put(name, data);
                answer = data;
            } else {
                answer = values.getOrDefault(name.replace("_GET_", "_SET_"), "");
            }
            System.out.println("glasses service: command " + type + "(" + data + ") -> \"" + answer + "\"");
            return answer;
        }

        @Override
        public void registerReceiveListener(IGlassesEvent listener) {
            listeners.put(listener.asBinder(), listener);
        }

        @Override
        public void unregisterReceiveListener(IGlassesEvent listener) {
            listeners.remove(listener.asBinder());
        }

        @Override
        public boolean need_ota(String path) {
            File file = new File(path);
            return file.isFile() && file.length() > 0;
        }

        @Override
        public void glasses_do_ota(String path) throws RemoteException {
            boolean success = need_ota(path);
            if (success) {
                long length = new File(path).length();
                long done = 0;
                byte[] chunk = new byte[4096];
                try (InputStream in = new FileInputStream(path)) {
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        done += n;
                        for (IGlassesEvent l : listeners.values()) l.onProgress((int) (done * 100 / length));
                    }
                } catch (IOException e) {
                    success = false;
                }
            }
            for (IGlassesEvent l : listeners.values()) l.onFinish(success);
        }

        @Override
        public void start_sdk() throws RemoteException {
            for (IGlassesEvent l : listeners.values()) l.onConnect(Process.myPid());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
