/*
 * Builds a dialog that offers two alarm sounds, a siren and a scream, in a two-column grid and
 * lets the user play or stop the chosen one through a caller-supplied PlaybackListener. show()
 * builds everything once, and the items list doubles as the "already built" marker. Selection
 * state is shared by the grid click handler, the Play button and the adapter: playSoundIndex
 * points into items, and each SoundItem's selected flag drives its check mark. Replacing the
 * buttons' View click listeners means Play and Cancel run the listener without the AlertDialog
 * closing itself.
 */
package com.lanravex.android.emergency.activity.user;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.RawResourceIds;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.util.ConversionUtils;
import app.util.DialogUtils;
import app.util.PlayStateHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class EmergencySoundDialog {

    private static final Logger logger = Logger.getLogger(EmergencySoundDialog.class);

    private final Context context;

    /**
     * Null until show() runs; once set, later show() calls return at once, even after the dialog
     * has been dismissed.
     */
    private List items;
    /**
     * Index into items of the selected sound, or -1 while nothing is selected.
     */
    private int playSoundIndex = -1;
    private SoundAdapter adapter;
    private AlertDialog dialog;
    private GridView gridView;
    /**
     * Must be set before show(), which throws without it because both show() and the grid handler
     * query it.
     */
    private PlaybackListener playListener;
    private Button negativeBtn;
    private Button positiveBtn;

    public EmergencySoundDialog(Context context) {
        this.context = context;
    }

    /**
     * Does nothing if show() has not built the dialog yet or the dialog is already closed.
     */
    public void dismiss() {
        if(dialog == null) {
            return;
        }
        if(!dialog.isShowing()) {
            return;
        }
        dialog.dismiss();
    }

    public Button getNegativeBtn() {
        return negativeBtn;
    }

    public PlaybackListener getOnPlayListener() {
        return playListener;
    }

    public Button getPositiveBtn() {
        return positiveBtn;
    }

    /**
     * Reports false before show() has created the dialog.
     */
    public boolean isShowing() {
        if(dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public void setOnPlayListener(PlaybackListener listener) {
        this.playListener = listener;
    }

    public void show() {
        if(items != null) {
            // already showed
            return;
        }

        if(playListener == null) {
            throw new NullPointerException("OnPlayListener is not null.");
        }

        // Assigned before anything else, so a second show() call hits the guard above.
        items = new ArrayList();

        SoundItem ss = new SoundItem();
        ss.setIconResId(DrawableRes.imgs_6_18_2);
        ss.setRawResId(RawResourceIds.sound_siren);
        ss.setName(context.getString(StringRes.src_d_ups_siren));
        items.add(ss);

        SoundItem sc = new SoundItem();
        sc.setIconResId(DrawableRes.imgs_6_18_1);
        sc.setRawResId(RawResourceIds.sound_scream);
        sc.setName(context.getString(StringRes.src_d_ups_scream));
        items.add(sc);

        adapter = new SoundAdapter(LayoutRes.dialog_user_play_signal, items);

        gridView = new GridView(context);
        gridView.setNumColumns(2);
        gridView.setColumnWidth(2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 10dp top margin is converted to pixels for the current screen density.
        lp.setMargins(0, ConversionUtils.dpToPx(context, 10.0F), 0, 0);
        gridView.setLayoutParams(lp);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is frozen while a sound is playing, so the checked cell keeps matching
                // what is audible.
                PlayStateHolder ph = new PlayStateHolder(-1);
                if(playListener.isPlaying(ph)) {
                    // already exist sound playing
                    return;
                }
                // Tapping the already-selected cell changes nothing, so the redraw is skipped.
                if(playSoundIndex == position) {
                    // already changed items state.
                    return;
                }
                // Clearing the old flag keeps at most one check mark; e.g. with 0 selected,
                // tapping 1 leaves item 0 false, item 1 true and playSoundIndex 1.
                if(playSoundIndex != -1) {
                    SoundItem old = (SoundItem) adapter.getItem(playSoundIndex);
                    old.setSelected(false);
                }
                SoundItem item = (SoundItem) adapter.getItem(position);
                item.setSelected(true);
                playSoundIndex = position;
                logger.debug("select position = " + playSoundIndex);
                // Play is disabled right after the dialog is built and becomes usable only after
                // the first selection; the null check covers a missing button.
                if(positiveBtn != null && !positiveBtn.isEnabled()) {
                    positiveBtn.setEnabled(true);
                }
                adapter.notifyDataSetChanged();
            }
        });

        gridView.setAdapter(adapter);

        DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(new ContextThemeWrapper(context, StyleIds.AppTheme));

        TextView message = new TextView(new ContextThemeWrapper(context, StyleIds.AppTheme));
        message.setText(StringRes.src_d_ups_play_maximum_volume_and_emergency_call);
        // The message is added before the grid, so it appears above the sound cells.
        builder.layout.addView(message);

        builder.layout.addView(gridView);

        // Empty handlers still give the dialog its two labelled buttons; the real click work is
        // attached further down.
        AlertDialog alert = builder.builder.setTitle(StringRes.src_d_ups_play_signal).setCancelable(true).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(StringRes.src_d_ups_play, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                           }
                       }).create();
        dialog = alert;
        DialogUtils.showSystemError(context, alert);
        positiveBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        negativeBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);

        // If either button is missing, neither custom handler is attached and both buttons keep
        // the AlertDialog defaults.
        if (positiveBtn != null && negativeBtn != null) {
            positiveBtn.setEnabled(false);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.setCancelable(true);
                    // playSoundIndex is valid here: Play is enabled only by the grid handler,
                    // which sets the index first.
                    SoundItem si = (SoundItem) adapter.getItem(playSoundIndex);
                    playListener.onPlay(si.getRawResId());
                }
            });
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.setCancelable(true);
                    // Cancel stops playback through the listener instead of closing the dialog.
                    playListener.onStop();
                }
            });
        }

        // Restores state when a sound is already playing: the holder's value is matched against
        // each raw resource id, that cell is checked, Cancel becomes the stop button and Play is
        // disabled.
        PlayStateHolder ph = new PlayStateHolder(-1);
        if (playListener.isPlaying(ph)) {
            for (int i = 0; i < items.size(); i++) {
                SoundItem si = (SoundItem) items.get(i);
                if (si.getRawResId() == ph.getValue()) {
                    playSoundIndex = i;
                    si.setSelected(true);
                    adapter.notifyDataSetChanged();
                    negativeBtn.setText(context.getString(StringRes.src_d_ups_play_stop));
                    negativeBtn.setEnabled(true);
                    positiveBtn.setEnabled(false);
                    break;
                }
            }
        }

        // Simulates a tap on the first cell. With nothing playing this selects the siren and
        // enables Play; while a sound plays, the handler returns at once and the restored
        // selection stands.
        gridView.performItemClick(gridView, 0, 0L);
    }

    /**
     * isPlaying reports whether playback is active and fills the holder with the playing sound's
     * raw id. onPlay receives the chosen raw resource id, and onStop ends playback.
     */
    public interface PlaybackListener {
        public boolean isPlaying(PlayStateHolder ph);
        public void onPlay(int signalResId);
        public void onStop();
    }

    /**
     * Draws each SoundItem into a recycled SoundItemView. The cast of convertView holds because
     * the grid only hands back views this adapter created.
     */
    private class SoundAdapter extends ArrayAdapter {

        private final int layoutRes;
        private final List list;

        public SoundAdapter(int layoutRes, List<SoundItem> list) {
            super(context, layoutRes, list);
            this.layoutRes = layoutRes;
            this.list = list;
        }

        @Override
        public void clear() {
            super.clear();
        }

        public List<SoundItem> getList() {
            return list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SoundItemView v = (SoundItemView) convertView;

            if (v == null) {
                v = new SoundItemView(layoutRes);
            }

            SoundItem si = (SoundItem) getItem(position);

            v.nameText.setText(si.getName());
            v.iconImage.setImageResource(si.getIconResId());
            // GONE rather than INVISIBLE removes the check mark's space on unselected cells.
            v.checkImage.setVisibility(si.isSelected() ? View.VISIBLE : View.GONE);

            return v;
        }

    }

    /**
     * Cell view that inflates the given layout into itself, with attachToRoot set to true, and
     * keeps references to the name, icon and check mark views.
     */
    private class SoundItemView extends LinearLayout {

        private final TextView nameText;
        private final ImageView iconImage;
        private final ImageView checkImage;

        public SoundItemView(int layoutResId) {
            super(context);
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layoutResId, this, true);
            iconImage = (ImageView) view.findViewById(ViewIds.iconImage);
            nameText = (TextView) view.findViewById(ViewIds.nameText);
            checkImage = (ImageView) view.findViewById(ViewIds.checkImage);
        }

    }
    /**
     * Holds the display data for one sound; the selected flag is what getView redraws from.
     */
    private class SoundItem {

        private int iconResId;
        private String name;
        private int rawResId;
        private boolean selected;

        public int getIconResId() {
            return iconResId;
        }

        public String getName() {
            return name;
        }

        public int getRawResId() {
            return rawResId;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRawResId(int rawResId) {
            this.rawResId = rawResId;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

    }

}
