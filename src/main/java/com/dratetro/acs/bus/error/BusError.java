/*
 * Immutable error value carried over the bus and mapped to and from JSON by Jackson, with null
 * fields left out of the output. Structured errors hold a code plus optional params, details,
 * message, incident id, severity, status and origin, and the short structured constructor draws a
 * random UUID incident. The deprecated constructors instead set a numeric level and leave every
 * structured field null. That level is kept out of the JSON field list and is written only as a
 * "level" string through getLevelString, with -1 meaning no level; it plays no part in equality,
 * hashing or toString.
 */
package com.dratetro.acs.bus.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Models an error interchanged via the Bus
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Immutable
public final class BusError {

    /**
     * Used only to warn when a deprecated constructor or level getter is called.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BusError.class);

    /**
     * Ordinal of a Level, which can go beyond DEBUG for numbered debug levels, or -1 when unset.
     * It is written to JSON only through getLevelString.
     */
    @Deprecated
    @JsonIgnore
    private final int level;

    @JsonProperty
    private final String code;

    @JsonProperty
    private final String details;

    @JsonProperty
    private final Map<String, String> params;

    @JsonProperty
    private final String message;

    @JsonProperty
    private final String incident;

    @JsonProperty
    private final ErrorSeverity severity;

    @JsonProperty
    private final Integer status;

    @JsonProperty
    private final ErrorOrigin origin;

    /**
     * The incident gets a fresh random UUID string, so two errors built from the same arguments
     * are not equal, because equals compares incident.
     */
    public BusError(@Nonnull final String code, @Nullable final Map<String, String> params, @Nullable final String details) {
        this.level = -1;
        this.code = code;
        this.params = params;
        this.details = details;

        this.incident = UUID.randomUUID().toString();
        this.message = null;
        this.severity = null;
        this.status = null;
        this.origin = null;
    }
    /**
     * Unlike the short form, this takes the incident as given and performs no checks, so nulls
     * pass through even for the Nonnull parameters.
     */
    public BusError(@Nonnull final String code, @Nonnull final String incident, @Nullable final String message, @Nullable final ErrorSeverity severity, @Nullable final Integer status, @Nullable final Map<String, String> params, @Nullable final String details, @Nullable final ErrorOrigin origin) {
        this.level = -1;
        this.code = code;

        this.message = message;
        this.incident = incident;
        this.status = status;
        this.severity = severity;
        this.params = params;
        this.details = details;
        this.origin = origin;
    }

    /**
     * Jackson entry point, where code is required. A "level" string is parsed back into a number,
     * so "DEBUG2" becomes DEBUG's ordinal 7 plus 2, which is 9. Unrecognised level text makes
     * Level throw IllegalArgumentException, and the parse fails.
     */
    @JsonCreator
    private BusError(@JsonProperty(value = "code", required = true) final String code,
                    @JsonProperty("details") final String details,
                    @JsonProperty("params") final Map<String, String> params,
                    @JsonProperty("message") final String message,
                    @JsonProperty("incident") final String incident,
                    @JsonProperty("severity") final ErrorSeverity severity,
                    @JsonProperty("status") final Integer status,
                    @JsonProperty("level") final String level, // for deserializing
                    @JsonProperty("origin") final ErrorOrigin origin) {

        this.code = code;
        this.details = details;
        this.params = params;
        this.message = message;
        this.incident = incident;
        this.severity = severity;
        this.status = status;
        this.origin = origin;

        // An absent level maps to -1, so getLevelString writes nothing back.
        if (level == null) {
            this.level = -1;
        } else {
            this.level = Level.getLevelNumberForString(level);
        }
    }

    /**
     * Builds a new bus error
     * @param level The number of the error level. Must be >=0
     * @param code A code that uniquely identifies this error
     * @param details Additional details (including the message)
     * @deprecated Please migrate to structured errors
     */
    @Deprecated
    public BusError(@Nonnegative final int level, @Nonnull final String code, @Nullable final String details) {
        LOG.warn("[DEPRECATED] Deprecated bus error constructor. Please migrate to structured errors.");

        this.params = null;
        this.message = null;
        this.incident = null;
        this.severity = null;
        this.status = null;
        this.origin = null;

        // The deprecation warning above is already logged by the time this rejects a negative
        // level.
        if (level < 0) {
            throw new IllegalArgumentException("Valid levels must be >= 0");
        }
        this.level = level;
        this.code = code;
        this.details = details;
    }


