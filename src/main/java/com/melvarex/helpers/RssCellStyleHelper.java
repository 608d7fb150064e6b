package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.melvarex.petrolette.R;

public class RssCellStyleHelper extends ContextWrapper {

    public static final int TYPE_BIG = 1;
    public static final int TYPE_SMALL = 2;

    private final String cellAspectForPhone;

    public RssCellStyleHelper(Context base, String cellAspectForPhone) {
        super(base);
        this.cellAspectForPhone = cellAspectForPhone;
    }

    /**
     * This method define the cell style for the item in the position param. This depends on on the window size of the device,
     * the orientation and the cell aspect configuration for phone given by client
     * @param position the position of the item in gridview
     * @return the type of the cell
     */
    public int resolveCellTypeForPosition(int position){
        boolean onBigTablet = getResources().getBoolean(R.bool.deviceIsATablet);
        boolean phoneIsInPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (onBigTablet) {          // On big tablet, all the items of the items are based on large style.
            return TYPE_BIG;
        } else if (!phoneIsInPortrait) {            // Smartphone in landscape mode
            return TYPE_SMALL;
        } else if (TextUtils.equals(cellAspectForPhone, "b")) {    // Only large cell for Smartphone in portrait
            return TYPE_BIG;
        } else if (TextUtils.equals(cellAspectForPhone, "s")) {
            return TYPE_SMALL;
        } else {
            // The pattern must contain both "b" and "s", with "b" first; otherwise substring or
            // parseInt throws.
            int numberOfLargeItem = Integer.parseInt(cellAspectForPhone.substring(0, cellAspectForPhone.indexOf("b")));
            int numberOfSmallItem = Integer.parseInt(cellAspectForPhone.substring(cellAspectForPhone.indexOf("b") + 1, cellAspectForPhone.indexOf("s")));
            // Example with "2b3s": a cycle of 5, so position 7 gives 2, which is not below 2 and
            // is SMALL. A "0b0s" pattern would divide by zero.
            int positionInSequence = position % (numberOfLargeItem + numberOfSmallItem);
            if(positionInSequence < numberOfLargeItem){
                return TYPE_BIG;
            } else {
                return TYPE_SMALL;
            }
        }
    }
}
