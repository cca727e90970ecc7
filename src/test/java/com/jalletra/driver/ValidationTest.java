/*
 * Exercises the validation centre, a two-page pager of personal info and vehicles, with the
 * real-name and vehicle forms, against seeded drivers. pickAndCrop runs the image path the forms
 * share: the chooser dialog, a gallery result of the 16x16 test image, the crop library's screen,
 * and a result handed back so the form holds a 12x9 crop. sendWhileServerIsCut submits once with
 * the server down, so each form is also tested sending again after a failed send. Status badges
 * are compared by the drawable resource they were made from. Several tests check both the screen
 * and the server's stored records, such as the uploaded avatar.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chonwhite.core.ContextProvider;
import com.jalletra.driver.fragment.DriverValidationFragment;
import com.jalletra.driver.fragment.EditVehicleValidationFragment;
import com.jalletra.driver.fragment.HomeFragment;
import com.jalletra.driver.fragment.ValidationFragment;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The validation centre (status, avatar), real-name validation and the vehicles. */
public class ValidationTest extends AppTest {

    /**
     * A relative path, so it is resolved against the working directory when the test runs;
     * pickAndCrop hands its absolute form to the app.
     */
    private static final String IMAGE = "stubs/server/files/avatar_a.png";

    /** Home → manage vehicles, as the driver opens the validation centre. */
    private Activity openValidationCentre(Activity home) {
        click(home, R.id.manage_vehicles_button);
        return openNext();
    }

    /** Page i of the centre's pager (0 personal info, 1 vehicles). */
    private static View page(Activity centre, int i) {
        // Reads the pager's i-th child view, not its adapter, so it relies on the children being
        // attached in page order.
        return ((ViewPager) centre.findViewById(R.id.viewpager)).getChildAt(i);
    }

