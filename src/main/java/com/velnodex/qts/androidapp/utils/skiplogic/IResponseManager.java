/*
 * Lets skip logic read stored answers by index: the value, the answer count, the skipped state and
 * the element type.
 */
package com.velnodex.qts.androidapp.utils.skiplogic;

import javax.annotation.Nullable;

public interface IResponseManager {
    @Nullable
    String getResponseValueByIndex(int index);
    int getNumOfAnswerByIndex(int index);
    boolean hasElementByIndexSkipped(int index);
    int getElementTypeByIndex(int index);
}
