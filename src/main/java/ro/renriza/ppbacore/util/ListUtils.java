package ro.renriza.ppbacore.util;

import androidx.annotation.Nullable;

import java.util.List;

public class ListUtils {

    /**
     * The first element, or null for a null or empty list.
     */
    @Nullable
    public static <T> T getFirstOrNull(@Nullable List<T> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }
}
