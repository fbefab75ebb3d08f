package app.cards;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import com.belrazo.cards.entity.ComponentEntity;

/**
 * Builds the view of a form card: its elements one under the other. An editable card is clickable
 * (the listener gets the card view; null for none).
 */
public final class CardRenderer {

    private CardRenderer() {
    }

    public static View render(Context context, List<ComponentEntity> components, boolean editable,
                              View.OnClickListener listener) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        card.setPadding(padding, padding, padding, padding);
        for (ComponentEntity component : components) {
            TextView text = new TextView(context);
            text.setText(component.getLabel());
            card.addView(text);
        }
        card.setEnabled(editable);
        if (editable && listener != null) {
            card.setOnClickListener(listener);
        }
        return card;
    }
}
