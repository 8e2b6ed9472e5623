/*
 * Hosts the file-lock screen inside SecurityMainActivity. It inflates the layout, starts a
 * FileLockView that reports back through the Listener callbacks, and drives a floating add button.
 * The add button opens a popup menu. Its choices launch the system document picker for a file or a
 * folder tree, or ask the FileLockView to create a folder. While external storage exists and a
 * flag is unset, an image-pager guide dialog comes before the picker. Lock and release requests
 * from the view go to the host's startFileLockTask, and host is only assigned in onCreateView, so
 * the methods that use it need that to have run first.
 */
package com.lanravex.android.emergency.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melnykov.fab.FloatingActionButton;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.util.AppHelper;
import app.util.DialogUtils;
import app.util.AppHelper.FlagStore.Flag;
import app.util.StorageUtils;
import app.util.UuidUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import app.widget.GuidePagerAdapter;

public class FileLockFragment extends Fragment implements FileLockView.Listener {
  private final static Logger LOG = Logger.getLogger(FileLockFragment.class);

  private FloatingActionButton addButton;
  private LinearLayout topLayout;

  private FileLockView fileLockView;

  /**
   * Select-all state for check mode, flipped on each home press. Starting from false, the first
   * press checks every item and shows the checked indicator, and the second press clears them.
   */
  private boolean allChecked;

  /**
   * Set by casting getActivity() in onCreateView, so this fragment only works inside a
   * SecurityMainActivity.
   */
  private SecurityMainActivity host;

  /**
   * Passed with the add button and list view to DialogUtils.attachToViewAutoShow. It holds this
   * fragment only weakly.
   */
  private final Handler handler = new FileLockHandler(this);

  private View rootView;

  /**
   * Runs the chosen add-menu action. The file and folder pickers are started through the host's
   * startActivityForResult with request codes 5 and 6, so the results arrive at the activity, not
   * this fragment. Ids other than the three handled are ignored.
   */
  private void handleAddAction(int itemId) {
    if (itemId == ViewIds.addFileAction) {
      final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.setType("*/*");
      // The persistable flag lets the receiving side keep the granted URI access beyond this
      // session by taking the permission.
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      host.startActivityForResult(intent, 5);
    } else if (itemId == ViewIds.addDirectoryAction) {
      // The tree picker sets no MIME type, unlike the file picker, and asks for read and write
      // grants on the chosen folder.
      final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      host.startActivityForResult(intent, 6);
    } else if (itemId == ViewIds.createDirectoryAction) {
      fileLockView.createFolder();
    }
  }

  /**
   * Used as the pager-dot click callback, jumping the pager to the tapped page.
   */
  private static void setPagerItem(ViewPager viewPager, int position) {
    viewPager.setCurrentItem(position);
  }

  /**
   * Handler for the guide's OK button. It flips and saves the flag only when the checkbox is
   * ticked, and the flag was unset for the guide to appear, so flipping sets it. It then continues
   * with the add action that opened the guide, so the guide delays the pick rather than cancelling
   * it.
   */
  private void onSdCardGuideConfirmed(CheckBox chkDontShowAgain, int itemId, DialogInterface dialog, int which) {
    if (chkDontShowAgain.isChecked()) {
      AppHelper.FlagStore.getInstance(host).flip(Flag.UserSecurityFileLockExternalSdCardOpenDocumentGuide).save();
    }
    handleAddAction(itemId);
  }

  private void onAddButtonClick(View view) {
    showAddMenu();
  }

