/*
 * Title, text and type name that AlertSender puts into an alert message.
 */
package com.dratetro.acs.bus.impl.alert;

public interface Alert
{
    String getTitle();

    String getText();

    String getType();
}
