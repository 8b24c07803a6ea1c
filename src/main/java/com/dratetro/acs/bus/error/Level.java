package com.dratetro.acs.bus.error;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Assigns an error level (from DEBUG to EMERGENCY) to every error code.
 * Error levels can be represented as text (Level) or as a number (LevelNumber), and can be converted between these representations.
 *
 * IMPORTANT: If this should ever change, the order in which the values are declared must be strictly preserved.
 *
 * WARNING: Do not use this for legitimate error information of your service. Always use structured errors instead.
 */
@Deprecated
public enum Level {
    /** Système inutilisable */
    EMERG,
    /** Une intervention immédiate est requise */
    ALERT,
    /** Situation critique */
    CRIT,
    /** Une erreur à analyser et à éventuellement corriger */
    ERR,
    /** Le problème rencontré peut avoir des conséquences si le problème est répété plusieurs fois */
    WARNING,
    /** Ne constitue pas une erreur mais l’événement est plus significatif que les messages d’information */
    NOTICE,
    /** Ne nécessite pas d’action particulière */
    INFO,
    /** Information utile pour le développement du système */
    DEBUG;

    /**
     * Letters, then optional digits, matched against the whole string; the digits only matter
     * after DEBUG.
     */
    private static final Pattern PATTERN = Pattern.compile("([a-zA-Z]+)(\\d*)");

    @Nonnegative
    public int getLevelNumber() {
        // The ordinal is the level number: EMERG is 0 and DEBUG is 7.
        return this.ordinal();
    }

    @Nonnull
    public String getLevelString() {
        return this.name();
    }

    @Nonnull
    public static Level fromLevelNumber(@Nonnegative final int num) {
        int result = num;
        if (result < 0) {
            throw new IllegalArgumentException("Level number must be non-negative");
        }
        // Numbers above 7 are DEBUG sublevels and all map to DEBUG, e.g. 12 gives DEBUG.
        if (num > DEBUG.getLevelNumber()) {
            result = DEBUG.getLevelNumber();
        }
        return values()[result];
    }

    @Nonnull
    public static Level fromLevelString(@Nonnull final String level) {
        return Level.fromLevelNumber(Level.getLevelNumberForString(level));
    }

    @Nonnegative
    public static int getLevelNumberForString(final String level) {
        if (level == null) {
            throw new IllegalArgumentException("Level cannot be null");
        }
        // The input is upper-cased first, so "err" and "Err" both give 3.
        final Matcher matcher = PATTERN.matcher(level.toUpperCase());
        if (matcher.matches()) {
            Level levelType;
            try {
                levelType = Level.valueOf(matcher.group(1));
            } catch (IllegalArgumentException e) {
                // accept the long and alternative spellings of the level names
                if ("EMERGENCY".equals(matcher.group(1))) {
                    levelType = EMERG;
                } else if ("CRITICAL".equals(matcher.group(1))) {
                    levelType = CRIT;
                } else if ("ERROR".equals(matcher.group(1))) {
                    levelType = ERR;
                } else if ("WARN".equals(matcher.group(1))) {
                    levelType = WARNING;
                } else if ("INFORMATIONAL".equals(matcher.group(1))) {
                    levelType = INFO;
                } else {
                    throw e;
                }
            }
            // Digits after DEBUG are added to 7, e.g. "DEBUG2" gives 9, while digits after other
            // names, as in "ERR5", are ignored. Digits too large for an int throw
            // NumberFormatException, which is an IllegalArgumentException.
            if (levelType == DEBUG && !matcher.group(2).isEmpty()) {
                int relativeLevel = Integer.valueOf(matcher.group(2));
                return DEBUG.getLevelNumber() + relativeLevel;
            }
            return levelType.getLevelNumber();
        }
        throw new IllegalArgumentException("Invalid level: " + level);
    }
};
