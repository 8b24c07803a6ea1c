package com.dratetro.acs.bus;

import java.util.concurrent.TimeUnit;

/**
 * Steers the next call made through a typed proxy client.
 */
public interface BusClient {

    void setServiceRealm(String serviceRealm);

    void setServiceVersion(int serviceVersion);

    void setTimeout(long timeout, TimeUnit unit);
}
