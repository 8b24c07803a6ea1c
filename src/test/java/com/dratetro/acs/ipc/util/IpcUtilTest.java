/*
 * Checks that IpcUtil.trustSelfSigned is false by default, skipping the test when
 * ACS_SECURITY_TRUST_SELF_SIGNED is set in the environment.
 */
package com.dratetro.acs.ipc.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

class IpcUtilTest {

    @Test
    void selfSignedCertificatesAreNotTrustedUnlessTheVariableSaysSo() {
        assumeTrue(System.getenv("ACS_SECURITY_TRUST_SELF_SIGNED") == null);

        assertFalse(IpcUtil.trustSelfSigned());
    }
}
