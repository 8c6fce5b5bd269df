package jp.co.mitenex.odoritagirl;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;
import standin.Host;

/** Runs an environment activity through the stand-in host, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GameServer server;
    protected Host host;

    protected GameServer serverUp(int port) throws Exception {
        server = new GameServer(port, port % 1000 == 443).start();
        return server;
    }

    /** Starts the activity against a server on its port, and waits for the sign-in page. */
    protected Host signedIn(Class<? extends MainActivity> activity, int port) throws Exception {
        serverUp(port);
        host = new Host(activity).start();
        if (!host.waitForEvent("load: ", 10000)) throw new AssertionError("no sign-in: " + host.events);
        host.pump(Host.PAGE_LOAD_MILLISECONDS + 100);
        return host;
    }

    @After
    public void stopServer() {
        if (host != null && host.activity != null && !host.activity.isDestroyed()) host.controller.pause().stop().destroy();
        if (server != null) server.stop();
    }
}
