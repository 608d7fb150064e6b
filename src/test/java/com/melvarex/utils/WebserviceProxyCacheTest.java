/*
 * Two Robolectric tests of WebserviceProxy, both using the shared GenericMagDataHolder as context.
 * The first writes an envelope through GenericFileUtils, checks that the stored bytes do not
 * contain the plain text, and expects getCachedData to return only the data object. The second
 * points the proxy at a loopback socket that accepts but never replies, then polls until the
 * callback records an error code.
 */
package com.melvarex.utils;

import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvarex.petrolette.GenericMagDataHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A cached web service response is stored encrypted and read back by WebserviceProxy.getCachedData.
 */
@RunWith(RobolectricTestRunner.class)
public class WebserviceProxyCacheTest {

    /**
     * A one-element array so the anonymous callback can write into it. 0 means no error yet, which
     * is what waitFor polls on.
     */
    private final int[] networkErrorCode = new int[1];
    // Held here: the proxy keeps its callback only weakly.
    private final WebserviceProxy.WebserviceProxyCallback callback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
        }

        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult result) {
        }

        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult result) {
            networkErrorCode[0] = result.errorCode;
        }
    };

    @Test
    public void cachedResponseIsStoredEncryptedAndReadBack() throws Exception {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        String response = "{\"status\":0,\"data\":{\"message\":\"Bienvenue\"}}";
        GenericFileUtils.saveEncryptedDataInPrivateStorage(holder, "fetchApplicationData.bin", response);

        // ISO-8859-1 maps each byte to one char, so arbitrary ciphertext converts without loss
        // before the plain-text check.
        String stored = new String(Files.readAllBytes(new File(holder.getFilesDir(), "fetchApplicationData.bin").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("Bienvenue"));

        // The test expects the proxy for this URL to read the file written above,
        // fetchApplicationData.bin.
        WebserviceProxy proxy = new WebserviceProxy.WebserviceProxyBuilder(holder, "https://api.example/api56/fetchApplicationData").build();
        JSONObject cachedData = proxy.getCachedData();
        // message is found at the top level, so getCachedData is expected to return the envelope's
        // data object, not the whole response.
        assertEquals("Bienvenue", cachedData.getString("message"));
    }

    @Test
    public void aServerThatNeverAnswersEndsInANetworkError() throws Exception {
        // The connection is taken but nothing is ever sent back.
        try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // An https URL on the silent port: the TLS handshake never gets an answer, so the call
            // can only end through the proxy's own failure path.
            new WebserviceProxy.WebserviceProxyBuilder(GenericMagDataHolder.getSharedInstance(),
                    "https://localhost:" + silentServer.getLocalPort() + "/api56/fetchApplicationData")
                    .responseCallback(callback).build().callWebservice();
            waitFor(() -> networkErrorCode[0] != 0);
        }
        // Checked after the socket is closed, once waitFor has seen a nonzero code.
        assertEquals(WebserviceProxy.NETWORK_ERROR, networkErrorCode[0]);
    }
}
