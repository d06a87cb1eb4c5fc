/*
 * Holds a peer's addresses, ports, firewall flag and transfer state for stream distribution, with
 * queries on its Status and remaining slots.
 */
package org.norlenix.core.network.stream;

import java.util.ArrayList;
import java.util.List;

import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;

/**
 * This is the interface to all users that can send or receive streams.
 * 
 */

public class StreamUser {

    String peer;
    String IP;
    String LocalIP;
    Integer Port;
    Integer LocalPort;
    Boolean isFW;
    Status status;

    Integer Slots;
    Integer SlotsUsed;
    Integer distance;
    String gettingFrom;

    public enum Status {
        sIdle, sWaiting, sTransmitting, sReceiving
    }

    public StreamUser(String peer, String IP, String LocalIP, Integer Port, Integer LocalPort,
                      Boolean isFW, Status status, Integer Slots, Integer distance) {
        this.peer = peer;
        this.IP = IP;
        this.LocalIP = LocalIP;
        this.Port = Port;
        this.LocalPort = LocalPort;
        this.isFW = isFW;
        this.status = status;
        this.Slots = Slots;
        this.distance = distance;

    }

    /**
     * Built from a User: the same server port fills both Port and LocalPort, isFW is set by
     * Base.isMode on the user's mode with "F", and status, Slots and distance stay null.
     */
    public StreamUser(String peer, User user) {
        this.peer = peer;
        this.IP = user.Address;
        this.LocalIP = user.LocalAddress;
        this.Port = user.ServerPort;
        this.LocalPort = user.ServerPort;
        this.isFW = Base.isMode(user.Mode, "F");

    }

    public void setSlotsUsed(Integer ss) {
        SlotsUsed = ss;
    }

    public void setStatus(Status s) {
        status = s;
    }

    public Boolean isIdle() {
        return status == Status.sIdle;
    }

    public Boolean isWaiting() {
        return status == Status.sWaiting;
    }

    public Boolean isTransmitting() {
        return status == Status.sTransmitting;
    }

    public Boolean isReceiving() {
        return status == Status.sReceiving;
    }

    /**
     * Free capacity as Slots minus SlotsUsed, e.g. 5 slots with 2 used gives 3; both must have
     * been set, since unboxing a null Integer throws.
     */
    public Integer slotsLeft() {
        return Slots - SlotsUsed;
    }

    final List<StreamUser> connections = new ArrayList<>();
    final List<StreamUser> transmitting = new ArrayList<>();
}
