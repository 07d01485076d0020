package com.norvarel.fastremote.domain.ai;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable conversation image.
 * <p>
 * {@link #data} is the original image. {@link #thumbnailData} is the bounded
 * preview used by chat bubbles; it may be a copy of the original data.
 */
public record AiChatImage(
        /** Stable image id. */
        UUID id,
        /** Lower-case PNG, JPEG, or WebP MIME type. */
        String mediaType,
        /** Original bounded encoded image bytes. */
        byte[] data,
        /** Positive pixel width. */
        int width,
        /** Positive pixel height. */
        int height,
        /** Bounded encoded thumbnail bytes. */
        byte[] thumbnailData
) {
    /** Maximum encoded image size. */
    public static final int MAX_BYTES = 5 * 1024 * 1024;
    /** Maximum encoded thumbnail size. */
    public static final int MAX_THUMBNAIL_BYTES = 512 * 1024;
    /** Maximum pixel count used to reject excessive metadata. */
    public static final long MAX_PIXELS = 20_000_000L;

    /** Convenience constructor that uses the original data as the thumbnail. */
    public AiChatImage(UUID id, String mediaType, byte[] data, int width, int height) {
        // The original bytes double as the thumbnail, so this form only succeeds for images of at
        // most MAX_THUMBNAIL_BYTES (512 KiB), not MAX_BYTES.
        this(id, mediaType, data, width, height, data);
    }

    public AiChatImage {
        Objects.requireNonNull(id, "id");
        mediaType = Objects.requireNonNull(mediaType, "mediaType").strip().toLowerCase(Locale.ROOT);
        if (!mediaType.equals("image/png") && !mediaType.equals("image/jpeg")
                && !mediaType.equals("image/webp")) {
            throw new IllegalArgumentException("Unsupported AI chat image type");
        }
        // The array is copied before the size check, so later writes to the caller's array cannot
        // change the stored image.
        data = Objects.requireNonNull(data, "data").clone();
        if (data.length == 0 || data.length > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid AI chat image size");
        }
        thumbnailData = Objects.requireNonNull(thumbnailData, "thumbnailData").clone();
        if (thumbnailData.length == 0 || thumbnailData.length > MAX_THUMBNAIL_BYTES) {
            throw new IllegalArgumentException("Invalid AI chat thumbnail size");
        }
        // Widening to long before multiplying avoids int overflow. For example, 50,000 x 50,000 =
        // 2.5e9 would wrap as an int, but here it is rejected as over 20,000,000 pixels.
        if (width < 1 || height < 1 || (long) width * height > MAX_PIXELS) {
            throw new IllegalArgumentException("Invalid AI chat image dimensions");
        }
    }

    @Override
    public byte[] data() {
        // Arrays are mutable, so each accessor returns a fresh copy and the record stays
        // immutable.
        return data.clone();
    }

    @Override
    public byte[] thumbnailData() {
        return thumbnailData.clone();
    }
}
