package com.lorneza.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.custom.singleChoiceBottomSheet.SingleChoiceBottomSheet;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.feed.FeedTest;
import com.lorneza.ui.feed.Seed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The reasons sheet of the feed's report, when the system recreates it. */
@RunWith(RobolectricTestRunner.class)
public class SingleChoiceBottomSheetTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    private static SingleChoiceBottomSheet<?> sheetIn(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof SingleChoiceBottomSheet) return (SingleChoiceBottomSheet<?>) f;
            SingleChoiceBottomSheet<?> inner = f.isAdded() ? sheetIn(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void aSheetRecreatedAfterTheProcessWasKilledCloses() {
        Seed.user("Bob", "Quill").question(1, "Which pen lasts?", "pens", "5");
        Seed.user("Ann", "Quill").signInApp();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView feed = main.get().findViewById(R.id.recyclerView);
        TestApp.await(() -> FeedTest.positionOf(feed, "Which pen lasts?") >= 0);
        FeedTest.row(feed, "Which pen lasts?").findViewById(R.id.ivOptions).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApp.await(() -> sheetIn(main.get().getSupportFragmentManager()) != null);

        Bundle state = new Bundle();
        main.pause().saveInstanceState(state).stop();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        TestApp.await(() -> sheetIn(again.getSupportFragmentManager()) == null);
    }
}
