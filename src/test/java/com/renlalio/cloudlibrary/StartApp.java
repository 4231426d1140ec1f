/*
 * A Robolectric test that starts the app as a launcher would. It asks the package manager for the
 * launch intent, builds that activity through its setup lifecycle, runs the main looper's pending
 * tasks and prints the content view tree. print walks the tree depth-first, indenting two spaces
 * per level and marking each view with its id name, visibility, selection and its text or hint.
 */
package com.renlalio.cloudlibrary;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (README): starts the activity that the manifest names as launcher, as the
 * home screen would, and prints its view tree with the texts. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Registered before the activity starts, so startup code that reads external storage finds
        // a directory.
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names no launcher activity", launch);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start, postCreate, resume and becoming
        // visible.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs tasks posted during startup, so views filled in by posted work already show in the
        // printout.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder("Application " + app.getClass().getName() + ", launcher " + cls.getName() + "\n");
        print(activity.findViewById(android.R.id.content), 0, out);
        System.out.println(out);
    }

    static void print(View view, int depth, StringBuilder out) {
        // A GONE view and its whole subtree are left out; INVISIBLE views are printed and marked.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        for (int i = 0; i < depth; i++) out.append("  ");
        out.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry throws NotFoundException and is printed without a
                // name.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException ignored) {
            }
        }
        if (view.getVisibility() == View.INVISIBLE) out.append(" (invisible)");
        if (view.isSelected()) out.append(" [selected]");
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text takes precedence over the hint: an EditText shows its hint only when its text
            // is empty.
            if (text.length() > 0) out.append(" \"").append(text).append('"');
            else if (view instanceof EditText && ((EditText) view).getHint() != null) out.append(" hint \"").append(((EditText) view).getHint()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1, out);
        }
    }
}
