package base;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Stand-in for the PDF rendering library (drawing PDF pages is a renderer's work): shows the pages
 * of the stored file at "PDFPath" ("PDFName" as its title) one under the other, each drawn with
 * the platform's android.graphics.pdf.PdfRenderer. Where that renderer can't open the file (a
 * password-protected file, "PDFPwd", or a runtime without the native renderer) each page is a
 * plain view that names the file and the page. renderPage() draws one page for the page views.
 */
public class PdfViewerFragment extends Fragment {

    /** One page of the file as a bitmap {@code width} pixels wide, or null when it can't be drawn. */
    @Nullable
    public static Bitmap renderPage(File file, int pageIndex, int width) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            if (pageIndex < 0 || pageIndex >= renderer.getPageCount()) {
                return null;
            }
            try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
                int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /** The number of pages of the file, 0 when it can't be opened. */
    public static int getPageCount(File file) {
        if (file == null || !file.isFile()) {
            return 0;
        }
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            return renderer.getPageCount();
        } catch (Throwable e) {
            return 0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String path = args.getString("PDFPath");
        String name = args.getString("PDFName");
        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout pages = new LinearLayout(requireContext());
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages);
        TextView title = new TextView(requireContext());
        title.setText(!TextUtils.isEmpty(name) ? name : (path != null ? new File(path).getName() : ""));
        pages.addView(title);
        File file = path != null ? new File(path) : null;
        int width = getResources().getDisplayMetrics().widthPixels;
        int count = getPageCount(file);
        for (int i = 0; i < Math.max(count, 1); i++) {
            Bitmap bitmap = count > 0 ? renderPage(file, i, width) : null;
            if (bitmap != null) {
                ImageView image = new ImageView(requireContext());
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            } else {
                TextView plain = new TextView(requireContext());
                plain.setText(title.getText() + " - " + (i + 1));
                plain.setMinHeight(width);
                plain.setBackgroundColor(Color.WHITE);
                pages.addView(plain);
            }
        }
        return scroll;
    }
}
