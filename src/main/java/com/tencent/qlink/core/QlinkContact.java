/*
 * Holds what is known about one peer: uin, address, ports, nick, ssid, a cached head path, and the
 * time it was last seen, which decides expiry.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;

public class QlinkContact {
    private long uin;
    private int ip;
    private short port;
    private short webPort;
    private String nick;
    private String ssid;
    private String headPath;
    private long lastActive;

    /**
     * Used for peers known only from a name sync: address fields are 0, nick is null and
     * lastActive is 0, so the contact never expires.
     */
    public QlinkContact(long uin, String ssid) {
        this.uin = uin;
        this.ssid = ssid;
        this.ip = 0;
        this.port = 0;
        this.webPort = 0;
        this.lastActive = 0;
    }

    /**
     * @param lastActive 最后更新时间
     */
    public QlinkContact(long uin, int ip, short port, String nick, short webPort, long lastActive) {
        this.uin = uin;
        this.ip = ip;
        this.port = port;
        this.nick = nick;
        this.webPort = webPort;
        this.lastActive = lastActive;
    }

    /**
     * The uin argument is not used; each contact holds a single head path.
     */
    public String getHeadPath(long uin) {
        return headPath;
    }

    public String getNick() {
        return nick;
    }

    public int getIp() {
        return ip;
    }

    public short getPort() {
        return port;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public long getUin() {
        return uin;
    }

    public short getWebPort() {
        return webPort;
    }

    /**
     * A lastActive of 0 never expires; otherwise the gap must exceed CONNECT_TIMEOUT shifted left
     * by one, that is doubled, e.g. more than 10000 ms when that constant is 5000.
     */
    public boolean isExpired(long curTime) {
        if (0 == lastActive) {
            return false;
        }
        return curTime - lastActive > QlinkLogicEngine.CONNECT_TIMEOUT << 1;
    }

    public void setHeadPath(long uin, String headPath) {
        this.headPath = headPath;
    }

    /**
     * Leaves lastActive and ssid untouched, so updating the connection details does not renew
     * expiry.
     */
    public void setConnectInfo(int ip, short port, String nick, short webPort) {
        this.ip = ip;
        this.port = port;
        this.webPort = webPort;
        this.nick = nick;
    }
}
