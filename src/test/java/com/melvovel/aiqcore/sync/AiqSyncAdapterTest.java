package com.melvovel.aiqcore.sync;

import android.content.SyncResult;

import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AiqSyncAdapterTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void syncStoresDocumentsAndLaunchables() throws Exception {
        AppTestSupport.login();
        SyncResult result = AppTestSupport.sync();
        assertFalse(result.toString(), result.hasError());
    }
}
