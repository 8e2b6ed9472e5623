package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import app.config.RawResourceIds;
import app.util.PlayStateHolder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job B4: the play-signal dialog offers siren and scream and hands the chosen raw sound to the player. */
@RunWith(RobolectricTestRunner.class)
public class EmergencySoundDialogTest {

    @Test
    public void sirenIsPreselectedAndTheChosenRawSoundIsPlayed() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> played = new ArrayList<>();
        EmergencySoundDialog dialog = new EmergencySoundDialog(app);
        dialog.setOnPlayListener(new EmergencySoundDialog.PlaybackListener() {
            public boolean isPlaying(PlayStateHolder ph) { return false; }
            public void onPlay(int signalResId) { played.add(signalResId); }
            public void onStop() { }
        });
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.getPositiveBtn().performClick();
        GridView grid = findGrid(dialog.getPositiveBtn().getRootView());
        grid.performItemClick(null, 1, 1);
        dialog.getPositiveBtn().performClick();
        assertEquals(List.of(RawResourceIds.sound_siren, RawResourceIds.sound_scream), played);
    }

    private static GridView findGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                GridView found = findGrid(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
