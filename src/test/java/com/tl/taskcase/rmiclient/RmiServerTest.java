/*
 * Publishes GreeterImpl twice on one free port, under the paths "greeter" and "greeter2", with its
 * @AutoRmi field prefix filled from the server's clazz map. Each service is then looked up by rmi
 * URL through RmiService.getNewInstance and called remotely, and both must answer with the
 * injected prefix.
 */
package com.tl.taskcase.rmiclient;

import com.tl.taskcase.rmiclient.service.RmiService;

import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RmiServerTest {

    public interface Greeter extends Remote {
        String greet(String name) throws RemoteException;
    }

    /**
     * 调用方的rmi服务类
     */
    public static class GreeterImpl extends UnicastRemoteObject implements Greeter {
        @AutoRmi
        private String prefix;

        /**
         * UnicastRemoteObject's constructor exports the object, which may throw RemoteException.
         */
        public GreeterImpl() throws RemoteException {
        }

        @Override
        public String greet(String name) {
            // With prefix "hello ", greet("taskcase") returns "hello taskcase".
            return prefix + name;
        }
    }

    @Test
    public void publishesServiceWithAutoRmiFieldsAndLooksItUp() throws Exception {
        // Makes exported stubs name localhost as their host, so the lookups below connect locally.
        System.setProperty("java.rmi.server.hostname", "localhost");
        int port;
        // The OS picks a free port; the socket is closed so the RMI registry can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RmiService service = new RmiService();
        service.setClazz(GreeterImpl.class.getName());
        service.setPort(port);
        service.setPath("greeter");
        // 同一端口上的第二个服务
        RmiService second = new RmiService();
        second.setClazz(GreeterImpl.class.getName());
        second.setPort(port);
        second.setPath("greeter2");
        RmiServer server = new RmiServer();
        server.setRmiServices(Arrays.asList(service, second));
        // The key "prefix" matches the field name, which is how the value reaches both instances.
        server.setClazzMap(Collections.singletonMap("prefix", "hello "));
        server.startRmi();

        Greeter greeter = RmiService.getNewInstance("rmi://localhost:" + port + "/greeter", Greeter.class);
        assertEquals("hello taskcase", greeter.greet("taskcase"));
        greeter = RmiService.getNewInstance("rmi://localhost:" + port + "/greeter2", Greeter.class);
        // The second path gives the same answer, so injection also happened for the second
        // service.
        assertEquals("hello taskcase", greeter.greet("taskcase"));
    }
}
