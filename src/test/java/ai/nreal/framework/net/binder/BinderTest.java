/*
 * Robolectric tests of the binder connection layer. Each test resets NativeBinder, registers a
 * server named "server" and starts a listening Acceptor through BinderExample; tests then connect
 * with native handle 7. accepted() and connected() look up the two Connection ends by handle in
 * NativeBinder.connections. The checks read what NativeBinder lists as ready, failed or received
 * for each handle. A last test drives the EventLoop handler thread.
 */
package ai.nreal.framework.net.binder;

import static examples.BinderExample.connect;
import static examples.BinderExample.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.glasses.notification.notification;

import android.app.Application;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.NativeBinder;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private long server;
    private Acceptor acceptor;

    @Before
    public void listenOnServer() {
        NativeBinder.reset();
        server = NativeBinder.addServer("server");
        acceptor = listen(context);
    }

    private Connection accepted() {
        return NativeBinder.connections.get(server);
    }

    private Connection connected() {
        return NativeBinder.connections.get(7L);
    }

    @Test
    public void listenRunsForegroundServiceAndHandsOutAcceptor() {
        // Listening runs the Acceptor in the foreground, using the shared notification's id and a
        // titled notification; onBind hands out the same local IConnectorOrAcceptor.Stub each
        // time.
        assertEquals(notification.getNotificationId(), shadowOf(acceptor).getLastForegroundNotificationId());
        assertNotNull(shadowOf(acceptor).getLastForegroundNotification().extras.getString("android.title"));
        IBinder binder = acceptor.onBind(null);
        assertSame(binder, acceptor.onBind(null));
        assertTrue(IConnectorOrAcceptor.Stub.asInterface(binder) instanceof IConnectorOrAcceptor.Stub);
    }

    @Test
    public void connectTellsBothNativeSidesAndUnknownServerFails() {
        connect(context, "server", 7L);
        // Both ends are reported ready, and each end's remote id names the other end's own id. A
        // server name nobody registered reports only its handle 8 as failed.
        assertTrue(NativeBinder.ready.containsAll(Arrays.asList(accepted().getConnHandle(), connected().getConnHandle())));
        assertEquals(accepted().getConnId(), connected().getRemoteConnId());
        assertEquals(connected().getConnId(), accepted().getRemoteConnId());
        assertTrue(NativeBinder.failed.isEmpty());

        connect(context, "unknown", 8L);
        assertEquals(Collections.singletonList(8L), NativeBinder.failed);
    }

    @Test
    public void messagesAndFdsReachThePeerAndNeedOne() {
        connect(context, "server", 7L);
        // Each payload reaches only the other end, tagged "message", or "fd" with its descriptor.
        // A Connection that was never connected returns false for both kinds of send.
        assertTrue(connected().sendMessage("ping".getBytes()));
        assertTrue(accepted().sendMessage("pong".getBytes()));
        assertTrue(accepted().sendFd(-1, "nofd".getBytes()));
        assertEquals(Arrays.asList("message ping"), NativeBinder.received.get(accepted().getConnHandle()));
        assertEquals(Arrays.asList("message pong", "fd -1 nofd"), NativeBinder.received.get(connected().getConnHandle()));

        Connection lonely = new Connection();
        assertFalse(lonely.sendMessage("x".getBytes()));
        assertFalse(lonely.sendFd(-1, "x".getBytes()));
    }

    @Test
    public void closeDeathAndDisconnectRemoveTheConnection() {
        Connector connector = connect(context, "server", 7L);
        // Closing one end tells the peer "removed".
        connected().close();
        assertEquals(Arrays.asList("removed"), NativeBinder.received.get(accepted().getConnHandle()));

        // the acceptor's process dies: its binder's death recipients are told
        ShadowBinder acceptorSide = Shadow.extract(accepted().getConnOnRecv().asBinder());
        // That binder holds exactly one death recipient, and invoking it tells the connector end
        // "removed".
        assertEquals(1, acceptorSide.getDeathRecipients().size());
        acceptorSide.getDeathRecipients().get(0).binderDied();
        assertEquals(Arrays.asList("removed"), NativeBinder.received.get(connected().getConnHandle()));

        // disconnect unbinds exactly one service connection.
        connector.disconnect(context);
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
    }

    @Test
    public void eventLoopRunsPostedWorkOnItsThreadUntilStopped() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        String[] thread = new String[1];
        EventLoop.getInstance().getHandler().post(() -> {
            thread[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        // The five-second bounds keep a broken loop from hanging the test. The posted work must
        // run on the thread named "EventLoop", and StopEventLoop must end that thread.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("EventLoop", thread[0]);
        EventLoop.StopEventLoop();
        EventLoop.getInstance().getHandlerThread().join(5000);
        assertFalse(EventLoop.getInstance().getHandlerThread().isAlive());
    }
}
