package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvarex.petrolette.GenericMagDataHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A cached web service response is stored encrypted and read back by WebserviceProxy.getCachedData.
 */
@RunWith(RobolectricTestRunner.class)
public class WebserviceProxyCacheTest {

    @Test
    public void cachedResponseIsStoredEncryptedAndReadBack() throws Exception {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        String response = "{\"status\":0,\"data\":{\"message\":\"Bienvenue\"}}";
        GenericFileUtils.saveEncryptedDataInPrivateStorage(holder, "fetchApplicationData.bin", response);

        String stored = new String(Files.readAllBytes(new File(holder.getFilesDir(), "fetchApplicationData.bin").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("Bienvenue"));

        WebserviceProxy proxy = new WebserviceProxy.WebserviceProxyBuilder(holder, "https://api.example/api56/fetchApplicationData").build();
        JSONObject cachedData = proxy.getCachedData();
        assertEquals("Bienvenue", cachedData.getString("message"));
    }
}
