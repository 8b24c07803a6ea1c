package com.dratetro.acs.bus.impl.alert;

/**
 * Kind of an alert, sent as its name.
 */
public enum Type
{
    SERVICE_STATUS( "serviceStatus" );

    private final String name;

    Type( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
