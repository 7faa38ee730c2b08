package stubs;

import ai.nreal.framework.net.binder.Acceptor;
import ai.nreal.framework.net.binder.Connection;
import ai.nreal.framework.net.binder.Connector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the binder IPC bridge's native (C++) side, as shadows of the native methods of
 * Acceptor, Connector and Connection: a registry of servers by name, the connections handed to
 * native code with their handles, and what arrived on each.
 */
public class NativeBinder {
    private static final Map<String, Long> servers = new HashMap<>();
    private static final Map<Long, Integer> lastConnIds = new HashMap<>();
    private static final Map<String, Long> pending = new HashMap<>();
    /** The newest connection each acceptor or connector was handed, by its handle. */
    public static final Map<Long, Connection> connections = new HashMap<>();
    public static final Set<Long> ready = new HashSet<>();
    /** Connector handles whose connect failed. */
    public static final List<Long> failed = new ArrayList<>();
    /** What arrived per connection handle: "message <text>", "fd <fd> <text>", "removed". */
    public static final Map<Long, List<String>> received = new HashMap<>();
    private static long nextHandle = 1;

    /** Native code creates the acceptor of a server by that name; returns its handle. */
    public static long addServer(String name) {
        long handle = nextHandle++;
        servers.put(name, handle);
        System.out.println("native: server " + name + " handle=" + handle);
        return handle;
    }

    public static void reset() {
        servers.clear();
        lastConnIds.clear();
        pending.clear();
        connections.clear();
        ready.clear();
        failed.clear();
        received.clear();
    }

    private static long keep(long owner, Object conn) {
        long handle = nextHandle++;
        ((Connection) conn).setConnHandle(handle);
        connections.put(owner, (Connection) conn);
        return handle;
    }

    private static void arrived(long connHandle, String what) {
        System.out.println("native: connection " + connHandle + " <- " + what);
        received.computeIfAbsent(connHandle, h -> new ArrayList<>()).add(what);
    }

    /** A service's shadow, so that Robolectric's own ShadowService still serves Acceptor. */
    @Implements(Acceptor.class)
    public static class AcceptorSide extends ShadowService {
        @Implementation
        protected static long nativeGetAcceptorHandle(byte[] serverName) {
            long handle = servers.getOrDefault(new String(serverName), 0L);
            System.out.println("native: acceptor of " + new String(serverName) + " = " + handle);
            return handle;
        }

        @Implementation
        protected static int nativeGetNewConnId(long acceptorHandle) {
            return lastConnIds.merge(acceptorHandle, 1, Integer::sum);
        }

        @Implementation
        protected static void nativePreNewConnection(long acceptorHandle, int newConnId, Object conn) {
            long handle = keep(acceptorHandle, conn);
            pending.put(acceptorHandle + "/" + newConnId, handle);
            System.out.println("native: acceptor " + acceptorHandle + " new connection " + newConnId + " handle=" + handle);
        }

        @Implementation
        protected static void nativePostNewConnection(long acceptorHandle, int newConnId) {
            long handle = pending.remove(acceptorHandle + "/" + newConnId);
            ready.add(handle);
            System.out.println("native: acceptor " + acceptorHandle + " connection " + newConnId + " ready");
        }
    }

    @Implements(Connector.class)
    public static class ConnectorSide {
        @Implementation
        protected static void nativeNewConnection(long connectorHandle, Object conn) {
            long handle = keep(connectorHandle, conn);
            ready.add(handle);
            System.out.println("native: connector " + connectorHandle + " connected, handle=" + handle);
        }

        @Implementation
        protected static void nativeConnectFailed(long connectorHandle) {
            failed.add(connectorHandle);
            System.out.println("native: connector " + connectorHandle + " failed to connect");
        }
    }

    @Implements(Connection.class)
    public static class ConnectionSide {
        @Implementation
        protected static void nativeOnMessage(long connHandle, int connId, byte[] message) {
            arrived(connHandle, "message " + new String(message));
        }

        @Implementation
        protected static void nativeOnFd(long connHandle, int connId, int fd, byte[] message) {
            arrived(connHandle, "fd " + fd + " " + new String(message));
        }

        @Implementation
        protected static void nativeRemoveConnection(long connHandle, int connId) {
            arrived(connHandle, "removed");
        }
    }
}
