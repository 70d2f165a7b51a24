/*
 * Keeps peers in a concurrent map keyed by uin and reports arrivals and departures to the
 * processor. add timestamps the contact and starts a 2-second timer that drops expired entries on
 * the timer's own thread; updateOrAdd and updatePeerNames create entries with lastActive 0, which
 * never expire. remove, updatePeerNames and expiry call onPeersLeft, while removeSilently and
 * clear drop entries without telling the processor.
 */
package com.tencent.qlink.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class QlinkContactMgr {
    private Map<Long, QlinkContact> contacts = new ConcurrentHashMap<>();

    private Timer timer;

    private QlinkLogicProcessor processor;

    public QlinkContactMgr(QlinkLogicProcessor processor) {
        this.processor = processor;
    }

    /**
     * Expired uins are collected first and removed afterwards, then reported in one onPeersLeft
     * call only when at least one left.
     */
    private void removeExpired() {
        long curTime = System.currentTimeMillis();
        Set<Long> expired = new HashSet<>();
        for (QlinkContact contact : contacts.values()) {
            if (contact.isExpired(curTime)) {
                expired.add(contact.getUin());
            }
        }
        for (long uin : expired) {
            contacts.remove(uin);
        }
        if (!expired.isEmpty()) {
            processor.onPeersLeft(expired);
        }
    }

    /**
     * Creates a single timer on the first call; further calls while it runs do nothing. The first
     * check runs 2000 ms after start, then every 2000 ms.
     */
    private void startTimer() {
        if (null == timer) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    removeExpired();
                }
            }, 2000L, 2000L);
        }
    }

    private void stopTimer() {
        if (null != timer) {
            // Nulling the field lets a later add start a new timer, since a cancelled Timer cannot
            // schedule tasks again.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * These lookups return null or 0 for an unknown uin, which getPeerHeadPath treats as missing.
     */
    public String getSsid(long uin) {
        if (!contacts.containsKey(uin)) {
            return null;
        }

        return contacts.get(uin).getSsid();
    }

    public int getCount() {
        return contacts.size();
    }

    public String getHeadPath(long uin) {
        if (!contacts.containsKey(uin)) {
            return null;
        }

        return contacts.get(uin).getHeadPath(uin);
    }

    public int getIp(long uin) {
        if (!contacts.containsKey(uin)) {
            return 0;
        }

        return contacts.get(uin).getIp();
    }

    public String getNick(long uin) {
        if (!contacts.containsKey(uin)) {
            return null;
        }

        return contacts.get(uin).getNick();
    }

    public short getPort(long uin) {
        if (!contacts.containsKey(uin)) {
            return 0;
        }
        return contacts.get(uin).getPort();
    }

    public short getWebPort(long uin) {
        if (!contacts.containsKey(uin)) {
            return 0;
        }

        return contacts.get(uin).getWebPort();
    }

    /**
     * Syncs the contacts with the given names; matched uins are removed from the map's key set.
     */
    public void updatePeerNames(Map<Long, String> peerNames) {
        // Example: contacts {1, 2} and names {2:"a", 3:"b"} give left {1}, which is removed and
        // reported; 2 is removed from names; 3 remains and is added, with its map value stored as
        // the contact's ssid.
        Set<Long> added = peerNames.keySet();
        // Known uins are copied to an array first so removals from contacts do not disturb the
        // loop.
        Long[] known = contacts.keySet().toArray(new Long[contacts.size()]);
        Set<Long> left = new HashSet<>();
        for (Long uin : known) {
            Iterator<Long> iterator = added.iterator();
            boolean found = false;
            while (iterator.hasNext()) {
                Long candidate = iterator.next();
                if (uin.equals(candidate)) {
                    added.remove(candidate);
                    found = true;
                    break;
                }
            }
            if (!found) {
                left.add(uin);
            }
        }
        if (!left.isEmpty()) {
            for (Long uin : left) {
                contacts.remove(uin);
            }
            processor.onPeersLeft(left);
        }
        if (!added.isEmpty()) {
            for (Long uin : added) {
                QlinkContact contact = new QlinkContact(uin.longValue(), peerNames.get(uin));
                contacts.put(uin, contact);
            }
            // The processor receives the key-set view of the caller's map, which by now holds only
            // the new uins.
            processor.onPeersAdded(added);
        }
    }

    public void updateOrAdd(long uin, int ip, short port, String nick, short webPort) {
        if (!contacts.containsKey(uin)) {
            // A contact created here has lastActive 0 and is never expired by the timer; an
            // existing one keeps its timestamp. No add notification is sent.
            QlinkContact contact = new QlinkContact(uin, ip, port, nick, webPort, 0);
            contacts.put(uin, contact);
        } else {
            contacts.get(uin).setConnectInfo(ip, port, nick, webPort);
        }
    }

    public void setHeadPath(long uin, String headPath) {
        if (!contacts.containsKey(uin)) {
            return;
        }
        contacts.get(uin).setHeadPath(uin, headPath);
    }

    public void remove(long uin) {
        contacts.remove(uin);

        // The timer stops once the map is empty; onPeersLeft below is called even when the uin was
        // not present.
        if (contacts.size() == 0) {
            stopTimer();
        }

        Set<Long> left = new HashSet<>(1);
        left.add(uin);
        processor.onPeersLeft(left);
    }

    public void add(long uin, int ip, short port, String nick, short webPort) {
        // Stamped with the current time, so this contact expires unless another add replaces it.
        QlinkContact contact = new QlinkContact(uin, ip, port, nick, webPort, System.currentTimeMillis());
        // Replaces any existing entry, dropping its cached head path but keeping its ssid.
        QlinkContact old = contacts.put(uin, contact);
        if (old != null) {
            contact.setSsid(old.getSsid());
        }


        Set<Long> add = new HashSet<>(1);
        add.add(uin);
        processor.onPeersAdded(add);

        // Started after the notification; it has no effect if the timer already runs.
        startTimer();
    }

    public boolean contains(long uin) {
        return contacts.containsKey(uin);
    }

    public void removeSilently(long uin) {
        // Unlike remove, there is no notification and no timer stop.
        contacts.remove(uin);
    }

    public void clear() {
        // Empties the map and stops the timer without notifying the processor.
        contacts.clear();
        stopTimer();
    }
}
