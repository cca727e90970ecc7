package com.jalletra.common.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.ViewController;
import com.jalletra.common.R;

import java.io.File;

/**
 * Action sheet offering a photo or a gallery image. Both start the picker on the activity with the
 * request code, so the result arrives at the activity: the camera writes to the out file and
 * returns no URI, the gallery returns the image's URI as the result data.
 */
@Layout(id = R.layout.common_dialog_select_image)
public class SelectImageDialog extends ViewController {

    private Binder binder = new Binder();

    private ActionSheet actionSheet = new ActionSheet();

    private int requestCode;

    private File outFile;

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    public void show(FragmentManager fragmentManager) {
        actionSheet.setViewController(this);
        actionSheet.show(fragmentManager, "selectImage");
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        binder.bindView(this, getView());
    }

    @OnClick(id = R.id.take_photo_button)
    private View.OnClickListener takePhotoButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
            getActivity().startActivityForResult(intent, requestCode);
            actionSheet.dismiss();
        }
    };

    @OnClick(id = R.id.pick_image_button)
    private View.OnClickListener pickImageButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            getActivity().startActivityForResult(intent, requestCode);
            actionSheet.dismiss();
        }
    };

    @OnClick(id = R.id.cancel_button)
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionSheet.dismiss();
        }
    };
}
