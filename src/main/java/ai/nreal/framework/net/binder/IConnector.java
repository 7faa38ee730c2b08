package ai.nreal.framework.net.binder;

import android.content.ServiceConnection;

/**
 * The connector's side of a binding to an Acceptor: it keeps the server name to ask for and the
 * native connector's handle.
 */
public abstract class IConnector implements ServiceConnection {
    protected byte[] serverName;
    protected long connectorHandle;

    public IConnector(byte[] serverName, long connectorHandle) {
        this.serverName = serverName;
        this.connectorHandle = connectorHandle;
    }
}
