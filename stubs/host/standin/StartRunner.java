/*
 * The start command's runner (stubs/, see README): starts the stand-in game server on 127.0.0.1
 * at the chosen environment's port, then that environment's activity under Robolectric through
 * Host, and prints what the screen shows. It reads commands on standard input, one a line:
 *   <URL>             the page opens the URL (a link), e.g. odori-sound://begin_bgm?file=bgm01&id=1
 *   alert <message>   the page calls alert(message)
 *   press <button>    presses the button with that text on the dialog showing
 *   tap <button>      taps a footer button: back, forward, reload or menu
 *   back              the back key
 *   leave / return    the app goes to the background / comes back
 *   restart           the activity finishes and starts again, preferences and files kept
 *   referrer <text>   Google Play's INSTALL_REFERRER broadcast with that referrer
 *   server up / server down   starts or stops the stand-in game server
 *   quit
 */
package standin;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.mitenex.odoritagirl.MainActivity;
import jp.co.mitenex.odoritagirl.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    private static final String EOF = "\0";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The server of each environment: 8400, 8500, 8700 over http, the others over https. */
    static int port(String activity) {
        switch (activity) {
            case "ProductActivity": return 443;
            case "StagingActivity": return 30443;
            case "WorkActivity": return 20443;
            default: return Integer.parseInt(activity.replaceAll("\\D", ""));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String name = System.getProperty("odori.activity", "Dev8400Activity");
        Class<? extends MainActivity> activityClass =
                (Class<? extends MainActivity>) Class.forName("jp.co.mitenex.odoritagirl." + name);
        int port = port(name);
        boolean https = port % 1000 == 443;
        GameServer server = Boolean.getBoolean("odori.noServer") ? null : new GameServer(port, https).start();
        System.out.println(server != null ? "stand-in game server on 127.0.0.1:" + port : "no game server");

        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (java.util.Scanner in = new java.util.Scanner(System.in, "UTF-8")) {
                while (in.hasNextLine()) lines.add(in.nextLine().trim());
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        Host host = new Host(activityClass);
        host.listener = System.out::println;
        System.out.println("starting " + name);
        host.start();
        while (true) {
            String line = lines.poll();
            if (line == null) {
                safely(() -> host.pump(20));
                continue;
            }
            if (line.equals(EOF) || line.equals("quit")) break;
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            final String command = line;
            if (command.equals("server up") && server == null) {
                server = new GameServer(port, https).start();
            } else if (command.equals("server down") && server != null) {
                server.stop();
                server = null;
            } else {
                safely(() -> handle(host, command));
            }
            safely(() -> host.pump(300));
            for (String field : new String[] {"mMusicPlayer", "mVoicePlayer"}) {
                List<String> players = host.players(field);
                if (!players.isEmpty()) System.out.println((field.equals("mMusicPlayer") ? "bgm " : "voice ") + players);
            }
            if (command.contains("_se")) System.out.println("se " + host.effects());
        }
        if (server != null) server.stop();
    }

    private static void handle(Host host, String line) throws Exception {
        if (line.startsWith("alert ")) {
            host.alert(line.substring(6));
        } else if (line.startsWith("press ")) {
            if (!host.press(line.substring(6))) System.out.println("no such button");
        } else if (line.startsWith("tap ")) {
            String button = line.substring(4);
            host.tap(button.equals("back") ? R.id.back : button.equals("forward") ? R.id.forward
                    : button.equals("menu") ? R.id.menu : R.id.reload);
        } else if (line.equals("back")) {
            host.back();
            if (host.activity.isFinishing()) System.out.println("activity finished");
        } else if (line.equals("leave")) {
            host.leave();
        } else if (line.equals("return")) {
            host.comeBack();
        } else if (line.equals("restart")) {
            host.restart();
        } else if (line.startsWith("referrer ")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", line.substring(9)));
        } else if (line.contains("://")) {
            host.open(line);
        } else {
            System.out.println("unknown command");
        }
    }

    private interface Action {
        void run() throws Exception;
    }

    private static void safely(Action action) {
        try {
            action.run();
        } catch (Throwable e) {
            System.out.println("exception: " + e);
        }
    }
}
