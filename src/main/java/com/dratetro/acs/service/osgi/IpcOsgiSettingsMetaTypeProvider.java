/*
 * Specializes the inherited settings metatype provider through two hooks: one returns a lazily
 * built definition whose only override is a fixed ID, the other returns default settings.
 */
package com.dratetro.acs.service.osgi;

import com.dratetro.acs.bus.impl.EnvAwareBusAccessSettings;
import com.dratetro.acs.bus.impl.OsgiSettingsMetaTypeProvider;
import com.dratetro.acs.service.IpcEnvAwareBusAccessSettings;

import org.osgi.service.metatype.ObjectClassDefinition;

public class IpcOsgiSettingsMetaTypeProvider extends OsgiSettingsMetaTypeProvider {
    private ObjectClassDefinition ocd;
    
    @Override
    protected ObjectClassDefinition getOCDInstance() {
        // Built on the first call and reused afterwards, so repeated calls return the same
        // definition.
        if (ocd == null) {
            ocd = new IpcOCD();
        }
        return ocd;
    }
    
    @Override
    protected EnvAwareBusAccessSettings getDefaultEnvAwareBusAccessSettings() {
        // Unlike the cached definition, each call builds a new settings object.
        return new IpcEnvAwareBusAccessSettings();
    }
    
    /**
     * Non-static inner class, so each instance is bound to an enclosing provider.
     */
    protected class IpcOCD extends OsgiSettingsMetaTypeProvider.OCD {
        protected IpcOCD() {
            super();
        }

        @Override
        public String getID() {
            // Fixed identifier reported by the definition, independent of the enclosing provider's
            // state.
            return "com.dratetro.acs.service.IpcBusAccessFactory";
        }
    }
}
