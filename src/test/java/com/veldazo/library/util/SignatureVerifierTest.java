package com.veldazo.library.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    private static final String CERT = "MIIBPzCB5qADAgECAgkApxN4w421U9UwCgYIKoZIzj0EAwIwEzERMA8GA1UEAxMIc2hhbmdjYWkwIBcNMjYxMjE5MDY1NTI3WhgPMjEyNjExMjUwNjU1MjdaMBMxETAPBgNVBAMTCHNoYW5nY2FpMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAErUQzo2uf67/075rb6kcHLhFntpA4cBSOylu1WIrms8BFU5ZyVFENkmFdtMeKgKAGWdm3rsg5Jw/wTWao/dlWu6MhMB8wHQYDVR0OBBYEFLr8quQXlhJHeEXLArYhZ4DHqwrlMAoGCCqGSM49BAMCA0gAMEUCIQCCQOcrhD0pauRDwaDUkKgzBMmYU1Av4IKJcRJjeLfvIwIgbtRuvc/sDFri/tsk91W18jasZSXzeG5Uld/jqv6FR8Q=";
    private static final String CERT_SHA1 = "4F:88:42:68:61:2D:76:B1:CA:24:0B:CB:ED:F5:1A:27:15:73:82:AA";

    @Test
    public void verifiesTheSigningCertificatesSha1() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(Base64.decode(CERT, Base64.DEFAULT))};
        assertTrue(new SignatureVerifier(context, CERT_SHA1).verify());
        assertFalse(new SignatureVerifier(context, CERT_SHA1.replace('4', '5')).verify());
        assertFalse(new SignatureVerifier(context, null).verify());
    }
}
