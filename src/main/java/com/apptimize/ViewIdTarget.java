/*
 * Binds one view under a replaceable resource id: the superclass gets null as its id, and the id
 * is kept here as variantId. describeView builds the description from the view's class, one fixed
 * property name and the current variantId. Both the constructor and setVariantId call refresh
 * after storing the id, so the description follows it.
 */
package com.apptimize;

import android.view.View;

public class ViewIdTarget extends ViewBinding {

    private static final String propertyName;
    private Integer variantId;

    static {
        propertyName = decode("");
    }

    public ViewIdTarget(View view, TriggerNode parent, Integer resourceId, ViewFactory viewFactory) {
        super(view, parent, null, viewFactory);
        this.variantId = resourceId;
        refresh();
    }

    public void setVariantId(Integer variantId) {
        this.variantId = variantId;
        // Without this call the stored id would change but the description built from it would
        // not.
        refresh();
    }

    @Override
    protected ActionList describeView(View view) {
        return ViewKeyFactory.create(view.getClass(), propertyName, variantId);
    }

    // Reverses the XOR mask applied to the stored string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 79;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 104;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
