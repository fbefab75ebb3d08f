package app.preview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import app.cards.CardRenderer;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * The view of a form's content (its data rows, a JSON array of card elements) in a list; content
 * that is not such an array is shown as plain text.
 */
public final class ContentViews {

    private ContentViews() {
    }

    public static View createView(Context context, String content, boolean editable, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JsonArray rows = JsonParser.parseString(content).getAsJsonArray();
                Gson gson = new Gson();
                List<ComponentEntity> components = new ArrayList<>();
                for (JsonElement row : rows) {
                    components.add(gson.fromJson(row, ComponentEntity.class));
                }
                return CardRenderer.render(context, components, editable, listener);
            } catch (RuntimeException e) {
                // not a JSON array of elements: shown as text below
            }
        }
        TextView text = new TextView(context);
        text.setText(content);
        return text;
    }
}