  /**
   * Returns false when the home press was used for select-all in check mode, or when a mode change
   * is refused because a path is selected. Returns true in all other cases, including home outside
   * check mode and unmatched ids.
   */
  private boolean handleOptionsItem(int itemId) {
    if (itemId == android.R.id.home) {
      if (fileLockView.isCheckMode()) {
        allChecked = !allChecked;
        fileLockView.listAllCheck(allChecked);
        if (allChecked) {
          host.getSupportActionBar().setHomeAsUpIndicator(DrawableRes.actionbar_checkbox_indicator_checked);
        } else {
          host.getSupportActionBar().setHomeAsUpIndicator(DrawableRes.actionbar_checkbox_indicator_unchecked);
        }

        return false;
      }
    } else if (itemId == ViewIds.modAction) {
      // Mode switching is refused while the view reports a selected path.
      if (fileLockView.getSelectedPath() != null) {
        return false;
      }
      // Disabled before the switch. In this class only onChangeMode(false) and onCancelMoveOrCopy
      // enable it again.
      addButton.setEnabled(false);

      fileLockView.changeMode();
      if (fileLockView.isCheckMode()) {
        addButton.setVisibility(View.GONE);

      } else {
        addButton.setVisibility(View.VISIBLE);
      }
    }
    return true;
  }

  /**
   * Builds the add popup from a menu resource, anchored to the add button and themed through a
   * ContextThemeWrapper, with icons forced visible.
   */
  private void showAddMenu() {
    final MenuBuilder builder = new MenuBuilder(host);
    final MenuInflater inflater = host.getMenuInflater();
    inflater.inflate(MenuRes.fragment_file_lock_add, builder);
    final MenuPopupHelper helper = new MenuPopupHelper(new ContextThemeWrapper(host, StyleIds.AppTheme_FileLockAddPopupMenu), builder, addButton, false, 0, 0);

    helper.setGravity(Gravity.TOP);
    helper.setForceShowIcon(true);

    builder.setCallback(new MenuBuilder.Callback() {

      @Override
      public void onMenuModeChange(MenuBuilder builder) {

      }

      @Override
      public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

        // the SD card guide is shown once, before the first file or folder is added while external storage exists
        if ((item.getItemId() == ViewIds.addFileAction || item.getItemId() == ViewIds.addDirectoryAction) &&
          StorageUtils.getExternalStorageDirectories(host) != null &&
          !AppHelper.FlagStore.getInstance(host).is(Flag.UserSecurityFileLockExternalSdCardOpenDocumentGuide)) {

          showSdCardGuide(item.getItemId());

          // The guide path returns true and the direct path false.
          return true;
        }

        handleAddAction(item.getItemId());

        return false;
      }
    });

