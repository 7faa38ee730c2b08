/*
 * When the peer's binder dies, it asks the Connection to remove itself from native code under its
 * local id.
 */
package ai.nreal.framework.net.binder;

import android.os.IBinder;

public class IConnDeathRecipient implements IBinder.DeathRecipient {
    protected Connection conn = null;

    public IConnDeathRecipient(Connection conn) {
        this.conn = conn;
    }

    @Override
    public void binderDied() {
        conn.removeConnection(conn.getConnId());
    }
}
