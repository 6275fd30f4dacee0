package com.melvovel.sitemanager.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvovel.sitemanager.R;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static com.melvovel.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteManagerMainActivityTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void afterLoginAndSyncShowsLaunchableCard() throws Exception {
        AppTestSupport.login();
        ActivityController<SiteManagerMainActivity> controller =
                Robolectric.buildActivity(SiteManagerMainActivity.class).setup();
        SiteManagerMainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progress_text).getVisibility());

        AppTestSupport.sync();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.fragment_launchable_recycler_view);
        waitFor(() -> grid.getChildCount() == 1);
        View card = grid.getChildAt(0);
        assertEquals("Field Service", ((TextView) card.findViewById(R.id.launchable_card_name)).getText().toString());
        // The icon is loaded and the card coloured from it (teal without an icon).
        int teal = activity.getResources().getColor(R.color.appear_teal);
        waitFor(() -> ((ColorDrawable) card.findViewById(R.id.launchable_card_background).getBackground()).getColor() != teal);
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress_text).getVisibility());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