    helper.show();
  }

  /**
   * Builds a three-image pager with dot indicators and a "don't show again" checkbox inside a
   * custom alert dialog. Only the OK button has a listener, and it carries itemId, so the original
   * add action runs once the dialog is confirmed.
   */
  private void showSdCardGuide(int itemId) {
    final View pagerPermissionsView = host.getLayoutInflater().inflate(LayoutRes.view_security_file_lock_open_document_guide, null);

    final ViewPager viewPager = (ViewPager) pagerPermissionsView.findViewById(ViewIds.pager);

    final LinearLayout dotsLayout = (LinearLayout) pagerPermissionsView.findViewById(ViewIds.pagerDots);

    final GuidePagerAdapter pagerAdapter =
      GuidePagerAdapter.builder(host, new int[] {DrawableRes.image_ext_sdcard_permission_step_01, DrawableRes.image_ext_sdcard_permission_step_02,
          DrawableRes.image_ext_sdcard_permission_step_03})
        .pagerDots(dotsLayout).dotActiveResId(DrawableRes.view_lock_app_whitelist_pager_dot_selected).dotNoneResId(DrawableRes.view_lock_app_whitelist_pager_dot_none).build();
    viewPager.setAdapter(pagerAdapter);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(int state) {

      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the dot indicator in step when the user swipes between pages.
        pagerAdapter.updatePageItem(position);
      }
    });

    pagerAdapter.showPagerDotsIndicator(position -> setPagerItem(viewPager, position));

    final DialogUtils.CustomDialogBuilder customAlertDialogBuilder = DialogUtils.getCustomAlertDialogBuilder(host);

    final CheckBox chkDontShowAgain = new CheckBox(host);
    chkDontShowAgain.setText(getString(StringRes.dont_show_again));

    customAlertDialogBuilder.layout.addView(pagerPermissionsView);
    customAlertDialogBuilder.layout.addView(chkDontShowAgain);

    final AlertDialog sdCardGuideDialog = customAlertDialogBuilder.builder.setTitle(StringRes.src_f_fl_sdcard_guide_title)
      .setMessage(StringRes.src_f_fl_sdcard_guide_msg).setPositiveButton(android.R.string.ok, (dialog, which) -> onSdCardGuideConfirmed(chkDontShowAgain, itemId, dialog, which))
      .create();

    DialogUtils.show(host, sdCardGuideDialog);
  }

  /**
   * Finds the views and starts the FileLockView in All mode with this fragment as its listener.
   * That must happen before attachToViewAutoShow asks the view for its list.
   */
  private void initViews(View contentView) {
    topLayout = (LinearLayout) contentView.findViewById(ViewIds.topLayout);

    fileLockView = (FileLockView) contentView.findViewById(ViewIds.fileLockView);
    addButton = (FloatingActionButton) contentView.findViewById(ViewIds.addBtn);
    fileLockView.showView(FileLockView.ViewMode.All, FileLockView.Options.allBuilder().listener(this).build());

    DialogUtils.attachToViewAutoShow(addButton, fileLockView.getListView(), handler);

    addButton.setOnClickListener(this::onAddButtonClick);
  }

  /**
   * Returns null until onCreateView has built the views.
   */
  public String getCurrentPath() {
    return fileLockView != null ? fileLockView.getCurrentPath() : null;
  }

  public boolean onBackPressed() {
    // Returns true when there is no view yet; otherwise the FileLockView decides.
    return fileLockView == null || fileLockView.onBackPressed();
  }

  /**
   * Restores the add button that handleOptionsItem disabled.
   */
  @Override
  public void onCancelMoveOrCopy() {
    addButton.setEnabled(true);
    addButton.setVisibility(View.VISIBLE);

  }

  @Override
  public void onChangeMode(boolean checkMode) {
    if (checkMode) {
      addButton.setEnabled(false);
      addButton.setVisibility(View.GONE);
    } else {
      addButton.setEnabled(true);
      addButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    host = (SecurityMainActivity) getActivity();

    final View root = inflater.inflate(LayoutRes.fragment_security_file_lock, container, false);
    rootView = root;

    initViews(root);

    return root;
  }

  @Override
  public void onGenerateFileLock(String dialogTitle, List<Uri> uriList, boolean autoRemove) {
    host.startFileLockTask(dialogTitle, uriList, autoRemove, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return handleOptionsItem(item.getItemId());
  }

  @Override
  public void onPathSelected(String path) {
  }

  /**
   * Converts each absolute path to a file Uri. A random UUID takes the first argument, which is
   * the dialog-title slot in onGenerateFileLock. autoRemove is false and the final flag is true.
   */
  @Override
  public void onShowRelease(List<String> pathList) {
    final List<Uri> uriList = new ArrayList<>();
    for (final String path : pathList) {
      uriList.add(Uri.fromFile(new File(path)));
    }

    final String namePrefix = UuidUtils.getRandUUID();

    host.startFileLockTask(namePrefix, uriList, false, true);
  }

  public void reload() {
    if (fileLockView != null) {
      fileLockView.reload();
    }
  }

  /**
   * Forces the view out of check mode with changeMode(false, false) before reloading. Plain reload
   * leaves the mode as it is.
   */
  public void reloadOnNormal() {
    if (fileLockView != null) {
      fileLockView.changeMode(false, false);
      fileLockView.reload();
    }
  }

  public void showExternalSdCard() {
    if (fileLockView != null) {
      fileLockView.showExternalSdCard();
    }
  }

  /**
   * Holds the fragment through a WeakReference so queued messages don't keep it alive. A message
   * returns early when the fragment has been collected or its host is finishing.
   */
  private static class FileLockHandler extends Handler {

    private final WeakReference<FileLockFragment> ownerRef;

    private FileLockHandler(FileLockFragment owner) {
      ownerRef = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      final FileLockFragment owner = ownerRef.get();

      if (owner == null) {
        return;
      }

      if (owner.host.isFinishing()) {
        return;
      }
    }
  }

}
