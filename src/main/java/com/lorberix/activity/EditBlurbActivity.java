package com.lorberix.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorberix.BlurbBackClicked;
import com.lorberix.BlurbEdited;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.SaveBlurbClicked;
import com.lorberix.WeaveApplication;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

/**
 * Edits the current user's blurb. It opens with the blurb in EXTRA_BLURB; Save stores it on the
 * server and, once that worked, hands it back to the profile screen as a sticky BlurbEdited event
 * and closes. A failed save leaves the screen open with the text kept.
 */
public class EditBlurbActivity extends WeaveActivity {
    public static final String EXTRA_BLURB = "com.lorberix.EXTRA_BLURB";

    private static final String TAG = "EditBlurbActivity";

    private WeaveApplication mApp;
    private EditText mBlurbText;
    private Button mSaveButton;
    private boolean mSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (WeaveApplication) getApplication();

        setContentView(R.layout.edit_blurb);
        getSupportActionBar().setTitle(R.string.edit_blurb_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mBlurbText = (EditText) findViewById(R.id.blurb_text);
        mSaveButton = (Button) findViewById(R.id.blurb_save_button);

        // A recreated activity keeps what was typed (EditText saves its own state).
        if (savedInstanceState == null) {
            String blurb = getIntent().getStringExtra(EXTRA_BLURB);
            // A blurb that is the literal text "null" is treated as no blurb, so the field starts
            // empty instead of showing that word.
            if (blurb != null && !blurb.equals("null")) {
                mBlurbText.setText(blurb);
                // Puts the cursor after the last character so typing continues the existing text.
                mBlurbText.setSelection(mBlurbText.getText().length());
            }
        }

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Sends the text to the server; the button stays disabled until the answer comes back.
     */
    private void save() {
        // Ignores taps while a request is pending, so one tap sends at most one save.
        if (mSaving) {
            return;
        }
        // Trimmed before saving, so a blurb of only spaces is stored as an empty string.
        final String blurb = mBlurbText.getText().toString().trim();
        // Posted for every accepted tap, including one then refused for lack of a signed-in user.
        EventBus.getDefault().post(new SaveBlurbClicked(blurb));

        final String userId = mApp.localstore.loadUserData().id;
        if (userId == null) {
            LOG.e(TAG, "No signed-in user, cannot save the blurb");
            Toast.makeText(this, R.string.blurb_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled before the request goes out; both callbacks enable it again.
        setSaving(true);
        mApp.weaveApi.saveBlurb(userId, blurb, new WeaveApi.SimpleCallback() {
            @Override
            public void onSuccess() {
                LOG.d(TAG, "Blurb saved");
                setSaving(false);
                // Sticky, because the profile screen is paused (and unregistered) now; it applies
                // and removes the event in its onResume.
                EventBus.getDefault().postSticky(new BlurbEdited(userId, blurb));
                finish();
            }

            @Override
            public void onFailure(String message) {
                LOG.w(TAG, "Saving the blurb failed: " + message);
                setSaving(false);
                // No toast once the activity is already closing.
                if (!isFinishing()) {
                    Toast.makeText(EditBlurbActivity.this, R.string.blurb_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Keeps the flag and the button's enabled state in step.
     */
    private void setSaving(boolean saving) {
        mSaving = saving;
        mSaveButton.setEnabled(!saving);
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the up button leave through here.
        EventBus.getDefault().post(new BlurbBackClicked());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        // The up button goes through onBackPressed, so it posts BlurbBackClicked like the back
        // key.
        case android.R.id.home:
            onBackPressed();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
