package com.melvovel.aiqcordova.jsapi;

import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CoreClientBridgeTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void coreAnswersTheApplicationId() throws Exception {
        Page page = Page.open();
        CoreBridge core = page.bridge("Core");
        assertEquals(page.launchable.getId(), core.getApplicationId());
        ClientBridge client = page.bridge("Client");
        String s = page.id();
        client.getCurrentUser(s, page.id());
        System.out.println("USER " + page.success(s));
    }
}
