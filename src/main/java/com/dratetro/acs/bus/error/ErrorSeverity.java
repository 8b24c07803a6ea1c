package com.dratetro.acs.bus.error;

/**
 * Ordered from most to least severe like Level, but with full names; Jackson reads and writes the
 * constant name.
 */
public enum ErrorSeverity {
    /** Système inutilisable */
    EMERGENCY,
    /** Une intervention immédiate est requise */
    ALERT,
    /** Situation critique */
    CRITICAL,
    /** Une erreur à analyser et à éventuellement corriger */
    ERROR,
    /** Le problème rencontré peut avoir des conséquences si le problème est répété plusieurs fois */
    WARNING,
    /** Ne constitue pas une erreur mais l’événement est plus significatif que les messages d’information */
    NOTICE,
    /** Ne nécessite pas d’action particulière */
    INFO,
    /** Information utile pour le développement du système */
    DEBUG,
}
