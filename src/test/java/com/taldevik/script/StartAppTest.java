package com.taldevik.script;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.taldevik.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command: starts the activity that the manifest names as MAIN/LAUNCHER under the app's
 * own label (or the one whose class name ends with -Dlauncher=...), with the server stand-in
 * running, and saves what it shows as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartAppTest {

    @Test
    public void launcherShowsMyScripts() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // The app's own entry is the one under the app's label; the file-based screen has its own.
        String wanted = System.getProperty("launcher");
        String name = null;
        for (ResolveInfo info : launchers) {
            if (wanted == null ? info.activityInfo.labelRes == 0 : info.activityInfo.name.endsWith(wanted))
                name = info.activityInfo.name;
        }
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(context, name)).setup().get();

        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Started " + name + "; screen saved to " + out.getAbsolutePath());

        if (System.getProperty("launcher") == null) {
            TextView title = (TextView) activity.findViewById(R.id.viewFilterTitle);
            assertEquals("My Scripts", title.getText().toString());
        }
    }
}