    /**
     * Builds a new bus error
     * @param levelType The level of the error according to the ERR-EMG semantic
     * @param code A code that uniquely identifies this error
     * @param details Additional details (including the message)
     * @deprecated Please migrate to structured errors
     */
    @Deprecated
    public BusError(@Nonnull final Level levelType, @Nonnull final String code, @Nullable final String details) {
        LOG.warn("[DEPRECATED] Deprecated bus error constructor. Please migrate to structured errors.");

        this.params = null;
        this.message = null;
        this.incident = null;
        this.severity = null;
        this.status = null;
        this.origin = null;

        // Rejects null explicitly, so callers get IllegalArgumentException rather than a
        // NullPointerException from getLevelNumber.
        if (levelType == null) {
            throw new IllegalArgumentException("Level cannot be null");
        }
        this.level = levelType.getLevelNumber();
        this.code = code;
        this.details = details;
    }


    /**
     * Builds a new bus error
     * @param level The level of the error according to the ERR-EMG semantic
     * @param code A code that uniquely identifies this error
     * @param details Additional details (including the message)
     * @deprecated Please migrate to structured errors
     */
    @Deprecated
    public BusError(@Nonnull final String level, @Nonnull final String code, @Nullable final String details) {
        LOG.warn("[DEPRECATED] Deprecated bus error constructor. Please migrate to structured errors.");

        this.params = null;
        this.message = null;
        this.incident = null;
        this.severity = null;
        this.status = null;
        this.origin = null;

        // Accepts text such as "err", "Warning", "CRITICAL" or "debug3" (case-insensitive), where
        // "debug3" gives 7 + 3 = 10. Null or unknown text throws IllegalArgumentException.
        this.level = Level.getLevelNumberForString(level);
        this.code = code;
        this.details = details;
    }

    @Nonnull
    public String getCode() {
        return code;
    }

    @Nullable
    public String getDetails() {
        return details;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null for errors from the deprecated constructors; otherwise the generated or supplied
     * incident id.
     */
    public String getIncident() {
        return incident;
    }

    public ErrorSeverity getSeverity() {
        return severity;
    }

    public Integer getStatus() {
        return status;
    }

    public ErrorOrigin getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        return "BusError{" +
                "code='" + code + '\'' +
                ", details='" + details + '\'' +
                ", params=" + params +
                ", message='" + message + '\'' +
                ", incident='" + incident + '\'' +
                ", severity=" + severity +
                ", status=" + status +
                ", origin=" + origin +
                '}';
    }

    /**
     * Compares every structured field, including incident, but not the deprecated level. Severity
     * and origin are compared with ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BusError busError = (BusError) o;

        if (code != null ? !code.equals(busError.code) : busError.code != null) return false;
        if (details != null ? !details.equals(busError.details) : busError.details != null) return false;
        if (params != null ? !params.equals(busError.params) : busError.params != null) return false;
        if (message != null ? !message.equals(busError.message) : busError.message != null) return false;
        if (incident != null ? !incident.equals(busError.incident) : busError.incident != null) return false;
        if (severity != busError.severity) return false;
        if (origin != busError.origin) return false;
        return status != null ? status.equals(busError.status) : busError.status == null;

    }

    /**
     * Combines the same fields as equals, in the same order, with the usual 31 multiplier, so
     * equal errors get equal hashes. Level is left out to match equals.
     */
    @Override
    public int hashCode() {
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (incident != null ? incident.hashCode() : 0);
        result = 31 * result + (severity != null ? severity.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (origin != null ? origin.hashCode() : 0);
        return result;
    }

    /**
     * Logs a deprecation warning on every call, then returns the raw level number.
     */
    @Deprecated
    @Nonnegative
    @JsonIgnore
    public int getLevel() {
        LOG.warn("[DEPRECATED] Level is deprecated in the error. Please migrate to structured errors.");
        return this.level;
    }

    /**
     * Maps the number through Level.fromLevelNumber, which clamps values above DEBUG to DEBUG, so
     * level 9 gives DEBUG. For structured errors the -1 level makes that call throw
     * IllegalArgumentException.
     */
    @Deprecated
    @Nonnull
    @JsonIgnore
    public Level getLevelType() {
        LOG.warn("[DEPRECATED] LevelType is deprecated in the error. Please migrate to structured errors.");
        return Level.fromLevelNumber(this.level);
    }

    /**
     * Serialised as "level". For an unset level of -1 it returns null, so the class-wide non-null
     * rule drops the property and no warning is logged.
     */
    @Deprecated
    @JsonProperty("level")
    public String getLevelString() {
        if (this.level == -1) {
            return null;
        }
        LOG.warn("[DEPRECATED] LevelString is deprecated in the error. Please migrate to structured errors.");
        // Levels up to DEBUG map to their enum name. Higher ones become DEBUG plus the excess, so
        // 9 gives "DEBUG2", which the JSON creator parses back to 9.
        if(this.level <= Level.DEBUG.ordinal()) {
            return this.getLevelType().getLevelString();
        }
        return String.format("%s%d", Level.DEBUG.toString(), this.level - Level.DEBUG.ordinal());
    }
}
