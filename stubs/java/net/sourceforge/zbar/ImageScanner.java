// Stand-in for ZBar's Java binding (no native library here); decoding goes through ZXing.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the symbols in a Y800 image. The decoding is ZXing's, which reads every pixel, so the
 * density settings have nothing to thin.
 */
public class ImageScanner {
    private SymbolSet results = new SymbolSet(new ArrayList<Long>());

    public ImageScanner() {
    }

    /**
     * A setting for a symbol type (0: every type); the only ones set are densities, so it is ignored.
     */
    public void setConfig(int symbol, int config, int value) {
    }

    /**
     * Scans the image and returns how many symbols were found; getResults then holds them. The
     * symbols of the previous scan are released.
     */
    public int scanImage(Image image) {
        // ZBar also scans images in GREY format; this stub takes only Y800.
        if (!"Y800".equals(image.getFormat()))
            throw new IllegalArgumentException("unsupported image format " + image.getFormat());
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();
        if (data == null || data.length < width * height)
            throw new IllegalArgumentException("image data shorter than " + width + "x" + height);

        List<String> found = new ArrayList<>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result[] decoded = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap);
            for (Result result : decoded)
                found.add(result.getText());
        } catch (NotFoundException e) {
            // nothing readable in this frame
        }

        // Chain the symbols back to front, so each one knows the handle of the next.
        results.release();
        List<Long> handles = new ArrayList<>();
        long next = 0;
        for (int i = found.size() - 1; i >= 0; i--) {
            next = Symbol.register(found.get(i), next);
            handles.add(0, next);
        }
        results = new SymbolSet(handles);
        return handles.size();
    }

    /**
     * The symbols of the last scan.
     */
    public SymbolSet getResults() {
        return results;
    }
}
