package com.syrorio.shr.mime;

/** MIME type strings. */
public class MimeType {

    /**
     * The bare type of a content type, its parameters dropped: "Text/X-Silver-Dir; subtype=A" gives "text/x-silver-dir".
     *
     * @return the lower-case type/subtype, or null for null.
     */
    public static String getExactType(String contentType) {
        if (contentType == null) return null;
        int semi = contentType.indexOf(';');
        // Parameters are cut first, so "text/html ; charset=x" trims to "text/html".
        if (semi != -1) contentType = contentType.substring(0, semi);
        // ROOT keeps lower-casing the same under any default locale, such as Turkish.
        return contentType.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
