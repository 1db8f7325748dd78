// Stand-in for the vivo2 socket, the local socket the game service on newer vivo devices listens
// on (not part of this project): the same line protocol on 127.0.0.1 as the KOG socket.
package stubs.vendor;

import java.io.IOException;

public class Vivo2SocketListener extends KogSocketListener {
    public Vivo2SocketListener(int port) throws IOException {
        super(port);
    }
}
