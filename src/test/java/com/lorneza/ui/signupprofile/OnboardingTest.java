/*
 * Drives the sign-up activities under Robolectric against the test app's server. Each started
 * Intent is handed to the next activity, so navigation extras flow as they would on a device. The
 * first test walks the welcome, profile, interests and photo screens, checking the validation
 * dialogs and what reaches the stored profile. The second feeds a generated picture through
 * picking, cropping and upload, then checks the drawer header and the served bytes. Both tests
 * read the PreferenceHelper that setUp seeds with a signed-in token and an empty profile.
 */
package com.lorneza.ui.signupprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorneza.R;
import com.lorneza.TestApp;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.login.WelcomeActivity;
import com.lorneza.util2.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A first-time user goes from the welcome screen through name, bio and interests to the photo step. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        prefs = TestApp.start();
        // What the OTP screen stores for a new user
        prefs.saveAuthToken(TestApp.server().signIn("9123456791"));
        // The profile starts with id 1 and no interests, so the three interests asserted later can
        // only come from the interests screen.
        prefs.saveProfile(new Gson().fromJson("{\"id\":1,\"interest\":[]}", ProfileResponse.class));
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // The start may happen later than the click, so it is awaited rather than read once. The
        // returned Intent is what the next activity gets built with.
        Intent intent = TestApp.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(RecyclerView grid, int position) {
        // A RecyclerView binds view holders only after it is measured and laid out. Without this
        // step, findViewHolderForAdapterPosition returns null because nothing has been bound yet.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aNewUserFillsInTheProfileAndChoosesInterests() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.tvNext).performClick();

        SetupProfileActivity profile = Robolectric.buildActivity(SetupProfileActivity.class,
                next(welcome, SetupProfileActivity.class)).setup().get();
        // Pressing Next before anything is typed must stop on the first-name alert.
        profile.findViewById(R.id.btnNext).performClick();
        assertEquals(profile.getString(R.string.please_enter_first_name), latestDialogMessage());
        ((EditText) profile.findViewById(R.id.etFirstName)).setText("Ada");
        ((EditText) profile.findViewById(R.id.etLastName)).setText("Lovelace");
        ((EditText) profile.findViewById(R.id.etBio)).setText("Counts engines");
        assertEquals("16", ((TextView) profile.findViewById(R.id.tvBioCounter)).getText().toString());
        profile.findViewById(R.id.btnNext).performClick();
        Intent toInterests = next(profile, YourInterestAreaActivity.class);
        assertEquals("Ada", prefs.getProfile().getFirstName());
        assertEquals("Lovelace", prefs.getProfile().getLastName());

        YourInterestAreaActivity interests = Robolectric.buildActivity(YourInterestAreaActivity.class, toInterests).setup().get();
        RecyclerView grid = interests.findViewById(R.id.rvInterest);
        // The grid fills only after its load, so the test waits for at least four items before it
        // clicks position 3.
        TestApp.await(() -> grid.getAdapter().getItemCount() > 3);
        click(grid, 0);
        click(grid, 2);
        // With only positions 0 and 2 picked, Next brings up the please-select alert.
        interests.findViewById(R.id.btnNext).performClick();
        assertEquals(interests.getString(R.string.please_select_interest), latestDialogMessage());
        click(grid, 3);
        interests.findViewById(R.id.btnNext).performClick();
        Intent toPhoto = next(interests, SetupProfilePicActivity.class);
        assertEquals(3, prefs.getProfile().getInterest().size());
        // Index 2 compares the third choice, so the saved interests must keep the adapter's
        // selection order.
        assertEquals(interests.getAdapter().getSelectedInterests().get(2).getValue(),
                prefs.getProfile().getInterest().get(2).getValue());

        SetupProfilePicActivity photo = Robolectric.buildActivity(SetupProfilePicActivity.class, toPhoto).setup().get();
        photo.findViewById(R.id.btnFinish).performClick();
        assertEquals(photo.getString(R.string.please_select_profile_image), latestDialogMessage());
        // Skip, unlike Finish, proceeds without an image.
        photo.findViewById(R.id.btnSkip).performClick();
        next(photo, MainActivity.class);
        assertTrue(photo.isFinishing());
    }

    /** What Glide was last asked to load into the view (its request is the view's tag). */
    private static Object glideModel(ImageView view) throws ReflectiveOperationException {
        Object request = view.getTag();
        // getDeclaredField only sees fields declared by the request's own class, not its
        // superclasses. This therefore works only while that class itself declares a field named
        // model.
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    @Test
    public void aPickedPhotoIsCroppedUploadedAndShownInTheDrawer() throws Exception {
        // Real PNG bytes are written so that cropping and upload handle a genuine image file.
        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // MainActivity is built before the upload, so the final check shows the already open
        // drawer header taking the new picture.
        ImageView header = ((NavigationView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.ivProfilePic);
        SetupProfilePicActivity photo = Robolectric.buildActivity(SetupProfilePicActivity.class,
                new Intent().putExtra("FLAG", "0")).setup().get();
        // The picker callback is called directly instead of going through a chooser.
        photo.onImageSelected(1, picked.getPath(), picked.getName());
        Intent toCrop = next(photo, CropProfilePicActivity.class);
        CropProfilePicActivity crop = Robolectric.buildActivity(CropProfilePicActivity.class, toCrop).setup().get();
        crop.findViewById(R.id.btnCrop).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
        Uri cropped = shadowOf(crop).getResultIntent().getParcelableExtra("com.yalantis.ucrop.OutputUri");
        // The crop must write to the URI the photo step handed it.
        assertEquals(toCrop.getParcelableExtra(CropProfilePicActivity.getOutputUriKey()), cropped);
        // Replays the crop's result code and data into the photo step, as if it had come back from
        // startActivityForResult.
        shadowOf(photo).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        photo.findViewById(R.id.btnFinish).performClick();
        next(photo, MainActivity.class);
        String image = prefs.getProfile().getImage();
        assertEquals(image, glideModel(header));
        try (InputStream uploaded = new URL(image).openStream()) {
            // Comparing against the cropped file, not the picked one, shows that the uploaded
            // bytes are the crop's output.
            assertArrayEquals(Files.readAllBytes(new File(cropped.getPath()).toPath()), uploaded.readAllBytes());
        }
    }
}
