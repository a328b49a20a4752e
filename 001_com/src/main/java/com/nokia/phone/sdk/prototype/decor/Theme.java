/*
 * Contract for a theme provider: size metrics and icons looked up by id, default insets, and
 * painting of an item area by its selection and enabled state.
 */
package com.nokia.phone.sdk.prototype.decor;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.insets.Insets;

public interface Theme extends ItemIds
{
    int getMetric(int id);

    Insets getInsets();

    GDIImage getIcon(int id);

    void paint(GDIGraphics graphics, Rect2 bounds, boolean selected, boolean enabled);
}
