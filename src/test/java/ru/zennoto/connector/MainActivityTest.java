/*
 * Drives MainActivity under Robolectric and finds views by their visible text, not by ids. find
 * walks the view tree depth first, page takes the parent of a found title as that page's
 * container, and connectCard indexes into that container. The other test classes reuse find and
 * connectCard, so these child positions must match the layout. One test checks the starting page,
 * tab switching and that the chosen page survives recreation; the other checks that the about
 * buttons start view intents.
 */
package ru.zennoto.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The first TextView (or field, by its hint) under view whose text contains the given text. */
    static TextView find(View view, String text) {
        // Matches by a substring of the text or by an exact hint, so an empty field still matches
        // its hint; children are searched in order, so the first depth-first match wins, and null
        // means nothing matched.
        if (view instanceof TextView found && (found.getText().toString().contains(text) || text.equals(String.valueOf(found.getHint())))) return found;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) { TextView inner = find(group.getChildAt(i), text); if (inner != null) return inner; }
        return null;
    }

    /**
     * Throws NullPointerException when no view carries the title, since find then returns null.
     */
    static View page(MainActivity activity, String title) { return (View) find(activity.getWindow().getDecorView(), title).getParent(); }

    /** The Connection page's card: logo, status line, importer and form. */
    static ViewGroup connectCard(MainActivity activity) { return (ViewGroup) ((ViewGroup) page(activity, "Защищённое")).getChildAt(1); }

    @Test public void opensOnConnectionPageAndReopensTheSavedPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page(activity, "Защищённое").getVisibility());
        assertEquals(View.GONE, page(activity, "История").getVisibility());
        assertNotNull(((ImageView) connectCard(activity).getChildAt(0)).getDrawable());

        // The content root's third child is taken as the tab bar; it must hold four tabs, and the
        // third one opens the history page.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup tabs = (ViewGroup) root.getChildAt(2);
        assertEquals(4, tabs.getChildCount());
        tabs.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, page(activity, "История").getVisibility());
        assertEquals(View.GONE, page(activity, "Защищённое").getVisibility());

        // recreate destroys and rebuilds the activity, so the page still shown afterwards has to
        // come from saved state, not from the old view objects.
        activity = controller.recreate().get();
        assertEquals(View.VISIBLE, page(activity, "История").getVisibility());
        assertEquals(View.GONE, page(activity, "Защищённое").getVisibility());
    }

    @Test public void aboutButtonsOpenTheirAddresses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), "Поддержка").performClick();
        // getNextStartedActivity consumes the recorded intent, so each click's intent is read
        // once, in the order the buttons were pressed.
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://vpn-app.example/legal/app-support/", support.getDataString());
        find(activity.getWindow().getDecorView(), "Конфиденциальность").performClick();
        assertEquals("https://vpn-app.example/legal/app-privacy/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
