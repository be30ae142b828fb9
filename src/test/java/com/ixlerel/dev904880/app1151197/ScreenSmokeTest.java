package com.ixlerel.dev904880.app1151197;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenSmokeTest {
    @Test
    public void opens() {
        AppHost host = new AppHost();
        host.serveBindings();
        ActivityController<Audioplayer_1611694006_ebbb282a5f> c = Robolectric.buildActivity(Audioplayer_1611694006_ebbb282a5f.class).setup();
        Audioplayer_1611694006_ebbb282a5f a = c.get();
        System.out.println("TITLE " + a.getSupportActionBar().getTitle());
        RecyclerView r = a.findViewById(R.id.recycler);
        r.measure(0, 0); r.layout(0, 0, 480, 800);
        System.out.println("ROWS " + r.getAdapter().getItemCount() + " children " + r.getChildCount());
        System.out.println("TRACK " + ((TextView) a.findViewById(R.id.track_title)).getText());
    }
}
