package com.mimerel.bytetong;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A real MQTT broker for the tests: Debian's mosquitto on 127.0.0.1, on a free port, optionally
 * checking a user's password. It can be stopped and started again on the same port.
 */
final class Broker implements AutoCloseable {
    final String host = "127.0.0.1";
    final int port;
    private final File conf;
    private Process process;

    Broker(String user, String password) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File dir = Files.createTempDirectory("mosquitto").toFile();
        conf = new File(dir, "mosquitto.conf");
        // "user root" keeps a broker started as root from switching to a user that cannot read dir.
        String text = "listener " + port + " " + host + "\nuser root\n";
        if (user == null) {
            text += "allow_anonymous true\n";
        } else {
            File passwd = new File(dir, "passwd");
            Process p = new ProcessBuilder("mosquitto_passwd", "-c", "-b", passwd.getPath(), user, password)
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("mosquitto_passwd failed");
            text += "allow_anonymous false\npassword_file " + passwd + "\n";
        }
        Files.writeString(conf.toPath(), text);
        start();
    }

    void start() throws Exception {
        process = new ProcessBuilder("mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(conf.getParentFile(), "log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 200);
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("mosquitto did not start: " + Files.readString(new File(conf.getParentFile(), "log").toPath()));
    }

    void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    @Override
    public void close() throws Exception {
        stop();
    }
}
