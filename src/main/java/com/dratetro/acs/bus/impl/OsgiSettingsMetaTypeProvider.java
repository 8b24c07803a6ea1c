/*
 * Describes a fixed set of bus-access settings to the OSGi MetaType service so that a
 * configuration tool can build a form for them. A concrete subclass supplies the object class
 * definition and the defaults taken from the environment. The inner OCD class reads those defaults
 * once, in its constructor, and builds one AD per setting, keyed by the property's OSGi name. Each
 * AD's type comes from its default value's runtime class unless one is given, and an optional
 * label/value list turns a setting into a fixed choice.
 */
package com.dratetro.acs.bus.impl;

import com.dratetro.acs.bus.BusAccessProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public abstract class OsgiSettingsMetaTypeProvider implements MetaTypeProvider, ManagedService {

    /**
     * Returns the definition only when the requested id matches its own ID; the locale is ignored,
     * and any other id gives null.
     */
    public ObjectClassDefinition getObjectClassDefinition( String id, String locale ) {
        return getOCDInstance().getID().equals( id ) ? getOCDInstance() : null;
    }

    public String[] getLocales() {
        // A bit strange that we are asked for the locales we support, maybe it makes more sense for a factory instead???
        return null;
    }

    public void updated( Dictionary properties ) throws ConfigurationException {
    }

    /**
     * Should return the same definition on every call, because getObjectClassDefinition compares
     * the ID of one call's result and then returns a second call's result.
     */
    protected abstract ObjectClassDefinition getOCDInstance();

    /**
     * Called from the OCD constructor to read the defaults, so it must already work when the
     * subclass builds its OCD.
     */
    protected abstract EnvAwareBusAccessSettings getDefaultEnvAwareBusAccessSettings();

    /**
     * Non-static inner class, so its constructor can reach the outer provider's default settings;
     * subclasses only have to add getID.
     */
    protected abstract class OCD implements ObjectClassDefinition {
        private final AttributeDefinition[] ads;

        /**
         * Defaults are read once, when the definition is built, so later changes to the
         * environment settings are not reflected. Where the type is not given, each default must
         * be a String, Long, Integer or Boolean, or the AD constructor throws
         * IllegalArgumentException.
         */
        public OCD() {
            final EnvAwareBusAccessSettings env = getDefaultEnvAwareBusAccessSettings();
            // Array order is the order in which the settings are presented. The password entry
            // passes PASSWORD so it is not inferred as STRING. The last entry defaults to the
            // value "environment" and offers two labelled choices.
            ads = new AttributeDefinition[] {
                    new AD( "broker connect URL", BusAccessProperty.BROKER_URL_PROP, env.getBrokerUrl() ),
                    new AD( "broker user", BusAccessProperty.BROKER_USER_PROP, env.getBrokerUser() ),
                    new AD( "broker password", BusAccessProperty.BROKER_PASSWORD_PROP, env.getBrokerPassword(), AttributeDefinition.PASSWORD ),
                    new AD( "query timeout (ms)", BusAccessProperty.TIMEOUT_PROP, env.getQueryTimeout() ),
                    new AD( "num initial connection attempts", BusAccessProperty.INITIAL_CONNECTION_ATTEMPTS_PROP, env.getInitialConnectionAttempts() ),
                    new AD( "num reconnection attempts", BusAccessProperty.RECONNECTION_ATTEMPTS_PROP, env.getReconnectionAttempts() ),
                    new AD( "preferred configuration source", BusAccessProperty.PREFERRED_CONFIGURATION_SOURCE,
                            "environment",
                            "environment variables", "environment",
                            "OSGi configuration", "osgi" )
            };
        }

        public String getName() {
            return "ACS Bus Access Settings";
        }

        @Override
        public abstract String getID();

        public String getDescription() {
            return null;
        }

        /**
         * Returns the same array whatever the filter, so queries for required and for optional
         * attributes both see all seven settings.
         */
        public AttributeDefinition[] getAttributeDefinitions( int filter ) {
            return ads;
        }

        public InputStream getIcon( int size ) throws IOException {
            return null;
        }
    }

    /**
     * Metadata for one setting. Only the options constructor fills the option arrays; with the
     * other constructors they stay null, which MetaType treats as having no fixed choices.
     */
    private static final class AD implements AttributeDefinition {
        private final String name;
        private final String id;
        private final Object defaultValue;
        private final int type;
        private String[] optionLabels;
        private String[] optionValues;

        public AD( String name, BusAccessProperty prop, Object defaultValue ) {
            this.name = name;
            this.id = prop.getOsgiPropName();
            this.defaultValue = defaultValue;
            // A default whose class is none of the four handled types, null included, makes this
            // throw IllegalArgumentException.
            this.type = determineType( defaultValue );
        }

        /**
         * Declares the given type, such as PASSWORD, whatever the default's runtime class.
         */
        public AD( String name, BusAccessProperty prop, Object defaultValue, int type ) {
            this.name = name;
            this.id = prop.getOsgiPropName();
            this.defaultValue = defaultValue;
            this.type = type;
        }

        @SuppressWarnings( "boxing" )
        private static int determineType( Object defaultValue ) {
            if( defaultValue instanceof String )
                return STRING;
            else if( defaultValue instanceof Long )
                return LONG;
            else if( defaultValue instanceof Integer )
                return INTEGER;
            else if( defaultValue instanceof Boolean )
                return BOOLEAN;
            else
                throw new IllegalArgumentException( "Unexpected AD type for " + defaultValue );
        }

        /**
         * Options come as alternating label and value pairs. For "environment variables",
         * "environment", "OSGi configuration", "osgi", len is 2: the labels are the first and
         * third strings and the values the second and fourth. An odd count throws before any array
         * is built.
         */
        public AD( String name, BusAccessProperty prop, String defaultValue, String... options ) {
            this( name, prop, defaultValue );

            if( options.length % 2 != 0 )
                throw new IllegalArgumentException( "Bad options list - should be matched labels and values" );

            int len = options.length / 2;
            optionLabels = new String[len];
            optionValues = new String[len];

            for( int i = 0; i < len; i++ ) {
                optionLabels[i] = options[i * 2];
                optionValues[i] = options[i * 2 + 1];
            }
        }

        public String getName() {
            return name;
        }

        public String getID() {
            return id;
        }

        public String getDescription() {
            return null;
        }

        /**
         * Zero marks a single value, not an array or vector, in MetaType terms.
         */
        public int getCardinality() {
            return 0;
        }

        public int getType() {
            return type;
        }

        public String[] getOptionValues() {
            return optionValues;
        }

        public String[] getOptionLabels() {
            return optionLabels;
        }

        /**
         * Null means every value is accepted without checks.
         */
        public String validate( String value ) {
            return null;
        }

        /**
         * Each default is reported in its toString form, so a numeric default of 5000 appears as
         * "5000".
         */
        public String[] getDefaultValue() {
            return new String[] { defaultValue.toString() };
        }
    }
}
