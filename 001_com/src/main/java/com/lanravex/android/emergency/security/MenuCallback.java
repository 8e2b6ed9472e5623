/*
 * Handles the storage and media menu of a FileLockView: the chosen item sets the view's category,
 * then the current category decides what gets listed. Internal storage lists the first root path,
 * while the SD card option needs a second root and granted access and otherwise shows a dialog or
 * the document guide. The media categories list with a null directory.
 */
package com.lanravex.android.emergency.security;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import app.config.StringRes;
import app.config.ViewIds;
import app.util.DialogUtils;

class MenuCallback implements MenuBuilder.Callback {
    final FileLockView owner;

    MenuCallback(FileLockView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // An unmatched id leaves the category unchanged, and the switch below still lists for
        // whatever category is already set.
        if (item.getItemId() == ViewIds.storageInternalAction) {
            FileLockView.setFileCategory(owner, FileLockView.FileCategory.Internal);
        } else if (item.getItemId() == ViewIds.storageSdcardAction) {
            FileLockView.setFileCategory(owner, FileLockView.FileCategory.Sdcard);
        } else if (item.getItemId() == ViewIds.allVideoAction) {
            FileLockView.setFileCategory(owner, FileLockView.FileCategory.Videos);
        } else if (item.getItemId() == ViewIds.allAudioAction) {
            FileLockView.setFileCategory(owner, FileLockView.FileCategory.Audios);
        } else if (item.getItemId() == ViewIds.allImageAction) {
            FileLockView.setFileCategory(owner, FileLockView.FileCategory.Images);
        } else if (item.getItemId() == ViewIds.allDocumentAction) {
            FileLockView.setFileCategory(owner, FileLockView.FileCategory.Documents);
        }

        FileLockView.FileCategory category = FileLockView.getFileCategory(owner);

        switch (category) {
            case Internal: {
                // Index 0 of the root list is used as internal storage.
                FileLockView.setRootPathInfo(owner, FileLockView.getRootPathList(owner).get(0));
                owner.list(FileLockView.getRootPathInfo(owner).getFile());
            }
            break;

            case Sdcard: {
                // A list with one entry means only internal storage is present, so the second
                // entry read below does not exist.
                if (FileLockView.getRootPathList(owner).size() == 1) {
                    DialogUtils.showDialog(FileLockView.getActivity(owner),
                            owner.getContext().getString(StringRes.src_v_fl_unmounted_sdcard));
                    return true;
                }

                // Access is tested on the second root; when granted, the root path info is listed
                // as currently stored, without being changed here.
                if (FileLockUtils.isGrantedExternalSdCardPermission(FileLockView.getActivity(owner), FileLockView.getRootPathList(owner).get(1).getFile())) {
                    owner.list(FileLockView.getRootPathInfo(owner).getFile());
                } else {
                    FileLockView.openDocumentGuide(owner);
                    return true;
                }
            }
            break;

            default:
                // The media categories pass null, so the listing is not tied to one directory.
                owner.list(null);
                break;
        }

        // Returns false after a listing; the early exits above return true.
        return false;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
    }
}
