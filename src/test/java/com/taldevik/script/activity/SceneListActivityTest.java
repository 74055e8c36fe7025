/*
 * A Robolectric test that builds a scene list with two headings at offsets 0 and 42 and passes its
 * scenes to the scene picker in the "scenes" extra. It clicks the second heading and checks that
 * the picker finishes with RESULT_OK and returns that heading's offset as "cursorPosition".
 */
package com.taldevik.script.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.taldevik.script.CXSpannableStringBuilder;
import com.taldevik.script.SceneList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneListActivityTest {

    @Test
    public void pickedSceneReturnsItsOffset() {
        SceneList scenes = new SceneList(new CXSpannableStringBuilder(), "sceneheading");
        // The offsets are given by hand here and are not computed from the empty builder. This
        // lets the expected result be a fixed number.
        scenes.addScene(0, "INT. HOUSE - DAY");
        scenes.addScene(42, "EXT. STREET - NIGHT");
        Intent intent = new Intent().putExtra("scenes", scenes.getScenes());
        SceneListActivity activity = Robolectric.buildActivity(SceneListActivity.class, intent).setup().get();

        // Throws when no row shows that heading.
        shadowOf(activity.getListView()).clickFirstItemContainingText("EXT. STREET - NIGHT");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 makes a missing extra fail clearly, instead of reading as 0, which the
        // first scene also uses.
        assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra("cursorPosition", -1));
    }
}
