package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.emoji2.EmojiPickerActivity;

/**
 * Opens the emoji picker (launch(null)) and hands back the picked emoji, or null when the picker
 * was closed without a pick. An intent given to launch is started as it is.
 */
public class TextResultContract extends ActivityResultContract<Intent, String> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @Nullable Intent input) {
        return input != null ? input : new Intent(context, EmojiPickerActivity.class);
    }

    @Override
    public String parseResult(int resultCode, @Nullable Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return intent.getStringExtra(EmojiPickerActivity.EXTRA_EMOJI);
    }
}
