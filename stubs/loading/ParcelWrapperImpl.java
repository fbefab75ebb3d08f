package loading;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the PDF library's password check, on the platform renderer
 * (android.graphics.pdf.PdfRenderer): a file the renderer opens needs no password (0); a file it
 * refuses as protected can't be opened by this stand-in with any password (1); a missing or
 * unreadable file is 2.
 */
public class ParcelWrapperImpl implements ParcelWrapper {
    private final Context context;
    private ParcelFileDescriptor descriptor;

    public ParcelWrapperImpl(Context context) {
        this.context = context;
    }

    @Override
    public int checkPassword(String path, String password) {
        close();
        File file = path != null ? new File(path) : null;
        if (file == null || !file.isFile()) {
            return 2;
        }
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            new PdfRenderer(descriptor).close();
            return 0;
        } catch (SecurityException e) {
            return 1;
        } catch (IOException | RuntimeException e) {
            return 2;
        }
    }

    @Override
    public void close() {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
    }
}
