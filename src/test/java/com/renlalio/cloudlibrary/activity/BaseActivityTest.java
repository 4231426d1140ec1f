/*
 * Checks BaseActivity's contract for the app's screens: the order in which its creation hooks
 * fire, starting screens by class name, and back presses routed through the ActivityStack
 * singleton. Screen overrides every hook just to record its name, so one setup() yields the whole
 * call order. The back test relies on ActivityStack making each newly created screen current and
 * returning to the previous one once the top screen is destroyed.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The template the app's screens are written against, and the back key through ActivityStack. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /** A screen using several spellings of each hook, as the app's screens do. */
    public static class Screen extends BaseActivity {
        /**
         * Filled in hook order during creation and compared as a whole list, so a missing, extra
         * or reordered hook fails the test.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the "x" extra that initData reads, showing that the data hooks receive the launch
         * intent.
         */
        String extraSeenByData;

        @Override protected void restoreState(Bundle b) { calls.add("restoreState"); }
        @Override protected void onRestoreArgs(Bundle b) { calls.add("onRestoreArgs"); }
        /**
         * The only hook that sets a layout, so the screen has a view tree once setup finishes.
         */
        @Override protected void initView(Bundle b) { calls.add("initView"); setContentView(R.layout.activity_homepage); }
        @Override protected void onCreateUi(Bundle b) { calls.add("onCreateUi"); }
        @Override protected void onPrepareData(Intent i) { calls.add("onPrepareData"); }
        @Override protected void initData(Intent i) { calls.add("initData"); extraSeenByData = i.getStringExtra("x"); }
        @Override protected void onIntentReceived(Intent i) { calls.add("onIntentReceived"); }
        @Override protected void bindListeners() { calls.add("bindListeners"); }
        @Override protected void initEvents() { calls.add("initEvents"); }
    }

    @Test
    public void hooksRunStateThenViewsThenIntentDataThenListeners() {
        // The x=y extra lets initData's view of the intent be checked after setup.
        Screen screen = Robolectric.buildActivity(Screen.class, new Intent().putExtra("x", "y")).setup().get();
        assertEquals(Arrays.asList("restoreState", "onRestoreArgs", "initView", "onCreateUi",
                "onPrepareData", "initData", "onIntentReceived", "bindListeners", "initEvents"), screen.calls);
        assertEquals("y", screen.extraSeenByData);
    }

    @Test
    public void startByClassNameStartsThatScreenAndAnUnknownNameNothing() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // A class name that cannot be resolved must start nothing rather than throw; the shadow's
        // started queue is then empty.
        screen.launchActivity("no.such.Activity", new Intent());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Request code 7 is arbitrary; the check is that the given class name becomes the started
        // component.
        screen.launchActivityForResult(Screen.class.getName(), new Intent(), 7);
        assertEquals(Screen.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void backClosesADefaultScreenAtOnceAndOtherwiseOnTheSecondPress() {
        ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
        ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).setup();
        // The later-built screen is the current one on the stack.
        assertSame(second.get(), ActivityStack.getInstance().getCurrentActivity());

        // useDefaultBehavior keeps its BaseActivity value here, under which one press finishes the
        // screen.
        ActivityStack.getInstance().handleBackPress(second.get());
        assertTrue("default behaviour: just closes", second.get().isFinishing());
        // Destroying the second screen removes it from the stack, so the first becomes current
        // again.
        second.destroy();
        assertSame(first.get(), ActivityStack.getInstance().getCurrentActivity());

        // With the default turned off, the first press only shows press_back_again_to_exit and the
        // second press finishes.
        first.get().useDefaultBehavior = false;
        ActivityStack.getInstance().handleBackPress(first.get());
        assertFalse(first.get().isFinishing());
        assertEquals(first.get().getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        ActivityStack.getInstance().handleBackPress(first.get());
        assertTrue(first.get().isFinishing());
    }
}