    /**
     * Like a text wait but kept to one page, so matching text on the other page cannot end the
     * wait.
     */
    private void waitIn(final View root, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(root, text) != null;
            }
        });
    }

    private static int badge(View root, int id) {
        // Robolectric records which resource a drawable was made from, so badges are compared by
        // resource id, not by pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Taps the image view, picks IMAGE (16x16) from the gallery (the camera's file:// output would
     * need the media provider under Robolectric) and lets the crop screen the app starts crop it:
     * its default 8:6 frame is 12x9.
     */
    private void pickAndCrop(Activity a, int imageViewId) throws Exception {
        click(a, imageViewId);
        idle();
        // The image view opens a chooser dialog; its pick-image button leads to the gallery, whose
        // GET_CONTENT request is checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.pick_image_button).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery's answer is a file Uri to the test image, so no media provider is involved.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(IMAGE).getAbsoluteFile())));
        Intent cropIntent = nextStarted();
        final Activity crop = open(cropIntent);
        assertTrue(crop instanceof CropImageActivity);
        // Done does nothing until the image has loaded.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done is tapped on every poll until the crop screen finishes, since only a tap
                // after the image has loaded does anything.
                crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
                return crop.isFinishing();
            }
        });
        Uri out = shadowOf(crop).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Handed back as a plain path: Robolectric's legacy graphics cannot decode a file:// Uri
        // (ImageDecoder) on SDK 35, while ImageView reads a path Uri with BitmapFactory.
        shadowOf(a).receiveResult(cropIntent, shadowOf(crop).getResultCode(),
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(out.getPath())));
    }

    /** Sends the form while the server can't be reached: its loading ends, so it can be sent again. */
    private void sendWhileServerIsCut(Activity form) {
        // With the server cut the submit fails and the form must end its loading, so the caller's
        // next submit can run.
        cutServer();
        click(form, R.id.submit_button);
        waitForLoadingToEnd(form);
        restoreServer();
    }

    /** Forms opened while the server can't be reached end their loading. */
    @Test
    public void formsOpenedWithoutServerEndTheirLoading() {
        loginAs("13800000001");
        cutServer();
        // Each form loads its data when it opens; with no server both must still end that loading.
        waitForLoadingToEnd(openFragment(DriverValidationFragment.class, null));
        // A vehicle id makes the form load an existing vehicle instead of starting blank.
        Intent vehicle = new Intent().putExtra(EditVehicleValidationFragment.KEY_VEHICLE_ID, 1);
        waitForLoadingToEnd(openFragment(EditVehicleValidationFragment.class, vehicle));
    }

    @Test
    public void validationCentreShowsStatusAndUploadsAvatar() throws Exception {
        loginAs("13800000004");
        Activity centre = openValidationCentre(openFragment(HomeFragment.class, null));
        TabLayout tabs = (TabLayout) centre.findViewById(R.id.tab_layout);
        assertEquals("实名认证", tabs.getTabAt(0).getText());
        assertEquals("车辆认证", tabs.getTabAt(1).getText());

        View info = page(centre, 0);
        // The rejection remark is awaited first; once it shows, the other fields are read without
        // waiting.
        waitIn(info, "驾驶证照片不清晰，请重新上传");
        assertNotNull(findText(info, "审核未通过"));
        assertNotNull(findText(info, "赵磊"));
        assertNotNull(findText(info, "13800000004"));
        assertEquals(R.drawable.badge_validation_not_passed, badge(info, R.id.status_image_view));
        assertTrue(info.findViewById(R.id.validate_button).isShown());

        // The avatar is picked on the centre itself, with no form opened.
        pickAndCrop(centre, R.id.avatar_image_view);
        waitForToast("头像上传成功");
        ImageView avatar = (ImageView) info.findViewById(R.id.avatar_image_view);
        // 12 px wide is the crop, not the 16 px image that was picked.
        assertEquals(12, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        // The server holds the crop of the picked image.
        String uploaded = (String) serverRecords("drivers").get(3).get("avatar");
        // The stored path is joined to the app's base URL and downloaded, so the size checks read
        // what the server serves.
        byte[] bytes = new URL(ContextProvider.getBaseURL() + uploaded).openStream().readAllBytes();
        Bitmap stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(12, stored.getWidth());
        assertEquals(9, stored.getHeight());
    }

    /** A validated driver: the passed badge, no remark hint, no validate button. */
    @Test
    public void validatedDriverShowsPassedBadgeWithoutValidateButton() {
        loginAs("13800000002");
        // Opened directly, ValidationFragment gives the same centre; page 0 is its personal info.
        View info = page(openFragment(ValidationFragment.class, null), 0);
        waitIn(info, "已认证");
        assertEquals(R.drawable.badge_validattion_passed, badge(info, R.id.status_image_view));
        assertFalse(info.findViewById(R.id.validate_button).isShown());
        assertFalse(info.findViewById(R.id.hint_container).isShown());
    }

    @Test
    public void realNameValidationReachesServerAndShowsNewStatus() throws Exception {
        loginAs("13800000004");
        Activity home = openFragment(HomeFragment.class, null);
        Activity centre = openValidationCentre(home);
        waitIn(page(centre, 0), "审核未通过");
        click(centre, R.id.validate_button);
        Activity form = openNext();
        // The form is filled from the server; the licence number showing means that load has
        // finished.
        waitForText(form, "370102198703034567");
        assertEquals("赵磊", ((EditText) form.findViewById(R.id.name_edit_text)).getText().toString());
        // The earlier rejection remark is shown on the form too, so it is searched in the whole
        // window.
        assertNotNull(findText(form.getWindow().getDecorView(), "驾驶证照片不清晰"));

        // The licence number is changed, and the centre must show the new value below.
        type(form, R.id.registration_edit_text, "370102198703039999");
        pickAndCrop(form, R.id.registration_image_view);
        sendWhileServerIsCut(form);
        // This second submit, after the failed one, is the one that reaches the server.
        click(form, R.id.submit_button);
        waitForToast("提交成功，请等待审核");
        assertTrue(form.isFinishing());

        // The centre under the form shows the new status without being reopened.
        final View info = page(centre, 0);
        waitIn(info, "待审核");
        assertNotNull(findText(info, "370102198703039999"));
        // A validation under review offers no validate button.
        assertFalse(info.findViewById(R.id.validate_button).isShown());
        // The licence photo shown is now the uploaded crop (12 px wide; the seed's is 32).
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Volley's image loader hands images over 100 ms late: let that time pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Drawable d = ((ImageView) info.findViewById(R.id.registration_image_view)).getDrawable();
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 12;
            }
        });
    }

    @Test
    public void validationWithMissingFieldsShowsServerMessage() {
        loginAs("13800000005");
        Activity form = openFragment(DriverValidationFragment.class, null);
        click(form, R.id.submit_button);
        // The refusal is shown as a toast and the form stays open.
        waitForToast("请填写真实姓名和驾驶证号");
        assertFalse(form.isFinishing());
    }

    @Test
    public void addedVehicleIsStoredAndListed() throws Exception {
        loginAs("13800000005");
        Activity centre = openValidationCentre(openFragment(HomeFragment.class, null));
        ((TabLayout) centre.findViewById(R.id.tab_layout)).getTabAt(1).select();
        click(centre, R.id.add_vehicle_button);
        Activity form = openNext();
        type(form, R.id.registration_number_edit_text, "京B54321");
        type(form, R.id.brand_edit_text, "解放J6");
        type(form, R.id.engine_number_edit_text, "EN7654321");
        type(form, R.id.vehicle_length_edit_text, "9.6");
        type(form, R.id.weight_edit_text, "30");
        type(form, R.id.height_edit_text, "3.5");
        click(form, R.id.vehicle_type_button);
        idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).performItemClick(null, 2, 3);
        assertEquals("平板车", ((TextView) form.findViewById(R.id.vehicle_type_button)).getText().toString());
        pickAndCrop(form, R.id.registration_certificate_image_view);
        // The form takes two pictures, the registration certificate and the vehicle, each cropped.
        pickAndCrop(form, R.id.vehicle_image_view);
        // The failed send comes before the real one, as in the real-name test.
        sendWhileServerIsCut(form);
        click(form, R.id.submit_button);
        waitForToast("提交成功！");
        assertTrue(form.isFinishing());

        View vehicles = page(centre, 1);
        // The centre's vehicle page updates after the form closes, without being reopened.
        waitIn(vehicles, "京B54321");
        ListView list = (ListView) vehicles.findViewById(R.id.vehicles_list_view);
        // The new vehicle is at position 0, the top of the list.
        list.performItemClick(null, 0, 0);
        Activity shown = openNext();
        waitForText(shown, "EN7654321");
        assertEquals("平板车", ((TextView) shown.findViewById(R.id.vehicle_type_button)).getText().toString());
        // A vehicle not yet validated opens read-only: the not-validated badge, no submit button
        // and a plate field that cannot be edited.
        assertEquals(R.drawable.badge_not_validated, badge(shown.getWindow().getDecorView(), R.id.validation_status_image_view));
        assertFalse(shown.findViewById(R.id.submit_button).isShown());
        assertFalse(shown.findViewById(R.id.registration_number_edit_text).isEnabled());
    }

    @Test
    public void vehicleFieldOutOfRuleShowsMessage() throws Exception {
        loginAs("13800000005");
        Activity form = openFragment(EditVehicleValidationFragment.class, null);
        // A plate this short is refused before any other field is checked.
        type(form, R.id.registration_number_edit_text, "京B12");
        click(form, R.id.submit_button);
        waitForToast("请输入有效的车牌号！");

        type(form, R.id.registration_number_edit_text, "京B54321");
        type(form, R.id.brand_edit_text, "解放J6");
        type(form, R.id.engine_number_edit_text, "EN7654321");
        type(form, R.id.vehicle_length_edit_text, "60");
        // A length of 60 is refused as it is typed, leaving the field empty, so the submit then
        // asks for the length.
        assertEquals("", ((TextView) form.findViewById(R.id.vehicle_length_edit_text)).getText().toString());
        click(form, R.id.submit_button);
        waitForToast("请输入车长！");

        // The licence photo tapped but none picked: it is asked for before anything is sent.
        type(form, R.id.vehicle_length_edit_text, "9.6");
        type(form, R.id.weight_edit_text, "30");
        type(form, R.id.height_edit_text, "3.5");
        click(form, R.id.registration_certificate_image_view);
        idle();
        // The chooser is closed with no pick, so the licence photo stays empty while the vehicle
        // photo below is set.
        ShadowDialog.getLatestDialog().dismiss();
        pickAndCrop(form, R.id.vehicle_image_view);
        click(form, R.id.submit_button);
        // The missing licence photo is reported without the form closing.
        waitForToast("请选择行驶证照片！");
        assertFalse(form.isFinishing());
    }

    @Test
    public void thirdVehicleRefusedAndSelectedVehicleDeleted() {
        loginAs("13800000001");
        Activity centre = openFragment(ValidationFragment.class, null);
        ((TabLayout) centre.findViewById(R.id.tab_layout)).getTabAt(1).select();
        final View vehicles = page(centre, 1);
        waitIn(vehicles, "冀A67890");
        click(centre, R.id.add_vehicle_button);
        // This driver already has two vehicles, so adding is refused with a toast and no screen
        // started.
        waitForToast("最多可绑定2台认证车辆");
        assertNull(nextStarted());

        click(centre, R.id.manage_vehicles_button);
        click(centre, R.id.delete_button);
        idle();
        // Delete with nothing selected answers with a dialog, not a toast.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请先选择要删除的车辆！"));

        final ListView list = (ListView) vehicles.findViewById(R.id.vehicles_list_view);
        // Position 1 is the 冀A67890 vehicle, which the wait below shows to be gone.
        list.performItemClick(null, 1, 1);
        click(centre, R.id.delete_button);
        idle();
        // Deleting needs the confirm dialog's OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        waitForToast("删除成功");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled because the list is updated only after the server replies; one row must
                // remain, and it must not be the deleted plate.
                return list.getCount() == 1 && findText(vehicles, "冀A67890") == null;
            }
        });
        // The other vehicle is still listed.
        assertNotNull(findText(vehicles, "冀A12345"));
    }
}
