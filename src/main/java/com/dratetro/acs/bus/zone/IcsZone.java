package com.dratetro.acs.bus.zone;

/**
 * A zone of the bus, with the host of its UMS when it is known.
 */
public class IcsZone {

    private final String id;
    private final Ums ums;

    public IcsZone(String id, Ums ums) {
        this.id = id;
        this.ums = ums;
    }

    public String getId() {
        return id;
    }

    public Ums getUms() {
        return ums;
    }

    public static class Ums {

        private final String host;

        public Ums(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }
}
