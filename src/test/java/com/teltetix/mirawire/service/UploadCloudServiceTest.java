/*
 * Starts UploadCloudService under Robolectric with an Intent holding a key and a JSON message,
 * then checks what the local LogServer receives. The right key should give one POST that keeps the
 * message's fields and adds device fields, debug mode should change the host, and any other key
 * should post nothing.
 */
package com.teltetix.mirawire.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.teltetix.mirawire.core.DebugSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stubs.LogServer;

@RunWith(RobolectricTestRunner.class)
public class UploadCloudServiceTest {
    private final LogServer server = new LogServer();

    /**
     * Declared because the server field's initializer throws a checked Exception, which Java
     * requires every constructor to declare.
     */
    public UploadCloudServiceTest() throws Exception {
    }

    @After
    public void stopServer() {
        // Frees port 443 so that the next test's LogServer, built with its new test instance, can
        // bind it.
        server.close();
    }

    private static void upload(String key, String msg) {
        Intent intent = new Intent("uploadcloud").putExtra("key", key).putExtra("msg", msg);
        Robolectric.buildService(UploadCloudService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void keyedMessageIsPostedWithDeviceFields() throws Exception {
        upload("98811783", "{\"event\":\"mirror\",\"fps\":30}");
        // Waits up to ten seconds for the upload; if none arrives, post is null and the next line
        // fails with a NullPointerException.
        LogServer.Post post = server.posts.poll(10, TimeUnit.SECONDS);
        assertEquals("log.logserver.example", post.host);
        assertEquals("/log/ezcastwire", post.path);
        JSONObject json = new JSONObject(post.body);
        assertEquals("mirror", json.getString("event"));
        assertEquals(30, json.getInt("fps"));
        assertEquals("android", json.getString("os_type"));
        assertEquals("com.teltetix.mirawire", json.getString("app_id"));
        assertEquals("1.0", json.getString("app_version"));
        assertTrue(json.has("app_mac_addr"));
        assertTrue(json.has("usb_streaming"));
    }

    @Test
    public void debugModePostsToTheAlphaHost() throws Exception {
        DebugSettings.toggleDebugMode(RuntimeEnvironment.getApplication());
        upload("98811783", "{}");
        assertEquals("alpha-log.logserver.example", server.posts.poll(10, TimeUnit.SECONDS).host);
    }

    @Test
    public void otherKeysPostNothing() throws Exception {
        upload("12345678", "{\"event\":\"mirror\"}");
        // Waits only one second, so a post sent later than that would go unseen.
        assertNull(server.posts.poll(1, TimeUnit.SECONDS));
    }
}
