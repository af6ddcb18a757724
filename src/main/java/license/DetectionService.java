package license;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Finds a server on the LAN: its name is broadcast on the port, and the server that has that name
 * answers with it.
 */
public class DetectionService{
    private static final int TIMEOUT = 3000;

    private final String name;
    private final int port;

    public DetectionService(String name, int port){
        this.name = name;
        this.port = port;
    }

    /**
     * The address of the server that answered, or null when none did in time.
     */
    public String detect(){
        byte[] data = name.getBytes(StandardCharsets.UTF_8);
        try(DatagramSocket socket = new DatagramSocket()){
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT);
            for(NetworkInterface ni: Collections.list(NetworkInterface.getNetworkInterfaces())){
                if(!ni.isUp() || ni.isLoopback()){
                    continue;
                }
                for(InterfaceAddress ia: ni.getInterfaceAddresses()){
                    if(ia.getBroadcast() != null){
                        socket.send(new DatagramPacket(data, data.length, ia.getBroadcast(), port));
                    }
                }
            }
            long end = System.currentTimeMillis() + TIMEOUT;
            while(System.currentTimeMillis() < end){
                DatagramPacket answer = new DatagramPacket(new byte[256], 256);
                socket.receive(answer);
                String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                if(text.equals(name)){
                    return answer.getAddress().getHostAddress();
                }
            }
        }
        catch(SocketTimeoutException ex){
            // nobody answered
        }
        catch(IOException ex){
            // no network
        }
        return null;
    }
}
