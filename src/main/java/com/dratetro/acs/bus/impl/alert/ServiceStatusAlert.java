/*
 * Builds a status-change alert with a fixed title. Its text names the service type, the new status
 * and any details, then the service's info and id.
 */
package com.dratetro.acs.bus.impl.alert;

import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.status.ServiceStatus;

public class ServiceStatusAlert extends AlertBase
{
    public ServiceStatusAlert( ServiceInfo serviceInfo, ServiceStatus serviceStatus )
    {
        super( "Gateway: Service status changed", formatText( serviceInfo, serviceStatus ), Type.SERVICE_STATUS );
    }

    private static String formatText( ServiceInfo serviceInfo, ServiceStatus serviceStatus )
    {
        // Null details become empty, so the text reads "Status for 'X' changed to 'S' " followed
        // by a newline and the bracketed info; AlertBase cuts it at 4000 characters.
        String details = serviceStatus.getDetails() == null ? "" : serviceStatus.getDetails();
        String info = "[serviceInfo=" + serviceInfo.toString() + " instanceId=" + serviceInfo.getId() + "]";

        return "Status for '" + serviceInfo.getServiceType() + "' changed to " + "'" + serviceStatus.getCode().getStatus() + "' "
                + details + "\n"
                + info;
    }
}
