package com.zentetor.share.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.zentetor.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {
    /**
     * Keys are lowercase extensions without the dot, and several extensions share one icon, such
     * as doc and docx. The map is public and can be changed, so an entry added anywhere changes
     * lookups for every caller.
     */
    public static final Map<String, Integer> FILE_EXT_RES = new HashMap<>();
    static {
        FILE_EXT_RES.put("avi", R.drawable.ic_file_avi);
        FILE_EXT_RES.put("doc", R.drawable.ic_file_doc);
        FILE_EXT_RES.put("docx", R.drawable.ic_file_doc);
        FILE_EXT_RES.put("html", R.drawable.ic_file_html);
        FILE_EXT_RES.put("htm", R.drawable.ic_file_html);
        FILE_EXT_RES.put("hwp", R.drawable.ic_file_hwp);
        FILE_EXT_RES.put("jpg", R.drawable.ic_file_jpg);
        FILE_EXT_RES.put("jpeg", R.drawable.ic_file_jpg);
        FILE_EXT_RES.put("mov", R.drawable.ic_file_mov);
        FILE_EXT_RES.put("pdf", R.drawable.ic_file_pdf);
        FILE_EXT_RES.put("png", R.drawable.ic_file_png);
        FILE_EXT_RES.put("ppt", R.drawable.ic_file_ppt);
        FILE_EXT_RES.put("pptx", R.drawable.ic_file_ppt);
        FILE_EXT_RES.put("rar", R.drawable.ic_file_rar);
        FILE_EXT_RES.put("xls", R.drawable.ic_file_xls);
        FILE_EXT_RES.put("xlsx", R.drawable.ic_file_xls);
        FILE_EXT_RES.put("zip", R.drawable.ic_file_zip);
    }

    public static String getSizeString(long value) {
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // A zero or negative size returns "0" with no unit.
        if (value <= 0) return "0";
        // Picks the 1024-based unit by taking log base 1024 and truncating. For 1536 this gives
        // 1.058, so group 1, and 1536/1024 = 1.5 formats as "1.5 kB"; 500 gives group 0 and "500
        // B".
        int digitGroups = (int) (Math.log10(value) / Math.log10(1024));
        return new DecimalFormat("#,##0.#")
                .format(value / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static int getExtensionResource(String fileName) {
        String fileExtension;
        try {
            // Takes the text after the last dot and lowercases it, so "Report.PDF" gives "pdf".
            // With no dot, lastIndexOf is -1 and the whole name is used. A null name throws here
            // and falls through to the generic icon.
            fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        } catch (Exception ex) {
            return R.drawable.ic_file_etc;
        }
        if (FILE_EXT_RES.containsKey(fileExtension)) {
            return FILE_EXT_RES.get(fileExtension);
        } else {
            return R.drawable.ic_file_etc;
        }
    }

    /**
     * A file:// uri gives its own path. Document providers give no path for a content:// uri, so
     * its content is copied into the cache folder under its display name. Null when unreadable.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }
}
