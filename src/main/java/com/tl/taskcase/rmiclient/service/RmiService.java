package com.tl.taskcase.rmiclient.service;

import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RmiService {

    private static final Logger log = LoggerFactory.getLogger(RmiService.class);

    /**
     * Its content is only tested for null or empty in createRmi, where an empty value stops the
     * bind.
     */
    public String clazz;
    private String ip = "localhost";
    private Integer port = 6689;
    private String path = "rmiService";

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Path must be non-null. A blank path returns null, and a stub not of the requested type makes
     * cast throw ClassCastException.
     */
    public static <T> T getNewInstance(String path, Class<T> clazz) throws Exception {
        String fPath = path.trim();
        if (null == fPath || "".equals(fPath)) {
            return null;
        }

        Remote remote = Naming.lookup(fPath);

        if (null == remote || "".equals(remote)) {
            return null;
        }
        return clazz.cast(remote);
    }

    /**
     * 初始化rmi连接
     */
    public void createRmi(Remote service) throws Exception {
        try {
            LocateRegistry.createRegistry(port);
        } catch (ExportException e) {
            // 该端口已有注册表时沿用它
        }
        if (null == clazz || "".equals(clazz)) {
            log.error("Error ,Class is null");
        } else {
            Naming.rebind("rmi://" + ip + ":" + port + "/" + path, service);
            log.info("rmi服务启动成功，调用地址：rmi://" + ip + ":" + port + "/" + path);
        }
    }


}
